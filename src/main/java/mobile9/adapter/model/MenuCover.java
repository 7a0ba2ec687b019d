/*
 * Holds the signed-in member and the saved update response, and draws them into the menu header
 * cell. The constructor reads both once and setMember replaces the member later. bindViewHolder
 * takes one of two branches. With a member, it loads the cover and avatar images through the app's
 * Picasso instance and shows the name, tier and credit count. Without one, it resets the images,
 * hides the member-only views and shows the login label. Each holder field is null-checked before
 * use, so layouts lacking some of these ids still bind.
 */
package mobile9.adapter.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import mobile9.R;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class MenuCover {
    public static final int LAYOUT_ID = R.layout.cell_menu_cover;

    /**
     * Null means no signed-in member, and bindViewHolder then draws the logged-out state.
     */
    private Member mMember;
    /**
     * Read once in the constructor and consulted only in the logged-out branch, to decide whether
     * the dropdown shows.
     */
    private UpdateResponse mNotice;

    public MenuCover(Context context) {
        mMember = MemberBackend.getMember();
        mNotice = Update.loadResponse(context);
    }

    public void setMember(Member member) {
        mMember = member;
    }

    public void bindViewHolder(ViewHolder holder) {
        if (mMember != null) {
            // The overlay is shown only when a cover URL is present, so an empty or null cover_img
            // leaves both cover and overlay as they were.
            if (mMember.cover_img != null && !mMember.cover_img.isEmpty()) {
                if (holder.cover != null) {
                    App.getPicasso().load(mMember.cover_img).into(holder.cover, null);
                }

                if (holder.overlay != null) {
                    holder.overlay.setVisibility(View.VISIBLE);
                }
            }

            if (holder.avatar != null && mMember.avatar != null && !mMember.avatar.isEmpty()) {
                App.getPicasso().load(mMember.avatar).into(holder.avatar, null);
            }

            // The wrapper is shown even when the avatar URL is empty; the image view then keeps
            // whatever drawable it already had, such as the placeholder set by the logged-out
            // branch.
            if (holder.avatarWrap != null) {
                holder.avatarWrap.setVisibility(View.VISIBLE);
            }

            if (holder.name != null) {
                holder.name.setText(mMember.name);
            }

            if (holder.group != null) {
                holder.group.setText(
                        ResourcesUtil.getString(mMember.is_premium ? R.string.premium_member : R.string.member)
                );

                holder.group.setVisibility(View.VISIBLE);
            }

            if (holder.icoCredits != null) {
                holder.icoCredits.setVisibility(View.VISIBLE);
            }

            if (holder.credits != null) {
                // Grouping always uses US rules whatever the device locale, so 1234567 credits
                // displays as 1,234,567.
                holder.credits.setText(
                        NumberFormat.getNumberInstance(Locale.US).format(mMember.credits)
                );

                holder.credits.setVisibility(View.VISIBLE);
            }
        } else {
            // The dropdown is set only in the logged-out branch. It appears when an update
            // response was loaded and its is_police flag is false, and is hidden otherwise,
            // including when no response was stored. The member branch leaves its visibility
            // unchanged.
            if (holder.dropdown != null) {
                holder.dropdown.setVisibility(mNotice != null && !mNotice.is_police ? View.VISIBLE : View.GONE);
            }

            if (holder.cover != null) {
                // Resetting to transparent keeps a rebound cell from still showing a previous
                // member's cover image.
                holder.cover.setImageResource(android.R.color.transparent);
            }

            if (holder.overlay != null) {
                holder.overlay.setVisibility(View.INVISIBLE);
            }

            if (holder.avatar != null) {
                holder.avatar.setImageResource(R.drawable.img_avatar);
            }

            if (holder.avatarWrap != null) {
                holder.avatarWrap.setVisibility(View.INVISIBLE);
            }

            if (holder.icoCredits != null) {
                holder.icoCredits.setVisibility(View.GONE);
            }

            if (holder.credits != null) {
                holder.credits.setVisibility(View.GONE);
            }

            if (holder.name != null) {
                holder.name.setText(R.string.login);
            }

            if (holder.group != null) {
                holder.group.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up every sub-view once from the inflated cell; findViewById returns null for ids
     * absent from the layout, which is why bindViewHolder checks each field before use.
     */
    public static class ViewHolder {
        public ImageView cover;
        public View overlay;

        public RelativeLayout avatarWrap;
        public ImageView avatar;

        public TextView name;
        public TextView group;

        public View dropdown;
        public ImageView chevron;

        public ImageView promo;
        public ImageView icoCredits;
        public TextView credits;

        public ViewHolder(View view) {
            cover = (ImageView) view.findViewById(R.id.cover);
            overlay = view.findViewById(R.id.overlay);
            avatarWrap = (RelativeLayout) view.findViewById(R.id.avatar_wrap);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            group = (TextView) view.findViewById(R.id.group);
            dropdown = view.findViewById(R.id.dropdown);
            chevron = (ImageView) view.findViewById(R.id.chevron);
            promo = (ImageView) view.findViewById(R.id.promo);
            icoCredits = (ImageView) view.findViewById(R.id.ico_credits);
            credits = (TextView) view.findViewById(R.id.credits);
        }
    }
}
