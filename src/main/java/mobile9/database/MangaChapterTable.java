/*
 * A SugarRecord with one row per manga chapter; the two ids are set-only, so code reading a row
 * gets back only the page count and the timestamp.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Remembers how many pages one chapter of a manga has.
 */
public class MangaChapterTable extends SugarRecord {

    private String mangaId;

    private String chapterId;

    /**
     * An unset maxPage reads back as the int default 0.
     */
    private int maxPage;

    private int timestamp;

    public void setMangaId(String mangaId) {
        this.mangaId = mangaId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
