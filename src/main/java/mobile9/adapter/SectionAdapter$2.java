package mobile9.adapter;

import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.Item;
import mobile9.backend.model.YoutubeResponse;

/**
 * Inserts YouTube collections at insertIndex for music_and_videos, once until reset.
 */
public class SectionAdapter$2 implements Runnable {
	final SectionAdapter adapter;
	final YoutubeResponse response;
	
	public SectionAdapter$2(SectionAdapter adapter, YoutubeResponse response) {
		this.adapter = adapter;
		this.response = response;
	}

	@Override
	public void run() {
		if (adapter.sectionId.equals("music_and_videos")
				&& response != null
				&& !adapter.musicHeadersAdded) {
			if (adapter.sectionId.equals("music_and_videos")) {
				// Nothing is added to an empty list, and the flag stays false, so a later call can
				// still add the rows.
				if (adapter.items.size() > 0) {
					for (Item item : response.items) {
						GalleryCollection collection = (GalleryCollection) item;
						// Each collection goes in at the same index, so the collections end up in
						// reverse order.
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
