package mobile9.database;

import com.orm.SugarRecord;

/**
 * Holds the raw JSON of the feed. timestamp is in seconds, like the other tables.
 */
public class FeedTable extends SugarRecord {

    private String jsonData;

    private int timestamp;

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
