/*
 * Wraps one horizontally scrolling row of file cards inside a vertical list, fed by a gallery
 * folder, collection, topic or a plain file array. Each public constructor records the family used
 * to size the row and funnels through the private constructor. On bind, the OverflowScrollAdapter
 * is created lazily once and reused afterwards. It is then attached to the holder's RecyclerView
 * together with a horizontal layout manager and a height that FileCardItem gives for the family.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.R;
import mobile9.adapter.OverflowScrollAdapter;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

public class OverflowScrollItem {
    public static final int LAYOUT_ID = R.layout.cell_overflow_scroll_item;

    private OverflowScrollAdapter mAdapter;
    private GalleryFolder mFolder;
    private GalleryCollection mCollection;
    private GalleryTopic mTopic;
    private File[] mFiles;

    private Context mContext;
    /**
     * Used only to look up the row height; for file arrays it can be "torvito" or "" rather than a
     * file's family.
     */
    private String mFamilyId;

    public OverflowScrollItem(Context context, GalleryFolder folder) {
        this(context, folder.family);
        mFolder = folder;
    }

    public OverflowScrollItem(Context context, GalleryCollection collection) {
        this(context, collection.family);
        mCollection = collection;
    }

    public OverflowScrollItem(Context context, GalleryTopic topic) {
        this(context, topic.family);
        mTopic = topic;
    }

    /**
     * The family comes from the first file only, and files where isTorvito is true use "torvito"
     * instead. An empty array keeps "" as the family.
     */
    public OverflowScrollItem(Context context, File[] files) {
        this(context, "");

        if (files.length > 0) {
            File file = files[0];
            mFamilyId = file.isTorvito() ? "torvito" : file.family;
        }

        mFiles = files;
    }

    private OverflowScrollItem(Context context, String familyId) {
        mContext = context;
        mFamilyId = familyId;
    }

    public void bindViewHolder(ViewHolder holder, OverflowScrollAdapter.Listener listener) {
        // The adapter is built only on the first bind, so the listener passed then is kept and
        // later binds with a different listener reuse it. If no source is set, no adapter is built
        // and the list is left untouched.
        if (mAdapter == null) {
            if (mCollection != null) {
                mAdapter = new OverflowScrollAdapter(listener, mCollection);
            } else if (mFolder != null) {
                mAdapter = new OverflowScrollAdapter(listener, mFolder);
            } else if (mTopic != null) {
                mAdapter = new OverflowScrollAdapter(listener, mTopic);
            } else if (mFiles != null) {
                mAdapter = new OverflowScrollAdapter(listener, mFiles);
            }
        }

        // Runs on every bind, so a reused RecyclerView receives this row's adapter and height, and
        // a new LinearLayoutManager is created each time.
        if (holder.list != null && mAdapter != null) {
            holder.list.setAdapter(mAdapter);
            holder.list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            holder.list.getLayoutParams().height = FileCardItem.getOverflowCardHeight(mFamilyId);
            // The height was just set explicitly, so adapter changes need not resize the list;
            // nested scrolling is turned off so the horizontal list does not dispatch its scrolls
            // to an enclosing scrolling parent.
            holder.list.setHasFixedSize(true);
            holder.list.setNestedScrollingEnabled(false);
        }
    }

    public static class ViewHolder {
        public RecyclerView list;

        public ViewHolder(View view) {
            list = (RecyclerView) view.findViewById(R.id.list);
        }
    }
}
