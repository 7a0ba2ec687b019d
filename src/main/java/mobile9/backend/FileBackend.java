/*
 * Loads one gallery file's detail page, using a FileTable row keyed by file id and language as a
 * cache. loadFile first makes sure LinksBackend is loaded. A cached response is returned at once
 * unless the bundle asks for a background update. If that cache is over an hour old and the device
 * is online, the returned bundle gets "update_background" set, so a second call skips the cache
 * and fetches. A successful fetch saves the body and clears the flag. buildResult filters related
 * files and ad files before wrapping the response with the bundle.
 */
package mobile9.backend;

import android.os.Bundle;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.Response;
import mobile9.common.Thumb;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.FileTable;
import mobile9.util.Utils;

public class FileBackend {
    private File file;

    public FileBackend(File file) {
        this.file = file;
    }

    public final Result loadFile(Bundle inputData) {
        // Link data must be loaded before the URL can be built; if loading fails, that error is
        // returned as is.
        if (!LinksBackend.isLoaded()) {
            Result result = LinksBackend.getInstance().load(inputData);
            // error returned
            if (!result.isSuccess()) {
                return result;
            }
        }

        boolean updateBackground = false;
        if (inputData != null) {
            // True means this is the refresh pass, so the cache is skipped and the network is
            // used.
            updateBackground = inputData.getBoolean("update_background", updateBackground);
        }

        // Cached per language, so changing Config.getLanguage() misses the cache and triggers a
        // fetch.
        FileTable table = Select.from(FileTable.class)
                .where(
                        Condition.prop("file_id").eq(file.getFileId()),
                        Condition.prop("lang").eq(Config.getLanguage())
                )
                .first();
        if (table != null && !updateBackground) {
            Config.isAdsEnabled();
            GalleryFileResponse galleryFileResponse = null;
            try {
                galleryFileResponse = App.getGson().fromJson(table.getJsonData(), GalleryFileResponse.class);
            } catch (JsonSyntaxException e) {
            }
            // Cached JSON that cannot be parsed falls through to a network fetch instead of
            // failing.
            if (galleryFileResponse != null) {
                Calendar calendar = Utils.getCalendarFromSeconds(table.getTimestamp());
                // 3600 seconds is one hour; a row saved at 12:00:00 becomes stale after 13:00:00.
                calendar.add(Calendar.SECOND, 3600);
                if (Calendar.getInstance().after(calendar) && Utils.isNetworkConnected()) {
                    // The bundle is created when absent so the refresh flag can reach the caller.
                    if (inputData == null) {
                        inputData = new Bundle();
                    }
                    inputData.putBoolean("update_background", true);
                }
                // background update will happen
                return buildResult(galleryFileResponse, inputData);
            }
        }

        HashMap<String, String> params = new HashMap<>();
        // URL precedence: the file's own links.file, then an asf URL when asf_id is non-empty,
        // then the plain file-id URL, which manga replaces with its own form.
        String url = (file.links == null) ? null : file.links.file;
        String family = file.family;
        if (url == null) {
            if (family == null) {
                // Defaulting to "" keeps the manga comparison and the Thumb calls from receiving
                // null.
                family = "";
            }
            if (file.asf_id != null && !file.asf_id.isEmpty()) {
                url = String.format("https://gallery.example/asf/%s/", file.asf_id);
            } else {
                url = String.format("https://gallery.example/f/%s/", file.getFileId());

                // special cases
                if (family.equals("manga")) {
                    url = String.format("https://gallery.example/manga/?id=%s", file.getFileId());
                }
            }
        }
        // Thumbnail and preview size parameters depend on the family.
        Thumb.addThumbParams(family, params);
        Thumb.addPreviewParams(family, params);

        Result result = Http.newRequest()
                .setUrl(LinksBackend.buildUrl(url, params))
                .setTag(getCacheKey())
                .execute();
        if (result.isSuccess()) {
            String responseData = (String) result.data;
            GalleryFileResponse response = null;
            try {
                response = App.getGson().fromJson(responseData, GalleryFileResponse.class);
            } catch (JsonSyntaxException e) {
                // the response may be an error response whose "messages" are used as error message
                Response errorResponse = null;
                try {
                    errorResponse = App.getGson().fromJson(responseData, Response.class);
                } catch (JsonSyntaxException e1) {
                }
                if (errorResponse != null) {
                    // Only the first server message is used, as a CUSTOM error.
                    if (errorResponse.messages != null && errorResponse.messages.length > 0) {
                        result = new Result(mobile9.core.Error.CUSTOM);
                        result.message = errorResponse.messages[0];
                        return result;
                    }
                }
            }
            if (response != null) {
                // The cache is written only when the server status is "ok"; a new row is created
                // if none was cached.
                if (response.status.equals("ok")) {
                    if (table == null) {
                        table = new FileTable();
                        table.setFileId(file.getFileId());
                        table.setLang(Config.getLanguage());
                    }
                    table.setJsonData(responseData);
                    table.setTimestamp(Utils.getCurrentTimestamp());
                    table.save();
                    // remove background update
                    if (inputData != null) {
                        // Clearing the flag stops the caller from starting another refresh pass.
                        inputData.remove("update_background");
                    }
                    return buildResult(response, inputData);
                } else {
                    if (response.messages != null && response.messages.length > 0) {
                        result = new Result(mobile9.core.Error.CUSTOM);
                        result.message = response.messages[0];
                        return result;
                    }
                }
            }
            // Reached when the body parsed to nothing usable, or the status was not "ok" and no
            // message came with it.
            result = new Result(mobile9.core.Error.DATA);
        }

        // HTTP failures are returned unchanged, even when a cached copy exists.
        return result;
    }

    private Result buildResult(GalleryFileResponse response, Bundle inputData) {
        // process related files
        if (response.file.related_files != null) {
            List<File> relatedFiles = new ArrayList<>();

            for (File file : response.file.related_files) {
                // Keeps only public related files and drops the file itself. For example, with
                // related ids A, B and the current id B, only A remains.
                if (GalleryBackend.isPublicFile(file) && !file.getFileId().equals(this.file.getFileId())) {
                    relatedFiles.add(file);
                }
            }
            response.file.related_files = relatedFiles.toArray(
                    new File[relatedFiles.size()]
            );
        }

        // process file ads
        int torvitoId = 0;
        // An id of 0 means no featured ad.
        if (response.torvito != null && response.torvito.id != 0) {
            torvitoId = response.torvito.id;
        }
        if (response.torvito_ads != null) {
            List<File> files = new ArrayList<>();
            for (File file : response.torvito_ads) {
                // Drops ads with id 0 and the one already featured. For example, with featured id
                // 7 and ads 0, 7 and 9, only 9 stays.
                if (file.id != 0 && file.id != torvitoId) {
                    files.add(file);
                }
            }
            response.torvito_ads = files.toArray(new File[files.size()]);
        }

        return new Result(null, response, inputData);
    }

    /**
     * Used as the HTTP request tag, unique per file id.
     */
    public final String getCacheKey() {
        return String.format("file_backend.%s", file.getFileId());
    }
}
