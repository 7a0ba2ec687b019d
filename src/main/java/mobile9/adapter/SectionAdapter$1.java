package mobile9.adapter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.SectionPromo;
import mobile9.adapter.model.SectionSpacer;
import mobile9.adapter.model.Spacer;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.Item;
import mobile9.backend.model.SectionItem;
import mobile9.backend.model.SectionResponse;
import mobile9.common.Premium;
import mobile9.util.ResourcesUtil;

/**
 * Applies one page of a section response. The first page builds the leading rows; later pages
 * strip the trailing rows and then append.
 */
public class SectionAdapter$1 implements Runnable {
	final SectionAdapter adapter;
	final SectionResponse response;
	final Bundle bundle;
	
	public SectionAdapter$1(SectionAdapter adapter, SectionResponse response,
			Bundle bundle) {
		this.adapter = adapter;
		this.response = response;
		this.bundle = bundle;
	}

	@Override
	public void run() {
		adapter.loading = false;
		adapter.hasError = false;
		adapter.response = response;
		adapter.arguments = bundle;
		int pageNum = 0;
		if (adapter.arguments != null) {
			// page_num defaults to 0. The timestamp is taken only on page 1, with -1 when it is
			// absent.
			pageNum = adapter.arguments.getInt("page_num", 0);
			// A non-null callback here turns hasMore off for this page further down.
			adapter.browsingLimitCallback = Premium.getBrowsingLimit(
					adapter.host, pageNum);
			if (pageNum == 1) {
				adapter.timestamp = adapter.arguments.getInt("timestamp",
						-1);
			}
		}
		// An empty list means this is the first page. Promo, filter buttons and, for
		// apps_and_games, the ad row go first.
		if (adapter.items.size() == 0) {
			if (adapter.sectionId.equals("apps_and_games") && pageNum == 1) {
				adapter.promo = new SectionPromo(adapter.host
						.getApplicationContext());
				adapter.items.add(adapter.promo);
			}
			String[] params = LinksBackend
					.getSectionFamilies(adapter.sectionId);
			// Several families get one button each. A single family gets four sort buttons: -1, 1,
			// 2 and 3.
			if (params.length > 1) {
				for (String family : params) {
					adapter.items.add(new ButtonItem(family));
				}
			} else if (params.length > 0) {
				adapter.items.add(new ButtonItem(params[0], -1));
				adapter.items.add(new ButtonItem(params[0], 1));
				adapter.items.add(new ButtonItem(params[0], 2));
				adapter.items.add(new ButtonItem(params[0], 3));
			}
			if (!adapter.adsAdded
					&& adapter.sectionId.equals("apps_and_games")) {
				adapter.adsAdded = true;
				if (adapter.response.torvito_ads != null
						&& adapter.response.torvito_ads.length > 0) {
					adapter.items.add(new HeaderItem(ResourcesUtil
							.getString(R.string.today_hot_apps)));
					adapter.items.add(new OverflowScrollItem(
							adapter.host.getApplicationContext(),
							adapter.response.torvito_ads));
				}
			}
			// Marks the end of the leading rows. SectionAdapter$2 inserts its music and video rows
			// at this index.
			adapter.insertIndex = adapter.items.size();
		} else {
			// Drops Spacer and LoadingItem rows, which are re-added at the end. ButtonItems after
			// a SectionSpacer are dropped too. The list is replaced, not changed in place.
			List<Object> filtered = new ArrayList<Object>();
			boolean patched = false;
			for (Object temp : adapter.items) {
				if ((temp instanceof Spacer) || (temp instanceof LoadingItem)) {
					continue;
				} else if (temp instanceof SectionSpacer) {
					patched = true;
					continue;
				}
				// we don't show the first button filters again
				if ((temp instanceof ButtonItem) && patched) {
					continue;
				}
				filtered.add(temp);
			}
			adapter.items = filtered;
		}
		if (adapter.response.items != null) {
			for (Item item : adapter.response.items) {
				// Outside apps_and_games, the ad row goes in once: before the first non-sticky
				// SectionItem, or for other items when sectionCount is 1.
				if (!adapter.adsAdded
						&& !adapter.sectionId.equals("apps_and_games")) {
					if (item instanceof SectionItem) {
						if (!((SectionItem) item).sticky) {
							adapter.adsAdded = true;
							if (adapter.response.torvito_ads != null
									&& adapter.response.torvito_ads.length > 0) {
								adapter.items
										.add(new HeaderItem(
												ResourcesUtil
														.getString(R.string.today_hot_apps)));
								adapter.items.add(new OverflowScrollItem(
										adapter.host.getApplicationContext(),
										adapter.response.torvito_ads));
							}
						}
					} else if (adapter.sectionCount == 1) {
						adapter.adsAdded = true;
						if (adapter.response.torvito_ads != null
								&& adapter.response.torvito_ads.length > 0) {
							adapter.items.add(new HeaderItem(ResourcesUtil
									.getString(R.string.today_hot_apps)));
							adapter.items.add(new OverflowScrollItem(
									adapter.host.getApplicationContext(),
									adapter.response.torvito_ads));
						}
					}
				}
				if (item instanceof GalleryFolder) {
					int numItems = 1;
					GalleryFolder folder = (GalleryFolder) item;
					adapter.items.add(new HeaderItem(folder));
					// Ringtones show one row of file cards followed by a more card. Other sections
					// show a horizontal scroller.
					if (adapter.sectionId.equals("ringtones")) {
						numItems = FileCardItem
								.getSectionItemPerRow(folder.family);
						// A per-row count of 1 is widened to the maximum per row.
						if (numItems == 1) {
							numItems = FileCardItem.getMaxItemPerRow();
						}
						int j = 0;
						for (File file : folder.files) {
							adapter.items.add(new FileCardItem(file));
							if (++j >= numItems) {
								// one row of previews per folder
								break;
							}
						}
						adapter.items.add(new OverflowMoreCard(folder));
					} else {
						adapter.items.add(new OverflowScrollItem(
								adapter.host.getApplicationContext(), folder));
					}
				} else if (item instanceof GalleryCollection) {
					int numItems = 1;
					GalleryCollection collection = (GalleryCollection) item;
					adapter.items.add(new HeaderItem(collection));
					if (adapter.sectionId.equals("ringtones")) {
						numItems = FileCardItem
								.getSectionItemPerRow(collection.family);
						if (numItems == 1) {
							numItems = FileCardItem.getMaxItemPerRow();
						}
						int j = 0;
						for (File file : collection.files) {
							adapter.items.add(new FileCardItem(file));
							if (++j >= numItems) {
								// one row of previews per collection
								break;
							}
						}
						adapter.items.add(new OverflowMoreCard(collection));
					} else {
						adapter.items.add(new OverflowScrollItem(
								adapter.host.getApplicationContext(), collection));
					}
				} else if (item instanceof GalleryFolderGroup) {
					GalleryFolderGroup group = (GalleryFolderGroup) item;
					// Groups whose family is not in the valid set add no rows, but are still
					// counted in sectionCount.
					if (LinksBackend.getValidFamilies().contains(group.family)) {
						adapter.items
								.add(new HeaderItem(ResourcesUtil.getStringByName("family_"
										+ group.family)));
						for (Folder folder : group.folders) {
							adapter.items.add(new ButtonItem(folder,
									group.family));
						}
						adapter.items.add(new ButtonItem(group.family, -1, true));
					}
				}
				++adapter.sectionCount;
			}
		}
		adapter.hasMore = adapter.response.has_more;
		if (adapter.browsingLimitCallback != null) {
			adapter.hasMore = false;
		}
		if (adapter.hasMore) {
			adapter.items.add(new LoadingItem());
		}
		// A Spacer always closes the list. A LoadingItem comes before it only while more pages are
		// allowed.
		adapter.items.add(new Spacer());
		adapter.notifyDataSetChanged();
	}

}
