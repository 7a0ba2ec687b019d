/*
 * Drives the app update download screen. onResume shows the ready state when the update described
 * by the "update_info" argument is already downloaded, or starts the download through
 * Update.promptUpdate when none is running. While started, the fragment is the Update listener, so
 * onProgress and onDownloaded redraw the progress bar, message and buttons; onStop unregisters it.
 * Install asks Update to install, with the force flag set when force_migrate is present, and Retry
 * prompts the download again.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.core.App;

public class UpdateFragment extends Fragment implements View.OnClickListener, Update.Listener {
    /**
     * Parsed in onCreate and passed to every Update call; onClick and onDownloaded also read its
     * force_migrate field.
     */
    private UpdateResponse updateInfo;

    private ProgressBar progressBar;
    private TextView messageView;
    private Button installButton;
    private Button retryButton;

    public static UpdateFragment newInstance(Bundle args) {
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args); // must be set before fragment is added to activity
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String json = args.getString("update_info");
            if (json != null) {
                updateInfo = App.getGson().fromJson(json, UpdateResponse.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        messageView = (TextView)view.findViewById(R.id.message);
        installButton = (Button)view.findViewById(R.id.install);
        retryButton = (Button)view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Update.setListener(this);
        installButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If a download is already running, nothing changes here and the listener callbacks update
        // the view instead.
        if (Update.isDownloaded(getContext(), updateInfo)) {
            progressBar.setVisibility(View.GONE);
            messageView.setText(R.string.new_version_ready);
            installButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);

        } else if (!Update.isDownloading()) {
            // The bar stays indeterminate until the first onProgress call supplies a maximum.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            messageView.setText(R.string.downloading_update);
            installButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            Update.promptUpdate(getActivity(), updateInfo);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Update.setListener(null);
        installButton.setOnClickListener(null);
        retryButton.setOnClickListener(null);
    }

    @Override // buttons listener
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.install: {
                Update.requestInstall(getContext(), updateInfo, updateInfo.force_migrate != null);
                break;
            }
            case R.id.retry: {
                Update.promptUpdate(getActivity(), updateInfo);
                break;
            }
        }
    }

    @Override // Update.Listener
    public void onProgress(int progress, int max, boolean upgrade) {
        // Views are only touched while the fragment is added, since Update can call back at any
        // time the listener is set.
        if (isAdded()) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setMax(max);
            progressBar.setProgress(progress);
            // Math.round of a double returns a long, which matches an integer format. Example:
            // progress = 512, max = 2048 gives 25.
            messageView.setText(String.format(getString(R.string.downloading_update_percent),
                    Math.round((float) progress / max * 100.0))); // x 100.0 forces conversion to double (as opposed to x 100)
            installButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
        }
    }

    @Override // Update.Listener
    public void onDownloaded(boolean success, boolean upgrade) {
        if (isAdded()) {
            if (success) {
                progressBar.setVisibility(View.GONE);
                messageView.setText(R.string.new_version_ready);
                installButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                // A successful download requests the install at once, and the Install button stays
                // visible so the user can request it again.
                Update.requestInstall(getContext(), updateInfo, (updateInfo.force_migrate != null));

            } else {
                // On failure the bar is reset to zero and only Retry is visible; the message keeps
                // its last text.
                progressBar.setProgress(0);
                progressBar.setMax(0);
                progressBar.setIndeterminate(false);
                installButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override // Update.Listener
    public void onReady(boolean upgrade, boolean trueUpgrade) {
    }
}
