/*
 * Lets the user send one file to a messaging app picked from a list. Fragment arguments supply the
 * file path, a thumbnail, the file type and two ids. The adapter is built for the file type and
 * supplies the MIME type. On a resume with an empty list, a background job finds the activities
 * that accept ACTION_SEND for that type, keeps a fixed set of packages, sorts them by label and
 * appends one extra item. The job then posts the list to the adapter on the main thread, and
 * onResult hides the progress bar. Picking an entry sends the file's URI as a stream and closes
 * the dialog.
 */
package mobile9.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.R;
import mobile9.adapter.SendAdapter;
import mobile9.adapter.model.SendItem;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.util.Utils;

public class SendDialog extends AppCompatDialogFragment implements SendAdapter.Listener, BackgroundWorker.Callbacks {

    private String thumb;
    private String path;
    private int fileType;
    private String familyId;
    private String fileId;
    private SendAdapter adapter;
    private ProgressBar progressBar;
    private BackgroundWorker worker;

    /**
     * Passing the values as fragment arguments keeps them when the framework recreates the
     * fragment.
     */
    public static SendDialog newInstance(Bundle args) {
        SendDialog dialog = new SendDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

        Bundle args = getArguments();
        if (args != null) {
            path = args.getString("path");
            thumb = args.getString("thumb");
            // A missing file_type reads as 0, the Bundle default.
            fileType = args.getInt("file_type");
            fileId = args.getString("file_id");
            familyId = args.getString("family_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_send, container, false);

        ImageView thumbnail = (ImageView) content.findViewById(R.id.thumb);
        // A non-empty thumbnail URL is preferred; otherwise the file itself is loaded as the
        // image, so path must then be non-null or new File throws.
        if (thumb != null && !thumb.isEmpty()) {
            App.getPicasso().load(thumb).into(thumbnail, null);
        } else {
            App.getPicasso().load(new File(path)).into(thumbnail, null);
        }

        progressBar = (ProgressBar) content.findViewById(R.id.loading_indicator);

        RecyclerView list = (RecyclerView) content.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new SendAdapter(getContext(), this, fileType);
        list.setAdapter(adapter);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker needs the activity, so it is created here, before onResume uses it.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("file_id", fileId);
        params.put("family_id", familyId);

        Analytics.sendScreenView(getClass().getSimpleName(), params);

        // Loads only into an empty list, so coming back to the dialog adds no duplicate entries.
        if (adapter.getItemCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            worker.execute(POPULATE_OPTIONS, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Empties the list and drops the listener so the adapter no longer calls back into
            // this fragment.
            adapter.items.clear();
            adapter.listener = null;
        }
    }

    private static final String POPULATE_OPTIONS = "send_dialog.populate_options";

    @Override
    public Result doInBackground(String action, Bundle params) {
        if (action.equals(POPULATE_OPTIONS)) {
            // Final copies are needed so the posted Runnable can use them.
            final SendAdapter adapter = this.adapter;
            final List<SendItem> items = new ArrayList<>();

            Intent send = new Intent(Intent.ACTION_SEND);
            // The query uses the same MIME type that onComponentSelected later receives from the
            // adapter.
            send.setType(adapter.mimeType);

            // Only a fixed set of messaging apps is offered
            PackageManager packageManager = adapter.context.getPackageManager();
            for (ResolveInfo info : packageManager.queryIntentActivities(send, 0)) {
                String packageName = info.activityInfo.packageName;
                // Package names are lower-cased before matching, and each package outside the set
                // is skipped.
                switch (packageName.toLowerCase()) {
                    case "com.facebook.katana":
                    case "com.facebook.orca":
                    case "com.whatsapp":
                    case "com.tencent.mm":
                    case "org.telegram.messenger":
                    case "com.google.android.talk":
                    case "com.slack":
                        ComponentName component = new ComponentName(packageName, info.activityInfo.name);
                        String label = (String) info.loadLabel(packageManager);
                        Drawable icon = null;
                        try {
                            // When the icon lookup fails, the item keeps a null icon.
                            icon = packageManager.getApplicationIcon(packageName);
                        } catch (PackageManager.NameNotFoundException ignore) {
                        }
                        items.add(new SendItem(component, label, icon));
                        break;

                    default:
                        break;
                }
            }

            // Sorts alphabetically by label, ignoring case; for example, "beta" comes before
            // "Gamma".
            Collections.sort(items, new Comparator<SendItem>() {
                @Override
                public int compare(SendItem lhs, SendItem rhs) {
                    return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                }
            });
            // Appended after sorting, so this item is always last.
            items.add(new SendItem());

            // The list is built off the main thread, then handed to the adapter and announced on
            // the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adapter.items.addAll(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // Always returns null; onResult only needs the action to hide the progress bar.
        return null;
    }

    @Override
    public void onResult(String action, Result result) {
        if (action.equals(POPULATE_OPTIONS)) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComponentSelected(ComponentName component, String mimeType) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);

        Uri fileUri = Utils.getFileUri(getContext(), new File(path));
        send.putExtra(Intent.EXTRA_STREAM, fileUri);

        // A null component leaves the intent implicit, so the system resolves it among every app
        // that matches.
        if (component != null) {
            send.setComponent(component);
        }

        getContext().startActivity(send);

        // Closes this dialog after the send activity is started.
        getDialog().dismiss();
    }
}
