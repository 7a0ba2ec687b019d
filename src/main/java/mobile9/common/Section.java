package mobile9.common;

public class Section {

    /**
     * Each section needs the strings tab_<id> and section_<id> and the drawable ic_sect_<id>, so
     * only these are shown.
     */
    public static boolean isKnownSection(String section) {
        switch (section) {
            case "apps_and_games":
            case "music_and_videos":
            case "ringtones":
            case "music":
            case "themes":
            case "wallpapers":
            case "earn":
                return true;
        }
        return false;
    }
}
