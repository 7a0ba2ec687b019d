/*
 * Sugar ORM record for a search entry: an int type, the query text, family and section ids, a text
 * payload and an int timestamp. Accessors only get and set; none of these fields is declared
 * unique, so identical queries can be stored as separate rows.
 */
package mobile9.database;

import com.orm.SugarRecord;

public class SearchTable extends SugarRecord {

    private int type;

    private String query;

    private String familyId;

    private String sectionId;

    private String jsonData;

    private int timestamp;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getFamilyId() {
        return familyId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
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
