/*
 * An Application subclass that sets up process-wide services at startup and holds shared
 * singletons. onCreate stores the instance, initializes Config and the helper classes and SDKs,
 * and registers Crashlytics with Fabric last. getGson and getPicasso build their objects on first
 * use. shutdown tears the helpers down, unless restartApp has just set the restarting flag; in
 * that case it only clears the flag.
 */
package mobile9.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewConfiguration;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.security.ProviderInstaller;
import com.orm.SugarApp;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import mobile9.activity.MainActivity;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.FeedResponse;
import mobile9.backend.model.Member;
import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.MusicSearchResponse;
import mobile9.backend.model.SearchResponse;
import mobile9.backend.model.SectionResponse;
import mobile9.backend.model.YoutubeResponse;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.common.Thumb;
import mobile9.service.ClearService;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class App extends SugarApp {
	/**
	 * Each flavor flag compares the constant "apollo" with a flavor name, so all of them are
	 * false.
	 */
	public static final boolean debug = true;
	public static final boolean decoFlavor = "apollo".equals("deco");
	public static final boolean thorFlavor = "apollo".equals("thor");
	public static final boolean zeusFlavor = "apollo".equals("zeus");
	public static final boolean cronusFlavor = "apollo".equals("cronus");
	public static final boolean medusaFlavor = "apollo".equals("medusa");
	public static final boolean ninetyNineAppsFlavor = "apollo".equals("99apps");
	public static final boolean apptoidesFlavor = "apollo".equals("apptoides");
	
	/**
	 * Because debug is true, this is true, which in turn makes isPaidFlavor and isDebugOrDeco
	 * return true.
	 */
	public static final boolean anyFlavorBuild = ninetyNineAppsFlavor || apptoidesFlavor || medusaFlavor || debug;
	private static App instance;
	private static Gson gson;
	private static Picasso picasso;
	private static boolean restarting;

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is set first, since getInstance, shutdown and restartApp all read it.
		instance = this;
		Config.init(this);
		
		try {
			// Stetho is looked up by class name, so startup goes on when the library is absent;
			// any lookup or call failure is ignored.
			Class.forName("com.facebook.stetho.Stetho").getMethod("initializeWithDefaults", Context.class).invoke(null, this);
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
		}
		
	    Utils.setContext(this);
		Thumb.init(this);
		// Caches the display size that ScreenSize.getWidth and getHeight return later.
		ScreenSize.measure(this);
		Analytics.init(this);
		ResourcesUtil.init(this);
		Downloader.init(this);
		AudioPlayer.initialize(this);
		Ad.setAppContext(this);
		Premium.init(this);
		FacebookSdk.sdkInitialize(this);
		FirebaseApp.initializeApp(this);
		try {
			// Updates the security provider through Play services. Both failure types are logged
			// to Crashlytics and startup continues.
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException e) {
			Crashlytics.logException(e);
		} catch (GooglePlayServicesNotAvailableException e) {
			Crashlytics.logException(e);
		}

		try {
			// Uses reflection to force the hidden sHasPermanentMenuKey field of this context's
			// ViewConfiguration to false, so the platform treats the device as having no hardware
			// menu key. A missing field or denied access is ignored.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
		}

		// getInstance returns this, since instance was set at the start of onCreate.
		Fabric.with(getInstance(), new Crashlytics());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install loads the secondary dex files. It runs here, before onCreate, so
		// classes in those files are available from the start.
		android.support.multidex.MultiDex.install(this);
	}

	/**
	 * A call made right after restartApp only clears the flag and returns, so the restart keeps
	 * services running. Otherwise the helpers are torn down, with Downloader shut down only when
	 * nothing is downloading, and ClearService is started last.
	 */
	public static void shutdown() {
		if (restarting) {
			restarting = false;
			return;
		}
		if (!Downloader.isDownloading()) {
			Downloader.shutdown();
		}
		AudioPlayer.destroy();
		Premium.shutdown();
		LinksBackend.reset();
		MemberBackend.releaseListener();
		Http.reset();
		Ad.destroyAds();
		Intent service = new Intent(instance, ClearService.class);
		instance.startService(service);
	}

	public static Gson getGson() {
		if (gson == null) {
			// Built once with the custom adapters. Member gets both a deserializer and a
			// serializer.
			gson = new GsonBuilder().registerTypeAdapter(FeedResponse.class, new FeedResponse.Deserializer())
						.registerTypeAdapter(SectionResponse.class, new SectionResponse.Deserializer())
						.registerTypeAdapter(SearchResponse.class, new SearchResponse.Deserializer())
						.registerTypeAdapter(Member.class, new Member.Deserializer())
						.registerTypeAdapter(Member.class, new Member.Serializer())
						.registerTypeAdapter(YoutubeResponse.class, new YoutubeResponse.Deserializer())
						.registerTypeAdapter(MusicResponse.class, new MusicResponse.Deserializer())
						.registerTypeAdapter(MusicSearchResponse.class, new MusicSearchResponse.Deserializer())
						.create();
		}
		return gson;
	}

	/**
	 * Created on first use. The LruCache built from the app context is the in-memory image cache.
	 */
	public static Picasso getPicasso() {
		if (picasso == null) {
			// Assembles the image loader with the OkHttp downloader and a memory cache.
			picasso = new Picasso.Builder(getInstance()).downloader(new OkHttp3Downloader(getInstance())).memoryCache(new LruCache(instance)).build();
		}
		return picasso;
	}
	public static App getInstance() {
		return instance;
	}
	public static boolean getDecoFlavor() {
		return decoFlavor;
	}
    /**
     * Returns true whenever isPaidFlavor does, which includes every build with debug set.
     */
    public static boolean isDebugOrDeco() {
        return isPaidFlavor() || getDecoFlavor();
    }
    /**
     * anyFlavorBuild holds whenever debug is true, so this returns true in that case regardless of
     * flavor.
     */
    public static boolean isPaidFlavor() {
        return thorFlavor || zeusFlavor || medusaFlavor || cronusFlavor || anyFlavorBuild;
    }
	/**
	 * Sets restarting so that the next shutdown call is skipped, then relaunches MainActivity in a
	 * new task, clearing the existing activities.
	 */
	public static void restartApp() {		
		restarting = true;
		Intent intent = new Intent(instance, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		instance.startActivity(intent);
	}
}
