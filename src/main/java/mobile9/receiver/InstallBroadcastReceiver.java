/*
 * Stores the Play Store install referrer and later turns it into a file request. onReceive accepts
 * only the INSTALL_REFERRER action with a referrer extra, prefers the intent data path when there
 * is one, URL-decodes the value and saves it in default shared preferences. consumeReferrer reads
 * and removes that value once and parses it into a File plus a download flag.
 */
package mobile9.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.File;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || !intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                referrer = path;
            }
        }
        referrer = decodeReferrer(referrer);

        intent.putExtra("referrer", referrer); // set back modified value

        // save referrer data for later extraction
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("referrer", referrer).apply();
    }

    /**
     * A decoding failure returns the input unchanged. Example: "fid%3D12+x" becomes
     * "fid%3D12%2Bx", decodes to "fid=12+x", and keeps its plus.
     */
    private static String decodeReferrer(String referrer) {
        try {
            // To prevent the + sign from being converted to space by the decoder,
            // we replace + with %2B and then replace it back.
            referrer = URLDecoder.decode(referrer.replace("+", "%2B"), "UTF-8").replace("%2B", "+");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {}
        return referrer;
    }

    /**
     * Returns null when nothing is stored or no fid or asf parameter is found, otherwise a map
     * with the File under "f" and the flag under "download". The value is removed before parsing,
     * so a second call returns null.
     */
    public static Map<String, Object> consumeReferrer(Context context) {
        Map<String, Object> data = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String referrer = prefs.getString("referrer", null);
        if (referrer != null) {
            prefs.edit().remove("referrer").apply();

            String[] chunks = referrer.split("&");
            File file = null;
            boolean download = false;
            for (String chunk : chunks) {
                String[] param = chunk.split("=");
                // Chunks that do not split into exactly two parts are skipped, so "a=b=c" or a
                // bare "flag" is ignored.
                if (param.length != 2) {
                    continue;
                }
                // The first fid or asf chunk decides the file and later ones are ignored; a
                // non-numeric fid still yields a File whose id was not set.
                if (file == null) { // no file params yet
                    if (param[0].equals("fid")) {
                        file = new File();
                        try {
                            file.id = Integer.parseInt(param[1]);
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (param[0].equals("asf")) {
                        file = new File();
                        file.asf_id = param[1];
                        file.family = "apps"; // default
                    }
                }
                // op=dl anywhere in the string sets the flag. Example: "fid=12&op=dl" gives a File
                // with id 12 and download true.
                if (param[0].equals("op") && param[1].equals("dl")) {
                    download = true;
                }
            }
            if (file != null) {
                data = new HashMap<String, Object>();
                data.put("f", file);
                data.put("download", download);
            }
        }
        return data;
    }
}
