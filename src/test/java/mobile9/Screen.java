package mobile9;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** What a user sees: runs the main looper while background work finishes, and reads the visible text. */
public final class Screen {
	private Screen() {
	}

	/** Runs the main looper until the condition holds or 30 s pass; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** The dialog on top of the screen, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The text of each shown view of the activity, top to bottom, then left to right. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The text of each shown view under root, top to bottom, then left to right. */
	public static List<String> texts(View root) {
		List<View> views = new ArrayList<>();
		collect(root, views);
		views.sort((a, b) -> {
			int[] pa = new int[2];
			int[] pb = new int[2];
			a.getLocationOnScreen(pa);
			b.getLocationOnScreen(pb);
			return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
		});
		List<String> texts = new ArrayList<>();
		for (View view : views) {
			texts.add(((TextView) view).getText().toString());
		}
		return texts;
	}

	private static void collect(View view, List<View> views) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			views.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), views);
			}
		}
	}

	/** What the WebView does with the page it was sent to: fetches it with its headers and cookies, keeps the page's cookies and finishes it. */
	public static String load(WebView web) throws Exception {
		ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url.replaceFirst("^https:", "http:")).openConnection();
		String cookies = CookieManager.getInstance().getCookie(url);
		if (cookies != null) {
			c.setRequestProperty("Cookie", cookies);
		}
		Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
		if (headers != null) {
			headers.forEach(c::setRequestProperty);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		c.getHeaderFields().forEach((name, values) -> values.forEach(v -> {
			if ("Set-Cookie".equalsIgnoreCase(name)) {
				CookieManager.getInstance().setCookie(url, v);
			}
		}));
		shadow.getWebViewClient().onPageFinished(web, url);
		return out.toString("UTF-8");
	}
}
