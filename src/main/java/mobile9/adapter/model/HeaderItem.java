/*
 * Models a section header that names a topic, a folder, a collection or a plain string. Each
 * constructor stores one source object and fixes the type tag that bindViewHolder switches on.
 * Binding sets the header text from the matching source and stores the position in the tap view's
 * tag. Callers read the type and the source back through the getters. mMore is read only in the
 * plain-name case, and only the collection constructor sets it, so every plain-name header hides
 * the more view.
 */
package mobile9.adapter.model;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

public class HeaderItem {
    public static final int LAYOUT_ID = R.layout.cell_header;

    /**
     * Type tags 1 to 4, one per kind of source. getType hands them to callers.
     */
    public static final int TYPE_TOPIC = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_COLLECTION = 3;
    public static final int TYPE_NAME = 4;

    private GalleryTopic mTopic;
    private GalleryFolder mFolder;
    private GalleryCollection mCollection;
    /**
     * A boxed Boolean that starts at false and is never null. Only the two-argument collection
     * constructor changes it.
     */
    private Boolean mMore = false;
    private String mName;
    private int mType;

    public HeaderItem(GalleryTopic topic) {
        mTopic = topic;
        mType = TYPE_TOPIC;
    }

    public HeaderItem(GalleryFolder folder) {
        mFolder = folder;
        mType = TYPE_FOLDER;
    }

    public HeaderItem(GalleryCollection collection) {
        mCollection = collection;
        mType = TYPE_COLLECTION;
    }

    public HeaderItem(GalleryCollection collection, boolean more) {
        mMore = more;
        mCollection = collection;
        mType = TYPE_COLLECTION;
    }

    public HeaderItem(String name) {
        mName = name;
        mType = TYPE_NAME;
    }

    public static class ViewHolder {
        public View tapView;
        public TextView name;
        public AppCompatTextView more;

        public ViewHolder(View itemLayout) {
            tapView = itemLayout.findViewById(R.id.tap);
            name = itemLayout.findViewById(R.id.name);
            more = itemLayout.findViewById(R.id.more);
        }
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        // The more view is reset to visible first. A recycled holder that a plain-name header hid
        // therefore shows it again for the other types.
        if (holder.more != null) {
            holder.more.setVisibility(View.VISIBLE);
        }

        // Each case reads only the source field that its own constructor set. The name view is
        // optional in the layout.
        switch (mType) {
            case TYPE_TOPIC:
                if (holder.name != null) {
                    holder.name.setText(mTopic.name);
                }

                break;

            case TYPE_FOLDER:
                if (holder.name != null) {
                    holder.name.setText(mFolder.title);
                }

                break;

            case TYPE_COLLECTION:
                if (holder.name != null) {
                    holder.name.setText(mCollection.name);
                }

                break;

            case TYPE_NAME:
                if (holder.name != null) {
                    holder.name.setText(mName);
                }

                if (!mMore && holder.more != null) {
                    holder.more.setVisibility(View.GONE);
                }

                break;
        }

        if (holder.tapView != null) {
            // The position is kept in the tag.
            holder.tapView.setTag(position);
        }
    }

    public int getType() {
        return mType;
    }

    /**
     * Each source getter returns null unless the header was built from that kind of source, so
     * check getType first.
     */
    public GalleryTopic getTopic() {
        return mTopic;
    }

    public GalleryFolder getFolder() {
        return mFolder;
    }

    public GalleryCollection getCollection() {
        return mCollection;
    }
}
