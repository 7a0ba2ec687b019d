/*
 * Stores one cached gallery page as a SugarRecord, where each private field is persisted as a
 * column of the record's table. The lookup fields (family, sort type, filter id, page number and
 * language) sit beside the payload text and a timestamp, and callers set them one by one through
 * the setters before saving.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Holds one page of a gallery (family, sort and filter) for one language, kept as raw JSON text
 * in jsonData.
 */
public class GalleryTable extends SugarRecord {

    private String familyId;

    private int sortType;

    private String filterId;

    private String filterType;

    private int pageNum;

    private String lang;

    private String jsonData;

    private int timestamp;

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    /**
     * filterType has a setter but no getter here, so it is written to the row but cannot be read
     * back through this class.
     */
    public void setFilterType(String filterType) {
        this.filterType = filterType;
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
