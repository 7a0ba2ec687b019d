/*
 * Keeps the signed-in member's profile and the "prefer Google Play" setting in static state,
 * backed by two local tables. The member lives in a single MemberTable row with id 1. That row
 * holds the member as JSON, a premium status and a save timestamp. Reads go through loadMember,
 * which may start a background refresh, and writes go through saveMember or updateMember.
 * updateMember and removeMember also switch the apk version and the preference, update push tags
 * and notify the one registered Listener. loadPreferences should run before isMemberLoaded or
 * isPreferGooglePlay are relied on, because both fields start unset.
 */
package mobile9.backend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.util.Calendar;
import java.util.HashMap;

import mobile9.R;
import mobile9.backend.model.Member;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.common.PushNotification;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MemberTable;
import mobile9.database.SettingsTable;
import mobile9.dialog.LoginDialog;
import mobile9.util.Utils;

public class MemberBackend {
    /**
     * A single shared callback: setListener replaces any earlier one, and releaseListener clears
     * it.
     */
    private static Listener listener;
    /**
     * True once the member row exists. It is set by loadPreferences and updateMember and cleared
     * by removeMember.
     */
    private static boolean memberLoaded;
    /**
     * Holds "1" to prefer Google Play and "" otherwise. It stays null until loadPreferences or
     * storePreferGooglePlay runs.
     */
    private static String preferGooglePlay;
    private static int counter;

    public interface Listener {
        void onMemberChanged();
        void onPreferenceSet(boolean success, boolean preferGooglePlay);
    }

    /**
     * Runs fetchMember(true) off the main thread. Passing force skips the age check in loadMember,
     * so a refresh never schedules another refresh.
     */
    private static class RefreshTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            fetchMember(true);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static void loadPreferences() {
        memberLoaded = MemberTable.findById(MemberTable.class, 1l) != null;
        SettingsTable settingsTable = Select.from(SettingsTable.class)
                .where(Condition.prop("key").eq("prefer_google_play"))
                .first();
        // On first run the setting is created and defaults to preferring Google Play only when the
        // apk version is "store". It is then saved so later runs read it back.
        if (settingsTable == null) {
            settingsTable = new SettingsTable();
            settingsTable.setKey("prefer_google_play");
            preferGooglePlay = "";
            if (LinksBackend.getApkVersion().equals("store")) {
                preferGooglePlay = "1";
            }
            settingsTable.setValue(preferGooglePlay);
            settingsTable.save();
        } else {
            preferGooglePlay = settingsTable.getValue();
        }
    }

    public static boolean isMemberLoaded() {
        return memberLoaded;
    }

    public static void setListener(Listener listener) {
        MemberBackend.listener = listener;
    }

    public static boolean hasListener() {
        return listener != null;
    }

    public static Member getMember() {
        return loadMember(false);
    }

    /**
     * Status 1 is a local premium flag that saveMember and updateMember keep as long as the server
     * does not report the member as premium. Returns false when no member is stored.
     */
    public static boolean markPremium() {
        MemberTable memberTable = MemberTable.findById(MemberTable.class, 1l);
        if (memberTable != null) {
            memberTable.setPremiumStatus(1);
            memberTable.save();
            return true;
        }
        return false;
    }

    public static int getPremiumStatus() {
        MemberTable memberTable = MemberTable.findById(MemberTable.class, 1l);
        return memberTable != null ? memberTable.getPremiumStatus() : 0;
    }

    /**
     * Writes the member into row 1, creating the row when absent. It leaves memberLoaded,
     * listeners and push tags untouched.
     */
    public static void saveMember(Member member) {
        MemberTable memberTable = MemberTable.findById(MemberTable.class, 1l);
        if (memberTable == null) {
            memberTable = new MemberTable();
            memberTable.setId(1l);
        }
        memberTable.setMemberId(member.id);
        memberTable.setJsonData(App.getGson().toJson(member, Member.class));
        // Status 2 means the server reports premium. Otherwise a locally set 1 survives and any
        // other value resets to 0. For example, a stored 1 with is_premium false stays 1, while a
        // stored 2 with is_premium false drops to 0.
        int premiumStatus = 0;
        if (member.is_premium) {
            premiumStatus = 2;
        } else if (memberTable.getPremiumStatus() == 1) {
            premiumStatus = 1;
        }
        memberTable.setPremiumStatus(premiumStatus);
        memberTable.setTimestamp(Utils.getCurrentTimestamp());
        memberTable.save();
    }

    /**
     * Does the same write as saveMember, then applies the side effects of a member becoming signed
     * in.
     */
    public static void updateMember(Member member) {
        MemberTable memberTable = MemberTable.findById(MemberTable.class, 1l);
        if (memberTable == null) {
            memberTable = new MemberTable();
            memberTable.setId(1l);
        }
        memberTable.setMemberId(member.id);
        memberTable.setJsonData(App.getGson().toJson(member, Member.class));
        int premiumStatus = 0;
        if (member.is_premium) {
            premiumStatus = 2;
        } else if (memberTable.getPremiumStatus() == 1) {
            premiumStatus = 1;
        }
        memberTable.setPremiumStatus(premiumStatus);
        memberTable.setTimestamp(Utils.getCurrentTimestamp());
        memberTable.save();
        memberLoaded = true;
        if (member.is_premium) {
            PushNotification.addTag("premium_member");
        }
        // This store check must come before the apk version is overwritten below, so a store build
        // that signs in has its preference switched away from Google Play.
        if (LinksBackend.getApkVersion().equals("store")) {
            storePreferGooglePlay(false);
        }
        LinksBackend.setApkVersion("mobile9");
        if (listener != null) {
            listener.onMemberChanged();
        }
    }

    /**
     * Cookies are cleared first so the links reload runs signed out. The stored member is deleted
     * only when that reload succeeds; otherwise the failing Result is returned and local state is
     * left as it was.
     */
    public static Result removeMember() {
        Http.clearCookies();
        Bundle args = new Bundle();
        args.putBoolean("background", true);
        Result result = LinksBackend.getInstance().load(args);
        if (result.isSuccess()) {
            MemberTable.deleteAll(MemberTable.class);
            // A store build that signs out goes back to preferring Google Play.
            if (LinksBackend.getApkVersion().equals("store")) {
                storePreferGooglePlay(true);
            }
            memberLoaded = false;
            if (listener != null) {
                listener.onMemberChanged();
            }
            PushNotification.removeTag("premium_member");
        }
        return result;
    }

    public static Result refreshMember() {
        return fetchMember(false);
    }

    /**
     * Cancels in-flight member fetches, which carry the "member_backend" tag, before dropping the
     * listener.
     */
    public static void releaseListener() {
        Http.cancelRequests("member_backend");
        listener = null;
    }

    public static boolean isPreferGooglePlay() {
        // Before any preference has been loaded, falls back to whether the apk version is "store".
        return preferGooglePlay == null ?
                LinksBackend.getApkVersion().equals("store") : preferGooglePlay.equals("1");
    }

    public static void setPreferGooglePlay(final FragmentActivity activity, final boolean preferGooglePlay, final Listener listener) {
        // With no stored member and any apk version other than "mobile9", the change requires a
        // login first. The preference is stored only if the login succeeds, and the listener hears
        // the login outcome. Otherwise the preference is stored at once and reported as
        // successful.
        if (!memberLoaded && !LinksBackend.getApkVersion().equals("mobile9")) {
            LoginDialog loginDialog = new LoginDialog();
            loginDialog.listener = new LoginDialog.Listener() {
                @Override
                public void onLoggedIn() {

                }

                @Override
                public void onLoginResult(boolean success, boolean cancelled) {
                    if (success) {
                        storePreferGooglePlay(preferGooglePlay);
                    }

                    // This is the method's listener parameter, not the static field.
                    if (listener != null) {
                        listener.onPreferenceSet(success, preferGooglePlay);
                    }
                }
            };
            loginDialog.show(activity.getSupportFragmentManager(), null);

            Toast.makeText(activity, R.string.login_before_change_setting, Toast.LENGTH_LONG).show();
        } else {
            storePreferGooglePlay(preferGooglePlay);
            if (listener != null) {
                listener.onPreferenceSet(true, preferGooglePlay);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void storePreferGooglePlay(boolean preferGooglePlay) {
        SettingsTable settingsTable = Select.from(SettingsTable.class)
                .where(Condition.prop("key").eq("prefer_google_play"))
                .first();
        if (settingsTable == null) {
            settingsTable = new SettingsTable();
            settingsTable.setKey("prefer_google_play");
        }
        // Also updates the in-memory copy, so isPreferGooglePlay sees the change without a reload.
        MemberBackend.preferGooglePlay = preferGooglePlay ? "1" : "";
        settingsTable.setValue(MemberBackend.preferGooglePlay);
        settingsTable.save();
    }

    /**
     * Returns null when no row exists or its JSON fails to parse. A row that fails to parse is
     * deleted.
     */
    private static Member loadMember(boolean force) {
        Member member = null;
        MemberTable memberTable = MemberTable.findById(MemberTable.class, 1l);
        if (memberTable != null) {
            try {
                member = App.getGson().fromJson(memberTable.getJsonData(), Member.class);
            } catch (JsonParseException ignored) {
                memberTable.delete();
            }
            if (member != null && !force) {
                // Refresh in the background once the cached member is older than a week
                Calendar cal = Utils.getCalendarFromSeconds(memberTable.getTimestamp());
                cal.add(Calendar.SECOND, 604800);
                if (Calendar.getInstance().after(cal)) {
                    // The cached member is still returned right away. The refresh saves the new
                    // member and notifies the listener later.
                    new RefreshTask().execute();
                }
            }
        }
        return member;
    }

    /**
     * Needs a stored member for its upload link and name, and returns a DATA error when there is
     * none.
     */
    private static Result fetchMember(boolean force) {
        Member oldMember = loadMember(force);
        if (oldMember == null) {
            return new Result(mobile9.core.Error.DATA);
        }
        Result result = Http.newRequest()
                .setUrl(LinksBackend.buildUrl(
                        TextUtils.isEmpty(oldMember.links.uploads.get("all")) ?
                                String.format("https://p.host.example/%s/",
                                        oldMember.name) :
                                oldMember.links.uploads.get("all"),
                        new HashMap<String, String>() {{
                            // The current-timestamp "_" parameter makes each request URL
                            // different.
                            put("_", String.valueOf(Utils.getCurrentTimestamp()));
                        }}))
                .setTag("member_backend")
                .execute();
        // Transport failures pass through unchanged. A body that is not valid JSON, or whose
        // status is not "ok", becomes a DATA error.
        if (result.isSuccess()) {
            final String response = (String) result.data;
            MemberUploadsResponse apiResponse = null;
            try {
                apiResponse = App.getGson().fromJson(response, MemberUploadsResponse.class);
            } catch (JsonSyntaxException ignored) {}
            if (apiResponse != null && apiResponse.status != null && apiResponse.status.equals("ok")) {
                final Member member = apiResponse.member;
                // updateMember stores the new member, marks it loaded and notifies the listener
                // before the member is returned as data.
                updateMember(member);
                return new Result(null, member);
            } else {
                return new Result(mobile9.core.Error.DATA);
            }
        } else {
            return result;
        }
    }
}
