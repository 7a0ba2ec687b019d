/*
 * Detailed file model adding preview lists, related content, volumes and counters. Its helpers
 * pick a preview image, trim the description, read the author and format the upload date for
 * display.
 */
package mobile9.backend.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobile9.util.Utils;

public class GalleryFile extends File {
    public String content;
    public String description;
    public String category;
    public int category_id;
    public String source;
    public String[] previews;
    public String[] low_previews;
    public String[] full_previews;
    public File[] related_files;
    public Collection[] related_collections;
    public MangaVolume[] volumes;

    public int favorites;
    public int timestamp;

    /**
     * Falls back to the thumb when there are no previews, so the result may be null.
     */
    public String getPreviewImg() {
        if (previews != null && previews.length > 0) return previews[0];
        return thumb;
    }

    public String getDescription() {
        if (description != null) return description.trim();
        return "";
    }

    public String getAuthor() {
        if (author != null && author.name != null) return author.name;
        return "";
    }

    /**
     * timestamp is in seconds, and 0 shows as "". Dates in the current year omit the year ("d
     * MMMM"), while older ones include it. Month names follow the default locale.
     */
    public String getTimestamp() {
        if (timestamp == 0) return "";

        Calendar date = Utils.getCalendarFromSeconds(timestamp);
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());

        SimpleDateFormat formatter;
        if (date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            formatter = new SimpleDateFormat("d MMMM", Locale.getDefault());
        } else formatter = format;

        return formatter.format(date.getTime());
    }

    /**
     * True only with two or more previews; a single preview is not multiple.
     */
    public boolean isMultiplePreview() {
        return (previews != null && previews.length > 1);
    }

    public boolean hasRelatedFiles() {
        return (related_files != null && related_files.length > 0);
    }

    public boolean hasVolumes() {
        return (volumes != null && volumes.length > 0);
    }
}
