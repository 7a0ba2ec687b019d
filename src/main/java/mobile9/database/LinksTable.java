/*
 * Sugar ORM record pairing a version string with a text payload and an int timestamp.
 */
package mobile9.database;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class LinksTable extends SugarRecord {

    /**
     * Declared unique, so at most one row exists for each non-null version string.
     */
    @Unique
    private String apkVersion;

    private String jsonData;

    private int timestamp;

    public String getApkVersion() {
        return apkVersion;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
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
