/*
 * Adds nothing to Topic; TopicResponse.families holds an array of these.
 */
package mobile9.backend.model;

public class FamilyTopic extends Topic {
}
