/*
 * Maps gallery files to paths under a mobile9 folder on external or internal storage and creates
 * that folder tree. getBasePath reads the storage choice from SettingsTable once, caches it, and
 * on first run saves a default and raises firstLaunch. init calls getBasePath first, then uses
 * that flag to start RecoverService with first_launch. On later launches it starts the service
 * only when download rows with status -2 exist. Single files are named <fileId>.<ext>, and
 * numbered parts use the <fileId>_NNN. prefix that the listing methods match.
 */
package mobile9.common;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mobile9.backend.model.GalleryFile;
import mobile9.database.DownloadTable;
import mobile9.database.SettingsTable;
import mobile9.service.RecoverService;

public class FileManager {

    private static final String SEPARATOR = java.io.File.separator;
    /**
     * Loaded lazily by getBasePath and then reused for the life of the process; later changes to
     * the setting row are not re-read.
     */
    private static String storageLocation;
    private static boolean firstLaunch;

    public static void init(Context context, Set<String> families) {
        File f = new File(FileManager.getBasePath());
        // A plain file at the base path is deleted, so the check below finds nothing and the
        // directory is created in its place.
        if (f.exists() && !f.isDirectory()) {
            f.delete();
        }

        if (f.exists()) {
            // start RecoverService
            if (firstLaunch) {
                firstLaunch = false;
                if (context != null) {
                    Intent intent = new Intent(context, RecoverService.class);
                    intent.putExtra("first_launch", true);
                    context.startService(intent);
                }
            } else {
                // Rows with status -2 trigger a plain RecoverService start, without the
                // first_launch extra.
                long pendingJobs = DownloadTable.count(DownloadTable.class, "status = ?", new String[]{"-2"});
                if (pendingJobs > 0) {
                    if (context != null) {
                        Intent intent = new Intent(context, RecoverService.class);
                        context.startService(intent);
                    }
                }
            }
        } else {
            f.mkdirs();
        }

        String[] subFamilies;
        for (String family : families) {
            // messages needs one folder per category, because getFamilyPath switches on the
            // category for that family. Every other family gets a single folder and ignores the
            // category.
            switch (family) {
                case "messages":
                    subFamilies = new String[]{"picture", "video", "gif"};
                    for (String subFamily : subFamilies) {
                        f = new File(FileManager.getFamilyPath(family, subFamily));
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                    }
                    break;
                default:
                    f = new File(FileManager.getFamilyPath(family, null));
                    if (!f.exists()) {
                        f.mkdirs();
                    }
            }
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getFileName(mobile9.backend.model.File galleryFile) {
        // For example, fileId "123" with ext "jpg" gives "123.jpg".
        return String.format("%s.%s", galleryFile.getFileId(), galleryFile.ext);
    }

    public static String getFamilyDirectory(mobile9.backend.model.File galleryFile) {
        return getFamilyPath(galleryFile.getFamilyId(), galleryFile.getFamilyCategoryId());
    }

    /**
     * chat shares the stickers folder. icons and wallpapers add a fixed subfolder, such as
     * base/wallpapers/mobile9 Wallpapers, and messages adds one chosen by category. For messages,
     * a null category throws, and an unknown one leaves the path ending in a separator.
     */
    public static String getFamilyPath(String family, String category) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(getBasePath()).append(SEPARATOR);

        if (family.equals("chat")) {
            pathBuilder.append("stickers");
        } else {
            pathBuilder.append(family);
        }

        switch (family) {
            case "icons":
                pathBuilder.append(SEPARATOR).append("mobile9 Icons");
                break;
            case "messages":
                pathBuilder.append(SEPARATOR);
                switch (category) {
                    case "picture":
                        pathBuilder.append("mobile9 Picture Messages");
                        break;
                    case "video":
                        pathBuilder.append("mobile9 Video Messages");
                        break;
                    case "gif":
                        pathBuilder.append("mobile9 Animated GIFs");
                        break;
                }
                break;
            case "wallpapers":
                pathBuilder.append(SEPARATOR).append("mobile9 Wallpapers");
                break;
        }

        return pathBuilder.toString();
    }

    public static String getBasePath() {
        if (storageLocation == null) {
            SettingsTable settingsTable = Select.from(SettingsTable.class).where(Condition.prop("key").eq("storage_location")).first();
            if (settingsTable == null) {
                firstLaunch = true;
                settingsTable = new SettingsTable();
                settingsTable.setKey("storage_location");
                // On first run, external storage is chosen when it is mounted. The choice is saved
                // so later runs keep it even if the mount state changes.
                storageLocation = FileManager.isExternalStorageMounted() ? "external" : "internal";
                settingsTable.setValue(storageLocation);
                settingsTable.save();
            } else {
                storageLocation = settingsTable.getValue();
            }
        }

        // Internal storage is the default base; only the stored value "external" switches to
        // external storage.
        String base = Environment.getDataDirectory().getAbsolutePath();
        if (storageLocation.equals("external")) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return base + SEPARATOR + "mobile9";
    }

    /*
     * Functions that works with the filesystem
     */

    public static File getDownloadFile(mobile9.backend.model.File galleryFile) {
        return new File(FileManager.getFamilyDirectory(galleryFile), FileManager.getFileName(galleryFile));
    }

    /**
     * Matches children against prefixes "<id>_001." up to "<id>_NNN." for NNN = files. For
     * example, files = 3 checks 7_001. to 7_003.; the break adds each child once. The directory
     * must exist, because listFiles returns null otherwise. Paths come in listing order, not part
     * order.
     */
    public static List<String> listPartFiles(mobile9.backend.model.File file, int files) {
        String baseFileName;
        java.io.File directory;
        String name;

        List<String> paths = new ArrayList<String>();

        directory = new File(FileManager.getFamilyDirectory(file));
        for (java.io.File child : directory.listFiles()) {
            name = child.getName();

            for (int i = 1; i <= files; ++i) {
                baseFileName = String.format("%s_%03d.", file.getFileId(), i);
                if (!name.startsWith(baseFileName)) {
                    continue;
                }

                paths.add(child.getAbsolutePath());
                break;
            }
        }

        return paths;
    }

    public static List<File> listDownloadedParts(GalleryFile file) {
        List<File> downloadedParts = new ArrayList<File>();

        File directory = new File(FileManager.getFamilyDirectory(file));

        String baseFileName = file.getFileId() + "_";
        // Any name starting with "<id>_" counts as a part, whatever follows. As in listPartFiles,
        // the family directory must exist.
        for (File fileItem : directory.listFiles()) {
            if (!fileItem.getName().startsWith(baseFileName)) {
                continue;
            }

            downloadedParts.add(fileItem);
        }

        return downloadedParts;
    }

}
