/*
 * Supplies one horizontal row of file cards, optionally followed by a "more" card that leads to
 * the collection, folder or topic the files came from. The constructors cap the file cards first,
 * then append the more card, so it always comes last. View types come from the items: 1 for the
 * more card, 2 for a button, and for file cards whatever FileCardItem reports. onClick reads the
 * position from the tapped view's tag and tells the Listener which model was tapped.
 */
package mobile9.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.SectionHorizontalScrollViewHolder;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GalleryTopic;

public class OverflowScrollAdapter extends RecyclerView.Adapter implements
	View.OnClickListener {

	private Listener listener;
	private List<Object> items = new ArrayList<>();

	public interface Listener {
		void onFileClicked(File file);
		void onCollectionClicked(GalleryCollection col);
		void onFolderClicked(GalleryFolder folder);
		void onTopicClicked(GalleryTopic topic);
		void onButtonClicked(String familyId, Category category);
	}

	/**
	 * Returns null for positions at or past the end, so binding and clicks skip stale positions.
	 */
	private Object getItemAt(int position) {
		final int size = items.size();
		if (size > 0 && position < size) {
			return items.get(position);
		}
		return null;
	}

	/**
	 * Shared by the public constructors to store the listener before any items are added.
	 */
	private OverflowScrollAdapter(Listener listener) {
		this.listener = listener;
	}

	public OverflowScrollAdapter(Listener listener, File[] files) {
		this(listener);
		// Caps the row at 6 cards when the first file isTorvito, otherwise at 5. For example, 12
		// files give 5 cards. An empty array gives none.
		final int maxCards = files.length > 0 && files[0].isTorvito() ? 6 : 5;
		for (File file : files) {
			items.add(new FileCardItem(file));
			// Checked after adding, so the row holds exactly maxCards cards when enough files exist.
			if (items.size() >= maxCards) {
				break;
			}
		}
	}

	public OverflowScrollAdapter(Listener listener, GalleryCollection collection) {
		this(listener, collection.files);
		// Appended after the capped file cards, so 12 files give five file cards plus this card,
		// six items in all.
		items.add(new OverflowMoreCard(collection));
	}

	public OverflowScrollAdapter(Listener listener, GalleryFolder folder) {
		this(listener, folder.files);
		items.add(new OverflowMoreCard(folder));
	}

	public OverflowScrollAdapter(Listener listener, GalleryTopic topic) {
		this(listener, topic.files);
		items.add(new OverflowMoreCard(topic));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = 0;
		// Type 1 is checked first, then any type FileCardItem accepts, then type 2 for a button.
		if (viewType == 1) {
			layout = R.layout.cell_overflow_more_card;
		} else if (FileCardItem.isMatchingViewType(viewType)) {
			layout = FileCardItem.getOverflowLayout(viewType);
		} else if (viewType == 2) {
			layout = R.layout.cell_button;
		}

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(layout, parent, false);
		SectionHorizontalScrollViewHolder viewHolder = new SectionHorizontalScrollViewHolder(view);

		// Each tap view is present only in the layout that holds it, so only those views get the
		// click listener.
		if (viewHolder.fileCard.tapView != null) {
			viewHolder.fileCard.tapView.setOnClickListener(this);
		}
		if (viewHolder.overflowMore.tapView != null) {
			viewHolder.overflowMore.tapView.setOnClickListener(this);
		}
		if (viewHolder.button.tapView != null) {
			viewHolder.button.tapView.setOnClickListener(this);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		SectionHorizontalScrollViewHolder viewHolder = (SectionHorizontalScrollViewHolder) holder;
		Object baseItem = getItemAt(position);
		if (baseItem != null) {
			final int viewType = getItemViewType(position);
			if (viewType == 1) {
				OverflowMoreCard item = (OverflowMoreCard) baseItem;
				item.bindViewHolder(viewHolder.overflowMore, position);
			} else if (FileCardItem.isMatchingViewType(viewType)) {
				FileCardItem item = (FileCardItem) baseItem;
				// The view type is passed back so the file card can bind for the same layout it
				// chose.
				item.bindViewHolder(viewHolder.fileCard, position, viewType);
			} else if (viewType == 2) {
				ButtonItem item = (ButtonItem) baseItem;
				item.bindViewHolder(viewHolder.button, position);
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItemAt(position);
		if (item != null) {
			if (item instanceof OverflowMoreCard) {
				return 1;
			} else if (item instanceof FileCardItem) {
				// Each file card chooses its own type number, and that same number later selects
				// its layout.
				return ((FileCardItem) item).getSectionCardType();
			} else if (item instanceof ButtonItem) {
				return 2;
			}
		}
		return super.getItemViewType(position);
	}

	@Override
	public void onClick(View v) {
		// Clicks are dropped when no listener is set.
		if (listener == null) return;

		switch (v.getId()) {
			case R.id.tap:
				final Object baseItem = getItemAt((int) v.getTag());
				if (baseItem != null) {
					if (baseItem instanceof FileCardItem) {
						FileCardItem item = (FileCardItem) baseItem;
						listener.onFileClicked(item.getFile());
						break;
					} else if (baseItem instanceof OverflowMoreCard) {
						OverflowMoreCard item = (OverflowMoreCard) baseItem;
						GalleryCollection collection = item.getCollection();
						if (collection != null) {
							listener.onCollectionClicked(collection);
							break;
						}
						GalleryFolder folder = item.getFolder();
						if (folder != null) {
							listener.onFolderClicked(folder);
							break;
						}
						GalleryTopic topic = item.getTopic();
						if (topic != null) {
							listener.onTopicClicked(topic);
							break;
						}
					} else if (baseItem instanceof ButtonItem) {
						ButtonItem item = (ButtonItem) baseItem;
						listener.onButtonClicked(item.getFamilyId(), item.getCategory());
						break;
					}
				}
				break;
		}
	}

}
