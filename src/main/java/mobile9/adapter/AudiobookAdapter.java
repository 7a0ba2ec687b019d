/*
 * Shows audiobook rows mixed with spacer rows and coordinates tap-to-play through the shared
 * AudioPlayer. Each time an audiobook row is bound, its media view gets a new RingtonesItem tag
 * holding the row's position and progress views. onClick reads that tag, stops the playing audio
 * when a different row was active, stores the tag as activeTag and passes the item's path to the
 * Listener. getCurrentRingtone hands activeTag to AudioPlayer. The nested classes provide a
 * case-insensitive String comparator and a Runnable that refreshes the whole list.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.AudiobookViewHolder;
import mobile9.adapter.model.AudiobookItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.Spacer;
import mobile9.common.AudioPlayer;

public class AudiobookAdapter extends RecyclerView.Adapter implements View.OnClickListener, AudioPlayer.Listener {
    private static final int TYPE_AUDIOBOOK = 1;
    private static final int TYPE_SPACER = 2;

    public Listener listener;
    public List<Object> items = new ArrayList<>();
    /**
     * Tag of the row tapped last; null until the first tap.
     */
    private RingtonesItem activeTag;

    public AudiobookAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        AudiobookViewHolder itemHolder = (AudiobookViewHolder) holder;
        // Spacer rows match no case in the switch, so nothing is bound for them.
        int type = getItemViewType(position);
        Object item = this.items.get(position);

        switch (type) {
            case TYPE_AUDIOBOOK:

                AudiobookItem.ViewHolder viewHolder = itemHolder.item;
                AudiobookItem audiobookItem = (AudiobookItem) item;
                audiobookItem.bindViewHolder(viewHolder);

                // The old tag belongs to the row this recycled holder showed before; audio stops
                // only if that row was still playing.
                RingtonesItem oldTag = (RingtonesItem) viewHolder.media.getTag();
                if (oldTag != null && oldTag.isActive()) {
                    // the recycled view was playing, stop the audio
                    AudioPlayer.stop();
                }

                // A new tag on every bind keeps its position in line with the row now shown, which
                // onClick uses to look up the item.
                RingtonesItem newTag = new RingtonesItem(viewHolder.media, viewHolder.progressBar, viewHolder.duration, null, position);
                viewHolder.media.setTag(newTag);

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        Object item = this.items.get(position);

        if (item instanceof AudiobookItem) {
            return TYPE_AUDIOBOOK;
        } else if (item instanceof Spacer) {
            return TYPE_SPACER;
        }

        // Any other object gets RecyclerView's default view type, which onCreateViewHolder has no
        // layout for.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onClick(View view) {

        // Without a listener, taps are ignored and activeTag stays as it was.
        if (this.listener == null) {
            return;
        }
        if (view.getId() == R.id.media) {

            RingtonesItem tag = (RingtonesItem) view.getTag();
            if (tag == null) {
                return;
            }
            // Audio stops only when another position was playing. With position 2 playing, a tap
            // on 5 stops it and makes 5 active; a second tap on 2 only calls the listener again.
            if (this.activeTag != null && this.activeTag.isActive() && this.activeTag.getPosition() != tag.getPosition()) {
                // stop previous audio when new audio is played
                AudioPlayer.stop();
            }
            this.activeTag = tag;
            this.activeTag.setActive(true);

            int position = tag.getPosition();
            // The position from the tag indexes items, so the item at that index must be an
            // AudiobookItem.
            AudiobookItem item = (AudiobookItem) this.items.get(position);
            this.listener.onAudioSelected(item.getPath());
        }
    }

    @Override
    public final RingtonesItem getCurrentRingtone() {
        return this.activeTag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = 0;

        switch (viewType) {
            case TYPE_AUDIOBOOK:
                layout = R.layout.cell_audiobook;
                break;
            case TYPE_SPACER:
                layout = R.layout.item_spacer;
                break;
        }

        // create a new view
        View rootView = LayoutInflater.from(parent.getContext()).inflate(layout,
                parent, false);
        // create and return holder
        AudiobookViewHolder holder = new AudiobookViewHolder(rootView);

        // Only holders that have a media view get the click listener; onClick also checks the id
        // R.id.media.
        if (holder.item.media != null) {
            holder.item.media.setOnClickListener(this);
        }

        return holder;
    }

    public static interface Listener {

        void onAudioSelected(String audioUrl);
    }

    public static class IgnoreCaseComparator implements Comparator {

        final AudiobookAdapter adapter;

        public IgnoreCaseComparator(AudiobookAdapter audiobookAdapter) {
            this.adapter = audiobookAdapter;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Both arguments are cast to String, so sorting a list that holds anything else throws
            // ClassCastException.
            String lhsText = (String) lhs;
            String rhsText = (String) rhs;
            return lhsText.compareToIgnoreCase(rhsText);
        }
    }

    /**
     * Being a Runnable, it can be posted to a Handler or a view to refresh the list from there.
     */
    public static class RefreshTask implements Runnable {

        final AudiobookAdapter adapter;

        public RefreshTask(AudiobookAdapter audiobookAdapter) {
            this.adapter = audiobookAdapter;
        }

        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    }
}
