/*
 * Sugar ORM record whose private fields are stored as the columns of one row, read and written
 * through plain getters and setters with no checks. No field carries a uniqueness constraint, so
 * several rows may hold the same collectionId, lang and pageNum at once; code that looks rows up
 * by those values has to decide which one to use.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class CollectionTable extends SugarRecord {

    private int collectionId;

    private String lang;

    private int pageNum;

    private String jsonData;

    private int timestamp;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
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
}
