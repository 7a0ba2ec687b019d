/*
 * Presents a collection as a card whose layout and thumbnails depend on its family string.
 * getViewType maps the family to one of three card codes, and getLayout maps a code to a layout
 * resource. isMatchingViewType accepts exactly the codes that have a layout. bindViewHolder fills
 * the name and file count, clears all four thumbnail slots, then loads up to three or four remote
 * thumbnails through Picasso, or none for ringtones and notifications.
 */
package mobile9.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.Collection;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class CollectionCardItem {
    public static final int CARD = 201;
    public static final int CARD_APP = 202;
    public static final int CARD_AUDIO = 203;

    private Collection mCollection;

    public CollectionCardItem(Collection collection) {
        mCollection = collection;
    }

    /**
     * Codes 201, 202 and 203 match. Anything else, including the 0 returned for an empty family,
     * gets layout 0 and fails.
     */
    public static boolean isMatchingViewType(int viewType) {
        return getLayout(viewType) != 0;
    }

    /**
     * apps and games get the app card, and ringtones, notifications and music get the audio card.
     * Any other non-empty family gets the plain card, and a null or empty family gets 0, which has
     * no layout.
     */
    public int getViewType() {
        String family = mCollection.family;

        if (family == null || family.isEmpty()) {
            return 0;
        }

        switch (family) {
            case "apps":
            case "games":
                return CollectionCardItem.CARD_APP;
            case "ringtones":
            case "notifications":
            case "music":
                return CollectionCardItem.CARD_AUDIO;
        }

        return CollectionCardItem.CARD;
    }

    public Collection getCollection() {
        return mCollection;
    }

    public void bindViewHolder(ViewHolder vh, int position) {
        if (vh.name != null) {
            vh.name.setText(mCollection.name);
        }
        if (vh.total != null) {
            // num_files is a format pattern filled with the collection's total.
            vh.total.setText(String.format(ResourcesUtil.getString(R.string.num_files), mCollection.total));
        }

        String family = mCollection.family;

        // A slot is filled below only if the array is long enough, the view exists and the entry
        // is non-empty. Otherwise the slot is left empty, not with another card's picture.
        for (ImageView slot : new ImageView[]{vh.thumb1, vh.thumb2, vh.thumb3, vh.thumb4}) {
            if (slot != null) {
                // Cancelling first keeps an earlier load that is still running from finishing into
                // the slot after it has been cleared.
                App.getPicasso().cancelRequest(slot);
                slot.setImageDrawable(null);
            }
        }

        if (mCollection.thumbs != null) {
            // Ringtones and notifications show no thumbnails; music and all other families fill up
            // to three slots.
            boolean showThumbs = family.equals("ringtones") == false &&
                                 family.equals("notifications") == false;
            if (showThumbs) {
                // Each slot is tied to a fixed index in thumbs, so two entries on an apps card
                // fill thumb1 and thumb2 and leave thumb3 and thumb4 blank.
                if (mCollection.thumbs.length > 0 && vh.thumb1 != null) {
                    String thumb = mCollection.thumbs[0];
                    if (thumb.isEmpty() == false) {
                        App.getPicasso().load(thumb).into(vh.thumb1, null);
                    }
                }
                if (mCollection.thumbs.length > 1 && vh.thumb2 != null) {
                    String thumb = mCollection.thumbs[1];
                    if (thumb.isEmpty() == false) {
                        App.getPicasso().load(thumb).into(vh.thumb2, null);
                    }
                }
                if (mCollection.thumbs.length > 2 && vh.thumb3 != null) {
                    String thumb = mCollection.thumbs[2];
                    if (thumb.isEmpty() == false) {
                        App.getPicasso().load(thumb).into(vh.thumb3, null);
                    }
                }
                // Only apps and games use the fourth slot; for any other family thumbs[3] is
                // ignored even when it is present.
                if ((family.equals("apps") || family.equals("games"))) {
                    if (mCollection.thumbs.length > 3 && vh.thumb4 != null) {
                        String thumb = mCollection.thumbs[3];
                        if (thumb.isEmpty() == false) {
                            App.getPicasso().load(thumb).into(vh.thumb4, null);
                        }
                    }
                }
            }
        }

        // Stores the position so a tap on the card can be mapped back to this item.
        if (vh.tapView != null) {
            vh.tapView.setTag(position);
        }
    }

    /**
     * Pairs each card code with its layout resource; an unknown code gives 0.
     */
    public static int getLayout(int viewType) {
        switch (viewType) {
            case CollectionCardItem.CARD:
                return R.layout.collection_card;
            case CollectionCardItem.CARD_APP:
                return R.layout.collection_card_app;
            case CollectionCardItem.CARD_AUDIO:
                return R.layout.collection_card_audio;
        }

        return 0;
    }

    /**
     * Looks up every view a card layout may hold. Layouts without a given id leave that field
     * null, which bindViewHolder checks before use.
     */
    public static class ViewHolder {
        public View tapView;
        public CardView card;
        public ImageView thumb1;
        public ImageView thumb2;
        public ImageView thumb3;
        public ImageView thumb4;
        public TextView name;
        public TextView total;

        public ViewHolder(View layout) {
            tapView = layout.findViewById(R.id.tap);
            card = (CardView) layout.findViewById(R.id.card);
            thumb1 = (ImageView) layout.findViewById(R.id.thumb_1);
            thumb2 = (ImageView) layout.findViewById(R.id.thumb_2);
            thumb3 = (ImageView) layout.findViewById(R.id.thumb_3);
            thumb4 = (ImageView) layout.findViewById(R.id.thumb_4);
            name = (TextView) layout.findViewById(R.id.name);
            total = (TextView) layout.findViewById(R.id.total);
        }
    }
}
