/*
 * Fetches one of two charts, the video chart and the music chart, using a per-name ChartTable row
 * as a cache. fetchChart returns the stored JSON when it is under 30 minutes old or the device is
 * offline. Otherwise it requests the chart over HTTP and parses it. On a successful parse it
 * writes the raw body and the current timestamp back to the row. Names must equal
 * getYoutubeChartName() or getMusicChartName(), since every branch compares against those resource
 * strings.
 */
package mobile9.backend;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;

import mobile9.R;
import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.Response;
import mobile9.backend.model.YoutubeResponse;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.ChartTable;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class ChartBackend {
    private static ChartBackend instance;

    public static ChartBackend getInstance() {
        if (instance == null) instance = new ChartBackend();
        return instance;
    }

    /**
     * Runs a database lookup and possibly an HTTP request before returning; the Result carries
     * either the parsed Response or the error from the request.
     */
    public static Result fetchChart(final String chartName) {
        ChartTable chartTable = Select.from(ChartTable.class)
                .where(Condition
                        .prop("name").eq(chartName)
                )
                .first();

        Response response = null;
        // No cached row yet: an empty row is saved now so a later successful fetch can fill it.
        // This path always goes to the network.
        if (chartTable == null) {
            chartTable = new ChartTable();
            chartTable.setName(chartName);
            chartTable.save();
        } else {
            Calendar calendar = Utils.getCalendarFromSeconds(chartTable.getTimestamp());
            // 1800 seconds is 30 minutes; data stored at 12:00:00 counts as expired only after
            // 12:30:00.
            calendar.add(Calendar.SECOND, 1800);
            boolean isExpired = Calendar.getInstance().after(calendar);

            // Cached data is used when it is still fresh, or at any age when there is no network.
            if (!Utils.isNetworkConnected() || !isExpired) {
                try {
                    if (chartName.equals(getYoutubeChartName())) {
                        response = App.getGson().fromJson(chartTable.getJsonData(), YoutubeResponse.class);
                    } else if (chartName.equals(getMusicChartName())) {
                        response = App.getGson().fromJson(chartTable.getJsonData(), MusicResponse.class);
                    }
                } catch (JsonSyntaxException ignored) {
                }

                // A parse failure or an unrecognized name leaves response null, so control falls
                // through to a network fetch.
                if (response != null) {
                    return new Result(null, response, null);
                }
            }
        }

        // The base URL and query parameters are chosen by chart name; a name matching neither
        // chart gives a null base URL and no parameters.
        Result result = Http
                .newRequest()
                .setUrl(LinksBackend.buildUrl(
                        chartName.equals(getYoutubeChartName())
                                ? "https://www.charts.example/video_api/"
                                : chartName.equals(getMusicChartName())
                                ? "https://www.charts.example/browse/"
                                : null,
                        new HashMap<String, String>() {{
                            if (chartName.equals(getYoutubeChartName())) {
                                put("op", "top");
                                put("rco", Config.getCountryCode());
                            } else if (chartName.equals(getMusicChartName())) {
                                put("op", "get_lazysong_json");
                                put("view", "json");
                            }
                        }}
                ))
                .setTag(String.format("lazybox_backend.%s", chartName))
                .execute();
        if (result.isSuccess()) {
            String responseData = (String) result.data;

            try {
                if (chartName.equals(getYoutubeChartName())) {
                    response = App.getGson().fromJson(responseData, YoutubeResponse.class);
                } else if (chartName.equals(getMusicChartName())) {
                    // The music response is parsed through a lenient JsonReader, which accepts
                    // JSON that strict Gson parsing would reject.
                    JsonReader reader = new JsonReader(new StringReader(responseData));
                    reader.setLenient(true);
                    response = App.getGson().fromJson(reader, MusicResponse.class);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // The cache is overwritten only after a successful parse, so a bad body never replaces
            // good stored data.
            if (response != null) {
                chartTable.setJsonData(responseData);
                chartTable.setTimestamp(Utils.getCurrentTimestamp());
                chartTable.save();

                return new Result(null, response, null);
            }
            // The HTTP call succeeded but the body could not be turned into a chart.
            return new Result(mobile9.core.Error.DATA);
        }

        // A network failure is returned as is, even when older cached data exists for an expired
        // chart.
        return result;
    }

    public static String getYoutubeChartName() {
        return ResourcesUtil.getString(R.string.youtube_video_chart);
    }

    public static String getMusicChartName() {
        // Lowercased, so the value compared in fetchChart is the lowercase form of the resource
        // string.
        return ResourcesUtil.getString(R.string.music_chart).toLowerCase();
    }
}
