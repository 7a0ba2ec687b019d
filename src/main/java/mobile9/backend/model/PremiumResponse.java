/*
 * Three boolean flags, each false unless set: success, cancel and premium_pass.
 */
package mobile9.backend.model;

public class PremiumResponse {
    public boolean success;
    public boolean cancel;
    public boolean premium_pass;
}
