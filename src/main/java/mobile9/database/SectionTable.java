/*
 * Sugar ORM record keyed in practice by section id, language and page number, with a families
 * value and payload both kept as plain strings. No uniqueness is declared, so duplicate rows for
 * the same section, language and page are possible.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class SectionTable extends SugarRecord {

    private String sectionId;

    private String lang;

    private int pageNum;

    /**
     * Held as a single String; any list structure inside it is left to the code that reads it.
     */
    private String families;

    private String jsonData;

    private int timestamp;

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getFamilies() {
        return families;
    }

    public void setFamilies(String families) {
        this.families = families;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
