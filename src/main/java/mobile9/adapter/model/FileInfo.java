/*
 * Binds one gallery file's summary onto a list cell. The ViewHolder looks up the cell's views
 * once, and bindViewHolder fills them from the GalleryFile given to the constructor. The icon area
 * and the price appear only for the apps and games families. Manga files show their name joined
 * with the latest chapter, and every other family shows name, size and extension. Thumbnails load
 * through the app's shared Picasso instance.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.GalleryFile;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class FileInfo {
    public static final int LAYOUT_ID = R.layout.cell_file_info;

    private GalleryFile mFile;

    public FileInfo(GalleryFile item) {
        mFile = item;
    }

    public static class ViewHolder {
        public ImageView appIcon;
        public TextView noIcon;
        public View iconView;
        public TextView name;
        public TextView size;
        public TextView price;
        public TextView ext;

        public ViewHolder(View itemLayout) {
            appIcon = itemLayout.findViewById(R.id.app_icon);
            noIcon = itemLayout.findViewById(R.id.no_icon);
            iconView = itemLayout.findViewById(R.id.icon_wrap);
            name = itemLayout.findViewById(R.id.name);
            size = itemLayout.findViewById(R.id.size);
            price = itemLayout.findViewById(R.id.price);
            ext = itemLayout.findViewById(R.id.ext);
        }
    }

    public void bindViewHolder(ViewHolder holder) {
        String family = mFile.getFamilyId();

        // The family id is compared with equals, so getFamilyId must not return null. Families
        // other than apps and games hide the whole icon wrapper with GONE.
        if (family.equals("apps") ||
                family.equals("games")) {
            // A thumbnail counts only when it is non-null and non-empty. Without one, the icon is
            // made INVISIBLE so it still keeps its space, and the no-icon text is shown in its
            // place.
            boolean hasThumb = mFile.thumb != null && !mFile.thumb.isEmpty();

            if (hasThumb) {
                App.getPicasso().load(mFile.thumb).into(holder.appIcon, null);
                holder.appIcon.setVisibility(View.VISIBLE);
            } else {
                holder.appIcon.setVisibility(View.INVISIBLE);
            }

            holder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);

            if (mFile.price != null) {
                // A price of exactly "free" is replaced by the localised free string in upper
                // case. Any other price is shown as given, so "1.99" stays "1.99".
                holder.price.setText(mFile.price.equals("free") ? ResourcesUtil.getString(R.string.free).toUpperCase() : mFile.price);
            }

            holder.price.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }


        // Manga joins the name and the chapter name with " - ": name "Bleach" and chapter "Ch 5"
        // give "Bleach - Ch 5". Without a chapter or a chapter name, only the name is shown. Size
        // and extension are not touched on this path.
        if (family.equals("manga")) {
            if (mFile.latest_chapter == null || mFile.latest_chapter.name == null) {
                holder.name.setText(mFile.name);
            } else {
                holder.name.setText(String.format("%s - %s", mFile.name, mFile.latest_chapter.name));
            }
        } else {
            holder.name.setText(mFile.name);
            holder.size.setText(mFile.size);
            holder.size.setVisibility(View.VISIBLE);

            if (mFile.ext != null) {
                // The extension is shown upper-cased, so "mp3" becomes "MP3".
                holder.ext.setText(mFile.ext.toUpperCase());
            }

            holder.ext.setVisibility(View.VISIBLE);
        }
    }
}
