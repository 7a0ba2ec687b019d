/*
 * Five independent link strings; any that is never set stays null.
 */
package mobile9.backend.model;

public class FileLinks {
    public String file;
    public String market;
    public String download;
    public String media;
    public String share;
}
