package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.MenuAdapter;
import mobile9.backend.MemberBackend;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Thumb;
import mobile9.common.Update;
import mobile9.dialog.LoginDialog;
import mobile9.util.ResourcesUtil;
import mobile9.util.SimpleDividerItemDecoration;

/**
 * The drawer menu: cover, Home / Downloads / Achievement rows, update or upgrade row, the setting
 * switches and the copyright row (MenuAdapter). Row taps go to the host's Listener; switches are
 * applied here and then re-enabled.
 */
public class MenuFragment extends Fragment implements MenuAdapter.Listener, Update.Listener,
        DrawerLayout.DrawerListener {

    private MenuAdapter adapter;
    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.setBackgroundColor(ResourcesUtil.getColor(R.color.white));
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.addItemDecoration(new SimpleDividerItemDecoration(inflater.getContext()));
        adapter = new MenuAdapter(getActivity(), this);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addDrawerListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Update.setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Update.setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.context.unregisterReceiver(adapter.connectivityReceiver);
            MemberBackend.releaseListener();
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).removeDrawerListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Rebuilds the rows (member, update state and settings may have changed).
     */
    public void refreshMenu() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Marks the row with this id as the current row when selected (its page is the one shown);
     * the page itself is left as it is.
     */
    public void setItemSelected(String id, boolean selected) {
        if (adapter != null) {
            if (selected) {
                adapter.currentMenu = id;
            }
            adapter.refresh();
        }
    }

    // MenuAdapter.Listener

    @Override
    public void onDropdownClick(View view) {
        // The dropdown opens the login page, which also offers a signed-in member the logout.
        if (getActivity() != null) {
            new LoginDialog().show(getActivity().getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onItemToggled(String id, boolean isSelected) {
        // The host opens the row's page (isSelected = the row already was the current one).
        if (listener != null) {
            listener.onItemSelected(id, isSelected);
        }
        setItemSelected(id, true);
    }

    @Override
    public void onPushNotificationChanged(boolean isChecked) {
        PushNotification.setEnabled(isChecked);
        if (adapter.pushNotificationSetting != null) {
            adapter.pushNotificationSetting.setSwitchEnabled(true);
            adapter.pushNotificationSetting.setSwitchChecked(PushNotification.isEnabled());
        }
    }

    @Override
    public void onFamilyFilterChanged(boolean isChecked) {
        // The listeners are told when the drawer closes (MainActivity), so the pages reload once.
        Premium.setFamilyFilterOn(isChecked);
        adapter.setFamilyFilterState(Premium.isFamilyFilterOn());
    }

    @Override
    public void onDataSavingChanged(boolean isChecked) {
        Thumb.setDataSavingMode(isChecked ? 1 : 0);
        if (adapter.dataSavingSetting != null) {
            adapter.dataSavingSetting.setSwitchEnabled(true);
            adapter.dataSavingSetting.setSwitchChecked(Thumb.getDataSavingMode() == 1);
        }
    }

    @Override
    public void onPreferGooglePlayChanged(boolean isChecked) {
        if (getActivity() == null) {
            return;
        }
        MemberBackend.setPreferGooglePlay(getActivity(), isChecked, new MemberBackend.Listener() {
            @Override
            public void onMemberChanged() {
            }

            @Override
            public void onPreferenceSet(boolean success, boolean preferGooglePlay) {
                // A refused change (no login) rolls the switch back to the stored value.
                if (adapter != null && adapter.preferGooglePlaySetting != null) {
                    adapter.preferGooglePlaySetting.setSwitchEnabled(true);
                    adapter.preferGooglePlaySetting.setSwitchChecked(MemberBackend.isPreferGooglePlay());
                }
            }
        });
    }

    // Update.Listener

    @Override
    public void onDownloaded(boolean success, boolean upgrade) {
        if (adapter == null) {
            return;
        }
        if (success && upgrade) {
            adapter.updateProgress(0, 0);
            Update.requestInstall(getContext(), null, true);
        } else if (success) {
            adapter.buildMenu(1);
        } else {
            adapter.updateProgress(0, 0);
        }
    }

    @Override
    public void onProgress(int progress, int max, boolean upgrade) {
        if (adapter != null && upgrade) {
            adapter.updateProgress(progress, max);
        }
    }

    @Override
    public void onReady(final boolean upgrade, final boolean trueUpgrade) {
        if (adapter == null) {
            return;
        }
        // Deleting downloads reports from a worker thread; the menu changes on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onReady(upgrade, trueUpgrade);
                }
            });
            return;
        }
        // A downloaded newer version offers the install row; otherwise an available upgrade offers
        // the upgrade row, and the drawer opens to show it when the row is new.
        if (trueUpgrade) {
            adapter.buildMenu(1);
        } else if (upgrade) {
            boolean shown = adapter.showsUpgrade();
            adapter.buildMenu(2);
            if (!shown && listener != null) {
                listener.onUpgradeRequested();
            }
        } else {
            adapter.buildMenu(Update.isDownloaded(getContext(), null) ? 1 : 0);
        }
    }

    // DrawerLayout.DrawerListener

    @Override
    public void onDrawerOpened(View drawerView) {
        // The user has found the drawer: the tab tooltip may be shown from now on.
        if (getContext() != null) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                    .putBoolean("navigation_drawer_learned", true).apply();
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public interface Listener {
        void onItemSelected(String menuId, boolean selected);

        void onUpgradeRequested();
    }
}
