/*
 * Turns a video-chart reply into a YoutubeResponse through a custom Gson deserializer. When the
 * JSON is an array, each element is mapped into a GalleryFile, and all files are gathered into one
 * GalleryCollection named from a string resource. The response then carries those files plus that
 * single collection, with has_more false. Any other JSON shape is parsed as a plain
 * YoutubeResponse.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile9.R;
import mobile9.core.App;
import mobile9.util.ResourcesUtil;

public class YoutubeResponse extends GalleryCollectionsResponse {
	public Item[] items;
	public boolean has_more;

	public static class Deserializer implements JsonDeserializer<YoutubeResponse> {

		@Override
		public YoutubeResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
			final Gson gson = new Gson();
			JsonArray jsonArray;
			// A JSON array is read as the video chart; any other shape is handed to the plain
			// YoutubeResponse parse (status and messages only).
			try {
				jsonArray = (JsonArray) json;
			} catch(ClassCastException e) {
				return gson.fromJson(json, YoutubeResponse.class);
			}

			YoutubeResponse response = new YoutubeResponse();
			List<Object> collectionsList = new ArrayList<Object>();
			List<JsonElement> filesList = new ArrayList<JsonElement>();

			GalleryCollection collection = new GalleryCollection();
			collection.name = ResourcesUtil.getString(R.string.youtube_video_chart);

			// Each array element must be a JSON object. The keys id, share_url, url, title,
			// description and source are read unconditionally, while thumbnail and category are
			// skipped when they hold JSON null.
			for(int i=0; i<jsonArray.size(); i++) {
				JsonObject jsonFile = (JsonObject) jsonArray.get(i);
				// fake object
				GalleryFile file = new GalleryFile();
				FileLinks links = new FileLinks();
				file.lbf_id = jsonFile.get("id").getAsString();
				links.share = jsonFile.get("share_url").getAsString();
				// The same url feeds both the download and media links, so playback and download
				// point at one address.
				links.download = jsonFile.get("url").getAsString();
				links.media = jsonFile.get("url").getAsString();
				file.links = links;
				file.family = "videos";
				if (!(jsonFile.get("thumbnail") instanceof JsonNull)) // sometimes thumbnail is null
					file.thumb = jsonFile.get("thumbnail").getAsString();
				file.name = jsonFile.get("title").getAsString();
				file.description = jsonFile.get("description").getAsString();
				if (!(jsonFile.get("category") instanceof JsonNull))
					file.category = jsonFile.get("category").getAsString();
				file.ext = "mp4";
				file.source = jsonFile.get("source").getAsString();
				filesList.add(gson.toJsonTree(file));
			}

			collection.family = "videos";
			// Files are collected as JSON trees and parsed back with the app's Gson. The
			// collection is round-tripped the same way into a fresh GalleryCollection before it is
			// listed.
			collection.files = App.getGson().fromJson(filesList.toString(), GalleryFile[].class);
			collectionsList.add(gson.fromJson(App.getGson().toJson(collection), GalleryCollection.class));
			// assign response
			response.files = collection.files;
			response.items = collectionsList.toArray(new Item[collectionsList.size()]);
			response.has_more = false;

			return response;
		}
	}
}
