/*
 * Maps a file's family id to a card view type, and from that type to a layout, an overflow layout,
 * an overflow card size and a grid span. It then binds one file's fields into a ViewHolder for
 * that type. The static lookups chain together: getSectionCardType or getGalleryCardType picks the
 * type, falling back to getCardType. getSpanSize turns that type into columns out of
 * ITEMS_PER_ROW, and getItemPerRow turns the columns back into a per-row count. An instance wraps
 * one File, prefers its cardFamily over its own family id, and carries two flags that only
 * bindViewHolder reads. A type of 0 means no match throughout, and every lookup given 0 also
 * yields 0.
 */
package mobile9.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.File;
import mobile9.common.Premium;
import mobile9.core.App;
import mobile9.util.ProgressBarUtil;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class FileCardItem {

    /**
     * Family id compared in getCardType; a file of this family gets CARD_TORVITO, whose span is 0.
     */
    public static final String TORVITO = "torvito";

    /**
     * Grid column count; 6 divides evenly by 1, 2 and 3, so every span below is a whole number.
     */
    public static final int ITEMS_PER_ROW = 6;

    /**
     * Each non-zero code the card-type lookups can return has a layout in getLayout, which is what
     * isMatchingViewType tests.
     */
    public static final int CARD_APP = 100;
    public static final int CARD_APP_LAND = 101;
    public static final int CARD_TORVITO = 102;
    public static final int THUMB = 104;
    public static final int THUMB_LAND = 105;
    public static final int THUMB_SQUARE = 106;
    public static final int CARD_FONTS = 107;
    public static final int CARD_SQUARE = 108;
    public static final int CARD = 109;
    public static final int CARD_AUDIO = 110;
    public static final int CARD_VIDEO_LAND = 111;
    public static final int CARD_VIDEO = 112;

    /**
     * Items per row for each span class; getItemPerRow returns these and getMaxItemPerRow returns
     * the largest.
     */
    private static int ITEM_1_PER_ROW = 1;
    private static int ITEM_2_PER_ROW = 2;
    private static int ITEM_3_PER_ROW = 3;

    // Grid span each card takes out of ITEMS_PER_ROW
    public static int SPAN_1_PER_ROW = ITEMS_PER_ROW / ITEM_1_PER_ROW;
    /**
     * Worked out: SPAN_1_PER_ROW is 6/1 = 6, SPAN_2_PER_ROW is 6/2 = 3 and SPAN_3_PER_ROW is 6/3 =
     * 2 columns.
     */
    public static int SPAN_2_PER_ROW = ITEMS_PER_ROW / ITEM_2_PER_ROW;
    public static int SPAN_3_PER_ROW = ITEMS_PER_ROW / ITEM_3_PER_ROW;

    /**
     * The wrapped file; every instance method reads it without a null check, so it must be set.
     */
    private File mFile;
    /**
     * Read only by the CARD_AUDIO branch of bindViewHolder, where it gates loading the thumbnail
     * into mediaBg.
     */
    private boolean mShowThumb = false;
    /**
     * Read only by the CARD_APP branch, which sets the card height to MATCH_PARENT when true and
     * WRAP_CONTENT otherwise; it stays false until setExpandHeight is called.
     */
    private boolean mExpandHeight;

    public FileCardItem(File file) {
        mFile = file;
        mShowThumb = false;
    }

    /**
     * showFirstThumb becomes mShowThumb; the one-argument constructor leaves it false.
     */
    public FileCardItem(File file, boolean showFirstThumb) {
        mFile = file;
        mShowThumb = showFirstThumb;
    }

    /**
     * Chains section card type, span and per-row count. For example, "apps" gives CARD_APP with
     * span 2, so 3 per row, and "music" gives CARD_AUDIO with span 6, so 1 per row. An unmapped
     * family, or "torvito" with its span of 0, gives 0.
     */
    public static int getSectionItemPerRow(String familyId) {
        return getItemPerRow(getSectionSpanSize(familyId));
    }

    /**
     * Largest per-row count any span can produce, reached with the 2-column span.
     */
    public static int getMaxItemPerRow() {
        return ITEM_3_PER_ROW;
    }

    /**
     * True exactly when getLayout knows the type, so 0 and any code outside the list are rejected.
     */
    public static boolean isMatchingViewType(int viewType) {
        return getLayout(viewType) != 0;
    }

    /**
     * Eight types have an overflow-specific layout. CARD_APP_LAND, CARD_AUDIO, THUMB_LAND and
     * CARD_VIDEO_LAND fall back to their regular layout, and an unknown type falls back to 0.
     */
    public static int getOverflowLayout(int viewType) {
        switch (viewType) {
            case CARD_APP:
                return R.layout.file_overflow_card_app;
            case CARD_TORVITO:
                return R.layout.file_overflow_card_torvito;
            case CARD:
                return R.layout.file_overflow_card;
            case CARD_FONTS:
                return R.layout.file_overflow_card_fonts;
            case CARD_SQUARE:
                return R.layout.file_overflow_card_square;
            case THUMB:
                return R.layout.file_overflow_thumb;
            case CARD_VIDEO:
                return R.layout.file_overflow_card_video;
            case THUMB_SQUARE:
                return R.layout.file_overflow_thumb_square;
            default:
                return getLayout(viewType);
        }
    }

    /**
     * The section view overrides apps/games, videos and wallpapers; every other family goes
     * through getCardType. A switch on a null String throws NullPointerException, so familyId must
     * be non-null. Example: "wallpapers" gives THUMB here, and "themes" gives THUMB via
     * getCardType.
     */
    public static int getSectionCardType(String familyId) {
        switch (familyId) {
            case "apps":
            case "games":
                return CARD_APP;
            case "videos":
                return CARD_VIDEO;
            case "wallpapers":
                return THUMB;
        }
        return getCardType(familyId);
    }

    /**
     * Picks the landscape variants for the same three groups. So "videos" gives CARD_VIDEO_LAND
     * with span 6, while the section lookup gives CARD_VIDEO with span 3.
     */
    public static int getGalleryCardType(String familyId) {
        switch (familyId) {
            case "apps":
            case "games":
                return CARD_APP_LAND;
            case "videos":
                return CARD_VIDEO_LAND;
            case "wallpapers":
                return THUMB_LAND;
        }
        return getCardType(familyId);
    }

    /**
     * Resolves the family's section card type and picks a height dimension for it. CARD_AUDIO,
     * CARD_VIDEO_LAND and a type of 0 leave dimenRes at 0, so the result is 0 with no resource
     * lookup.
     */
    public static int getOverflowCardHeight(String familyId) {
        int type = getSectionCardType(familyId);
        int dimenRes = 0;
        switch (type) {
            case CARD_APP:
                dimenRes = R.dimen.file_overflow_card_app_height;
                break;
            case CARD_AUDIO:
                break;
            case CARD:
                dimenRes = R.dimen.file_overflow_card_height;
                break;
            case CARD_FONTS:
                dimenRes = R.dimen.file_card_fonts_height;
                break;
            case CARD_SQUARE:
                dimenRes = R.dimen.file_overflow_card_square_height;
                break;
            case THUMB:
                dimenRes = R.dimen.file_overflow_card_thumb_height;
                break;
            case THUMB_LAND:
                dimenRes = R.dimen.file_card_thumb_land_height;
                break;
            case CARD_TORVITO:
                dimenRes = R.dimen.file_overflow_card_torvito_height;
                break;
            case CARD_VIDEO:
                dimenRes = R.dimen.file_overflow_card_video_height;
                break;
            case CARD_VIDEO_LAND:
                break;
            case THUMB_SQUARE:
                // Square thumbs take the overflow card width as their height, so the card is
                // square before the 4dp is added.
                dimenRes = R.dimen.file_overflow_card_width;
                break;
        }

        // The 4dp is added only when a dimension was found; a 0 result skips both the lookup and
        // the padding.
        return dimenRes == 0 ? 0 : ResourcesUtil.getDimension(dimenRes) + Utils.dpToPx(4);
    }

    /**
     * Uses the same type resolution as getOverflowCardHeight. Most types share
     * file_overflow_card_width, CARD_VIDEO and THUMB_LAND use the landscape thumb width, and
     * CARD_AUDIO, CARD_VIDEO_LAND or 0 give 0.
     */
    public static int getOverflowCardWidth(String familyId) {
        int type = getSectionCardType(familyId);
        int dimenRes = 0;
        switch (type) {
            case CARD_APP:
                dimenRes = R.dimen.file_overflow_card_width;
                break;
            case CARD_AUDIO:
                break;
            case CARD:
                dimenRes = R.dimen.file_overflow_card_width;
                break;
            case CARD_FONTS:
                dimenRes = R.dimen.file_overflow_card_width;
                break;
            case CARD_SQUARE:
                dimenRes = R.dimen.file_overflow_card_width;
                break;
            case THUMB:
                dimenRes = R.dimen.file_overflow_card_width;
                break;
            case THUMB_LAND:
                dimenRes = R.dimen.file_overflow_card_thumb_land_width;
                break;
            case CARD_TORVITO:
                dimenRes = R.dimen.file_overflow_card_width;
                break;
            case CARD_VIDEO:
                dimenRes = R.dimen.file_overflow_card_thumb_land_width;
                break;
            case CARD_VIDEO_LAND:
                break;
            case THUMB_SQUARE:
                dimenRes = R.dimen.file_overflow_card_width;
                break;
        }

        // Unlike the height, the width gets no extra 4dp.
        return dimenRes == 0 ? 0 : ResourcesUtil.getDimension(dimenRes);
    }

    /**
     * Gallery span for a family; for example "apps" gives CARD_APP_LAND and so the full 6 columns.
     */
    public static int getGallerySpanSize(String familyId) {
        return getSpanSize(getGalleryCardType(familyId));
    }

    public File getFile() {
        return mFile;
    }

    /**
     * cardFamily, when set, takes precedence over the file's own family id; the binding relies on
     * this for its audiobooks and manga checks.
     */
    public String getFamilyId() {
        return mFile.cardFamily != null ? mFile.cardFamily : mFile.getFamilyId();
    }

    /**
     * Fills the holder for the given view type, then applies the premium badge and filter overlay
     * and tags the tap view with the position. One ViewHolder class serves every layout, and
     * findViewById yields null for ids a layout lacks, so each view is null-checked. The viewType
     * should be the one the holder's layout was inflated for; a type with no case still gets the
     * badge and tag steps.
     */
    public void bindViewHolder(ViewHolder holder, int position, int viewType) {
        // Computed once; a null or empty thumb URL counts as missing.
        boolean hasThumb = mFile.thumb != null && !mFile.thumb.isEmpty();

        switch (viewType) {
            case CARD_APP:
                if (holder.icon != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.icon, null);
                    } else {
                        // Setting a transparent image clears whatever a recycled holder was
                        // showing for an earlier file.
                        holder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.noIcon != null) {
                    holder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.size != null) {
                    holder.size.setText(mFile.getSize());
                }

                if (holder.card != null) {
                    // Edits the height of the card's existing layout params in place, so the card
                    // must already have layout params.
                    holder.card.getLayoutParams().height = mExpandHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                break;
            case CARD_APP_LAND:
                if (holder.icon != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.icon, null);
                    } else {
                        holder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.noIcon != null) {
                    holder.noIcon.setVisibility(hasThumb ? View.GONE : View.VISIBLE);
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    if (mFile.folder.isEmpty()) {
                        holder.folder.setVisibility(View.GONE);
                    } else {
                        holder.folder.setText(mFile.folder);
                        holder.folder.setVisibility(View.VISIBLE);
                    }
                }

                if (holder.size != null) {
                    holder.size.setText(mFile.getSize());
                }

                if (holder.price != null) {
                    // A price of exactly "free" is shown as the localized free string in upper
                    // case; any other value is shown as is. price must be non-null because equals
                    // is called on it.
                    holder.price.setText(mFile.price.equals("free") ? ResourcesUtil.getString(R.string.free).toUpperCase() : mFile.price);
                }

                break;
            case CARD_TORVITO:
                if (holder.icon != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.icon, null);
                    } else {
                        holder.icon.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    holder.folder.setText(mFile.folder);
                }

                if (holder.price != null) {
                    holder.price.setText(mFile.price.equals("free") ? ResourcesUtil.getString(R.string.free).toUpperCase() : mFile.price);
                }

                break;
            case CARD_AUDIO:
                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    holder.folder.setText(mFile.folder);
                }

                if (holder.duration != null) {
                    holder.duration.setText(mFile.getDuration());
                }

                // The audio thumbnail goes into mediaBg only when a media view exists, the URL is
                // non-empty and mShowThumb is true; otherwise mediaBg is left untouched.
                if (holder.media != null && mFile.thumb != null && !mFile.thumb.isEmpty()) {
                    if (mShowThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.mediaBg, null);
                    }
                }
                break;
            case CARD:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.audio != null) {
                    // The audio icon shows only for the audiobooks family, using cardFamily when
                    // it is set.
                    holder.audio.setVisibility(getFamilyId().equals("audiobooks") ? View.VISIBLE : View.GONE);
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    // Manga cards show the latest chapter's name instead of the folder, so
                    // latest_chapter must be non-null for that family.
                    if (getFamilyId().equals("manga")) {
                        holder.folder.setText(mFile.latest_chapter.name);
                    } else {
                        holder.folder.setText(mFile.folder);
                    }
                }

                break;
            case CARD_FONTS:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                break;
            case THUMB:
            case THUMB_LAND:
            case THUMB_SQUARE:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                break;
            case CARD_SQUARE:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                if (holder.folder != null) {
                    holder.folder.setText(mFile.folder);
                }

                if (holder.media != null) {
                    if (mFile.getFamilyCategoryId()
                            .equals(
                                    "video")) {
                        holder.media.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the media icon's space, so the card
                        // keeps the same layout for video and non-video files.
                        holder.media.setVisibility(View.INVISIBLE);
                    }
                }

                break;
            case CARD_VIDEO:
            case CARD_VIDEO_LAND:
                if (holder.thumb != null) {
                    if (hasThumb) {
                        App.getPicasso().load(mFile.thumb).into(holder.thumb, null);
                    } else {
                        holder.thumb.setImageResource(android.R.color.transparent);
                    }
                }

                if (holder.name != null) {
                    holder.name.setText(mFile.name);
                }

                // Folder and size are bound only for the landscape video card; the portrait card
                // shows just the thumb and name.
                if (viewType == CARD_VIDEO_LAND) {
                    if (holder.folder != null) {
                        if (mFile.folder != null && !mFile.folder.isEmpty()) {
                            holder.folder.setText(mFile.folder);
                            holder.folder.setVisibility(View.VISIBLE);
                        } else {
                            holder.folder.setVisibility(View.GONE);
                        }
                    }

                    if (holder.size != null) {
                        holder.size.setText(mFile.getSize());
                    }
                }

                break;
        }

        // The badge shows when the ff flag is set or kind is "premium"; the overlay additionally
        // needs ff and the family filter turned on.
        if (mFile.ff || (mFile.kind != null && mFile.kind.equals("premium"))) {
            if (holder.overlay != null) {
                holder.overlay.setVisibility(mFile.ff && Premium.isFamilyFilterOn() ? View.VISIBLE : View.GONE);
            }
            if (holder.premium != null) {
                holder.premium.setVisibility(View.VISIBLE);
            }
        } else {
            // Both views are hidden explicitly so a recycled holder does not keep the badge or
            // overlay from a previous file.
            if (holder.overlay != null) {
                holder.overlay.setVisibility(View.GONE);
            }
            if (holder.premium != null) {
                holder.premium.setVisibility(View.GONE);
            }
        }

        // The adapter position is stored as the tap view's tag, where it can be read back when
        // that view is tapped.
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }
    }

    /**
     * An torvito file gets CARD_TORVITO before any family lookup, even when cardFamily is set.
     */
    public int getSectionCardType() {
        if (mFile.isTorvito()) {
            return CARD_TORVITO;
        } else {
            String familyId = mFile.getFamilyId();
            familyId = mFile.cardFamily != null ? mFile.cardFamily : familyId;
            return getSectionCardType(familyId);
        }
    }

    /**
     * No torvito check here; such a file maps by family, and only a family of "torvito" gives
     * CARD_TORVITO.
     */
    public int getGalleryCardType() {
        String familyId = mFile.getFamilyId();
        familyId = mFile.cardFamily != null ? mFile.cardFamily : familyId;
        return getGalleryCardType(familyId);
    }

    /**
     * Unlike the instance getSectionCardType, this does no isTorvito check. So a torvito file
     * whose family is not "torvito" gets its family's span rather than 0.
     */
    public int getSectionSpanSize() {
        String familyId = mFile.getFamilyId();
        familyId = mFile.cardFamily != null ? mFile.cardFamily : familyId;
        return getSectionSpanSize(familyId);
    }

    public int getGallerySpanSize() {
        String familyId = mFile.getFamilyId();
        familyId = mFile.cardFamily != null ? mFile.cardFamily : familyId;
        return getGallerySpanSize(familyId);
    }

    /**
     * Takes effect on the next bindViewHolder, and only for CARD_APP.
     */
    public void setExpandHeight(boolean expandHeight) {
        mExpandHeight = expandHeight;
    }

    /**
     * Shared fallback for both the section and gallery lookups. A family not listed here maps to
     * 0, which getLayout and getSpanSize also map to 0.
     */
    private static int getCardType(String familyId) {
        switch (familyId) {
            case TORVITO:
                return CARD_TORVITO;
            case "chat":
            case "ebooks":
            case "kindle_ebooks":
            case "manga":
            case "audiobooks":
            case "stickers":
                return CARD;
            case "fonts":
                return CARD_FONTS;
            case "icons":
            case "recipes":
            case "messages":
            case "quotes":
            case "status":
                return CARD_SQUARE;
            case "notifications":
            case "music":
            case "ringtones":
                return CARD_AUDIO;
            case "live_wallpapers":
            case "wallpapers":
            case "themes":
                return THUMB;
            case "watchface":
                return THUMB_SQUARE;
        }

        return 0;
    }

    private static int getSectionSpanSize(String familyId) {
        return getSpanSize(getSectionCardType(familyId));
    }

    /**
     * Span in grid columns out of ITEMS_PER_ROW. Any other type, CARD_TORVITO included, returns 0.
     */
    private static int getSpanSize(int viewType) {
        switch (viewType) {
            case CARD_APP:
            case THUMB:
            case THUMB_SQUARE:
            case CARD_SQUARE:
            case CARD:
                return SPAN_3_PER_ROW;

            case CARD_APP_LAND:
            case CARD_AUDIO:
            case CARD_VIDEO_LAND:
                return SPAN_1_PER_ROW;

            case THUMB_LAND:
            case CARD_FONTS:
            case CARD_VIDEO:
                return SPAN_2_PER_ROW;
        }

        return 0;
    }

    /**
     * Inverts the span: 2 columns gives 3 items, 3 gives 2 and 6 gives 1. Any other span, 0
     * included, gives 0.
     */
    private static int getItemPerRow(int spanSize) {
        if (spanSize == SPAN_3_PER_ROW) {
            return ITEM_3_PER_ROW;
        } else if (spanSize == SPAN_2_PER_ROW) {
            return ITEM_2_PER_ROW;
        } else if (spanSize == SPAN_1_PER_ROW) {
            return ITEM_1_PER_ROW;
        }

        return 0;
    }

    /**
     * Regular card layout for each type, or 0 for anything unknown; isMatchingViewType and the
     * getOverflowLayout fallback rely on that 0.
     */
    public static int getLayout(int viewType) {
        switch (viewType) {
            case CARD_APP:
                return R.layout.file_card_app;
            case CARD_APP_LAND:
                return R.layout.file_card_app_land;
            case CARD_TORVITO:
                return R.layout.file_card_torvito;
            case CARD_AUDIO:
                return R.layout.file_card_audio;
            case CARD:
                return R.layout.file_card;
            case CARD_FONTS:
                return R.layout.file_card_fonts;
            case CARD_SQUARE:
                return R.layout.file_card_square;
            case THUMB:
                return R.layout.file_thumb;
            case THUMB_LAND:
                return R.layout.file_thumb_land;
            case THUMB_SQUARE:
                return R.layout.file_thumb_square;
            case CARD_VIDEO:
                return R.layout.file_card_video;
            case CARD_VIDEO_LAND:
                return R.layout.file_card_video_land;
        }

        return 0;
    }

    /**
     * Holds the views of all card layouts together. The constructor looks up every id, and a field
     * whose id is absent from the inflated layout stays null.
     */
    public static class ViewHolder {

        public View tapView;

        public CardView card;
        public ImageView icon;
        public TextView noIcon;
        public TextView name;
        public TextView folder;
        public View folderView;
        public TextView size;
        public TextView price;
        public ImageView thumb;
        public ImageView audio;
        public ImageView media;
        public ImageView mediaBg;
        public ProgressBar progress;
        public TextView duration;

        public View overlay;
        public ImageView premium;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);

            card = (CardView) view.findViewById(R.id.card);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            folder = (TextView) view.findViewById(R.id.folder);
            size = (TextView) view.findViewById(R.id.size);
            price = (TextView) view.findViewById(R.id.price);
            thumb = (ImageView) view.findViewById(R.id.thumb);
            noIcon = (TextView) view.findViewById(R.id.no_icon);
            media = (ImageView) view.findViewById(R.id.media);
            mediaBg = (ImageView) view.findViewById(R.id.media_bg);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            duration = (TextView) view.findViewById(R.id.duration);
            audio = (ImageView) view.findViewById(R.id.audio);

            overlay = view.findViewById(R.id.overlay);
            premium = (ImageView) view.findViewById(R.id.premium);
            folderView = view.findViewById(R.id.folder_wrap);

            // The progress bar is passed to ProgressBarUtil.setup only when the layout has one.
            if (progress != null) {
                ProgressBarUtil.setup(progress);
            }
        }
    }

}
