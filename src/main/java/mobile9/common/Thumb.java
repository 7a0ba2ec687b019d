package mobile9.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The data saving mode and the image-size parameters that follow from it. The mode is -1 until
 * the user has chosen (the splash then asks), 0 when off and 1 when on.
 */
public class Thumb {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getDataSavingMode() {
        return preferences.getInt("data_saving_mode", -1);
    }

    public static void setDataSavingMode(int mode) {
        preferences.edit().putInt("data_saving_mode", mode).apply();
    }

    /**
     * Asks for thumbnails of a family or section list: "ds" 1 asks the server for small,
     * compressed thumbnails.
     */
    public static void addThumbParams(String family, Map<String, String> params) {
        params.put("ds", getDataSavingMode() == 1 ? "1" : "0");
    }

    /**
     * Asks for previews as wide as the screen, or half as wide in data saving mode.
     */
    public static void addPreviewParams(String family, Map<String, String> params) {
        int width = ScreenSize.getWidth();
        if (getDataSavingMode() == 1) {
            width = width / 2;
        }
        params.put("pw", String.valueOf(width));
    }
}
