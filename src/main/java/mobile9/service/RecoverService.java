/*
 * Rebuilds download records from files already on the device, then refreshes each record's details
 * from the server. On a first launch it walks the base download folder, renames split or prefixed
 * files to a plain id-based name, queues some of them for a media scan, and saves one record with
 * status -2 per file id; on other launches it reloads the existing status -2 records. Either way
 * familyFileIds drives the rest: the worker thread waits until LinksBackend has loaded, drops
 * families it does not list as valid, and starts a GetInfoTask for each id in a batch of up to
 * 100. Each task stores the fetched file info with status 3, or deletes the record when no result
 * can be obtained.
 */
package mobile9.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.common.FileManager;
import mobile9.common.MediaScanner;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.util.Utils;

/**
 * All state lives in instance fields that are filled and read on the single IntentService worker
 * thread, except where the receiver and the tasks reach them later.
 */
public class RecoverService extends IntentService {

    /**
     * Maps a family id (a top-level folder name) to the file ids found for it; filled by indexFile
     * or loadPendingDownloads and read by every later step.
     */
    private Map<String, Set<String>> familyFileIds = new HashMap<String, Set<String>>();
    /**
     * Per file id, how many numbered pieces were renamed in a split family; set only by the
     * first-launch scan.
     */
    private Map<String, Integer> unzippedCounts = new HashMap<String, Integer>();
    /**
     * File id to last-modified time in seconds, from the file indexed last for that id.
     */
    private Map<String, Integer> timestamps = new HashMap<String, Integer>();
    /**
     * Holds both the old and new path of each queued rename, for the media scanner.
     */
    private List<File> filesToScan = new ArrayList<File>();
    /**
     * Ids not yet sent; refilled from familyFileIds only when empty.
     */
    private List<String> pendingIds = new ArrayList<String>();
    /**
     * Ids of the current batch, cleared before each new batch is taken.
     */
    private List<String> batchIds = new ArrayList<String>();
    private BroadcastReceiver receiver;

    public RecoverService() {
        // IntentService uses this name for its worker thread.
        super("recover_download_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra the default false selects the database path.
        if (intent.getBooleanExtra("first_launch", false)) {
            scanDirectory(new File(FileManager.getBasePath()));
            for (Map.Entry<String, Set<String>> entry : familyFileIds.entrySet()) {
                String familyId = entry.getKey();
                Set<String> fileIds = entry.getValue();
                for (String fileId : fileIds) {
                    DownloadTable dt = new DownloadTable();
                    dt.setFileId(fileId);
                    dt.setFamilyId(familyId);
                    // Status -2 marks a recovered record whose details are not yet known;
                    // loadPendingDownloads and the stale cleanup both match on it.
                    dt.setStatus(-2);
                    // indexFile puts a timestamp for every id it adds to familyFileIds, so this
                    // lookup finds a value.
                    dt.setTimestamp(this.timestamps.get(fileId));
                    // Only split families get counts; other records keep the table's default.
                    if (this.unzippedCounts.containsKey(fileId)) {
                        dt.setUnzippedFiles(this.unzippedCounts.get(fileId));
                    }
                    try {
                        dt.save();
                    } catch (SQLiteException e) {
                        // A failed insert skips only this id, so the remaining ids are still
                        // saved.
                        continue;
                    }
                }
            }
        } else {
            loadPendingDownloads();
        }
        // Runs after either branch, still on the worker thread.
        waitForLoginThenRecover();
    }

    /**
     * Groups every status -2 record by family, without touching files on disk.
     */
    private void loadPendingDownloads() {
        List<DownloadTable> dls = Select.from(DownloadTable.class)
                .where(Condition.prop("status").eq(-2))
                .list();
        for (DownloadTable dt : dls) {
            String familyId = dt.getFamilyId();
            Set<String> fileIds = familyFileIds.get(familyId);
            if (fileIds == null) {
                fileIds = new HashSet<String>();
            }
            fileIds.add(dt.getFileId());
            // The put is needed because a newly created set is not in the map yet.
            familyFileIds.put(familyId, fileIds);
        }
    }

    /**
     * Looks two levels deep, at root/family/file and root/family/sub/file; anything deeper is
     * ignored.
     */
    private void scanDirectory(File root) {
        File[] dirs = root.listFiles();
        // A missing or unreadable folder lists as null: there is nothing to recover.
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            if (dir.isDirectory()) {
                String familyId = dir.getName();
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        for (File file : child.listFiles()) {
                            if (file.isFile()) {
                                indexFile(file, familyId);
                            }
                        }
                    } else if (child.isFile()) {
                        indexFile(child, familyId);
                    }
                }
            }
        }
        // The scan starts only after every rename, so the list holds all final paths.
        if (!filesToScan.isEmpty()) {
            MediaScanner ms = new MediaScanner(getApplicationContext(), filesToScan.toArray(new File[filesToScan.size()]));
            ms.startScan();
        }
    }

    /**
     * Derives a file id from the file name. In a split family such as "stickers", "123_a.png"
     * gives id "123" and count 1 and is renamed "123_001.png"; a later "123_b.png" becomes
     * "123_002.png". In other families "song_456.mp3" gives id "456" and is renamed "456.mp3".
     * Names without "_" keep their stem as the id, and names without a dot are skipped.
     */
    private void indexFile(File file, String familyId) {
        Set<String> fileIds = familyFileIds.get(familyId);
        if (fileIds == null) {
            fileIds = new HashSet<String>();
        }
        String name = file.getName();
        int p = name.lastIndexOf('.');
        if (p == -1) {
            return;
        }
        String fileId = name.substring(0, p);
        String ext = name.substring(p + 1);
        if (fileId.contains("_")) {
            switch (familyId) {
                case "icons":
                case "stickers":
                case "chat":
                case "audiobooks":
                case "manga":
                    p = fileId.indexOf("_");
                    fileId = fileId.substring(0, p);
                    int count = 0;
                    if (unzippedCounts.containsKey(fileId)) {
                        count = unzippedCounts.get(fileId);
                    }
                    count++;
                    unzippedCounts.put(fileId, count);
                    String newFileName = String.format("%s_%03d.%s", fileId, count, ext);
                    renameAndQueueScan(file, newFileName, familyId);
                    break;
                default:
                    p = fileId.lastIndexOf("_");
                    fileId = fileId.substring(p + 1);
                    newFileName = String.format("%s.%s", fileId, ext);
                    renameAndQueueScan(file, newFileName, familyId);
                    break;
            }
        }
        // A stem equal to this literal is not recorded, though any rename above has already
        // happened.
        if (fileId.equals("mobile9")) {
            return;
        }
        fileIds.add(fileId);
        // For split files the last piece indexed sets the timestamp.
        timestamps.put(fileId, Utils.millisToSeconds(file.lastModified()));
        familyFileIds.put(familyId, fileIds);
    }

    private void renameAndQueueScan(File file, String newFileName, String familyId) {
        File newFile = new File(file.getParentFile(), newFileName);
        file.renameTo(newFile);
        // Only these families queue paths for the media scan; audiobooks, manga and any other
        // family are renamed without a scan.
        switch (familyId) {
            case "icons":
            case "stickers":
            case "chat":
            case "ringtones":
            case "wallpapers":
            case "messages":
            case "music":
                filesToScan.add(file);
                filesToScan.add(newFile);
                break;
        }
    }

    /**
     * Tries an already loaded backend first, then a blocking load; each failed try sleeps and
     * calls itself again, adding one stack frame per retry until a load succeeds.
     */
    private void waitForLoginThenRecover() {
        if (LinksBackend.isLoaded()) {
            cleanupStaleAndResume();
            return;
        } else if (LinksBackend.getInstance().load(null).isSuccess()) {
            cleanupStaleAndResume();
            return;
        }
        // Retries every 30000 ms, 30 seconds, until the links load. The wait blocks this worker
        // thread: an IntentService stops once onHandleIntent returns, and a retry posted to its
        // looper would never run.
        SystemClock.sleep(30000);
        waitForLoginThenRecover();
    }

    /**
     * Families missing from LinksBackend.getValidFamilies lose their status -2 rows and leave the
     * map, so no task starts for them. For example, if the scan found "wallpapers" and "old" but
     * only "wallpapers" is valid, the "old" rows are deleted.
     */
    private void cleanupStaleAndResume() {
        Set<String> staleFamilies = new HashSet<String>(familyFileIds.keySet());
        staleFamilies.removeAll(LinksBackend.getValidFamilies());
        for (String staleFamilyId : staleFamilies) {
            // The status is bound as the string "-2" because the query arguments are strings.
            DownloadTable.deleteAll(DownloadTable.class, "family_id = ? AND status = ?", staleFamilyId, "-2");
            familyFileIds.remove(staleFamilyId);
        }
        if (Utils.isNetworkConnected()) {
            fetchNextBatch();
        } else {
            // The receiver starts one batch once a network is back, as the online path does, and
            // then unregisters. It is registered on the application context, since this service
            // stops once onHandleIntent returns.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // A null active network means still offline, so the receiver stays registered
                    // for the next change.
                    if (ni != null) {
                        context.getApplicationContext().unregisterReceiver(this);
                        fetchNextBatch();
                    }
                }
            };
            getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Called from cleanupStaleAndResume directly or from the connectivity receiver. With 250 ids,
     * the first call sends 100 and leaves 150 in pendingIds.
     */
    private void fetchNextBatch() {
        if (pendingIds.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : familyFileIds.entrySet()) {
                Set<String> fileIds = entry.getValue();
                for (String fileId : fileIds) {
                    pendingIds.add(fileId);
                }
            }
        }
        if (!pendingIds.isEmpty()) {
            // Move at most 100 pending ids into the batch, in place of the previous batch
            batchIds.clear();
            for (Iterator<String> i = pendingIds.iterator(); i.hasNext(); ) {
                String fileId = i.next();
                batchIds.add(fileId);
                i.remove();
                if (batchIds.size() >= 100) {
                    break;
                }
            }
            for (String fileId : batchIds) {
                GetInfoTask gt = new GetInfoTask(fileId);
                // From API 11 a plain execute runs tasks one at a time, so the thread pool
                // executor is named to run the batch in parallel.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                    gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    gt.execute();
                }
            }
        }
    }

    /**
     * Resolves one file id to a URL, fetches its info in the background and updates the matching
     * record; that record may be absent, in which case nothing is saved.
     */
    private class GetInfoTask extends AsyncTask<Void, Void, Void> {

        private String fileId;

        public GetInfoTask(String fileId) {
            this.fileId = fileId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DownloadTable dt = Select.from(DownloadTable.class)
                    .where(Condition.prop("file_id").eq(fileId))
                    .first();
            Result result = null;
            // Ids containing "%" are never requested and are handled below like a failure.
            if (!fileId.contains("%")) {
                try {
                    String url = resolveUrl(fileId, dt);
                    if (url != null) {
                        result = Http.newRequest()
                                .setUrl(url)
                                .execute();
                    }
                } catch (Exception e) {
                }
            }
            // A null result covers a "%" id, no URL, any exception, or Http returning null;
            // deleting the row stops it being reloaded as pending.
            if (result == null) {
                if (dt != null) {
                    dt.delete();
                }
                return null;
            }
            // A failed request or a status other than "ok" leaves the row at -2, so
            // loadPendingDownloads finds it again on a later run.
            if (result.isSuccess()) {
                String data = (String) result.data;
                GalleryFileResponse gr = null;
                try {
                    gr = App.getGson().fromJson(data, GalleryFileResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (gr != null && gr.status.equals("ok")) {
                    if (dt != null) {
                        GalleryFile gf = gr.file;
                        dt.setJsonData(App.getGson().toJson(gf, GalleryFile.class));
                        // Status 3 takes the record out of the -2 set that recovery works on.
                        dt.setStatus(3);
                        try {
                            dt.save();
                        } catch (SQLiteException e) {
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Picks one of three sources: a numeric id uses the first template, an id in the "apps" or
         * "games" family uses the second template, and any other id is read from a link file in
         * its family folder.
         */
        private String resolveUrl(String fileId, DownloadTable dt) {
            String url = null;
            // With no record the empty family id falls to the default branch.
            String familyId = "";
            String familyCatId = "";
            if (dt != null) {
                familyId = dt.getFamilyId();
                familyCatId = dt.getFamilyCategoryId();
            }
            try {
                // Integer.parseInt rejects ids such as "abc" and numbers beyond the int range,
                // which then fall through to the family switch.
                url = String.format("https://gallery.example/f/%s/", Integer.parseInt(fileId));
                return LinksBackend.buildUrl(url, null);
            } catch (NumberFormatException e) {
            }
            switch (familyId) {
                case "apps":
                case "games":
                    url = String.format("https://gallery.example/asf/%s/", fileId);
                    return LinksBackend.buildUrl(url, null);
                default:
                    // The link is stored in a file whose name starts with ".<fileId>."
                    String linkFilePrefix = "." + fileId + ".";
                    File familyDir = new File(FileManager.getFamilyPath(familyId, familyCatId));
                    InputStream is = null;
                    BufferedReader br = null;
                    String line;
                    // The first matching file wins, and its lines are joined with no separator, so
                    // a file with several lines yields one string.
                    for (File linkFile : familyDir.listFiles()) {
                        if (linkFile.getName().startsWith(linkFilePrefix)) {
                            try {
                                is = new FileInputStream(linkFile);
                                br = new BufferedReader(new InputStreamReader(is));
                                StringBuilder sb = new StringBuilder();
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }
                                br.close();
                                url = sb.toString();
                                break;
                            } catch (FileNotFoundException e) {
                                url = null;
                                break;
                            } catch (IOException e) {
                                url = null;
                                break;
                            } finally {
                                if (br != null) {
                                    try {
                                        br.close();
                                    } catch (IOException e) {
                                    }
                                }
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                    }
                    // A read failure or no matching file leaves url null, and the caller then
                    // deletes the record.
                    if (url != null) {
                        return LinksBackend.buildUrl(url, null);
                    }
                    return null;
            }
        }

    }

}
