/*
 * Shows the icon images from one downloaded file in a grid and opens an IconDialog for a tapped
 * icon. On the first resume it runs the icon.get_items request on a BackgroundWorker.
 * doInBackground finds the file's download record, lists its part files and posts the rows to the
 * adapter on the main looper. onResult then hides the loading view or shows an empty-file or
 * corrupt-file message. The file is parsed from the file_info argument in onCreate, and onResume
 * reads its id, so it must be present by then.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.IconAdapter;
import mobile9.adapter.layout.IconSpanSizeLookup;
import mobile9.adapter.model.IconItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.File;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.dialog.IconDialog;

public class IconFragment extends Fragment implements IconAdapter.Listener, BackgroundWorker.Callbacks {

  private File file;
  private IconAdapter adapter;
  private BackgroundWorker backgroundWorker;
  private View loadingView;
  private ProgressBar loadingIndicator;
  private TextView errorLabel;

  public static IconFragment newInstance(Bundle args) {
    IconFragment fragment = new IconFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      String fileInfo = args.getString("file_info");
      if (fileInfo != null) {
        file = App.getGson().fromJson(fileInfo, File.class);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_icon, container, false);

    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
    adapter = new IconAdapter(this);
    // Four spans per row. IconSpanSizeLookup decides how many spans each row type takes.
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
    layoutManager.setSpanSizeLookup(new IconSpanSizeLookup(adapter));
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    loadingView = view.findViewById(R.id.loading);
    loadingIndicator = ((ProgressBar) view.findViewById(R.id.loading_indicator));
    errorLabel = ((TextView) view.findViewById(R.id.error_label));

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Created once the activity exists. onResume and onDestroy use it.
    backgroundWorker = new BackgroundWorker(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();

    MainActivity activity = (MainActivity) getActivity();
    Toolbar toolbar = activity.toolbar;
    toolbar.setTitle(R.string.set_icon);
    toolbar.setVisibility(View.VISIBLE);

    TabLayout tabLayout = activity.tabStrip;
    tabLayout.setVisibility(View.GONE);

    activity.appBarLayout.setVisibility(View.VISIBLE);

    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    // Requires the file parsed from file_info in onCreate.
    params.put("file_id", file.getFileId());
    Analytics.sendScreenView(getClass().getSimpleName(), params);

    // Only an empty adapter starts a load. Once rows exist, later resumes keep them.
    if (adapter.getItemCount() == 0) {
      errorLabel.setVisibility(View.GONE);
      loadingView.setVisibility(View.VISIBLE);
      loadingIndicator.setVisibility(View.VISIBLE);

      backgroundWorker.execute("icon.get_items", null, this);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (adapter != null) {
      adapter.items.clear();
      adapter.listener = null;
    }
    if (backgroundWorker != null) {
      // Cancels the pending request by the same id it was started with.
      backgroundWorker.cancel("icon.get_items");
    }
  }

  @Override
  public final Result doInBackground(String requestId, Bundle params) {
    if (requestId.equals("icon.get_items")) {
      // Looks up the download record by file id through Sugar ORM. A missing record becomes
      // Error.CUSTOM, which onResult shows as the corrupt-file message.
      DownloadTable downloadTable = com.orm.query.Select.from(DownloadTable.class)
          .where(com.orm.query.Condition.prop("file_id").eq(file.getFileId())).first();
      if (downloadTable != null) {
        List<String> paths = FileManager.listPartFiles(file, downloadTable.getUnzippedFiles());
        // The rows are built here, but the adapter's list may only change on the main looper, so
        // they are handed over there.
        final IconAdapter iconAdapter = adapter;
        final List<Object> items = new ArrayList<>();
        for (String path : paths) {
          items.add(new IconItem(path));
        }
        // A trailing Spacer row is always added, so the adapter is not empty even with zero icons.
        // The icon count is returned separately for that reason.
        items.add(new Spacer());
        // Fill and refresh the list on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            iconAdapter.items.clear();
            iconAdapter.items.addAll(items);
            iconAdapter.notifyDataSetChanged();
          }
        });

        // The data is the number of icon paths. For example, 12 icons give 12, while the adapter
        // holds 13 rows.
        return new Result(null, paths.size());
      } else {
        return new Result(mobile9.core.Error.CUSTOM);
      }
    }

    return null;
  }

  @Override
  public final void onResult(String requestId, Result result) {
    if (requestId.equals("icon.get_items")) {
      if (result.isSuccess()) {
        loadingIndicator.setVisibility(View.GONE);

        // With zero icons the loading area stays visible so that errorLabel can show the message
        // inside it.
        int size = (int) result.data;
        if (size == 0) {
          String error = String.format(getString(R.string.no_family_in_file),
              getString(R.string.family_icons).toLowerCase());
          errorLabel.setText(error);
          errorLabel.setVisibility(View.VISIBLE);
        } else {
          loadingView.setVisibility(View.GONE);
        }
      } else {
        loadingIndicator.setVisibility(View.GONE);

        String error = String.format(getString(R.string.cannot_get_app_file_corrupt),
            getString(R.string.family_icons).toLowerCase());
        errorLabel.setText(error);
        errorLabel.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Opens the icon dialog with the file id and the chosen image path.
   */
  @Override
  public final void onIconSelected(String path) {
    Bundle bundle = new Bundle();
    bundle.putString("file_id", file.getFileId());
    bundle.putString("path", path);

    IconDialog iconDialog = IconDialog.newInstance(bundle);
    iconDialog.show(getFragmentManager(), null);
  }
}
