/*
 * Runs a single background task when the fragment starts: it fetches the update notice, loads the
 * links, and on success prepares family folders (when storage permission is granted), loads member
 * preferences and checks whether a data saving choice is stored. The result either opens a
 * non-cancelable yes/no dialog that stores the choice and then notifies the host, or notifies the
 * host at once. The host hears through Listener only if the attached context implements it. A
 * failure shows an error with a retry button that repeats the load.
 */
package mobile9.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.LinksResponse;
import mobile9.common.FileManager;
import mobile9.common.PermissionsHandler;
import mobile9.common.Thumb;
import mobile9.common.Update;
import mobile9.core.Analytics;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;

/**
 * Loads the initial links data and, on first run, asks whether to enable data saving mode.
 */
public class SplashFragment extends Fragment
        implements View.OnClickListener, BackgroundWorker.Callbacks {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    private Listener listener;
    private PermissionsHandler permissionsHandler;
    private BackgroundWorker worker;
    /**
     * True from loadData until onResult; keeps onStart from starting a second load while one is
     * running.
     */
    private boolean loading;
    /**
     * Written by the background task and read in onResult.
     */
    private boolean needsDataSavingChoice;
    /**
     * Set only when no dialog was needed, so a later onStart notifies the host again instead of
     * reloading.
     */
    private boolean dataReady;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);

        permissionsHandler = new PermissionsHandler(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener leaves this null, and every notification is
        // skipped.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);
        // Nothing happens while a load is running; a finished load re-notifies the host; otherwise
        // loading starts.
        if (!loading) {
            if (dataReady) {
                if (listener != null) {
                    listener.onDataReady();
                }
            } else {
                loadData();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendScreenView(this.getClass().getSimpleName(), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (worker != null) {
            worker.cancel("links_backend.get_items");
        }
    }

    private void loadData() {
        loading = true;
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The same action key is cancelled in onDestroy and checked in doInBackground and
        // onResult.
        worker.execute("links_backend.get_items", null, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            loadData();
        }
    }

    @Override
    public final Result doInBackground(String action, Bundle inputData) {
        if (action.equals("links_backend.get_items")) {
            // check for updates
            Update.fetchNotice(getContext());

            // load the links
            Result result = LinksBackend.getInstance().load(inputData);
            // Folders, member preferences and the data saving check run only after a successful
            // load.
            if (result.isSuccess()) {
                // prepare a folder for each family
                if (getContext() != null &&
                        PermissionsHandler.hasPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    LinksResponse linksResponse = (LinksResponse) result.data;
                    FileManager.init(getContext(), linksResponse.family.keySet());
                }

                MemberBackend.loadPreferences();

                // ask the user whether to enable data saving mode
                needsDataSavingChoice = Thumb.getDataSavingMode() == -1;
            }
            return result;
        }
        // Other actions yield null.
        return null;
    }

    @Override
    public final void onResult(String action, Result result) {
        // Results are dropped once no context is attached.
        if (getContext() == null) {
            return;
        }

        if (action.equals("links_backend.get_items")) {
            loading = false;
            if (result.isSuccess()) {
                if (needsDataSavingChoice) {
                    loadingIndicator.setVisibility(View.GONE);
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes stores 1 and No stores 0; the dialog cannot be cancelled, so one
                            // of the two is always chosen before the host is notified.
                            boolean dataSaving = which == DialogInterface.BUTTON_POSITIVE;
                            Thumb.setDataSavingMode(dataSaving ? 1 : 0);

                            if (listener != null) {
                                listener.onDataReady();
                            }
                        }
                    };
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.enable_data_saving_mode)
                            .setMessage(getString(R.string.data_saving_mode_message_1) + "\n\n" +
                                    getString(R.string.data_saving_mode_message_2))
                            .setPositiveButton(R.string.yes, dialogListener)
                            .setNegativeButton(R.string.no, dialogListener)
                            .setCancelable(false)
                            .show();
                } else {
                    dataReady = true;
                    if (listener != null) {
                        listener.onDataReady();
                    }
                }
            } else {
                // Only the spinner is hidden; the error view with its retry button replaces it.
                loadingIndicator.setVisibility(View.GONE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface Listener {
        void onDataReady();
    }
}
