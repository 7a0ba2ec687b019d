/*
 * Sugar ORM record for one row per fileId, holding family and category ids, a text payload, an int
 * timestamp, an unzipped-file count and an int status. The accessors only copy values in and out;
 * nothing here checks ranges or keeps the fields consistent with each other.
 */
package mobile9.database;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class DownloadTable extends SugarRecord {

    /**
     * The unique column lets no two rows share a fileId. SQLite treats nulls as distinct in a
     * UNIQUE column, so more than one row may still leave fileId null.
     */
    @Unique
    private String fileId;

    private String familyId;

    private String jsonData;

    private int timestamp;

    /**
     * A plain int counter with no bounds kept here; callers set it directly.
     */
    private int unzippedFiles;

    private String familyCategoryId;

    private int status;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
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

    public int getUnzippedFiles() {
        return unzippedFiles;
    }

    public void setUnzippedFiles(int unzippedFiles) {
        this.unzippedFiles = unzippedFiles;
    }

    public String getFamilyCategoryId() {
        return familyCategoryId;
    }

    public void setFamilyCategoryId(String familyCategoryId) {
        this.familyCategoryId = familyCategoryId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
