/*
 * MangaActivity serializes it with Gson into the chapter_info extra when opening the next chapter.
 */
package mobile9.backend.model;

public class MangaChapter {
    public String chapter_id;
    public String name;
    public ChapterLinks links;

    public static class ChapterLinks {
        public String chapter;
    }
}
