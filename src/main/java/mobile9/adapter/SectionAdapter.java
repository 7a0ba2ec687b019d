/*
 * Feeds a RecyclerView with the rows of one browsing section. The rows are a mixed list of
 * objects, and each row's class picks its view type, layout and binding. Pages, video collections
 * and music results arrive through setPage, setYoutubeResponse and setMusic, which post
 * PageUpdate, YoutubeUpdate and MusicUpdate to the UI thread; these rebuild items and call
 * notifyDataSetChanged. YoutubeUpdate inserts nothing until a PageUpdate has filled the list and
 * set insertIndex. Binding a row near the end starts a prefetch or the pending browsing-limit
 * check, and taps on rows or nested scrollers become Listener calls.
 */
package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.SectionViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.ErrorItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.RingtonesItem;
import mobile9.adapter.model.SectionPromo;
import mobile9.adapter.model.SectionSpacer;
import mobile9.adapter.model.Spacer;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryFolderGroup;
import mobile9.backend.model.GalleryTopic;
import mobile9.backend.model.Item;
import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.SectionItem;
import mobile9.backend.model.SectionResponse;
import mobile9.backend.model.YoutubeResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.common.Sort;
import mobile9.core.Analytics;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class SectionAdapter extends RecyclerView.Adapter
		implements View.OnClickListener, OverflowScrollAdapter.Listener, AudioPlayer.Listener {
	
	/**
	 * View type codes for rows whose class has no code of its own. ButtonItem and FileCardItem
	 * rows report their own codes, and SectionPromo uses VIEW_TYPE_OVERFLOW+2, that is 8.
	 */
	public static final int 	VIEW_TYPE_LOAD_MORE				= 1;
	public static final int 	VIEW_TYPE_HEADER 					= 2;
	public static final int 	VIEW_TYPE_HEADER_SECTION_SPACER		= 3;
	public static final int 	VIEW_TYPE_SPACER 					= 4;
	public static final int 	VIEW_TYPE_ERROR 					= 5;
	public static final int 	VIEW_TYPE_OVERFLOW 					= 6;
	public static final int 	VIEW_TYPE_OVERFLOW_MORE 			= 7;
	
	/**
	 * Ringtone row most recently started by a media tap; onClick uses it to stop playback when a
	 * different row is tapped.
	 */
	private RingtonesItem activeRingtone;
	
	/**
	 * Receives every navigation and playback request this adapter produces; each call site skips
	 * the call when listener is null.
	 */
	public interface Listener {
		public void onFamilySelected(String family, int sortType);
		public void onFolderSelected(GalleryFolder folder);
		public void onCollectionSelected(Collection collection);
		public void onFileSelected(File file);
		public void onCategorySelected(String family, Category category);
		public void onLoadMore();
		public void onPrefetch();
		public void playFile(File file);
		
	}

	/**
	 * These OverflowScrollAdapter.Listener methods pass taps made inside a horizontal scroller row
	 * on to the section listener.
	 */
	@Override
	public final void onFileClicked(File file) {
		if (listener != null) {
			listener.onFileSelected(file);
		}
	}

	@Override
	public final void onCollectionClicked(GalleryCollection collection) {
		if (listener != null) {
			listener.onCollectionSelected(collection);
		}
	}

	@Override
	public final void onFolderClicked(GalleryFolder folder) {
		if (listener != null) {
			// A folder id of 0 has no folder to open, so the tap is reported as a section change
			// with the folder's sorting.
			if (folder.id == 0) {
				listener.onFamilySelected(folder.family, folder.sorting);
			} else {
				listener.onFolderSelected(folder);
			}
		}
	}

	@Override
	public final void onTopicClicked(GalleryTopic topic) {
		// ignore
	}

	@Override
	public final void onButtonClicked(String family, Category category) {
		if (listener != null) {
			listener.onCategorySelected(family, category);
		}
	}
	
	/**
	 * Returns activeRingtone, which stays null until a media tap sets it.
	 */
	@Override
	public final RingtonesItem getCurrentRingtone() {
		return activeRingtone;
	}

	/**
	 * Rows in display order. On pages after the first, PageUpdate replaces this list with a
	 * filtered copy, so a reference kept from before a page goes stale.
	 */
	public List<Object> items = new ArrayList<Object>();
	/**
	 * Counts the response items handled since the last reset, across all pages; PageUpdate uses
	 * the value 1 to place the ad block after the first item.
	 */
	public int sectionCount = 0;

	FragmentActivity host;
	public Listener listener;

	/**
	 * loading and hasError are cleared on every applied page, and hasMore is forced false while a
	 * browsing-limit check is pending; all three gate prefetching in onBindViewHolder.
	 */
	public boolean hasMore;
	public boolean loading;
	/**
	 * Read from the arguments only when page_num is 1, and -1 when the key is absent.
	 */
	public int timestamp;

	Bundle arguments;
	SectionResponse response;

	/**
	 * Pending check from Premium.getBrowsingLimit for the latest page. It is used once, when a row
	 * near the end is bound, and then set to null.
	 */
	Premium.BrowsingLimitCallback browsingLimitCallback;

	/**
	 * Set once the ad block has been considered, even when the response has no ads, so each reset
	 * allows at most one ad block.
	 */
	boolean adsAdded;

	String sectionId;
	
	/**
	 * Guard flags so that video collections and music results are added at most once between
	 * resets.
	 */
	boolean musicHeadersAdded;
	boolean musicAdded;
	
	/**
	 * Index just after the leading rows of the first page, where YoutubeUpdate inserts its rows.
	 */
	int insertIndex;

	/**
	 * Only section_id is kept from these arguments; the per-page arguments come with each setPage.
	 * Every update compares sectionId with fixed ids, so the arguments are expected to carry
	 * section_id.
	 */
	public SectionAdapter(FragmentActivity host, Listener listener, Bundle arguments) {
		this.host = host;
		this.listener = listener;
		if (arguments != null) {
			sectionId = arguments.getString("section_id");
		}
	}

	/**
	 * Clears the rows and the per-load flags so that the next PageUpdate rebuilds the leading
	 * rows. hasMore, loading, hasError and insertIndex keep their values.
	 */
	public final void reset() {
		sectionCount = 0;
		adsAdded = false;
		
		musicHeadersAdded = false;
		musicAdded = false;
		
		items.clear();
	}

	public boolean hasError;

	/**
	 * Called from the load task's worker thread; each page is applied on the UI thread.
	 */
	public final void setPage(SectionResponse response, Bundle extras) {
		host.runOnUiThread(new PageUpdate(this, response, extras));
	}

	/**
	 * Same posting pattern as setPage, for the video collections shown in the music_and_videos
	 * section.
	 */
	public final void setYoutubeResponse(YoutubeResponse response) {
		host.runOnUiThread(new YoutubeUpdate(this, response));
	}

	/**
	 * Same posting pattern as setPage, for the music section's collections.
	 */
	public final void setMusic(MusicResponse response) {
		host.runOnUiThread(new MusicUpdate(this, response));
	}

	/**
	 * Returns null instead of throwing for a position at or past the end; onBindViewHolder relies
	 * on this to skip such positions.
	 */
	public final Object getItemAt(int position) {
		int size = items.size();
		if ((size > 0) && position < size) {
			return items.get(position);
		}
		return null;
	}

	/**
	 * The type checks run in order and the first match wins. A class that matches none falls back
	 * to the default type from the superclass.
	 */
	@Override
	public int getItemViewType(int position) {
		Object object = items.get(position);
		if (object instanceof LoadingItem) {
			return VIEW_TYPE_LOAD_MORE;
		} else if (object instanceof ButtonItem) {
			return ((ButtonItem) object).getType();
		} else if (object instanceof SectionSpacer) {
			return VIEW_TYPE_HEADER_SECTION_SPACER;
		} else if (object instanceof HeaderItem) {
			return VIEW_TYPE_HEADER;
		} else if (object instanceof FileCardItem) {
			return ((FileCardItem) object).getSectionCardType();
		} else if (object instanceof ErrorItem) {
			return VIEW_TYPE_ERROR;
		} else if (object instanceof Spacer) {
			return VIEW_TYPE_SPACER;
		} else if (object instanceof OverflowScrollItem) {
			return VIEW_TYPE_OVERFLOW;
		} else if (object instanceof OverflowMoreCard) {
			return VIEW_TYPE_OVERFLOW_MORE;
		} else if (object instanceof SectionPromo) {
			return VIEW_TYPE_OVERFLOW+2;
		}
		return super.getItemViewType(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Handles taps from every view wired up in onCreateViewHolder, choosing the action by the view
	 * id.
	 */
	@Override public void onClick(View v) {
		if (listener == null) {
			return;
		}
		if (v.getId() == R.id.media) {
			
			RingtonesItem item = (RingtonesItem) v.getTag();
			
			if (item == null) {
				return;
			}
			
			// Playback is stopped only when a row at another position is playing; tapping the same
			// row again leaves the player alone and calls playFile again.
			if (activeRingtone != null && activeRingtone.isActive() && activeRingtone.getPosition() != item.getPosition()) {
				AudioPlayer.stop();
			}
			
			activeRingtone = item;
			activeRingtone.setActive(true);
			
			int position = item.getPosition();
			// The ringtone's position indexes items, so the row at that position must be the
			// FileCardItem it was bound from.
			File file = ((FileCardItem) items.get(position)).getFile();
	
			listener.playFile(file);
			
		} else if (v.getId() == R.id.retry) {
			listener.onLoadMore();
		} else if (v.getId() == R.id.viewPager) {
			// The promo pager's current page index is handed to Utils.openWebPage.
			Utils.openWebPage(((ViewPager) v).getCurrentItem());
		} else if (v.getId() == R.id.tap) {
			// The tap view's tag must hold the row position as an Integer.
			int position = (Integer) v.getTag();			
			Object object = items.get(position);
			if (object instanceof FileCardItem) {
				listener.onFileSelected(((FileCardItem) object).getFile());
			} else if (object instanceof HeaderItem) {
				HeaderItem header = (HeaderItem) object;
				if (header.getType() == HeaderItem.TYPE_COLLECTION) {
					listener.onCollectionSelected(header.getCollection());
				} else if (header.getType() == HeaderItem.TYPE_FOLDER) {
					GalleryFolder folder = header.getFolder();
					// Same rule as onFolderClicked: a folder id of 0 opens the family with the
					// folder's sorting.
					if (folder.id == 0) {
						listener.onFamilySelected(folder.family, folder.sorting);
					} else {
						listener.onFolderSelected(folder);
					}
				}
			} else if (object instanceof ButtonItem) {
				ButtonItem button = (ButtonItem) object;
				// A button with a folder opens it as a GalleryFolder built from the Folder fields
				// and the button's family. Its id is text and must parse as an int, or parseInt
				// throws. A button without a folder opens its family with its sort type.
				Folder pseudo = button.getFolder();
				if (pseudo != null) {
					GalleryFolder folder = new GalleryFolder();
					folder.id = Integer.parseInt(pseudo.id);
					folder.name = pseudo.name;
					folder.links = pseudo.links;
					folder.family = button.getFamilyId();
					listener.onFolderSelected(folder);
				} else {
					listener.onFamilySelected(button.getFamilyId(), button.getSortType());
				}
			} else if (object instanceof OverflowMoreCard) {
				OverflowMoreCard card = (OverflowMoreCard) object;
				// A more card opens its folder if it has one, otherwise its collection, and
				// otherwise does nothing.
				GalleryFolder folder = card.getFolder();
				if (folder != null) {
					listener.onFolderSelected(folder);
				} else {
					GalleryCollection collection = card.getCollection();
					if (collection != null) {
						listener.onCollectionSelected(collection);
					}
				}
			}
		}
	}

	/**
	 * Maps the view type to a layout, then makes this adapter the click listener of each tap,
	 * media, retry or pager view that the holder found.
	 */
	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = 0;
		if (viewType == VIEW_TYPE_LOAD_MORE) {
			layout = R.layout.cell_gallery_loading;
		} else if (viewType == VIEW_TYPE_HEADER) {
			layout = R.layout.cell_header;
		} else if (viewType == VIEW_TYPE_HEADER_SECTION_SPACER) {
			layout = R.layout.cell_section_spacer;
		} else if (viewType == VIEW_TYPE_SPACER) {
			layout = R.layout.item_spacer;
		} else if (viewType == VIEW_TYPE_ERROR) {
			layout = R.layout.cell_error;
		} else if (ButtonItem.isMatchingViewType(viewType)) {
			layout = R.layout.cell_button;
		} else if (FileCardItem.isMatchingViewType(viewType)) {
			layout = FileCardItem.getLayout(viewType);
		} else if (viewType == VIEW_TYPE_OVERFLOW) {
			layout = R.layout.cell_overflow_scroll_item;
		} else if (viewType == VIEW_TYPE_OVERFLOW_MORE) {
			layout = R.layout.cell_overflow_more_card;
		} else if (viewType == VIEW_TYPE_OVERFLOW+2) {
			layout = R.layout.cell_section_promo_infinite;
		}
		// A view type that matches no branch leaves layout at 0, and this is reported to analytics
		// before inflating.
		if (layout == 0) {
			Analytics.sendSecondaryEvent("layout_id", "SectionAdapter", "viewType=" + viewType);
		}
		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);		
		SectionViewHolder holder = new SectionViewHolder(view);
		if (holder.button.tapView != null) {
			holder.button.tapView.setOnClickListener(this);
		}
		if (holder.header.tapView != null) {
			holder.header.tapView.setOnClickListener(this);
		}
		if (holder.fileCard.tapView != null) {
			holder.fileCard.tapView.setOnClickListener(this);
		}
		// Media taps are wired only on audio cards, the only cards whose media view gets a
		// RingtonesItem tag in onBindViewHolder.
		if (holder.fileCard.media != null && viewType == FileCardItem.CARD_AUDIO) {
			holder.fileCard.media.setOnClickListener(this);
		}
		if (holder.overflowMore.tapView != null) {
			holder.overflowMore.tapView.setOnClickListener(this);
		}
		if (holder.error.retryBtn != null) {
			holder.error.retryBtn.setOnClickListener(this);
		}
		if (holder.promo.viewPager != null) {
			holder.promo.viewPager.setOnClickListener(this);
		}
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
		SectionViewHolder holder = (SectionViewHolder) _holder;
		
		// A null here means the position is past the end of items.
		Object object = getItemAt(position);
		if (object == null) {
			return;
		}
		
		int type = getItemViewType(position);
		if (type == VIEW_TYPE_ERROR) {
			((ErrorItem) object).bindViewHolder(holder.error);
		} else if (type == VIEW_TYPE_HEADER) {
			((HeaderItem) object).bindViewHolder(holder.header, position);
		} else if (FileCardItem.isMatchingViewType(type)) {
			FileCardItem.ViewHolder fileHolder = holder.fileCard;
			((FileCardItem) object).bindViewHolder(fileHolder, position, type);
			// A recycled audio card may still carry the RingtonesItem of a row that is playing.
			// Playback is stopped before the view gets a fresh item for this position.
			if (type == FileCardItem.CARD_AUDIO) {
				RingtonesItem ringtone = (RingtonesItem) fileHolder.media.getTag();
				if (ringtone != null && ringtone.isActive()) {
					AudioPlayer.stop();
				}
				ringtone = new RingtonesItem(fileHolder.media, fileHolder.progress, fileHolder.duration, fileHolder.folderView, position);
				fileHolder.media.setTag(ringtone);
			}
		} else if (ButtonItem.isMatchingViewType(type)) {
			((ButtonItem) object).bindViewHolder(holder.button, position);
		} else if (type == VIEW_TYPE_OVERFLOW) {
			((OverflowScrollItem) object).bindViewHolder(holder.overflowScroll, this);
		} else if (type == VIEW_TYPE_OVERFLOW_MORE) {
			((OverflowMoreCard) object).bindViewHolder(holder.overflowMore, position);
		} else if (type == VIEW_TYPE_OVERFLOW+2) {
			((SectionPromo) object).bindViewHolder(holder.promo, position);
		}

		// Runs within the last five rows while not loading (for example, 40 items means positions
		// 35 and up). It either performs the pending browsing-limit check or prefetches the next
		// page. An error row waits for its retry instead.
		if ((position >= items.size() - 5) && !loading && !hasError) {
			// A pending limit check takes priority over prefetching and runs only once;
			// PrefetchIfUnlimited then prefetches only when the result reports unlimited browsing.
			if (browsingLimitCallback != null) {
				browsingLimitCallback.onLimitChecked(new PrefetchIfUnlimited(this));
				browsingLimitCallback = null;
			} else {
				if (hasMore && listener != null) {
					listener.onPrefetch();
				}
			}
		}	
	}

	public SectionPromo promo;

	/**
	 * Applies one loaded page on the UI thread. An empty list first gets its leading rows: promo,
	 * family buttons and, in apps_and_games, the ad block. A non-empty list is first stripped of
	 * its end rows and of the buttons after a section spacer. Each response item then adds a
	 * header with previews, a scroller or buttons, and the list ends with an optional loading row
	 * and a spacer.
	 */
	public static class PageUpdate implements Runnable {
		final SectionAdapter adapter;
		final SectionResponse response;
		final Bundle bundle;
	
		public PageUpdate(SectionAdapter adapter, SectionResponse response,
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
				pageNum = adapter.arguments.getInt("page_num", 0);
				// Each page that has arguments replaces the pending limit check, so only the
				// latest page's check can run.
				adapter.browsingLimitCallback = Premium.getBrowsingLimit(
						adapter.host, pageNum);
				if (pageNum == 1) {
					adapter.timestamp = adapter.arguments.getInt("timestamp",
							-1);
				}
			}
			// An empty list means this is the first page after a reset, so the leading rows are
			// built.
			if (adapter.items.size() == 0) {
				if (adapter.sectionId.equals("apps_and_games") && pageNum == 1) {
					adapter.promo = new SectionPromo(adapter.host
							.getApplicationContext());
					adapter.items.add(adapter.promo);
				}
				String[] families = LinksBackend
						.getSectionFamilies(adapter.sectionId);
				// Several families get one button each. A single family gets four buttons, for
				// sort -1, POPULAR, NEWEST and FEATURED. No families gets no buttons.
				if (families.length > 1) {
					for (String family : families) {
						adapter.items.add(new ButtonItem(family));
					}
				} else if (families.length > 0) {
					adapter.items.add(new ButtonItem(families[0], -1));
					adapter.items.add(new ButtonItem(families[0], Sort.POPULAR));
					adapter.items.add(new ButtonItem(families[0], Sort.NEWEST));
					adapter.items.add(new ButtonItem(families[0], Sort.FEATURED));
				}
				// In apps_and_games the ad block comes right after the buttons; other sections
				// place it among the response items below.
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
				// Marks the end of the leading rows. YoutubeUpdate inserts its music and video rows
				// at this index.
				adapter.insertIndex = adapter.items.size();
			} else {
				// Spacer and LoadingItem rows are dropped so that the new rows follow the real
				// content and a fresh end is added below. Button rows after a section spacer are
				// dropped as well.
				List<Object> filtered = new ArrayList<Object>();
				boolean afterSectionSpacer = false;
				for (Object row : adapter.items) {
					if ((row instanceof Spacer) || (row instanceof LoadingItem)) {
						continue;
					} else if (row instanceof SectionSpacer) {
						afterSectionSpacer = true;
						continue;
					}
					// we don't show the first button filters again
					if ((row instanceof ButtonItem) && afterSectionSpacer) {
						continue;
					}
					filtered.add(row);
				}
				adapter.items = filtered;
			}
			if (adapter.response.items != null) {
				for (Item item : adapter.response.items) {
					// For a SectionItem, the ad block goes in before the first non-sticky one. For
					// other items it goes in when sectionCount is 1. For example, with items A and
					// B on the first page, A is added at count 0, the count becomes 1, and the ads
					// land between A and B.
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
						// Ringtones sections show a row of file previews and a more card; other
						// sections show a horizontal scroller.
						int numItems = 1;
						GalleryFolder folder = (GalleryFolder) item;
						adapter.items.add(new HeaderItem(folder));
						if (adapter.sectionId.equals("ringtones")) {
							// The per-row count for the family, widened to the maximum when the
							// family shows one per row. With a count of 3, at most three
							// FileCardItems are added.
							numItems = FileCardItem
									.getSectionItemPerRow(folder.family);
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
						// Groups of unknown families are skipped. A known family gets a header
						// named by its family_ string resource, one button per folder and a
						// closing button with sort -1.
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
					// Counted for every item, including skipped groups.
					++adapter.sectionCount;
				}
			}
			adapter.hasMore = adapter.response.has_more;
			// A pending limit check hides the loading row, and the check decides on prefetching
			// later, in onBindViewHolder.
			if (adapter.browsingLimitCallback != null) {
				adapter.hasMore = false;
			}
			if (adapter.hasMore) {
				adapter.items.add(new LoadingItem());
			}
			adapter.items.add(new Spacer());
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * For the music_and_videos section, inserts a header and a scroller for each video collection
	 * at insertIndex, once per reset. Each pair goes in at the same index, so the last collection
	 * in the response ends up first. If the list is empty nothing is inserted and the flag stays
	 * unset, so a later response can still be added.
	 */
	public static class YoutubeUpdate implements Runnable {
		final SectionAdapter adapter;
		final YoutubeResponse response;
	
		public YoutubeUpdate(SectionAdapter adapter, YoutubeResponse response) {
			this.adapter = adapter;
			this.response = response;
		}

		@Override
		public void run() {
			if (adapter.sectionId.equals("music_and_videos")
					&& response != null
					&& !adapter.musicHeadersAdded) {
				if (adapter.sectionId.equals("music_and_videos")) {
					if (adapter.items.size() > 0) {
						for (Item item : response.items) {
							GalleryCollection collection = (GalleryCollection) item;
							adapter.items.add(adapter.insertIndex,
									new HeaderItem(collection));
							adapter.items.add(
									adapter.insertIndex + 1,
									new OverflowScrollItem(adapter.host
											.getApplicationContext(), collection));
							adapter.musicHeadersAdded = true;
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	
	}

	/**
	 * For the music section, appends a header and the files of each music item once per reset,
	 * adding each item to sectionCount. Each item is cast to GalleryCollection, so the response
	 * must hold only collections.
	 */
	public static class MusicUpdate implements Runnable {
		final SectionAdapter adapter;
		final MusicResponse response;
	
		public MusicUpdate(SectionAdapter adapter, MusicResponse response) {
			this.adapter = adapter;
			this.response = response;
		}

		@Override
		public void run() {
			if (adapter.sectionId.equals("music") && response != null
					&& !adapter.musicAdded) {
				for (Item item : response.items) {
					adapter.items.add(new HeaderItem(item.name));
					if (adapter.sectionId.equals("music")) {
						for (File file : ((GalleryCollection) item).files) {
							adapter.items.add(new FileCardItem(file, true));
						}
					}

					adapter.musicAdded = true;
					++adapter.sectionCount;	
				}
			}
		
			adapter.notifyDataSetChanged();		
		}
	
	}

	/**
	 * Handles the browsing-limit result and prefetches only when it reports unlimited browsing.
	 */
	static class PrefetchIfUnlimited implements Premium.Callback {
		final SectionAdapter adapter;
	
		PrefetchIfUnlimited(SectionAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public final void onResult(boolean enabled, boolean unlimited) {
			if (unlimited && adapter.listener != null) {
				adapter.listener.onPrefetch();
			}
		}
		
	}
}
