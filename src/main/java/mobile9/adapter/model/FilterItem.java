/*
 * Wraps a filter for a list cell, storing it in one of two fields depending on whether it is a
 * MangaFolder. A MangaFolder shows its name and its total count, while any other Filter shows only
 * its name with the count hidden. getFilter returns whichever object was stored.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.Filter;
import mobile9.backend.model.MangaFolder;

public class FilterItem {
    public static final int LAYOUT_ID = R.layout.cell_filter_item;

    private Filter mFilter;
    private MangaFolder mMangaFolder;

    /**
     * A null filter is not an instance of anything, so it lands in mFilter and both fields stay
     * null. Binding then only sets the tag, and getFilter returns null.
     */
    public FilterItem(Filter filter) {
        if (filter instanceof MangaFolder) {
            mMangaFolder = (MangaFolder) filter;
        } else {
            mFilter = filter;
        }
    }

    public static class ViewHolder {
        public View tapView;
        public TextView title;
        public TextView count;

        public ViewHolder(View itemLayout) {
            tapView = itemLayout.findViewById(R.id.tap);
            title = itemLayout.findViewById(R.id.title);
            count = itemLayout.findViewById(R.id.count);
        }
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        if (mFilter != null) {
            holder.title.setText(mFilter.name);
            holder.count.setVisibility(View.GONE);
        } else if (mMangaFolder != null) {
            holder.title.setText(mMangaFolder.name);
            // The total is turned into text, so 12 becomes "12".
            holder.count.setText(String.valueOf(mMangaFolder.total));
            holder.count.setVisibility(View.VISIBLE);
        }

        // The tag is set for both kinds of filter, and also when neither field holds one.
        holder.tapView.setTag(position);
    }

    public Filter getFilter() {
        if (mFilter != null) return mFilter;
        if (mMangaFolder != null) return mMangaFolder;

        return null;
    }
}
