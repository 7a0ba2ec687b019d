/*
 * Lists and removes download records kept in DownloadTable. loadDownloadItems reads a family's
 * rows, newest first, skipping status -2. It rebuilds each GalleryFile from stored JSON and
 * deletes rows whose JSON does not parse. For items at status 1 it copies in live progress from
 * Downloader. deleteDownloads removes each item's files from disk and its table row, then asks the
 * media scanner to refresh media-family paths and calls Update.notifyState. The instance holds the
 * Context that deletion and scanning need; the other two methods are static.
 */
package mobile9.backend;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile9.adapter.model.DownloadItem;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.FileManager;
import mobile9.common.MediaScanner;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.service.DownloadService;
import mobile9.util.Utils;

public class DownloadBackend {
    private Context context;

    public DownloadBackend(Context context) {
        this.context = context;
    }

    /**
     * Reads "family_id" and "retry_file_id" from the bundle and returns the same bundle in the
     * Result so the caller gets its inputs back.
     */
    public static Result loadDownloadItems(Bundle bundle) {
        String familyId = null;
        String retryFileId = null;
        if (bundle != null) {
            familyId = bundle.getString("family_id");
            retryFileId = bundle.getString("retry_file_id");
        }

        List<DownloadItem> downloadItems = new ArrayList<>();

        // Rows at status -2 are left out here and in getDownloadCount.
        Select<DownloadTable> query = Select.from(DownloadTable.class)
                .where(
                        Condition.prop("status").notEq(-2),
                        Condition.prop("family_id").eq(familyId)
                );
        query.orderBy("timestamp DESC");

        Map<String, DownloadService.DownloadInfo> downloadInfos = Downloader.getDownloads();
        for (DownloadTable downloadTable : query.list()) {
            GalleryFile file = null;
            try {
                file = App.getGson().fromJson(downloadTable.getJsonData(), GalleryFile.class);
            } catch (JsonParseException ignored) {
            }
            // Listing has a side effect: a row whose JSON cannot be parsed is deleted and does not
            // appear in the list.
            if (file == null) {
                downloadTable.delete();
                continue;
            }

            DownloadItem item = new DownloadItem(file, downloadTable.getStatus());

            // The retried file is forced to status 1 before the progress lookup below, so it can
            // pick up live progress like other status-1 items.
            if (retryFileId != null && retryFileId.equals(file.getFileId())) {
                item.setStatus(1);
            }

            if (downloadInfos != null) {
                // Only status-1 items are matched by file id in the service's map; a missing entry
                // leaves the item's initial progress unset.
                if (item.getStatus() == 1) {
                    DownloadService.DownloadInfo downloadInfo = downloadInfos.get(file.getFileId());
                    if (downloadInfo != null) {
                        item.setInitialProgress(downloadInfo.progress);
                        item.setInitialMax(downloadInfo.totalBytes);
                    }
                }
            }

            downloadItems.add(item);
        }

        return new Result(null, downloadItems, bundle);
    }

    public final Result deleteDownloads(List<DownloadItem> downloadItems) {
        if (downloadItems != null) {
            List<File> mediaFiles = new ArrayList<>();
            File targetFile;
            DownloadTable downloadTable;
            for (DownloadItem downloadItem : downloadItems) {
                GalleryFile file = downloadItem.getFile();

                // Multi-part families delete every downloaded part; any other family deletes its
                // single download file if it exists.
                switch (file.getFamilyId()) {
                    case "icons":
                    case "audiobooks":
                    case "stickers":
                    case "chat":
                    case "manga":
                        for (File part : FileManager.listDownloadedParts(file)) {
                            part.delete();
                        }
                        break;
                    default:
                        targetFile = FileManager.getDownloadFile(file);
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                }

                // The row is looked up by file id, so a file with no stored row is still removed
                // from disk.
                downloadTable = Select.from(DownloadTable.class)
                        .where(Condition.prop("file_id").eq(file.getFileId())).first();
                if (downloadTable != null) {
                    downloadTable.delete();
                }

                // Wallpapers, ringtones and music are collected so the media scanner can drop
                // their deleted paths from the media store.
                if (file.family.equals("wallpapers") ||
                        file.family.equals("ringtones") ||
                        file.family.equals("music")) {
                    mediaFiles.add(FileManager.getDownloadFile(file));
                }
            }

            if (mediaFiles.size() > 0) {
                // One scanner run covers every collected media file.
                new MediaScanner(context, mediaFiles.toArray(new File[mediaFiles.size()]))
                        .startScan();

                // older devices: trigger a full rescan of external storage when no scanner volume is reported
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    MediaScanner mediaScanner = new MediaScanner(context);
                    Cursor cursor = mediaScanner.context.getContentResolver().query(MediaStore
                                    .getMediaScannerUri(),
                            new String[]{"volume"}, null, null, null);
                    boolean volumeNameFound = false;
                    // Only the first row's "volume" column is checked; a non-null value means a
                    // scanner volume is reported.
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getString(cursor.getColumnIndex("volume")) != null)
                            volumeNameFound = true;
                    }
                    if (cursor != null) cursor.close();
                    if (!volumeNameFound && Environment.getExternalStorageState().equals
                            (Environment.MEDIA_MOUNTED))
                        mediaScanner.context.sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                        Utils.getFileUri(mediaScanner.context, Environment
                                                .getExternalStorageDirectory()))
                        );
                }
            }

            // Called once after all items are processed, and only when the list is non-null.
            Update.notifyState(context);
        }

        // Returns a success Result even for a null list.
        return new Result(null);
    }

    public static int getDownloadCount() {
        // Counts every row whose status is not -2, across all families.
        return (int) DownloadTable.count(DownloadTable.class, "status != ?", new String[] {"-2"});
    }
}
