/*
 * Feeds a RecyclerView gallery from one mixed item list of file cards, category buttons, loading,
 * error, spacer, blank and see-newest rows, mapping each item class to a view type, a layout and a
 * bind call. Loaded pages arrive through addToItems, which hands the list and the paging flags to
 * GalleryDataUpdater. Binding near the end of the list asks the listener for the next page, gated
 * by loading, errorShown, hasMore and a pending browsing limit check. One click handler serves
 * every tappable view and turns taps into Listener calls, while audio cards share a single active
 * ringtone with AudioPlayer.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile9.R;
import mobile9.adapter.holder.GalleryViewHolder;
import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.GallerySeeNewest;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.Response;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;

public class GalleryAdapter extends RecyclerView.Adapter implements View.OnClickListener,
        AudioPlayer.Listener {
    /**
     * Callbacks the host implements; the adapter reports taps and paging needs through them and
     * does no loading or playback of its own.
     */
    public interface Listener {
        void onCategoryTapped(Category category);

        void onLoadMore();

        void onPlayFile(File file);

        void onFileTapped(File file);

        void onSeeNewest();

        void onOverflowCategories(List<Category> otherCategories);

        void onRetry();

        void onCollectionName(String name);
    }

    /**
     * Mixed row list in display order, indexed by adapter position; GalleryDataUpdater appends to
     * it or swaps it for a filtered copy.
     */
    public List<Object> items = new ArrayList<>();
    FragmentActivity activity;
    /**
     * True while a page request is in flight; GalleryDataUpdater clears it when the page arrives,
     * and onBindViewHolder checks it before asking for another page.
     */
    public boolean loading;
    public Listener listener;

    /**
     * Copied from the arguments in the constructor; hasTopicInfo changes how card view types are
     * picked, and together with hasCollectionInfo and sortType it decides whether a see-newest row
     * is added.
     */
    boolean hasTopicInfo;
    boolean hasCollectionInfo;
    int sortType;
    String familyId;
    /**
     * Whether the server reported more pages; forced false while a browsing limit check is
     * pending, so that check alone decides the next request.
     */
    boolean hasMore;
    /**
     * Set once a see-newest row is added; nothing here resets it, and it keeps isEmpty false.
     */
    public boolean newestShown;
    /**
     * True when no filter_type argument was given; category buttons are only built in that case.
     */
    boolean unfiltered;
    /**
     * Categories beyond the shown buttons, passed whole to onOverflowCategories; cleared and
     * refilled on page 1.
     */
    List<Category> overflowCategories = new ArrayList<>();
    /**
     * Ids of files already turned into cards, used to skip duplicates across pages; cleared on
     * page 1.
     */
    Set<String> fileIds = new HashSet<>();

    /**
     * The ringtone last started from this adapter, handed to AudioPlayer through
     * getCurrentRingtone.
     */
    private RingtonesItem activeRingtone;

    // Number of files received so far, duplicates included
    public int fileCount = 0;

    // Pending browsing limit check for the loaded page, if any
    Premium.BrowsingLimitCallback browsingLimitCallback;

    /**
     * Reads the display options from the fragment arguments, which must be non-null; sort_type
     * falls back to -1 and a missing filter_type makes the gallery unfiltered.
     */
    public GalleryAdapter(FragmentActivity activity, Listener listener, Bundle arguments) {
        this.activity = activity;
        this.listener = listener;
        this.hasTopicInfo = arguments.containsKey("topic_info");
        this.hasCollectionInfo = arguments.containsKey("collection_info");
        this.sortType = arguments.getInt("sort_type", -1);
        this.familyId = arguments.getString("family_id");
        this.unfiltered = arguments.getString("filter_type") == null;
    }

    /**
     * Empty means no file was ever received, no further page is expected and no see-newest row was
     * added. Example: a first page with zero files, has_more false and sort NEWEST leaves
     * fileCount 0, hasMore false and newestShown false, so this returns true.
     */
    public final boolean isEmpty() {
        return fileCount == 0 && !hasMore && !newestShown;
    }

    // Set while a load failure is shown; the next loaded page clears it
    public boolean errorShown;

    /**
     * Applies one loaded page; called on the main thread.
     */
    public final void addToItems(Response response, Bundle extras) {
        // GalleryDataUpdater writes this adapter's fields directly and calls notifyDataSetChanged
        // itself.
        new GalleryDataUpdater(this, extras, response).run();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryViewHolder galleryHolder = (GalleryViewHolder) holder;
        // Positions past the end of the list are ignored rather than read.
        if (this.items == null || items.size() <= position)
            return;

        Object object = this.items.get(position);
        int viewType = getItemViewType(position);
        FileCardItem.ViewHolder fileCardHolder;

        // Only error, file card and button rows have data to bind; loading, see-newest, spacer and
        // blank rows keep their inflated layout as is.
        if (viewType == 3) {
            ErrorItem item = (ErrorItem) object;
            item.bindViewHolder(galleryHolder.error);
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            fileCardHolder = galleryHolder.fileCard;
            FileCardItem item = (FileCardItem) object;
            item.bindViewHolder(fileCardHolder, position, viewType);

            // Ringtone card
            if (viewType == FileCardItem.CARD_AUDIO && fileCardHolder.media != null) {
                // A recycled audio card may still carry the ringtone of its previous position; if
                // that one is playing, playback is stopped so it does not keep running under a
                // card that now shows another file.
                RingtonesItem oldRingtone = (RingtonesItem) fileCardHolder.media.getTag();

                if (oldRingtone != null && oldRingtone.isActive()) {
                    AudioPlayer.stop();
                }

                // The new tag ties the media button to this position's views, and onClick reads it
                // back to know which file to play.
                fileCardHolder.media.setTag(new RingtonesItem(fileCardHolder.media, fileCardHolder
                        .progress, fileCardHolder.duration, fileCardHolder.folderView, position));
            }
        } else if (viewType == 5) {
            ButtonItem item = (ButtonItem) object;
            item.bindViewHolder(galleryHolder.button, position);
        }

        // Binding one of the last five positions requests the next page. Example: with 40 items,
        // binding position 35 or later triggers it. Nothing is requested while a load is in
        // progress, nor while a failed page's error row waits for its Retry.
        if (position >= items.size() - 5) {
            if (!this.loading && !this.errorShown) {
                // A pending limit check takes priority over hasMore, which GalleryDataUpdater set
                // false for that case; the next page is requested only if the check's result
                // allows it.
                if (null != this.browsingLimitCallback) {
                    this.browsingLimitCallback.onLimitChecked(new Premium.Callback() {
                        @Override
                        public final void onResult(boolean error, boolean loadMore) {
                            if (loadMore && null != listener) {
                                listener.onLoadMore();
                            }
                        }
                    });

                    // Cleared at once so the check runs only once per loaded page, even though its
                    // result arrives later.
                    this.browsingLimitCallback = null;
                } else if (this.hasMore && null != this.listener) {
                    this.listener.onLoadMore();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (null == this.listener) {
            return;
        }

        // The play button on audio cards is handled before the switch because its tag carries a
        // RingtonesItem instead of a position.
        if (v.getId() == R.id.media) {
            RingtonesItem ringtone = (RingtonesItem) v.getTag();

            if (null == ringtone) {
                return;
            }

            // Starting a different card stops the one playing; tapping the card that is already
            // active skips the stop but still calls onPlayFile.
            if (null != this.activeRingtone && this.activeRingtone.isActive() && this.activeRingtone
                    .getPosition() != ringtone.getPosition()) {
                AudioPlayer.stop();
            }

            this.activeRingtone = ringtone;
            this.activeRingtone.setActive(true);
            // The ringtone's position indexes items, so the row there must still be a
            // FileCardItem.
            this.listener.onPlayFile(((FileCardItem) this.items.get(ringtone.getPosition()))
                    .getFile());

            return;
        }

        switch (v.getId()) {
            case R.id.newest:
                this.listener.onSeeNewest();
                break;
            case R.id.retry:
                this.listener.onRetry();
                break;
            case R.id.tap:
                // The tap view's tag is read as the Integer adapter position of its row.
                int position = (Integer) v.getTag();

                Object object = this.items.get(position);

                if (object instanceof FileCardItem) {
                    FileCardItem item = (FileCardItem) object;
                    this.listener.onFileTapped(item.getFile());
                } else if (object instanceof ButtonItem) {
                    ButtonItem item = (ButtonItem) object;
                    // "See other categories" item has null category reference.
                    Category category = item.getCategory();

                    if (category != null)
                        this.listener.onCategoryTapped(category);
                    else
                        this.listener.onOverflowCategories(this.overflowCategories);
                }

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items == null || this.items.size() <= position)
            return super.getItemViewType(position);

        // Non-card rows use fixed view types 1 to 6, which onCreateViewHolder and onBindViewHolder
        // match by number.
        Object item = this.items.get(position);

        if (item instanceof FileCardItem) {
            // In topic views the card type follows the adapter's family when one was given,
            // otherwise the file's own family; elsewhere each card picks its own type. Example:
            // with no family_id argument, each card's getFamilyId decides its layout.
            if (hasTopicInfo) {
                String family = familyId;
                if (family == null)
                    family = ((FileCardItem) item).getFamilyId();

                return FileCardItem.getGalleryCardType(family);
            } else {
                return ((FileCardItem) item).getGalleryCardType();
            }
        } else if (item instanceof LoadingItem)
            return 1;
        else if (item instanceof GallerySeeNewest)
            return 2;
        else if (item instanceof ErrorItem)
            return 3;
        else if (item instanceof Spacer)
            return 4;
        else if (item instanceof ButtonItem)
            return 5;
        else if (item instanceof BlankItem)
            return 6;

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;

        // Fixed types 1 to 4 are tested before the file card range and 5 and 6 after it.
        if (viewType == 1) {
            layout = R.layout.cell_gallery_loading;
        } else if (viewType == 2) {
            layout = R.layout.cell_gallery_see_newest;
        } else if (viewType == 3) {
            layout = R.layout.cell_error;
        } else if (viewType == 4) {
            layout = R.layout.item_spacer;
        } else if (FileCardItem.isMatchingViewType(viewType)) {
            layout = FileCardItem.getLayout(viewType);
        } else if (viewType == 5) {
            layout = R.layout.cell_button;
        } else if (viewType == 6) {
            layout = R.layout.cell_blank;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layout, parent, false);

        // Every holder is built as a GalleryViewHolder, so the null checks below decide which
        // views of the inflated layout exist and get this adapter as click listener.
        GalleryViewHolder holder = new GalleryViewHolder(view);

        if (holder.fileCard.tapView != null)
            holder.fileCard.tapView.setOnClickListener(this);

        // The media button is wired only on audio cards, the only cards onBindViewHolder tags with
        // a RingtonesItem.
        if (holder.fileCard.media != null && viewType == FileCardItem.CARD_AUDIO)
            holder.fileCard.media.setOnClickListener(this);

        if (holder.seeNewest.newestBtn != null)
            holder.seeNewest.newestBtn.setOnClickListener(this);

        if (holder.error.retryBtn != null)
            holder.error.retryBtn.setOnClickListener(this);

        if (holder.button.tapView != null)
            holder.button.tapView.setOnClickListener(this);

        return holder;
    }

    @Override
    public final RingtonesItem getCurrentRingtone() {
        return this.activeRingtone;
    }
}
