/*
 * Three link strings, popular, newest and featured, embedded by several models.
 */
package mobile9.backend.model;

public class CategoryLinks {
    public String popular;
    public String newest;
    public String featured;
}
