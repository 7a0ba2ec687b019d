/*
 * Dialog that turns the image at the given path into a home-screen shortcut for an installed app
 * the user picks. On resume it fills an AppAdapter on the background worker when the list is
 * empty, and the search box filters that list on every keystroke. Picking an app fills the preview
 * and enables Apply, and onReset clears them again. Apply decodes the image, scales it to the
 * launcher icon size and adds the shortcut for the selected package, then closes the dialog.
 */
package mobile9.dialog;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;

import mobile9.R;
import mobile9.adapter.AppAdapter;
import mobile9.adapter.model.AppItem;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.util.Utils;

public class IconDialog extends AppCompatDialogFragment implements SearchView.OnQueryTextListener, View.OnClickListener, AppAdapter.Listener, BackgroundWorker.Callbacks {
    private AppAdapter adapter;
    private BackgroundWorker worker;

    private ImageView appIcon;
    private TextView appName;
    private TextView selectAppLabel;
    private TextView setNameLabel;
    private SearchView searchView;
    private ProgressBar loadingIndicator;
    private Button applyButton;

    /**
     * Read from the "path" argument and used both for the preview and for the shortcut bitmap; may
     * be null.
     */
    private String path;
    private String fileId;

    /**
     * Null until an app is picked; onReset sets it back to null.
     */
    private AppItem selectedApp;

    public static IconDialog newInstance(Bundle args) {
        IconDialog dialog = new IconDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, getTheme());

        Bundle args = getArguments();
        if (args != null) {
            path = args.getString("path");
            fileId = args.getString("file_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_icon, container, false);

        appIcon = (ImageView) view.findViewById(R.id.app_icon);
        appName = (TextView) view.findViewById(R.id.app_name);
        selectAppLabel = (TextView) view.findViewById(R.id.select_app);
        ImageView setIcon = (ImageView) view.findViewById(R.id.set_icon);
        setNameLabel = (TextView) view.findViewById(R.id.set_name);
        searchView = (SearchView) view.findViewById(R.id.search);
        ((EditText) searchView.findViewById(R.id.search_src_text)).setTextSize(14f);
        searchView.setOnQueryTextListener(this);

        // OnLayoutChangeListener exists only from API 11, one above GINGERBREAD_MR1. The listener
        // clears the focus the search box holds after layout, then removes itself so later focus
        // is kept.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            searchView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (searchView.hasFocus()) {
                        searchView.removeOnLayoutChangeListener(this);
                        searchView.clearFocus();
                    }
                }
            });
        }

        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AppAdapter(getContext(), this);
        list.setAdapter(adapter);

        applyButton = (Button) view.findViewById(R.id.apply);

        // Without a path the right-hand preview stays empty.
        if (path != null) {
            App.getPicasso()
                    .load(new File(path))
                    .into(setIcon, null);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker is created after the view and before onResume, which is where it is first
        // used.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // The click listener is attached only between onStart and onStop.
        applyButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("file_id", fileId);
        Analytics.sendScreenView(getClass().getSimpleName(), params);

        // Loading runs only while the adapter is empty, so returning to a loaded list does not
        // reload it; an empty app list retries on each resume.
        if (adapter.getItemCount() == 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            worker.execute("app_adapter.populate", null, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        applyButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Clearing the items and the listener drops the adapter's references to the app data
            // and to this dialog.
            adapter.items.clear();
            adapter.listener = null;
        }
    }

    @Override
    public final Result doInBackground(String tag, Bundle args) {
        if (tag.equals("app_adapter.populate")) {
            // The adapter fills itself here; null is returned and onResult only hides the
            // indicator.
            adapter.loadApps();
        }

        return null;
    }

    @Override
    public final void onResult(String tag, Result result) {
        if (tag.equals("app_adapter.populate")) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onItemSelected(AppItem item) {
        selectedApp = item;
        selectAppLabel.setVisibility(View.INVISIBLE);
        appName.setText(selectedApp.getAppName());
        setNameLabel.setText(selectedApp.getAppName());
        // The app icon value is loaded as a file path.
        App.getPicasso().load(new File(selectedApp.getAppIcon())).into(appIcon, null);
        searchView.clearFocus();
        applyButton.setEnabled(true);
    }

    @Override
    public final void onReset() {
        selectedApp = null;
        selectAppLabel.setVisibility(View.VISIBLE);
        appName.setText("");
        setNameLabel.setText("");
        // A transparent color clears the previous app icon.
        appIcon.setImageResource(android.R.color.transparent);
        // Apply stays disabled until an app is picked again.
        applyButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply:
                if (selectedApp != null) {
                    // The image is scaled to a square of the launcher size with filtering; for
                    // example a 300x200 image with a size of 144 becomes 144x144 and its
                    // proportions change.
                    int size = Utils.getLauncherIconSize();
                    Bitmap icon = BitmapFactory.decodeFile(path);
                    // Without a path, or with an image that cannot be decoded, no shortcut is
                    // added.
                    if (icon != null) {
                        icon = Bitmap.createScaledBitmap(icon, size, size, true);
                        Utils.addHomeScreenShortcut(getContext(), selectedApp.getPackageName(), icon);
                    }
                }

                // The dialog closes whether or not a shortcut was added, including when no app is
                // selected.
                getDialog().dismiss();

                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the default handling; filtering has already run on each
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Runs on every change, including the empty string when the box is cleared.
        adapter.filter(newText);

        return true;
    }
}
