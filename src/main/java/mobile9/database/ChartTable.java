package mobile9.database;

import com.orm.SugarRecord;

/**
 * Holds the raw JSON of one chart, keyed by the chart name. timestamp is in seconds.
 */
public class ChartTable extends SugarRecord {

    private String name;

    private String jsonData;

    private int timestamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
