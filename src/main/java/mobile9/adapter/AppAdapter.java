/*
 * Lists the device's launchable apps in name order, with search and single selection reported to a
 * Listener. loadApps fills a static list shared by every instance. It first tries a JSON array
 * stored in the default SharedPreferences under "installed_apps". When that is absent or
 * unparseable, it queries the PackageManager for launcher activities, saves each icon as a PNG in
 * the cache directory and writes the array back. filter narrows the static list by name into this
 * adapter's items. clearCache drops both the preference entry and the static list, so the next
 * load queries the system again.
 */
package mobile9.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile9.R;
import mobile9.adapter.holder.AppViewHolder;
import mobile9.adapter.model.AppItem;
import mobile9.adapter.model.AppItemCache;
import mobile9.core.App;
import mobile9.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class AppAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	private Context context;
	public Listener listener;
	private SharedPreferences preferences;

	/**
	 * Shared by all instances; assigned only inside the main-looper Runnable in loadApps. Null
	 * means not loaded yet, which makes filter return early.
	 */
	private static List<AppItem> cachedApps;
	public List<AppItem> items = new ArrayList<>();
	/**
	 * -1 means nothing is selected; filter resets it and onClick sets it from the tapped view's
	 * tag.
	 */
	private int selectedPosition = -1;

	public AppAdapter(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public static void clearCache(Context context) {
		// Icon files already on disk are kept until the next rebuild deletes them.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("installed_apps").apply();
		cachedApps = null;
	}

	/**
	 * Sources are tried in order: the static list, then the preference JSON, then a PackageManager
	 * query. A rebuilt list is handed over on the main looper, so the call may come from a worker
	 * thread.
	 */
	public final void loadApps() {

		List<AppItem> loaded = cachedApps;
		// An empty static list counts as not loaded, so a load that found no apps is tried again
		// on every call.
		if ( loaded == null || loaded.isEmpty() ) {
			loaded = new ArrayList<>();
			String installedApps = this.preferences.getString("installed_apps", null);
			JSONArray apps = null;
			if ( installedApps != null ) {
				try {
					// Malformed JSON leaves apps null, which sends the code into the rebuild
					// below.
					apps = new JSONArray(installedApps);
				} catch ( JSONException ignored ) {
				}
			}

			if ( apps == null ) {
				// upon unsuccessful loading of the cache data, try to re-make it now
				PackageManager pm = this.context.getPackageManager();
				Intent main = new Intent(Intent.ACTION_MAIN, null);
				main.addCategory(Intent.CATEGORY_LAUNCHER);
				File cacheDir = new File(this.context.getCacheDir(), "installed_apps");

				if ( cacheDir.exists() ) {
					if ( cacheDir.isDirectory() ) {
						// clean previously cached icons
						for ( File cachedAppIcon : cacheDir.listFiles() ) {
							cachedAppIcon.delete();
						}
					} else {
						// a plain file is in the way, remove it
						cacheDir.delete();
					}
				}

				cacheDir.mkdirs();
				// One entry per launcher activity, so a package with two launcher activities
				// appears twice, both with the package-level icon.
				List<ResolveInfo> activities = pm.queryIntentActivities(main, 0);

				apps = new JSONArray();
				for ( ResolveInfo info : activities ) {
					ActivityInfo activity = info.activityInfo;

					AppItemCache cache = new AppItemCache();
					cache.packageName = activity.applicationInfo.packageName;
					cache.appName = info.loadLabel(pm).toString();
					cache.className = activity.name;

					Drawable appIcon = null;
					try {
						// A missing package leaves appIcon null, and the entry is saved without an
						// icon path.
						appIcon = pm.getApplicationIcon(cache.packageName);
					} catch ( PackageManager.NameNotFoundException ignored ) {
					}

					if ( appIcon != null ) {
						Bitmap bmp;
						if ( appIcon instanceof BitmapDrawable ) {
							bmp = ((BitmapDrawable) appIcon).getBitmap();
						} else {
							// For example, a drawable that reports -1 x -1 is drawn into a square
							// bitmap of launcher icon size.
							int width = appIcon.getIntrinsicWidth();
							int height = appIcon.getIntrinsicHeight();
							int iconSize = Utils.getLauncherIconSize();
							// drawables without an intrinsic size report a non-positive one
							if ( width <= 0 ) {
								width = iconSize;
							}
							if ( height <= 0 ) {
								height = iconSize;
							}
							bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bmp);
							appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							appIcon.draw(canvas);
						}

						File iconFile = new File(cacheDir, cache.className + ".png");
						try {
							FileOutputStream fos = new FileOutputStream(iconFile);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
							fos.close();
							// The path is recorded only after the PNG is written; after an
							// IOException the entry is kept without an icon.
							cache.appIcon = iconFile.getAbsolutePath();
						} catch ( IOException ignored ) {
						}
					}

					// Each array element is itself a JSON string, which is why the reading loop
					// uses getString.
					apps.put(App.getGson().toJson(cache, AppItemCache.class));
				}
				this.preferences.edit().putString("installed_apps", apps.toString()).apply();
			}

			// build app models using cached data
			for ( int i = 0; i < apps.length(); i++ ) {
				try {
					// Entries that cannot be read are skipped rather than ending the load.
					AppItemCache cache = App.getGson().fromJson(apps.getString(i), AppItemCache.class);
					loaded.add(new AppItem(cache));
				} catch ( JSONException ignored ) {
				}
			}
		}

		final List<AppItem> list = loaded;
		// The handoff is posted to the main looper even when the list came from the static cache,
		// so the items update arrives a little later, not during this call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cachedApps = list;
				// items and cachedApps are now the same list, so sortItems also sorts the shared
				// static list.
				AppAdapter.this.items = cachedApps;
				sortItems();
				AppAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public synchronized final void filter(String query) {

		if ( cachedApps == null ) {
			// not yet loaded
			return;
		}

		this.selectedPosition = -1;

		if ( this.listener != null ) {
			this.listener.onReset();
		}
		// An empty query goes back to the full list through loadApps, which posts the change;
		// until it runs, items still holds the filtered list.
		if ( query.isEmpty() ) {
			// restore default set of apps
			loadApps();
			return;
		}

		// create a copy from the main group filtered by query
		List<AppItem> collection = new ArrayList<>();
		for ( AppItem item : cachedApps ) {
			// Case-insensitive substring match on the label; "mai" matches "Gmail".
			if ( item.getAppName().toLowerCase().contains(query.toLowerCase()) ) {
				collection.add(item);
			}
		}

		// set temporary list as a main collection of items
		this.items = collection;
		sortItems();
		notifyDataSetChanged();
	}

	private synchronized void sortItems() {

		Collections.sort(this.items, new Comparator<AppItem>() {
			@Override
			public int compare(AppItem a, AppItem b) {
				return a.getAppName().compareToIgnoreCase(b.getAppName());
			}
		});
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		AppViewHolder app = (AppViewHolder) holder;
		this.items.get(position).bindViewHolder(app.item, position, position == this.selectedPosition);

		if ( app.item.tapView != null ) {
			app.item.tapView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {

		if ( this.listener == null ) {
			return;
		}
		if ( view.getId() == R.id.tap ) {
			// decide what user has clicked and handle action
			this.selectedPosition = (int) view.getTag();
			AppItem clickedApp = this.items.get(this.selectedPosition);
			this.listener.onItemSelected(clickedApp);

			// A full refresh also redraws the cell that was selected before as unselected.
			notifyDataSetChanged();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_app,
				parent, false);
		// create and return holder
		return new AppViewHolder(rootView);
	}

	public static interface Listener {

		void onReset();

		void onItemSelected(AppItem app);
	}

}
