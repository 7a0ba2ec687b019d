package mobile9.database;

import com.orm.SugarRecord;

/**
 * One cookie per name; value is the HttpCookie serialised to JSON.
 */
public class CookiesTable extends SugarRecord {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
