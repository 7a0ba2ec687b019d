/*
 * Drives a RecyclerView of download rows, family rows and a trailing spacer, all held in the
 * shared items list that FamilyUpdate and ItemUpdate rebuild. When a row for a downloading item is
 * bound, its progress bar and message are registered under the download id, so updateProgress can
 * route later progress maps to the rows on screen. Progress that arrives before any such row
 * exists is parked and replayed at the next bind. The adapter is the click, long-click and
 * checkbox listener for every row it creates; it reads row positions from view tags and forwards
 * events to the Listener. It also tracks selection mode and the ringtone preview last started.
 */
package mobile9.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import mobile9.R;
import mobile9.adapter.holder.DownloadViewHolder;
import mobile9.adapter.model.DownloadFamily;
import mobile9.adapter.model.DownloadItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.GalleryFile;
import mobile9.common.AudioPlayer;
import mobile9.service.DownloadService;
import mobile9.util.Utils;

public class DownloadAdapter
        extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, AudioPlayer.Listener {
    /**
     * Holds DownloadItem, DownloadFamily and Spacer models in display order; the list is replaced
     * as a whole by FamilyUpdate and ItemUpdate.
     */
    public List<Object> items = new ArrayList<>();
    /**
     * Keyed by download id. An entry is added whenever a downloading item is bound, and dropped
     * when its row is bound to another item.
     */
    public Map<String, ProgressView> progressViews = new HashMap<>();
    /**
     * Position whose checkbox is checked on its next bind in selection mode; -1 means none, and it
     * is reset to -1 once applied so later binds do not check it again.
     */
    public int checkedPosition = -1;
    public Listener listener;
    public Context context;
    /**
     * Media tag from the last media click; getCurrentRingtone returns it, and it is null until the
     * first such click.
     */
    private RingtonesItem activeRingtone;
    /**
     * Passed to every item bind.
     */
    private boolean selectionMode;

    public DownloadAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Called on the main thread; the list becomes one row per family, then a spacer.
     */
    public final void setFamilies(SortedSet<Map.Entry<String, Integer>> families) {
        new FamilyUpdate(this, families).run();
    }

    /**
     * Unlike setFamilies, a spacer is appended even when the list is empty.
     */
    public final void setDownloadItems(List<DownloadItem> downloadItems) {
        new ItemUpdate(this, downloadItems).run();
    }

    public final void setSelectionMode(boolean active) {
        this.selectionMode = active;
        // Leaving selection mode clears every item's selected flag; the full rebind that follows
        // makes the checkboxes show this.
        if (!selectionMode) {
            for (Object item : items) {
                if (item instanceof DownloadItem) {
                    ((DownloadItem) item).setSelected(false);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    // Progress received before any progress view was bound; applied on the next bind
    public Map<String, DownloadService.DownloadInfo> pendingDownloads;

    /**
     * A null map is ignored. With no views registered and nothing pending, the map is stored whole
     * and replayed from onBindViewHolder. Otherwise each entry goes to the view registered under
     * its download id; ids with no bound row look up null and are skipped by updateProgressView.
     */
    public final void updateProgress(Map<String, DownloadService.DownloadInfo> progresses) {
        if (progresses == null) return;
        if (progressViews.size() == 0 && pendingDownloads == null) {
            pendingDownloads = progresses;
            return;
        }
        for (Map.Entry<String, DownloadService.DownloadInfo> entry : progresses.entrySet()) {
            DownloadService.DownloadInfo downloadInfo = entry.getValue();
            ProgressView progressView = progressViews.get(entry.getKey());
            updateProgressView(progressView, downloadInfo.progress, downloadInfo.totalBytes);
        }
    }

    /**
     * total encodes the state: 0 means connecting, -1 means downloading with an unknown size, and
     * any other value gives a determinate bar whose max is total.
     */
    public final void updateProgressView(ProgressView progressView, int progress, int total) {
        if (progressView == null) return;
        if (total == 0) {
            progressView.progressBar.setIndeterminate(true);
            progressView.message.setText(R.string.connecting);
        } else if (total == -1) {
            progressView.progressBar.setIndeterminate(true);
            progressView.message.setText(R.string.downloading);
        } else {
            progressView.progressBar.setIndeterminate(false);
            progressView.progressBar.setMax(total);
            progressView.progressBar.setProgress(progress);
            // Float division keeps the fraction; for example, progress 512000 of total 2048000
            // gives 0.25 * 100 = 25 percent, shown with the formatted size of total.
            int percent = (int) Math.round((float) progress / total * 100.0);
            progressView.message.setText(String.format(
                    context.getString(R.string.downloading_percent_of_size),
                    percent, Utils.formatFileSize(total)));
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        Object item = items.get(position);
        if (item instanceof DownloadItem) {
            type = 1;
        } else if (item instanceof DownloadFamily) {
            type = 2;
        } else if (item instanceof Spacer) {
            type = 3;
        } else {
            type = super.getItemViewType(position);
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is a DownloadViewHolder with item and family sub-holders; only the one that
        // matches the row type is used.
        DownloadViewHolder downloadViewHolder = (DownloadViewHolder) holder;
        Object item = items.get(position);
        int type = getItemViewType(position);
        if (type == 1) {
            DownloadItem.ViewHolder viewHolder = downloadViewHolder.item;
            DownloadItem downloadItem = (DownloadItem) item;
            downloadItem.bindViewHolder(viewHolder, position, selectionMode);
            // Applies a pending check once, and not to rows that are downloading; setChecked fires
            // onCheckedChanged, which marks the item and reports the new count.
            if (selectionMode && downloadItem.getStatus() != 1 && checkedPosition != -1 && checkedPosition == position) {
                checkedPosition = -1;
                viewHolder.checkbox.setChecked(true);
            }
            // A recycled row no longer shows the download it was bound to before.
            for (Iterator<ProgressView> views = progressViews.values().iterator(); views.hasNext(); ) {
                // The map is keyed by download id and not by row, so stale entries are found by
                // the identity of the progress bar; removal goes through the iterator so the loop
                // can continue.
                if (views.next().progressBar == viewHolder.progressBar) {
                    views.remove();
                }
            }
            // status 1: item is currently downloading
            if (downloadItem.getStatus() == 1) {
                progressViews.put(downloadItem.getId(), new ProgressView(viewHolder.progressBar, viewHolder.message));
                // Now that at least one view exists, updateProgress takes its routing branch;
                // pending entries for rows not yet bound find no view and are discarded with the
                // map.
                if (pendingDownloads != null) {
                    updateProgress(pendingDownloads);
                    pendingDownloads = null;
                }
            }
            RingtonesItem tag = (RingtonesItem) viewHolder.media.getTag();
            // The media view may still carry the tag of the item it showed before, and that item's
            // preview is stopped if it is playing.
            if (tag != null && tag.isActive()) {
                AudioPlayer.stop();
            }
            // A fresh tag records this row's position, which onClick uses to find the
            // DownloadItem.
            viewHolder.media.setTag(new RingtonesItem(viewHolder.media, viewHolder.progressBar, viewHolder.duration, null, position));
        } else if (type == 2) {
            DownloadFamily downloadFamily = (DownloadFamily) item;
            downloadFamily.bindViewHolder(downloadViewHolder.family, position);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (int) buttonView.getTag();
        DownloadItem downloadItem = (DownloadItem) items.get(position);
        downloadItem.setSelected(isChecked);
        if (listener != null) {
            int selected = 0;
            for (Object item : items) {
                if (item instanceof DownloadItem && ((DownloadItem) item).isSelected()) {
                    selected++;
                }
            }
            listener.onSelectionChanged(selected);
        }
    }

    @Override
    public void onClick(View view) {
        // Does nothing without a listener; otherwise it dispatches by the id of the clicked view.
        if (listener == null) return;
        DownloadItem downloadItem;
        RingtonesItem ringtonesItem;
        GalleryFile file;
        switch (view.getId()) {
            case R.id.media:
                ringtonesItem = (RingtonesItem) view.getTag();
                if (ringtonesItem == null) return;
                // Playback is stopped only when a different row's preview is active; a second
                // click on the same row leaves it to the listener.
                if (activeRingtone != null && activeRingtone.isActive() && activeRingtone.getPosition() != ringtonesItem.getPosition()) {
                    AudioPlayer.stop();
                }
                activeRingtone = ringtonesItem;
                activeRingtone.setActive(true);
                int index = ringtonesItem.getPosition();
                downloadItem = (DownloadItem) this.items.get(index);
                file = downloadItem.getFile();
                listener.onMediaClick(file);
                break;
            case R.id.family:
                DownloadFamily downloadFamily = null;
                try {
                    // The family row's tag holds its position; the click reports that family's id.
                    int position = (int) view.getTag();
                    downloadFamily = (DownloadFamily) items.get(position);
                } catch (ArrayIndexOutOfBoundsException ignore) {
                }
                if (downloadFamily != null) {
                    listener.onFamilyClick(downloadFamily.getFamilyId());
                }
                break;
            case R.id.tap:
                int position = (int) view.getTag();
                Object item = items.get(position);
                // Positions that hold no DownloadItem are ignored. In selection mode a tap toggles
                // the checkbox, which goes through onCheckedChanged; otherwise the item is opened.
                if (!(item instanceof DownloadItem)) return;
                downloadItem = (DownloadItem) item;
                if (selectionMode) {
                    CheckBox checkbox = downloadItem.getCheckBox();
                    if (checkbox != null) {
                        checkbox.toggle();
                    }
                } else {
                    listener.onItemClick(downloadItem);
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position;
        if (listener != null) {
            position = (int) view.getTag();
            listener.onItemLongClick(position);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final RingtonesItem getCurrentRingtone() {
        return activeRingtone;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        if (viewType == 1) {
            layoutId = R.layout.cell_download_item;
        } else if (viewType == 2) {
            layoutId = R.layout.cell_download_family;
        } else if (viewType == 3) {
            layoutId = R.layout.item_spacer;
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        DownloadViewHolder viewHolder = new DownloadViewHolder(itemView);
        if (viewHolder.item.tapView != null) {
            viewHolder.item.tapView.setOnClickListener(this);
            viewHolder.item.tapView.setOnLongClickListener(this);
        }
        if (viewHolder.item.checkbox != null) {
            viewHolder.item.checkbox.setOnCheckedChangeListener(this);
        }
        if (viewHolder.item.media != null) {
            viewHolder.item.media.setOnClickListener(this);
        }
        if (viewHolder.family.tapView != null) {
            viewHolder.family.tapView.setOnClickListener(this);
        }
        return viewHolder;
    }

    /**
     * Callbacks to the host: onSelectionChanged gets the total number of selected items, and
     * onItemLongClick gets the row position.
     */
    public interface Listener {
        void onMediaClick(GalleryFile item);

        void onFamilyClick(String familyId);

        void onItemClick(DownloadItem item);

        void onItemLongClick(int position);

        void onSelectionChanged(int selected);
    }

    /**
     * The bar and message of one downloading row, registered under its download id; the bar's
     * identity is used to drop the entry when the row is rebound.
     */
    public static class ProgressView {
        ProgressBar progressBar;
        public TextView message;

        public ProgressView(ProgressBar progressBar, TextView message) {
            this.progressBar = progressBar;
            this.message = message;
        }
    }
}
