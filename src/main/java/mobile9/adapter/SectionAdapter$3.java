package mobile9.adapter;

import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.Item;
import mobile9.backend.model.MusicResponse;

/**
 * Appends music collections, each header followed by all of its files as cards, once until reset.
 */
public class SectionAdapter$3 implements Runnable {
	final SectionAdapter adapter;
	final MusicResponse response;
	
	public SectionAdapter$3(SectionAdapter adapter, MusicResponse response) {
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
					// Every item is cast to GalleryCollection. Any other Item type throws
					// ClassCastException.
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
