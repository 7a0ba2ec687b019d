/*
 * Works out how many pages a manga chapter has and lists its page URLs; page URLs are the base
 * string followed by the page number. findPage fetches candidate pages and steps up or down with a
 * small state machine until it settles on the last page that answers with an image type.
 * saveChapter can record that maximum in a chapter row and returns the URLs for pages 0 through
 * that maximum. All requests share one client with 120-second connect and read timeouts and carry
 * getTag, which needs file set beforehand.
 */
package mobile9.backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.MangaChapter;
import mobile9.core.Error;
import mobile9.core.Result;
import mobile9.database.MangaChapterTable;
import mobile9.util.Utils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MangaBackend {
    public Map<String, Integer> pageIndexes = new HashMap<>();
    public Map<Integer, MangaChapter> chapters = new HashMap<>();
    public String mangaId;
    public GalleryFile file;

    public OkHttpClient client;

    public MangaBackend(String mangaId) {
        this.mangaId = mangaId;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(120L, TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS)
                .build();
    }

    // Probes page URLs up and down to find the last page that exists
    public final Result findPage(String pageBase, int page, int state) {
        // Odd states follow a miss and even states a hit. States 5 and 6 step by 10, 3 and 4 by 5,
        // and 1 and 2 by 1. Starting at page 0 in state 0 with pages 0 to 16 present, the probes
        // go 0, 10, 20 (miss), 15, 16, 17 (miss) and return 16.
        while (true) {
            String imageUrl = pageUrl(pageBase, page);
            Request request = new Request.Builder()
                    .url(imageUrl)
                    .tag(getTag())
                    .build();
            Call call = client.newCall(request);
            String contentType = null;
            try {
                Response response = call.execute();
                // The header defaults to "", so any completed response leaves contentType
                // non-null. Only an IOException leaves it null, which becomes Error.NETWORK.
                contentType = response.header("Content-Type", "");
                response.close();
            } catch (IOException e) {
                // ignore
            }
            call.cancel();
            if (contentType == null) {
                return new Result(Error.NETWORK);
            }
            if (contentType.startsWith("image/") == false) {
                // Not an image. Failed request or missing image
                if (page == 0) {
                    return new Result(Error.DATA);
                }
                if ((state % 2) == 0) {
                    if (state <= 2) {
                        return new Result(null, --page); // Use last valid page
                    }
                    // After a miss while climbing by tens, this steps back half a jump and climbs
                    // by ones from there.
                    if (state == 6) {
                        page -= 5;
                        state = 3;
                    }
                    else {
                        page--;
                        state = 1;
                    }
                }
                else {
                    // While stepping down by ones, reaching a page ending in 1 returns the page
                    // below it without probing it.
                    if ((state == 1) && ((page % 10) == 1)) {
                        return new Result(null, --page);
                    }
                    if (((page % 10) == 0) || (state == 5)) {
                        page -= 10;
                        state = 5;
                    }
                    else {
                        page--;
                        state = 1;
                    }
                }
            }
            else {
                // The page is an image, so keep incrementing until it's not anymore
                if ((state % 2) == 1) {
                    if (state <= 1) {
                        return new Result(null, page); // Highest existing page found
                    }
                    if (state == 5) {
                        page += 5;
                        state = 4;
                    }
                    else {
                        page++;
                        state = 2;
                    }
                }
                else {
                    // While climbing by ones, a hit on a page ending in 9 returns that page
                    // without probing the next one.
                    if ((state == 2) && ((page % 10) == 9)) {
                        return new Result(null, page);
                    }
                    if (((page % 10) == 0) || (state == 6)) {
                        page += 10;
                        state = 6;
                    }
                    else {
                        page++;
                        state = 2;
                    }
                }
            }
        }
    }

    /**
     * With noCache false, the maximum page and the current timestamp are saved, creating a row
     * when table is null. A new row takes its manga id from file, so file must be set. The URL
     * list always covers pages 0 to maxPage inclusive, for example 17 URLs for maxPage 16.
     */
    public final Result saveChapter(String chapterId, String firstPage, int maxPage,
                              boolean noCache, MangaChapterTable table) {
        if (noCache == false) {
            if (table == null) {
                table = new MangaChapterTable();
                table.setMangaId(file.getFileId());
                table.setChapterId(chapterId);
            }
            table.setMaxPage(maxPage);
            table.setTimestamp(Utils.getCurrentTimestamp());
            table.save();
        }
        List<String> urls = new ArrayList<>();
        for (int i=0; i<=maxPage; i++) {
            urls.add(pageUrl(firstPage, i));
        }
        return new Result(null, urls);
    }

    private static String pageUrl(String base, int page) {
        // Plain concatenation with no padding, so page 7 of base "b/" is "b/7".
        return base + String.valueOf(page);
    }

    public final String getTag() {
        // Used as the request tag for every findPage call; throws if file has not been set.
        return String.format("manga_backend.%s", file.getFileId());
    }
}
