/*
 * Deletes cached rows older than a day from six local tables whenever the intent service handles
 * an intent; the intent's contents are never read. One cutoff is computed once and applied to
 * every table as a strict less-than on its timestamp column.
 */
package mobile9.service;

import android.app.IntentService;
import android.content.Intent;

import mobile9.database.CollectionTable;
import mobile9.database.FeedTable;
import mobile9.database.FileTable;
import mobile9.database.GalleryTable;
import mobile9.database.SectionTable;
import mobile9.database.TopicTable;
import mobile9.util.Utils;

public class ClearService extends IntentService {
	public ClearService() {
		super("clear_service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int timestamp = Utils.getCurrentTimestamp();
		// remove cached entries older than one day
		timestamp -= 86400;

		// Example: a current timestamp of 1,000,000 gives a cutoff of 913,600, so rows stamped
		// 913,599 or less go and a row stamped exactly 913,600 stays.
		FeedTable.deleteAll(FeedTable.class, "timestamp < ?", String.valueOf(timestamp));
		GalleryTable.deleteAll(GalleryTable.class, "timestamp < ?", String.valueOf(timestamp));
		TopicTable.deleteAll(TopicTable.class, "timestamp < ?", String.valueOf(timestamp));
		CollectionTable.deleteAll(CollectionTable.class, "timestamp < ?", String.valueOf(timestamp));
		FileTable.deleteAll(FileTable.class, "timestamp < ?", String.valueOf(timestamp));
		SectionTable.deleteAll(SectionTable.class, "timestamp < ?", String.valueOf(timestamp));
	}
}
