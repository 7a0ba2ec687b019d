/*
 * Drives the RecyclerView of one gallery file page. rebuildItems fills items with model objects on
 * the main thread, getItemViewType maps each object to an integer code, and onCreateViewHolder and
 * onBindViewHolder turn that code into a layout and a bind call. onCreateViewHolder also registers
 * this adapter for clicks and keeps some views in fields, so updateDownloadButton, updateProgress
 * and GifCallback can change them later. onClick turns clicks into Listener callbacks, and volume
 * taps toggle expandedVolumes and rebuild the list. Until loaded is set, the list is a loading
 * cell, info, detail and spacer; afterwards it adds previews, manga volumes, related files and
 * collections.
 */
package mobile9.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile9.R;
import mobile9.adapter.holder.FileViewHolder;
import mobile9.adapter.model.CollectionCardItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.FileChapter;
import mobile9.adapter.model.FileChapterHeader;
import mobile9.adapter.model.FileDetail;
import mobile9.adapter.model.FileInfo;
import mobile9.adapter.model.FileLoading;
import mobile9.adapter.model.FilePreview;
import mobile9.adapter.model.FilePreviewFonts;
import mobile9.adapter.model.FilePreviewMulti;
import mobile9.adapter.model.FileRelated;
import mobile9.adapter.model.FileRingtones;
import mobile9.adapter.model.FileVolume;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaVolume;
import mobile9.common.AudioPlayer;
import mobile9.common.FileHandler;
import mobile9.core.Analytics;
import mobile9.util.ResourcesUtil;

/**
 * Also serves as the HorizontalPreviewAdapter listener for page taps in the multi-preview strip,
 * and as the AudioPlayer listener that reports which ringtone item was last started.
 */
public class FileAdapter extends RecyclerView.Adapter implements
        View.OnClickListener,
        HorizontalPreviewAdapter.Listener,
        AudioPlayer.Listener {

    /**
     * Callbacks the hosting screen implements; onClick and onPreviewSelected call them only when
     * listener is non-null.
     */
    public interface Listener {
        void onPreviewPageClicked(int pageIndex);
        void onCancelClicked();
        void onDownloadClicked();
        void onShareClicked();
        void onMediaPlay(File file);
        void onFileClicked(File file);
        void onChapterClicked(MangaChapter chapter);
        void onCollectionClicked(Collection collection);
        void onRetryClicked();
        void onGifClicked();
        void onDownloadReady();
        void onVideoMediaClicked();
    }

    ///////////////////////////////////////////

    public List<Object> items = new ArrayList<>();
    /**
     * rebuildItems reads this file's family, previews, volumes and related lists each time it
     * runs, so changes to it or to loaded show up only after another rebuildItems.
     */
    public GalleryFile galleryFile;
    private Context context;
    public Listener listener;
    /**
     * Chooses between the loading list and the full list in rebuildItems, and hasContent also
     * requires it.
     */
    public boolean loaded;

    // Related files
    public File[] relatedFiles;

    // Manga
    public Set<Integer> expandedVolumes = new HashSet<>();

    // Share info
    public View tooltip;
    /**
     * Default shared preferences, used here only for the share_tooltip flag that records a
     * dismissed tooltip.
     */
    private SharedPreferences preferences;

    // Ringtones media
    private RingtonesItem currentRingtone;
    /**
     * Set by the caller to start playback once the ringtones cell is bound; onBindViewHolder
     * clears it before clicking, so one request plays once.
     */
    public boolean pendingAutoPlay;

    // Preview media
    GifImageView gifView;
    /**
     * Captured from the preview cell in onCreateViewHolder and driven by GifCallback, which hides
     * loadingIndicator and then shows gifButton when no GIF bytes arrive.
     */
    public View gifButton;
    public ProgressBar loadingIndicator;

    // Download progress
    private Button downloadButton;
    /**
     * The download views are captured when a detail cell is created, and any later holder that has
     * them replaces these references; the update methods skip views that are still null.
     */
    private View downloadView;
    private ProgressBar downloadProgressBar;
    private TextView downloadLabel;
    private ImageButton cancelButton;
    public ImageView mediaButton;
    /**
     * Set only when rebuildItems builds the not-loaded list; showLoadingError writes into it, so
     * it must run after that rebuild's posted runnable.
     */
    private FileLoading loadingItem;

    ///////////////////////////////////////////

    public FileAdapter(Context context, GalleryFile galleryFile, Listener listener) {
        this.context = context;
        this.galleryFile = galleryFile;
        this.listener = listener;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The rebuild is posted to the main looper, so items is still empty when the constructor
        // returns and getItemCount reports 0 until that runnable runs.
        rebuildItems();
    }

    /**
     * Returns null instead of reading past the end when the list is empty or position is at or
     * beyond its size; onBindViewHolder and getItemViewType both fall back on that null.
     */
    public final synchronized Object getItem(int position) {
        int size = items.size();
        if (size > 0 && position < size) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder vh = (FileViewHolder) holder;

        Object item = getItem(position);
        if (item == null) return;
        // The code is recomputed from the same object, so each branch's cast matches the class
        // getItemViewType tested; types 8 and 11 have no branch because their layouts need no
        // data.
        int type = getItemViewType(position);
        if (type == 1) {
            ((FilePreview) item).bindViewHolder(vh.preview);
        } else if (type == 2) {
            ((FilePreviewMulti) item).bindViewHolder(vh.previewMulti, this);
        } else if (type == 3) {
            ((FilePreviewFonts) item).bindViewHolder(vh.previewFonts);
        } else if (type == 4) {
            FileRingtones.ViewHolder fvh = vh.ringtones;
            ((FileRingtones) item).bindViewHolder(fvh);
            // A fresh RingtonesItem is tagged on the play button on every bind, and onClick reads
            // that tag to decide what to play.
            fvh.mediaBtn.setTag(new RingtonesItem(fvh.mediaBtn, fvh.progressBar, fvh.duration, null));
            if (pendingAutoPlay) {
                pendingAutoPlay = false;

                // Simulates the play tap on the button captured in onCreateViewHolder; onClick
                // returns early if that button carries no tag or no listener is set.
                onClick(mediaButton);
            }
        } else if (type == 5) {
            ((FileInfo) item).bindViewHolder(vh.info);
        } else if (type == 6) {
            ((FileDetail) item).bindViewHolder(vh.detail);
        } else if (type == 9) {
            FileVolume fileVolume = (FileVolume) item;
            // Expansion is keyed by the volume's index in galleryFile.volumes, the same index
            // rebuildItems uses to decide whether its chapters follow it.
            fileVolume.bindViewHolder(vh.volume, position, expandedVolumes.contains(fileVolume.getIndex()));
        } else if (type == 10) {
            ((FileChapter) item).bindViewHolder(vh.chapter, position);
        } else if (FileCardItem.isMatchingViewType(type)) {
            FileCardItem.ViewHolder fvh = vh.cardItem;
            ((FileCardItem) item).bindViewHolder(fvh, position, type);

            // Media
            if (type == FileCardItem.CARD_AUDIO) {
                // A recycled audio card still carries the tag of the item it showed before; if
                // that item is playing, audio stops because the button now belongs to another
                // position.
                RingtonesItem oldRingtone = (RingtonesItem) fvh.media.getTag();
                if (oldRingtone != null && oldRingtone.isActive()) {
                    AudioPlayer.stop();
                }

                // The tag carries this adapter position, which onClick uses to look the
                // FileCardItem back up in items.
                fvh.media.setTag(new RingtonesItem(fvh.media, fvh.progress, fvh.duration, fvh.folderView, position));
            }
        } else if (type == 12) {
            ((FileLoading) item).bindViewHolder(vh.loading);
        } else if (CollectionCardItem.isMatchingViewType(type)) {
            ((CollectionCardItem) item).bindViewHolder(vh.collectionCard, position);
        } else if (type == 7) {
            ((FileRelated) item).bindViewHolder(vh.related);
        }
    }

    /**
     * Show loading error
     */
    public final void showLoadingError(String error) {
        // Hands the error to the loading cell and redraws the whole list.
        loadingItem.setError(error);
        notifyDataSetChanged();
    }

    /**
     * Update download button status
     */
    public final void updateDownloadButton(File file, boolean isDownloading, boolean progress) {
        // Both views exist only after a detail cell has been created, so earlier calls are
        // dropped.
        if (downloadButton == null || downloadView == null) {
            return;
        }

        final String action = FileHandler.getActionLabel(file, isDownloading);
        // A download in progress gets the same downloaded-style background as an installed app.
        final boolean isDownloaded = isDownloading || file.isAppInstalled();
        final boolean showProgress = progress;

        // View changes must happen on the main thread, so calls from other threads are posted
        // there; the values are held in finals for the Runnable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDownloadState(action, isDownloaded, showProgress);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setDownloadState(action, isDownloaded, showProgress);
                }
            });
        }
    }

    /**
     * Update download button status
     */
    private void setDownloadState(String label, boolean isDownloaded, boolean showProgress) {
        downloadButton.setText(label);
        downloadButton.setBackgroundResource(isDownloaded ? R.drawable.btn_downloaded_background : R.drawable.btn_background);
        // The progress area and the button swap places, and INVISIBLE keeps each one's space in
        // the layout so the row does not shift.
        downloadView.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        downloadButton.setVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);
    }

    public final void setDownloadEnabled(boolean isEnabled) {
        if (downloadButton != null) {
            downloadButton.setEnabled(isEnabled);
        }
    }

    /**
     * Same as updateProgress with installing false, so the cancel button stays clickable.
     */
    public final void setProgress(String label, int progress, int total, boolean indefinite) {
        updateProgress(label, progress, total, indefinite, false);
    }

    public final void updateProgress(String label, int progress, int total, boolean indefinite, boolean installing) {
        if (downloadLabel != null) {
            downloadLabel.setText(label);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setIndeterminate(indefinite);
            // Max is set before progress so the new value is not clamped to an older, smaller max;
            // for example progress 30 with total 120 fills a quarter of the bar.
            downloadProgressBar.setMax(total);
            downloadProgressBar.setProgress(progress);
        }

        if (cancelButton != null) {
            // While installing, the cancel button ignores taps.
            cancelButton.setClickable(!installing);
        }
    }

    public final boolean hasContent() {
        // Every rebuild ends with a spacer, so once a rebuild has run, items is non-empty and this
        // follows loaded.
        return loaded && !items.isEmpty();
    }

    ///////////////////////////////////////////

    /**
     * Rebuild new items
     */
    public final void rebuildItems() {
        // The body runs later on the main thread even when called from it, so the clear, the
        // refill and notifyDataSetChanged happen together with no RecyclerView read in between.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();

                // GalleryFile
                if (loaded) {
                    String familyId = galleryFile.getFamilyId();
                    // Audio families get the ringtone player cell; other families get a
                    // multi-page, font or single preview, with the multi-page check made before
                    // the fonts family.
                    switch (familyId) {
                        case "ringtones":
                        case "notifications":
                        case "music":
                            items.add(new FileRingtones(galleryFile));
                            break;

                        default:
                            if (galleryFile.isMultiplePreview()) {
                                items.add(new FilePreviewMulti(context, galleryFile));
                            } else if (familyId.equals("fonts")) {
                                items.add(new FilePreviewFonts(galleryFile));
                            } else {
                                items.add(new FilePreview(galleryFile));
                            }
                    }

                    items.add(new FileInfo(galleryFile));
                    items.add(new FileDetail(galleryFile));

                    // Add volumes
                    if (galleryFile.hasVolumes()) {
                        items.add(new FileChapterHeader());

                        // i is the volume's position in galleryFile.volumes, stored in FileVolume
                        // and matched against expandedVolumes.
                        int i = 0;
                        for (MangaVolume volume : galleryFile.volumes) {
                            items.add(new FileVolume(volume, i));

                            // Add chapters only for expanded volumes
                            if (expandedVolumes.contains(i)) {
                                for (MangaChapter chapter : volume.chapters) {
                                    items.add(new FileChapter(chapter));
                                }
                            }

                            i++;
                        }
                    }

                    // The section appears when either the locally set relatedFiles or the backend
                    // related_files has entries, and local cards come first.
                    boolean hasRelated = relatedFiles != null && relatedFiles.length > 0;
                    if (galleryFile.hasRelatedFiles() || hasRelated) {
                        items.add(new FileRelated(ResourcesUtil.getString(R.string.related_files)));

                        // Cards per row, used to pick which cards get expanded height
                        int itemPerRow = FileCardItem.getSectionItemPerRow(galleryFile.getFamilyId());

                        // Locally supplied related files
                        int cardItemCount = 0;
                        if (hasRelated) {
                            for (File file : relatedFiles) {
                                items.add(new FileCardItem(file));
                                cardItemCount++;
                            }
                        }

                        // Backend related files
                        if (galleryFile.hasRelatedFiles()) {
                            // expandFrom counts down across the backend cards, and each card seen
                            // while it is zero or more gets expanded height, so expandFrom + 1
                            // cards are expanded; with 3 cards per row and 4 local cards, 4 % 3 =
                            // 1 and the first two backend cards expand, while with no local cards
                            // only the first does.
                            int expandFrom = 0;
                            if (cardItemCount > 0) {
                                expandFrom = cardItemCount % itemPerRow;
                                if (expandFrom == itemPerRow) {
                                    expandFrom = 0;
                                }
                            }

                            for (File file : galleryFile.related_files) {
                                FileCardItem cardItem = new FileCardItem(file);
                                if (expandFrom >= 0) {
                                    cardItem.setExpandHeight(true);
                                    expandFrom--;
                                }

                                items.add(cardItem);
                            }
                        }
                    }

                    // Set related collections
                    if (galleryFile.related_collections != null && galleryFile.related_collections.length > 0) {
                        items.add(new FileRelated(ResourcesUtil.getString(R.string.related_collections)));
                        for (Collection collection : galleryFile.related_collections) {
                            items.add(new CollectionCardItem(collection));
                        }
                    }
                } else {
                    // Show loading indicator
                    loadingItem = new FileLoading(galleryFile);
                    items.add(loadingItem);
                    items.add(new FileInfo(galleryFile));
                    // The detail cell is built with false here, unlike the one in the loaded list.
                    items.add(new FileDetail(galleryFile, false));
                }
                // A spacer ends the list in both states.
                items.add(new Spacer());

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides the tooltip and stores share_tooltip, so onCreateViewHolder stops capturing the
     * tooltip for new holders; nothing happens when no tooltip was captured.
     */
    private void dismissTooltip() {
        if (tooltip != null) {
            tooltip.setVisibility(View.GONE);
            preferences.edit().putBoolean("share_tooltip", true).apply();
        }
    }

    ///////////////////////////////////////////

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Card and collection items report their own codes, and a code equal to 1 to 11 would get
        // that fixed layout in onCreateViewHolder, which tests the fixed numbers first.
        if (item == null) return super.getItemViewType(position);
        else if (item instanceof FilePreview) return 1;
        else if (item instanceof FilePreviewMulti) return 2;
        else if (item instanceof FilePreviewFonts) return 3;
        else if (item instanceof FileRingtones) return 4;
        else if (item instanceof FileInfo) return 5;
        else if (item instanceof FileDetail) return 6;
        else if (item instanceof FileRelated) return 7;
        else if (item instanceof FileCardItem) return ((FileCardItem) item).getSectionCardType();
        else if (item instanceof FileChapterHeader) return 8;
        else if (item instanceof FileVolume) return 9;
        else if (item instanceof FileChapter) return 10;
        else if (item instanceof Spacer) return 11;
        else if (item instanceof FileLoading) return 12;
        else if (item instanceof CollectionCardItem) return ((CollectionCardItem) item).getViewType();
        else return super.getItemViewType(position);
    }

    ///////////////////////////////////////////

    /**
     * Preview
     */
    @Override
    public final void onPreviewSelected(int position) {
        // Forwards a page tap from the multi-preview strip as a preview page index.
        if (listener != null) {
            listener.onPreviewPageClicked(position);
        }
    }

    /**
     * Click handler
     */
    @Override
    public void onClick(View v) {
        // Without a listener every click is ignored, including the volume toggle and the tooltip
        // dismissal.
        if (listener == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.tap:
            // Card, volume, chapter and collection cells share this id, and the clicked cell's
            // adapter position is read from the view's tag.
            int position = (int) v.getTag();
            Object item = items.get(position);
            if (item instanceof FileCardItem) {
                File file = ((FileCardItem) item).getFile();
                listener.onFileClicked(file);
            } else if (item instanceof FileVolume) {
                // Expand or close volume handler
                int index = ((FileVolume) item).getIndex();
                if (expandedVolumes.contains(index)) {
                    expandedVolumes.remove(index);
                } else {
                    expandedVolumes.add(index);
                }
                // Chapters are inserted or removed by rebuilding the whole list.
                rebuildItems();
            } else if (item instanceof FileChapter) {
                listener.onChapterClicked(((FileChapter) item).getChapter());
            } else if (item instanceof CollectionCardItem) {
                listener.onCollectionClicked(((CollectionCardItem) item).getCollection());
            }
            break;

        case R.id.share:
            dismissTooltip();
            listener.onShareClicked();
            break;

        case R.id.tooltip_content:
            dismissTooltip();
            break;

        case R.id.cancel:
            listener.onCancelClicked();
            break;

        case R.id.download:
            // For manga the download button opens the latest chapter instead of starting a
            // download.
            if (galleryFile.isManga()) {
                listener.onChapterClicked(galleryFile.latest_chapter);
            } else {
                listener.onDownloadClicked();
            }
            break;

        case R.id.media:
        case R.id.ringtones_media:
            // Used on ringtones and files inside related
            RingtonesItem ringtone = (RingtonesItem) v.getTag();
            if (ringtone == null) {
                return;
            }

            // Playback is stopped only when switching to a different position; a second tap on the
            // same item does not stop it here.
            if (currentRingtone != null && currentRingtone.isActive() &&
                    currentRingtone.getPosition() != ringtone.getPosition()) {
                AudioPlayer.stop();
            }

            currentRingtone = ringtone;
            // Marking it active lets a later rebind of a recycled audio card see that it is
            // playing.
            currentRingtone.setActive(true);

            int itemPosition = ringtone.getPosition();
            // A position of -1 sends null instead of a related card's file; any other position is
            // read from items as a FileCardItem.
            if (itemPosition == -1) {
                listener.onMediaPlay(null);
            } else {
                File file = ((FileCardItem) items.get(itemPosition)).getFile();
                listener.onMediaPlay(file);
            }
            break;

        case R.id.retry:
            // Passes null to the loading cell and redraws before asking the listener to retry.
            showLoadingError(null);
            listener.onRetryClicked();
            break;

        case R.id.gif_btn:
            // Play GIF
            listener.onGifClicked();
            break;

        case R.id.preview:
            // For manga the preview tap opens the latest chapter; otherwise it opens the first
            // page.
            if (galleryFile.isManga()) {
                listener.onChapterClicked(galleryFile.latest_chapter);
            } else {
                listener.onPreviewPageClicked(0);
            }
            break;

        case R.id.video_media:
            // Action for video media
            listener.onVideoMediaClicked();
            break;
        }
    }

    ///////////////////////////////////////////
    // AudioListener
    ///////////////////////////////////////////

    @Override
    public final RingtonesItem getCurrentRingtone() {
        // Returns the item last started from onClick, or null before any play tap.
        return currentRingtone;
    }

    ///////////////////////////////////////////

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 stays when no branch matches the view type, and that case is reported to Analytics
        // with the type in the message.
        int layoutId = 0;
        if (viewType == 1) layoutId = R.layout.cell_file_preview;
        else if (viewType == 2) layoutId = R.layout.cell_file_preview_multi;
        else if (viewType == 3) layoutId = R.layout.cell_file_preview_fonts;
        else if (viewType == 4) layoutId = R.layout.cell_file_ringtones;
        else if (viewType == 5) layoutId = R.layout.cell_file_info;
        else if (viewType == 6) layoutId = R.layout.cell_file_detail;
        else if (viewType == 7) layoutId = R.layout.cell_file_related;
        else if (viewType == 8) layoutId = R.layout.cell_file_chapter_header;
        else if (viewType == 9) layoutId = R.layout.cell_file_volume;
        else if (viewType == 10) layoutId = R.layout.cell_file_chapter;
        else if (viewType == 11) layoutId = R.layout.item_spacer;
        else if (FileCardItem.isMatchingViewType(viewType)) layoutId = FileCardItem.getLayout(viewType);
        else if (viewType == 12) layoutId = R.layout.cell_file_loading;
        else if (CollectionCardItem.isMatchingViewType(viewType)) layoutId = CollectionCardItem.getLayout(viewType);
        if (layoutId == 0) Analytics.sendSecondaryEvent("layout_id", "FileAdapter", "viewType=" + viewType);

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // The holder exposes sub-holders for every cell kind, and the null checks below pick out
        // the views this layout has.
        FileViewHolder vh = new FileViewHolder(view);
        if (vh.ringtones.mediaBtn != null) {
            // Kept so a pendingAutoPlay request can click it after binding.
            mediaButton = vh.ringtones.mediaBtn;
            mediaButton.setOnClickListener(this);
        }
        if (vh.preview.preview != null) vh.preview.preview.setOnClickListener(this);
        if (vh.preview.videoMediaBtn != null) vh.preview.videoMediaBtn.setOnClickListener(this);
        // These preview views reach GifCallback through the adapter's fields.
        if (vh.preview.gif != null) gifView = vh.preview.gif;
        if (vh.preview.gifBtn != null) {
            gifButton = vh.preview.gifBtn;
            gifButton.setOnClickListener(this);
        }
        if (vh.preview.loadingIndicator != null) loadingIndicator = vh.preview.loadingIndicator;
        if (vh.previewFonts.preview != null) vh.previewFonts.preview.setOnClickListener(this);
        if (vh.detail.shareBtn != null) vh.detail.shareBtn.setOnClickListener(this);
        // The tooltip is captured only while share_tooltip is unset, so after a dismissal new
        // holders no longer hand it over.
        if (vh.detail.tooltip != null && !preferences.getBoolean("share_tooltip", false)) {
            tooltip = vh.detail.tooltip;
            if (vh.detail.tooltipContent != null) {
                vh.detail.tooltipContent.setOnClickListener(this);
            }
        }
        if (vh.detail.cancelBtn != null) {
            cancelButton = vh.detail.cancelBtn;
            cancelButton.setOnClickListener(this);
        }
        if (vh.detail.downloadBtn != null) {
            downloadButton = vh.detail.downloadBtn;
            downloadButton.setOnClickListener(this);
        }
        if (vh.detail.downloadProgressBar != null) downloadProgressBar = vh.detail.downloadProgressBar;
        if (vh.detail.downloadLabel != null) downloadLabel = vh.detail.downloadLabel;
        if (vh.detail.downloadView != null) downloadView = vh.detail.downloadView;
        if (vh.cardItem.tapView != null) vh.cardItem.tapView.setOnClickListener(this);
        // Only audio cards get the media click handler.
        if (viewType == FileCardItem.CARD_AUDIO && vh.cardItem.media != null) {
            vh.cardItem.media.setOnClickListener(this);
        }
        // Runs for every holder created once both download views have been captured, so
        // onDownloadReady can be called more than once.
        if (downloadButton != null && downloadView != null && listener != null) {
            listener.onDownloadReady();
        }
        if (vh.loading.retryBtn != null) vh.loading.retryBtn.setOnClickListener(this);

        return vh;
    }

    ///////////////////////////////////////////
}
