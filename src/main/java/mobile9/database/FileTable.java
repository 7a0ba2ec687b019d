package mobile9.database;

import com.orm.SugarRecord;

/**
 * Holds the JSON of one file page for one language, kept as raw text in jsonData.
 */
public class FileTable extends SugarRecord {

    private String fileId;

    private String lang;

    private String jsonData;

    private int timestamp;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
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
