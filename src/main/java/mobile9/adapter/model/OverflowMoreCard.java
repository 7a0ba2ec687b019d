/*
 * Represents the trailing "more" card of a horizontal strip, tied to one gallery folder,
 * collection or topic depending on which constructor was used. bindViewHolder reads the family
 * from whichever source is set and sizes the card for it. The ringtones, notifications and music
 * families get a full-width card with a 40 dp tap area; other families take the overflow card
 * dimensions from FileCardItem. The position is stored as the tap view's tag, and the getters let
 * the click handler reach the source.
 */
package mobile9.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import mobile9.R;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;
import mobile9.util.Utils;

public class OverflowMoreCard {
    public static final int LAYOUT_ID = R.layout.cell_overflow_more_card;

    private GalleryFolder mFolder;
    private GalleryCollection mCollection;
    private GalleryTopic mTopic;

    public OverflowMoreCard(GalleryFolder folder) {
        mFolder = folder;
    }

    public OverflowMoreCard(GalleryCollection collection) {
        mCollection = collection;
    }

    public OverflowMoreCard(GalleryTopic topic) {
        mTopic = topic;
    }

    public GalleryFolder getFolder() {
        return mFolder;
    }

    public GalleryCollection getCollection() {
        return mCollection;
    }

    public GalleryTopic getTopic() {
        return mTopic;
    }

    /**
     * Without a tap view nothing is sized or tagged; with no source, or a null family, the layout
     * params keep their inflated size.
     */
    public void bindViewHolder(ViewHolder holder, int position) {
        if (holder.tapView != null) {
            String family = null;

            if (mFolder != null) {
                family = mFolder.family;
            } else if (mCollection != null) {
                family = mCollection.family;
            } else if (mTopic != null) {
                family = mTopic.family;
            }

            if (family != null) {
                switch (family) {
                    case "ringtones":
                    case "notifications":
                    case "music":
                        // For these three families the card itself stretches to the parent width,
                        // and only the tap view's height is fixed, converted from 40 dp to pixels
                        // by Utils.dpToPx.
                        holder.card.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.tapView.getLayoutParams().height = Utils.dpToPx(40);
                        break;

                    default:
                        int width = FileCardItem.getOverflowCardWidth(family);
                        int height = FileCardItem.getOverflowCardHeight(family);

                        // Here both dimensions go on the tap view rather than on the card.
                        ViewGroup.LayoutParams params = holder.tapView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        break;
                }
            }

            holder.tapView.setTag(position);
        }
    }

    public static class ViewHolder {
        public CardView card;
        public View tapView;

        public ViewHolder(View view) {
            card = (CardView) view.findViewById(R.id.card);
            tapView = view.findViewById(R.id.tap);
        }
    }
}
