/*
 * Wraps one manga chapter as a list row and binds its name into a title view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.MangaChapter;

public class FileChapter {

    public static final int LAYOUT_ID = R.layout.cell_file_chapter;

    private MangaChapter mChapter;

    public FileChapter(MangaChapter chapter) {
        mChapter = chapter;
    }

    /**
     * Tags the tap view with the position and sets the chapter name; any view missing from the
     * layout is skipped.
     */
    public void bindViewHolder(ViewHolder holder, int position) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }

        if (holder.title != null) {
            holder.title.setText(mChapter.name);
        }
    }

    public MangaChapter getChapter() {
        return mChapter;
    }

    public static class ViewHolder {
        public View tapView;

        public TextView title;

        /**
         * Looks up the tap and title views by id; either stays null if the layout lacks it.
         */
        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);

            title = (TextView) view.findViewById(R.id.title);
        }
    }

}
