/*
 * Models a single button cell whose label depends on one of seven kinds, fixed at construction: a
 * family, a family sort, a topic, a gallery suggestion, the categories button, a folder or a
 * category. Each constructor fills only the fields its kind reads, so the getters for other kinds
 * return null or 0. bindViewHolder switches on the kind to choose the label. isMatchingViewType
 * tells a caller whether a view-type code belongs to this class.
 */
package mobile9.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.Category;
import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.util.ResourcesUtil;

public class ButtonItem {
    public static final int LAYOUT_ID = R.layout.cell_button;

    /**
     * Kind of button, one of the TYPE_ codes below, set by whichever constructor was used.
     */
    private int mType;

    private String mFamilyId; // family, family_sort, folder, category
    private int mSortType; // family_sort
    private FamilyTopic mTopic; // topic
    private GallerySuggestion mSuggestion; // suggestion
    private Folder mFolder; // folder
    private Category mCategory; // category
    /**
     * When set, the categories and category buttons show the "more" text instead of their usual
     * label.
     */
    private boolean mIsMore; // categories, category

    public static final int TYPE_FAMILY = 200;
    public static final int TYPE_FAMILY_SORT = 201;
    public static final int TYPE_TOPIC = 202;
    public static final int TYPE_SUGGESTION = 203;
    public static final int TYPE_CATEGORIES = 204;
    public static final int TYPE_FOLDER = 205;
    public static final int TYPE_CATEGORY = 206;

    /**
     * Chains to the sort constructor with sortType 0, which sets TYPE_FAMILY_SORT, then overrides
     * the kind to TYPE_FAMILY. Because sort 0 matches no sort label, the family name is kept as
     * the label.
     */
    public ButtonItem(String familyId) {
        this(familyId, 0);
        mType = TYPE_FAMILY;
    }

    public ButtonItem(String familyId, int sortType) {
        this(familyId, sortType, false);
    }

    /**
     * Any sortType other than -1 gives a family-sort button; the values 1, 2 and 3 later pick a
     * sort label.
     */
    public ButtonItem(String familyId, int sortType, boolean more) {
        mFamilyId = familyId;
        mSortType = sortType;
        // a sort type of -1 makes this the categories button
        mType = sortType == -1 ? TYPE_CATEGORIES : TYPE_FAMILY_SORT;
        mIsMore = more;
    }

    public ButtonItem(FamilyTopic topic) {
        mTopic = topic;
        mType = TYPE_TOPIC;
    }

    public ButtonItem(GallerySuggestion suggestion) {
        mSuggestion = suggestion;
        mType = TYPE_SUGGESTION;
    }

    public ButtonItem(Folder folder, String familyId) {
        mFolder = folder;
        mFamilyId = familyId;
        mType = TYPE_FOLDER;
    }

    public ButtonItem(Category category, String familyId) {
        mCategory = category;
        mFamilyId = familyId;
        mType = TYPE_CATEGORY;
    }

    /**
     * Sets only the kind and the more flag, so familyId stays null and sortType stays 0.
     */
    public ButtonItem(int type, boolean more) {
        mType = type;
        mIsMore = more;
    }

    public int getType() {
        return mType;
    }

    public String getFamilyId() {
        return mFamilyId;
    }

    public int getSortType() {
        return mSortType;
    }

    public FamilyTopic getTopic() {
        return mTopic;
    }

    public GallerySuggestion getSuggestion() {
        return mSuggestion;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public Category getCategory() {
        return mCategory;
    }

    /**
     * The position goes into tapView's tag so a tap can be matched to this button; the label is
     * then chosen by kind.
     */
    public void bindViewHolder(ViewHolder vh, int position) {
        if (vh.tapView != null) {
            vh.tapView.setTag(position);
        }

        switch (mType) {
            case TYPE_FAMILY:
            case TYPE_FAMILY_SORT: {
                // The label starts as the string resource named family_ plus the id, for example
                // family_apps for "apps". Sort types 1, 2 and 3 replace it with the popular,
                // newest or featured label, and any other value keeps the family name.
                String label = ResourcesUtil.getStringByName("family_" + mFamilyId);
                switch (mSortType) {
                    case 1:
                        label = ResourcesUtil.getString(R.string.sort_popular);
                        break;
                    case 2:
                        label = ResourcesUtil.getString(R.string.sort_newest);
                        break;
                    case 3:
                        label = ResourcesUtil.getString(R.string.sort_featured);
                        break;
                }
                if (vh.name != null) {
                    vh.name.setText(label);
                }
                break;
            }

            case TYPE_TOPIC: {
                if (vh.name != null) {
                    // A topic is labelled by its family's string resource, not by any text of the
                    // topic itself.
                    vh.name.setText(ResourcesUtil.getStringByName("family_" + mTopic.family));
                }
                break;
            }

            case TYPE_SUGGESTION: {
                if (vh.name != null) {
                    vh.name.setText(mSuggestion.title);
                }
                break;
            }

            case TYPE_CATEGORIES: {
                if (vh.name != null) {
                    if (mIsMore) {
                        // Appends an ellipsis character to the localized "more" string.
                        vh.name.setText(String.format("%s…", ResourcesUtil.getString(R.string.more)));
                    } else {
                        vh.name.setText(R.string.categories);
                    }
                }
                break;
            }

            case TYPE_FOLDER: {
                if (vh.name != null) {
                    vh.name.setText(mFolder.name);
                }
                break;
            }

            case TYPE_CATEGORY: {
                if (vh.name != null) {
                    if (mIsMore) {
                        vh.name.setText(String.format("%s…", ResourcesUtil.getString(R.string.more)));
                    } else {
                        vh.name.setText(mCategory.name);
                    }
                }
            }
        }
    }

    /**
     * True exactly for the seven codes 200 to 206 declared above; any other code, including 0,
     * gives false.
     */
    public static boolean isMatchingViewType(int viewType) {
        switch (viewType) {
            case TYPE_FAMILY:
            case TYPE_FAMILY_SORT:
            case TYPE_TOPIC:
            case TYPE_SUGGESTION:
            case TYPE_CATEGORIES:
            case TYPE_FOLDER:
            case TYPE_CATEGORY:
                return true;
        }

        return false;
    }

    /**
     * Always 3, whatever the kind.
     */
    public int getSpanSize() {
        return 3;
    }

    /**
     * Looks up the tap area, card and label once per cell. A missing id leaves that field null,
     * which bindViewHolder checks before use.
     */
    public static class ViewHolder {
        public View tapView;
        public CardView card;
        public TextView name;

        public ViewHolder(View layout) {
            tapView = layout.findViewById(R.id.tap);
            card = (CardView) layout.findViewById(R.id.card);
            name = (TextView) layout.findViewById(R.id.name);
        }
    }
}
