/*
 * Shows a topic page as one RecyclerView of mixed rows: headers, suggestion and topic buttons,
 * file cards in several layouts, a blank-message row, a spacer, horizontal overflow scrollers and
 * "more" cards. setItems posts a TopicLoadTask to the main looper, and that task appends rows to
 * items, reading family, context and tagResult from this adapter. Row taps arrive through onClick,
 * and taps inside nested scrollers arrive through the OverflowScrollAdapter.Listener callbacks.
 * Both are forwarded to the external Listener. Audio cards keep track of the active ringtone, so
 * playback stops when another position starts or when a recycled holder is bound to a different
 * row.
 */
package mobile9.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.TopicViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.TopicBlank;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.GalleryTopic;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.backend.model.TopicResponse;
import mobile9.common.AudioPlayer;
import mobile9.core.App;

public class TopicAdapter extends RecyclerView.Adapter
    implements View.OnClickListener, OverflowScrollAdapter.Listener, AudioPlayer.Listener
{
    public static interface Listener
    {
        public void onFileTap(File file);
        public void onCollectionTap(GalleryCollection collection);
        public void onSuggestionTap(GallerySuggestion suggestion);
        public void onTopicTap(Topic topic);
        public void onFilePlay(File file);
    }

    /**
     * Kept so that TopicLoadTask can pass it to each OverflowScrollItem it builds.
     */
    Context context;
    /**
     * Button and folder clicks from nested scrollers produce no callback here.
     */
    @Override
    public final void onButtonClicked(String url, Category category)
    {
    }

    @Override
    public final void onFolderClicked(GalleryFolder folder)
    {
    }

    /**
     * Like every forwarding method here, this does nothing while no listener is set.
     */
    @Override
    public final void onFileClicked(File file)
    {
        if (listener != null) {
            this.listener.onFileTap(file);
        }
    }

    @Override
    public final void onCollectionClicked(GalleryCollection collection)
    {
        if (listener != null) {
            this.listener.onCollectionTap(collection);
        }
    }

    @Override
    public final void onTopicClicked(GalleryTopic topic)
    {
        // GalleryTopic is passed where onTopicTap takes a Topic, so it must be assignable to
        // Topic.
        if (listener != null) {
            this.listener.onTopicTap(topic);
        }
    }

    /**
     * Rows in display order. Only TopicLoadTask adds to this list, on the main thread, and each
     * row's class decides its view type.
     */
    public List<Object> items = new ArrayList<>();
    public Listener listener;
    /**
     * Restored from the "topic_info" JSON in saved state. TopicLoadTask reads its tag whenever a
     * response has families, so it must be set by then.
     */
    TagResult tagResult;

    public TopicAdapter(Context context, Listener listener, Bundle savedInstanceState)
    {
        this.context = context;
        this.listener = listener;
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString("topic_info");
            if (json != null) {
                tagResult = App.getGson().fromJson(json, TagResult.class);
            }
        }
    }

    /**
     * Called on the worker thread; the rows are added on the main thread.
     */
    public final void setItems(TopicResponse response, String mode)
    {
        // Posting to the main looper keeps the changes to items and the notifyDataSetChanged call
        // on the UI thread. Rows are appended rather than replaced, so each call adds to what is
        // already listed.
        new Handler(Looper.getMainLooper()).post(new TopicLoadTask(this, response, mode));
    }

    @Override
    public int getItemCount()
    {
        return this.items.size();
    }

    /**
     * Set by TopicLoadTask from the response topic. It decides whether sections use grid cards or
     * scrollers and how many cards fit in a row.
     */
    String family;
    @Override
    public int getItemViewType(int position)
    {
        Object data = items.get(position);
        if (data instanceof  HeaderItem)
            return 1;
        // ButtonItem and FileCardItem supply their own type numbers. These must not collide with 1
        // to 5, because onBindViewHolder and onCreateViewHolder test the numbers and not the item
        // class.
        if (data instanceof ButtonItem) {
            ButtonItem buttonItem = (ButtonItem) data;
            return buttonItem.getType();
        }
        if (data instanceof FileCardItem) {
            FileCardItem fileCard = (FileCardItem) data;
            return FileCardItem.getSectionCardType(fileCard.getFamilyId());
        }
        if (data instanceof TopicBlank)
            return 2;
        if (data instanceof Spacer)
            return 3;
        if (data instanceof OverflowScrollItem)
            return 4;
        if (data instanceof OverflowMoreCard)
            return 5;

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
        TopicViewHolder holder = (TopicViewHolder)vh;
        Object data = items.get(position);
        int type =  getItemViewType(position);

        // Spacer rows (type 3) need no binding.
        if (type == 1) {
            ((HeaderItem)data).bindViewHolder(holder.header, position);
        } else if (type == 2) {
            ((TopicBlank)data).bindViewHolder(holder.blank);
        } else if (ButtonItem.isMatchingViewType(type)) {
            ((ButtonItem)data).bindViewHolder(holder.button, position);
        } else if (FileCardItem.isMatchingViewType(type)) {
            FileCardItem.ViewHolder fc = holder.fileCard;
            FileCardItem item = ((FileCardItem)data);
            item.bindViewHolder(fc, position, type);
            // A recycled holder's media tag still holds the RingtonesItem from its last bind. For
            // example, if a holder played at position 3 and is now rebound at position 17, that
            // item is active with position 3, not 17, so playback stops. A fresh item for this
            // position then replaces the tag for onClick to read.
            if(type == FileCardItem.CARD_AUDIO) {
                RingtonesItem current = (RingtonesItem) fc.media.getTag();
                if(current != null && current.isActive() && current.getPosition() != position) {
                    AudioPlayer.stop();
                }
                RingtonesItem ringtonesItem = new RingtonesItem(fc.media, fc.progress, fc.duration, fc.folderView, position);
                fc.media.setTag(ringtonesItem);
            }
        } else if (type == 4) {
            ((OverflowScrollItem)data).bindViewHolder(holder.overflowScroll, this);
        } else if (type == 5) {
            ((OverflowMoreCard)data).bindViewHolder(holder.overflowMore, position);
        }
    }

    @Override
    public void onClick(View sender)
    {
        if (listener == null)
            return;
        int id = sender.getId();
        // Audio media views carry a RingtonesItem tag instead of a position, so they are handled
        // first.
        if (id == R.id.media) {
            RingtonesItem tag = (RingtonesItem) sender.getTag();
            if(tag == null) {
                return;
            }
            // Starting a different row stops the current sound. Tapping the same position leaves
            // the player running and reports onFilePlay again.
            if(activeRingtone != null && activeRingtone.isActive() && activeRingtone.getPosition() != tag.getPosition()) {
                AudioPlayer.stop();
            }
            activeRingtone = tag;
            activeRingtone.setActive(true);

            int position = tag.getPosition();
            FileCardItem item = ((FileCardItem) items.get(position));
            this.listener.onFilePlay(item.getFile());
        } else {
            // All other tap views must carry an Integer position tag.
            Object data = items.get((Integer) sender.getTag());

            if (id == R.id.tap) {
                if (data instanceof FileCardItem) {
                    FileCardItem item = (FileCardItem) data;
                    this.listener.onFileTap(item.getFile());
                } else if (data instanceof HeaderItem) {
                    HeaderItem headerItem = (HeaderItem) data;
                    GalleryTopic topic = headerItem.getTopic();
                    GalleryCollection collection = headerItem.getCollection();
                    // A header with a topic opens the topic. Otherwise a collection header opens
                    // the collection.
                    if (topic != null) {
                        this.listener.onTopicTap(topic);
                    } else if (collection != null) {
                        this.listener.onCollectionTap(collection);
                    }
                } else if (data instanceof ButtonItem) {
                    ButtonItem buttonItem = (ButtonItem) data;
                    // Button types other than suggestion and topic fall through with no callback.
                    if (buttonItem.getType() == ButtonItem.TYPE_SUGGESTION) {
                        GallerySuggestion suggestion = buttonItem.getSuggestion();
                        this.listener.onSuggestionTap(suggestion);
                    } else if (buttonItem.getType() == ButtonItem.TYPE_TOPIC) {
                        this.listener.onTopicTap(buttonItem.getTopic());
                    }
                } else if(data instanceof OverflowMoreCard) {
                    OverflowMoreCard item = (OverflowMoreCard) data;
                    GalleryTopic galleryTopic = item.getTopic();
                    // A more card prefers its topic and falls back to its collection.
                    if (galleryTopic != null) {
                        this.listener.onTopicTap(galleryTopic);
                    } else {
                        GalleryCollection galleryCollection = item.getCollection();
                        if (galleryCollection != null) {
                            this.listener.onCollectionTap(galleryCollection);
                        }
                    }
                }

            }
        }
    }

    /**
     * Last tapped ringtone, exposed through getCurrentRingtone.
     */
    private RingtonesItem activeRingtone;
    @Override
    public final RingtonesItem getCurrentRingtone() {
        return activeRingtone;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        int layout = 0;
        // Button types are tested before type 1, so a button type equal to 1 would get the button
        // layout.
        if (ButtonItem.isMatchingViewType(type))
            layout = R.layout.cell_button;
        else if (type == 1)
            layout = R.layout.cell_header;
        else if (type == 2)
            layout = R.layout.cell_topic_blank;
        else if (type == 3)
            layout = R.layout.item_spacer;
        else if (FileCardItem.isMatchingViewType(type))
            layout = FileCardItem.getLayout(type);
        else if (type == 4)
            layout = R.layout.cell_overflow_scroll_item;
        else if (type == 5)
            layout = R.layout.cell_overflow_more_card;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        // One holder class serves every layout. Its sub-holder views are null when the inflated
        // layout lacks them, so listeners are attached only where a view exists.
        TopicViewHolder holder = new TopicViewHolder(view);
        if (holder.button.tapView != null) {
            holder.button.tapView.setOnClickListener(this);
        }
        if (holder.header.tapView != null) {
            holder.header.tapView.setOnClickListener(this);
        }
        if (holder.fileCard.tapView != null) {
            holder.fileCard.tapView.setOnClickListener(this);
        }
        // The media view is wired only for audio cards, which are the only rows whose media tag
        // onClick reads as a RingtonesItem.
        if(holder.fileCard.media != null && type == FileCardItem.CARD_AUDIO) {
            holder.fileCard.media.setOnClickListener(this);
        }
        if(holder.overflowMore.tapView != null) {
            holder.overflowMore.tapView.setOnClickListener(this);
        }
        return holder;
    }
}
