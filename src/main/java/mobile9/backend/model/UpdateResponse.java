/*
 * Response with version and link strings, boolean flags, an uninstall list and a Member.
 */
package mobile9.backend.model;

public class UpdateResponse extends Response {
    public String app;
    public String rpi;
    public String version;
    public String app_key;
    public String update;
    public String upgrade;
    public String migrate;
    public boolean force_upgrade;
    public boolean in_store;
    public boolean is_police;
    /**
     * Boxed Boolean, so an unset value stays null and differs from false, unlike force_upgrade.
     */
    public Boolean force_migrate;
    public String[] uninstall;
    public Member member;
}
