/*
 * Builds the rows for a TopicResponse on the main thread, appends them to the adapter's items and
 * then refreshes the list. The order is: suggestion buttons; the topic section, which is either a
 * blank message or a header plus files; each collection with its header and files; a header and
 * buttons for other galleries; and a final spacer. Ringtone, notification and music families get a
 * capped row of file cards followed by a more card, and other families get one horizontal
 * scroller. Music mode lists every topic file and adds no more card.
 */
package mobile9.adapter;

import mobile9.R;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.TopicBlank;
import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.TopicResponse;
import mobile9.util.ResourcesUtil;

public class TopicLoadTask implements Runnable
{
    final TopicAdapter adapter;
    final TopicResponse response;
    final String mode;

    public TopicLoadTask(TopicAdapter adapter, TopicResponse response, String mode)
    {
        this.adapter = adapter;
        this.response = response;
        this.mode = mode;
    }

    @Override
    public void run()
    {
        // With no topic, adapter.family keeps its earlier value, yet the topic and collection
        // sections below still call equals on it.
        if (response.topic != null)
            adapter.family = response.topic.family;
        if (response.suggestions != null && response.suggestions.length > 0) {
            for (GallerySuggestion suggestion: response.suggestions) {
                adapter.items.add(new ButtonItem(suggestion));
            }
        }
        if (response.topic != null && response.topic.files != null) {
            if(response.topic.files.length == 0) {
                // The first server message takes precedence over the default no_file text, and
                // messages must be non-null here.
                String message = response.messages.length > 0 ? response.messages[0] : ResourcesUtil.getString(R.string.no_file);
                adapter.items.add(new TopicBlank(message));
            } else {
                if(this.mode != null && this.mode.equals("music")) {
                    adapter.items.add(new HeaderItem(response.topic.name));
                } else{
                    adapter.items.add(new HeaderItem(response.topic));
                }
                if(adapter.family.equals("ringtones") || adapter.family.equals("notifications") || adapter.family.equals("music")) {
                    // The per-row limit depends on the family, and a limit of 1 is replaced by the
                    // maximum per row. For example, with a limit of 3 and 10 files, three cards
                    // are added, then a more card.
                    int sectionItemPerRow = FileCardItem.getSectionItemPerRow(adapter.family);
                    if (sectionItemPerRow == 1)
                        sectionItemPerRow = FileCardItem.getMaxItemPerRow();
                    int count = 0;
                    // Music mode lists every file; otherwise only one row is shown
                    for (File item : response.topic.files) {
                        if(mode != null && mode.equals("music")) {
                            adapter.items.add(new FileCardItem(item, true));
                        } else {
                            adapter.items.add(new FileCardItem(item));
                            // Because of the pre-increment, count is 1 after the first card, so at
                            // most sectionItemPerRow cards are added.
                            if(++count >= sectionItemPerRow) {
                                break;
                            }
                        }
                    }
                    if(mode == null || !mode.equals("music")) {
                        adapter.items.add(new OverflowMoreCard(this.response.topic));
                    }
                } else {
                    adapter.items.add(new OverflowScrollItem(adapter.context, response.topic));
                }
            }

        }
        if (response.collections != null && response.collections.length > 0) {
            GalleryCollection[] collections = response.collections;
            int collectionCount = collections.length;
            for (int index = 0; index < collectionCount; index++) {
                GalleryCollection collection = collections[index];
                this.adapter.items.add(new HeaderItem(collection));
                String family = collection.family;
                // A music page forces every collection into cards and uses the music row limit,
                // whatever the collection's own family is.
                if(family.equals("ringtones") || family.equals("notifications") || this.adapter.family.equals("music")) {
                    if(adapter.family.equals("music")) family = "music";
                    int sectionItemPerRow = FileCardItem.getSectionItemPerRow(family);
                    if (sectionItemPerRow == 1)
                        sectionItemPerRow = FileCardItem.getMaxItemPerRow();
                    int count = 0;
                    // collection.files must be non-null.
                    for (File item : collection.files) {
                        adapter.items.add(new FileCardItem(item));
                        if (++count >= sectionItemPerRow) {
                            break;
                        }
                    }
                    adapter.items.add(new OverflowMoreCard(collection));
                }else {
                    adapter.items.add(new OverflowScrollItem(adapter.context, collection));
                }
            }
        }
        if (response.families != null && response.families.length > 0) {
            // Needs adapter.tagResult, which is restored only from saved state, and inserts its
            // tag into the heading text.
            adapter.items.add(new HeaderItem(String.format(ResourcesUtil.getString(R.string.topic_in_other_gallery), adapter.tagResult.tag)));
            FamilyTopic[] families = response.families;
            int familyCount = families.length;
            for (int index = 0; index < familyCount; index++) {
                FamilyTopic family = families[index];
                adapter.items.add(new ButtonItem(family));
            }
        }
        // The spacer always ends the list. A full refresh is used because many rows may have been
        // appended at once.
        adapter.items.add(new Spacer());
        adapter.notifyDataSetChanged();
    }
}
