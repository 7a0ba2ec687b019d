/*
 * Model for one downloadable item. Its helpers derive an identifier, a category and app or
 * playback checks from the id fields, the family string, ext, kind and price. TopicBackend and the
 * music deserializers fill family, and TopicBackend sets cardFamily when a file's family differs
 * from the first file in its list.
 */
package mobile9.backend.model;

import mobile9.util.Utils;

public class File extends Item {
    public int folder_id;
    public String size;
    public String folder;
    public String cover_img;
    public String ext;
    public String family;
    public String kind;

    public boolean playable;

    public FileLinks links;
    public boolean ff;
    public int duration;

    public String cardFamily;

    public String lbf_id;
    public String gif_id;
    public String thumb;
    public MangaChapter latest_chapter;
    public String manga_id;
    public String mgif_id;
    public String app_id;
    public Author author;
    public String price;
    public String asf_id;

    /**
     * A nonzero id wins. Otherwise the first non-empty value among lbf, gif, mgif, manga, asf and
     * app ids is used, in that order, and "" is returned if none is set. For example, id 0 with
     * gif_id "g1" and app_id "a" gives "g1".
     */
    public String getFileId() {
        String field = "";
        if (id == 0) {
            if (lbf_id != null && !lbf_id.isEmpty()) field = lbf_id;
            else if (gif_id != null && !gif_id.isEmpty()) field = gif_id;
            else if (mgif_id != null && !mgif_id.isEmpty()) field = mgif_id;
            else if (manga_id != null && !manga_id.isEmpty()) field = manga_id;
            else if (asf_id != null && !asf_id.isEmpty()) field = asf_id;
            else if (app_id != null && !app_id.isEmpty()) field = app_id;
        } else field = String.valueOf(id);
        return field;
    }

    /**
     * A null family reads as "", so the family checks below never need their own null test.
     */
    public String getFamilyId() {
        if (family != null) return family;
        return "";
    }

    /**
     * Only the "messages" family gets a category: playable first, then a "gif" ext, and otherwise
     * "picture". ext must be non-null when the file is not playable.
     */
    public String getFamilyCategoryId() {
        if (getFamilyId().equals("messages")) {
            if (playable) return "video";
            if (ext.equals("gif")) return "gif";
            return "picture";
        }
        return "";
    }

    public boolean isApp() {
        String family = getFamilyId();
        return (family.equals("apps") || family.equals("games"));
    }

    /**
     * Checks installation only for apps or games that carry a non-empty app_id.
     */
    public boolean isAppInstalled() {
        if (isApp() && app_id != null && !app_id.isEmpty()) return Utils.isPackageInstalled(app_id);
        return false;
    }

    public boolean isPlayable() {
        return isRingtones() || getFamilyId().equals("videos") || playable;
    }

    public boolean isRingtones() {
        String family = getFamilyId();
        return (family.equals("ringtones") || family.equals("notifications") || family.equals("music"));
    }

    /**
     * Apps, games and live wallpapers always count. Themes and watch faces count only when ext is
     * "apk" in any letter case, and ext must then be non-null.
     */
    public boolean isApk() {
        if (isApp()) return true;
        else {
            String family = getFamilyId();
            if ((family.equals("themes") || family.equals("watchface")) && ext.equalsIgnoreCase("apk")) return true;
            if (family.equals("live_wallpapers")) return true;
        }
        return false;
    }

    public boolean isPremiumFile() {
        return kind != null && kind.equals("premium");
    }

    /**
     * Any price other than "free", in any case, marks an app as paid; a null price does not.
     */
    public boolean isPaidApp() {
        return isApp() && price != null && !price.equalsIgnoreCase("free");

    }

    public String getSize() {
        if (size == null) return "";
        return size;
    }

    /**
     * A zero duration shows as an empty string rather than a formatted zero.
     */
    public String getDuration() {
        if (duration == 0) return "";
        return Utils.formatDuration(duration);
    }

    /**
     * A non-empty market link from links is used first. Otherwise a store URL is built from
     * app_id, and with no app_id the id placeholder "null" is used.
     */
    public String getMarketUrl() {
        if (links != null && links.market != null && !links.market.isEmpty()) {
            return links.market;
        } else {
            if (app_id != null && !app_id.isEmpty()) {
                return "market://details?id=" + app_id + "&referrer=utm_source%3Dappvendor.example%26utm_medium%3Dmobile%26utm_campaign%3Dappvendor";
            }

            return "market://details?id=null";
        }
    }

    /**
     * True only when a file link exists and contains the fixed domain string.
     */
    public boolean isTorvito() {
        return links != null && links.file != null && links.file.contains("torvito.com");
    }

    public boolean isManga() {
        return getFamilyId().equals("manga") && manga_id != null && !manga_id.isEmpty();
    }

    public boolean isApkrepo() {
        return asf_id != null && !asf_id.isEmpty();
    }
}
