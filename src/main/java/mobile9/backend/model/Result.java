package mobile9.backend.model;

/**
 * A search result; TagResult and ProfileResult are its kinds.
 */
public class Result {
}
