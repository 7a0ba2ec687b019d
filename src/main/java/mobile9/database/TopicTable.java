/*
 * Persists a cached topic page as a SugarRecord, each private field becoming a column of its
 * table. Every field has a matching getter and setter, so a row is built by setting the key
 * fields, the page number, the JSON text and the timestamp, then saving it, and is read back field
 * by field.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Holds the JSON of one topic page, identified by type, topic, family and filter, for one
 * language.
 */
public class TopicTable extends SugarRecord {

    /**
     * The int fields type, pageNum and timestamp read back as 0 when they are not set before
     * saving.
     */
    private int type;

    private String topic;

    private String familyId;

    private String filterId;

    private int pageNum;

    private String lang;

    private String jsonData;

    private int timestamp;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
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
