package mobile9.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import mobile9.R;

/**
 * Asks for one runtime permission at a time. request returns true when the permission is already
 * granted, so the caller goes ahead at once. Otherwise the rationale is shown, the system asks, and
 * Callback.onGranted runs later if the user allows it. The answer is received by a headless
 * fragment, so hosts need not forward onRequestPermissionsResult.
 */
public class PermissionsHandler {
    private static final int REQUEST_CODE = 9;

    private Fragment fragment;
    private FragmentActivity activity;

    public interface Callback {
        void onGranted();
    }

    public PermissionsHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionsHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean requestPermission(String permission, String rationale, Callback callback) {
        return request(permission, rationale, callback, false);
    }

    /**
     * With force the rationale cannot be dismissed: it has only the allow button.
     */
    public boolean request(final String permission, String rationale, final Callback callback, boolean force) {
        final FragmentActivity host = fragment != null ? fragment.getActivity() : activity;
        if (host == null) {
            return false;
        }
        if (hasPermission(host, permission)) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setMessage(rationale)
                .setCancelable(!force)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (host.isFinishing()) {
                            return;
                        }
                        RequestFragment requestFragment = new RequestFragment();
                        requestFragment.permission = permission;
                        requestFragment.callback = callback;
                        host.getSupportFragmentManager().beginTransaction()
                                .add(requestFragment, "permissions_handler")
                                .commitAllowingStateLoss();
                    }
                });
        if (!force) {
            builder.setNegativeButton(R.string.permission_deny, null);
        }
        builder.show();
        return false;
    }

    /**
     * Asks the system once when it is created, passes a grant to the callback and removes itself.
     */
    public static class RequestFragment extends Fragment {
        String permission;
        Callback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After a re-creation the permission and the callback are gone.
            if (permission == null || savedInstanceState != null) {
                remove();
                return;
            }
            requestPermissions(new String[]{permission}, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            remove();
            if (granted && callback != null) {
                callback.onGranted();
            }
        }

        private void remove() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
