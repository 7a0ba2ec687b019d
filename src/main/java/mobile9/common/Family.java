/*
 * Holds the fixed family identifiers: a full list, a legacy subset, and a membership check. The
 * list and the switch in isKnownFamily contain the same 22 names, so a new family has to be added
 * to both.
 */
package mobile9.common;

public class Family {

    private static String[] legacyFamilies = new String[] {
            "themes",
            "watchface",
            "status",
    };

    public static String[] getAllFamilies() {
        // Builds a new array on each call, so a caller that changes it does not affect other
        // callers.
        return new String[] {
                "apps",
                "games",
                "themes",
                "wallpapers",
                "ringtones",
                "live_wallpapers",
                "icons",
                "watchface",
                "videos",
                "manga",
                "recipes",
                "messages",
                "stickers",
                "chat",
                "fonts",
                "ebooks",
                "audiobooks",
                "notifications",
                "quotes",
                "status",
                "kindle_ebooks",
                "music",
        };
    }

    public static boolean isLegacyFamily(String family) {
        // A null family returns false, because equals is called on the constants.
        for (String f : legacyFamilies) {
            if (f.equals(family)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKnownFamily(String family) {
        // family must not be null: a switch on a null String throws NullPointerException.
        switch (family) {
            case "apps":
            case "games":
            case "themes":
            case "wallpapers":
            case "ringtones":
            case "live_wallpapers":
            case "icons":
            case "watchface":
            case "videos":
            case "manga":
            case "recipes":
            case "messages":
            case "stickers":
            case "chat":
            case "fonts":
            case "ebooks":
            case "audiobooks":
            case "kindle_ebooks":
            case "notifications":
            case "quotes":
            case "music":
            case "status":
                return true;
        }
        return false;
    }

}
