/*
 * Applies one loaded page of a gallery response to a GalleryAdapter. It resets the loading and
 * error flags and fetches a browsing limit check for the page. On page 1 it clears the duplicate
 * and overflow state, then appends category buttons and a few shuffled ads; on later pages it
 * first drops the previous trailing rows. It then appends a card for each file not yet seen, picks
 * a trailing row from hasMore and the adapter's options, adds a spacer, notifies the adapter and
 * reports any collection name.
 */
package mobile9.adapter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobile9.adapter.model.BlankItem;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.GallerySeeNewest;
import mobile9.adapter.model.LoadingItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.Category;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCategoryResponse;
import mobile9.backend.model.GalleryCollectionsResponse;
import mobile9.backend.model.MemberFavoritesResponse;
import mobile9.backend.model.Response;
import mobile9.common.Family;
import mobile9.common.Premium;
import mobile9.common.Sort;

/**
 * Rebuilds the adapter items from a loaded response.
 */
public class GalleryDataUpdater implements Runnable {
    final GalleryAdapter adapter;
    final Bundle args;
    final Response response;

    public GalleryDataUpdater(GalleryAdapter adapter, Bundle args, Response response) {
        this.adapter = adapter;
        this.args = args;
        this.response = response;
    }

    @Override
    public void run() {
        this.adapter.loading = false;
        this.adapter.errorShown = false;

        // Without extras the page counts as 1; with extras but no page_num it reads 0, which takes
        // the later-page branch.
        int page = 1;
        if (this.args != null) {
            page = this.args.getInt("page_num", 0);
            // The check is stored on the adapter, where a non-null value disables hasMore below
            // and is run once by onBindViewHolder.
            this.adapter.browsingLimitCallback = Premium.getBrowsingLimit(this.adapter
                    .activity, page);
        }

        // The response must be a MemberFavoritesResponse, since its files and has_more are read in
        // every case.
        MemberFavoritesResponse filesResponse = (MemberFavoritesResponse) this.response;
        String name = null;

        if (page == 1) {
            this.adapter.fileIds.clear();
            this.adapter.overflowCategories.clear();

            if (this.response instanceof GalleryCollectionsResponse) {
                GalleryCollectionsResponse response = (GalleryCollectionsResponse) this.response;
                name = response.name;
            }

            // Category buttons are built only on page 1 of an unfiltered legacy family category
            // listing.
            if (this.response instanceof GalleryCategoryResponse && Family.isLegacyFamily
                    (this.adapter.familyId) && this.adapter.unfiltered) {

                // Example: 6 categories give 3 buttons, 3 overflow categories and one see-other
                // button, 4 cells in all; 3 categories give 3 buttons and a blank pad; 4
                // categories give 4 buttons.
                int buttonLimit = 4;
                GalleryCategoryResponse response = (GalleryCategoryResponse) this.response;

                //replace the last button by "See other categories"
                if (response.categories.length > 4)
                    buttonLimit = 3;

                int nbButton = 0;
                for (Category category : response.categories) {
                    if (nbButton < buttonLimit) {
                        ButtonItem item = new ButtonItem(category, this.adapter.familyId);
                        this.adapter.items.add(item);
                        nbButton++;
                    } else {
                        this.adapter.overflowCategories.add(category);
                    }
                }
                if (response.categories.length > buttonLimit) {
                    ButtonItem item = new ButtonItem(ButtonItem.TYPE_CATEGORY, true);
                    this.adapter.items.add(item);
                    nbButton++;
                }
                // Pad an odd number of buttons with a blank cell.
                if (nbButton % 2 != 0)
                    adapter.items.add(new BlankItem());
            }

            // Page 1 only. At most getMaxItemPerRow ads are placed before the files. Arrays.asList
            // is backed by the array, so the shuffle also reorders filesResponse.torvito_ads.
            if (filesResponse.torvito_ads != null && filesResponse.torvito_ads.length > 0) {
                List<File> ads = Arrays.asList(filesResponse.torvito_ads);

                Collections.shuffle(ads);

                int injectCount = 0;

                for (File file : ads) {
                    this.adapter.items.add(new FileCardItem(file));

                    injectCount++;

                    if (injectCount >= FileCardItem.getMaxItemPerRow()) {
                        break;
                    }
                }
            }
        } else {
            // Later pages rebuild the list without spacer, loading and see-newest rows, so the new
            // files follow the previous ones and a fresh trailing row is chosen below.
            List<Object> newItems = new ArrayList<>();

            for (Object next : this.adapter.items)
                if (!(next instanceof Spacer) && !(next instanceof LoadingItem) && !(next
                        instanceof GallerySeeNewest))
                    newItems.add(next);

            this.adapter.items = newItems;
        }

        // Ads are not recorded in fileIds or fileCount. Example: a page of 20 files with 2 ids
        // already seen adds 18 cards and raises fileCount by 20.
        for (File next : filesResponse.files) {
            String fileId = next.getFileId();

            if (!this.adapter.fileIds.contains(fileId)) {
                this.adapter.items.add(new FileCardItem(next));
                this.adapter.fileIds.add(fileId);
            }

            ++this.adapter.fileCount;
        }

        this.adapter.hasMore = filesResponse.has_more;

        // A pending limit check replaces the loading row, so the next page depends on that check
        // instead of has_more.
        if (this.adapter.browsingLimitCallback != null)
            this.adapter.hasMore = false;

        // The see-newest row is added only when no more pages are expected, the view has no topic
        // or collection info, the sort is not NEWEST, at least one file was received and the
        // family is not manga.
        if (this.adapter.hasMore)
            this.adapter.items.add(new LoadingItem());
        else if (!this.adapter.hasTopicInfo && !this.adapter.hasCollectionInfo && this.adapter
                .sortType != Sort.NEWEST && this.adapter.fileCount > 0 && !this.adapter
                .familyId.equals("manga")) {
            this.adapter.items.add(new GallerySeeNewest());
            this.adapter.newestShown = true;
        }

        // The spacer always ends the list, and notifyDataSetChanged redraws everything because
        // rows may have been removed as well as added.
        this.adapter.items.add(new Spacer());
        this.adapter.notifyDataSetChanged();

        // The collection name, set only for a page-1 GalleryCollectionsResponse, is reported after
        // the list is refreshed.
        if (name != null && this.adapter.listener != null)
            this.adapter.listener.onCollectionName(name);
    }
}
