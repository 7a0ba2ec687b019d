/*
 * Measures the display's pixel size and caches it in static fields, so measure must run before
 * getWidth or getHeight return anything but zero. It starts from the DisplayMetrics size, then on
 * newer platforms asks for the full physical size through reflection, keeping the metrics values
 * if that call fails.
 */
package mobile9.common;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;

public class ScreenSize {
	private static int width;
	private static int height;
	
	public static void measure(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		// From API 17, getRealSize fills a Point with the full display size. Because it is called
		// through reflection, any failure is swallowed and the metrics size stays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Point point = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
				width = point.x;
				height = point.y;
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// From API 14 to 16, getRawWidth and getRawHeight supply the raw size. An exception
			// skips whichever assignments have not run yet.
			try {
				width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
			}
		}
		
		// The locals shadow the static fields, so the statics change only here, once the best
		// available size is known.
		ScreenSize.width = width;
		ScreenSize.height = height;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}
}
