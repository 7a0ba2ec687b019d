package mobile9.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import mobile9.backend.MemberBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.core.Result;
import mobile9.dialog.PremiumDialog;

/**
 * Premium gates. A member is premium when the server says so (MEMBER_TABLE premiumStatus 2, from
 * Member.is_premium); a purchase only marked by PremiumDialog (status 1) does not count until the
 * server confirms it. Premium members browse without a page limit, open and download premium
 * files, and may turn the family filter off. Everyone else is offered the upgrade (PremiumDialog)
 * at each gate.
 */
public class Premium {
    // Pages a member who is not premium may load in one list; the next one needs the upgrade.
    private static final int FREE_PAGES = 5;

    private static SharedPreferences preferences;
    private static List<FamilyFilterListener> familyFilterListeners = new ArrayList<>();
    // The file last passed by checkPremiumForFile; checkPremium checks it again before the
    // download starts.
    private static GalleryFile pendingFile;

    /**
     * The second value means "go ahead" at every gate.
     */
    public interface Callback {
        void onResult(boolean a, boolean b);
    }

    public interface PremiumCheckCallback {
        void onPremiumChecked(boolean success);
    }

    public interface BrowsingLimitCallback {
        void onLimitChecked(Callback callback);
    }

    public interface FamilyFilterListener {
        void onFamilyFilterChanged();
    }

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void shutdown() {
        familyFilterListeners.clear();
        pendingFile = null;
    }

    public static boolean isPremium() {
        return MemberBackend.getPremiumStatus() == 2;
    }

    /**
     * The filter is on by default, and always on for members who are not premium.
     */
    public static boolean isFamilyFilterOn() {
        return !isPremium() || preferences.getBoolean("family_filter", true);
    }

    /**
     * Only premium members may turn the filter off; for anyone else it stays on.
     */
    public static void setFamilyFilterOn(boolean on) {
        if (!on && !isPremium()) {
            return;
        }
        preferences.edit().putBoolean("family_filter", on).apply();
    }

    public static void addFamilyFilterListener(FamilyFilterListener listener) {
        if (!familyFilterListeners.contains(listener)) {
            familyFilterListeners.add(listener);
        }
    }

    public static void removeFamilyFilterListener(FamilyFilterListener listener) {
        familyFilterListeners.remove(listener);
    }

    public static void notifyFamilyFilterChanged() {
        for (FamilyFilterListener listener : new ArrayList<>(familyFilterListeners)) {
            listener.onFamilyFilterChanged();
        }
    }

    /**
     * Before a file page opens: (allowed, autoUnlocked). A premium file, or a family-filtered file
     * while the filter is on, is offered through the upgrade to a member who is not premium; an
     * upgrade unlocks it. A premium member's own filter keeps filtered files closed.
     */
    public static void checkFileAccess(FragmentActivity host, File file, final Callback callback) {
        boolean filtered = file.ff && isFamilyFilterOn();
        if (!file.isPremiumFile() && !filtered) {
            callback.onResult(true, false);
        } else if (isPremium()) {
            callback.onResult(!filtered, false);
        } else {
            showUpgrade(host, new PremiumDialog.Listener() {
                @Override
                public void onClosed(boolean upgraded) {
                    callback.onResult(false, upgraded);
                }
            });
        }
    }

    /**
     * Before a file that is not yet downloaded: (isPremium, appInstalled). The first is true when
     * the file needs no premium or the member has it, after an upgrade if one was offered.
     */
    public static void checkPremiumForFile(FragmentActivity host, GalleryFile file, final Callback callback) {
        pendingFile = file;
        final boolean appInstalled = file.isAppInstalled();
        if (!file.isPremiumFile() || isPremium()) {
            callback.onResult(true, appInstalled);
        } else {
            showUpgrade(host, new PremiumDialog.Listener() {
                @Override
                public void onClosed(boolean upgraded) {
                    callback.onResult(upgraded, appInstalled);
                }
            });
        }
    }

    /**
     * Before the download itself: the file passed by checkPremiumForFile is checked again, since
     * the member may have changed (a login, a logout) in between.
     */
    public static void checkPremium(FragmentActivity host, final Callback callback) {
        if (pendingFile == null || !pendingFile.isPremiumFile() || isPremium()) {
            callback.onResult(true, false);
        } else {
            showUpgrade(host, new PremiumDialog.Listener() {
                @Override
                public void onClosed(boolean upgraded) {
                    callback.onResult(upgraded, false);
                }
            });
        }
    }

    /**
     * Forgets the file passed by checkPremiumForFile once its check is settled.
     */
    public static void reset() {
        pendingFile = null;
    }

    /**
     * Refreshes the member from the server off the main thread; success when the server now says
     * premium. The callback runs on the main thread.
     */
    public static void checkPremium(Context context, final PremiumCheckCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Result result = MemberBackend.refreshMember();
                return result.isSuccess() && isPremium();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                callback.onPremiumChecked(success);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null when the page may be followed by the next one. Otherwise the list stops here, and the
     * callback, asked at the end of the list, offers the upgrade: (false, loadMore).
     */
    public static BrowsingLimitCallback getBrowsingLimit(final FragmentActivity host, int page) {
        if (page < FREE_PAGES || isPremium()) {
            return null;
        }
        return new BrowsingLimitCallback() {
            @Override
            public void onLimitChecked(final Callback callback) {
                showUpgrade(host, new PremiumDialog.Listener() {
                    @Override
                    public void onClosed(boolean upgraded) {
                        callback.onResult(false, upgraded);
                    }
                });
            }
        };
    }

    private static void showUpgrade(FragmentActivity host, PremiumDialog.Listener listener) {
        if (host == null || host.isFinishing()) {
            listener.onClosed(false);
            return;
        }
        PremiumDialog dialog = new PremiumDialog();
        dialog.listener = listener;
        dialog.show(host.getSupportFragmentManager(), "premium");
    }
}
