package mobile9.database;

import com.orm.SugarRecord;

/**
 * One setting per row: a key (e.g. "apk_version", "prefer_google_play", "storage_location") and
 * its value as text.
 */
public class SettingsTable extends SugarRecord {

    private String key;

    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
