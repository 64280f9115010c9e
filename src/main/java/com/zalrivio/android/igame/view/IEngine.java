/*
 * Holds process-wide static state for the game UI: the activity, root view group, screen and
 * design ("projection") sizes, storage path, debug flags and an ad banner size. init fills most of
 * it. addView, removeView and backPressed rely on the activity and view group it stores. The
 * convertToUIFrame methods map design-space rectangles onto screen pixels and rotate them when
 * landscape is true. convertToUIFrame1 applies the same mapping at unit scale. setTouchSensitivity
 * tunes the touch movement threshold separately.
 */
package com.zalrivio.android.igame.view;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import com.zalrivio.android.client.RTS.RTSApplication;
import com.zalrivio.android.client.RTS.RTSGameActivity;
import com.zalrivio.android.igame.types.Point;
import com.zalrivio.android.igame.types.Rect;
import com.zalrivio.android.igame.utils.LogUtil;

import java.io.File;
import java.util.Locale;

public class IEngine {
	public static final String DEFAULT_CHARSET = "UTF-16LE";
	public static final String DEFAULT_FONT_NAME = "some";
	public static final float DEFAULT_FONT_SIZE = 10;

	public static RTSGameActivity activity;
	public static Application application;
	private static ViewGroup mainViewGroup;
	/**
	 * Set by init. It always ends with a path separator, so file names can be appended directly.
	 */
	public static String applicationFilesDir;
	/**
	 * Selects the rotated branch of the single-argument conversion overloads; init does not change
	 * it.
	 */
	public static boolean landscape;
	public static boolean isDebuggable;
	public static int screenWidth, screenHeight;

	public static float scaleDensity;

	/**
	 * The width of the designed screen size. This is used for scaling the UI
	 * and game data to the actual density.
	 */
	public static int projectionWidth;
	/**
	 * The height of the designed screen size. This is used for scaling the UI
	 * and game data to the actual density.
	 */
	public static int projectionHeight;
	public static boolean perspective;

	/**
	 * Defaults to 2; setTouchSensitivity replaces it with a value of at least 1.
	 */
	public static float MOVE_THRESHOLD = 2f;
	public static final int TIMER_INTERVAL = 25;

	public static void setScreenSize(int screenWidth2, int screenHeight2) {
		screenWidth = screenWidth2;
		screenHeight = screenHeight2;
	}

	public static void setTouchSensitivity(int sensitivity) {
		// Float arithmetic: sensitivity 50 gives 10, and sensitivity 3 gives 0.6, which the check
		// below raises to 1, as it does for zero or negative input.
		MOVE_THRESHOLD = 20f * sensitivity / 100;
		if (MOVE_THRESHOLD < 1) {
			MOVE_THRESHOLD = 1f;
		}
	}

	public static int admobWidth = 0, admobHeight = 0;

	public static boolean DEBUG_RESOURCE = false;
	public static boolean DEBUG_UI = false;
	public static boolean DEBUG_IO = false;
	public static boolean DEBUG_TOUCH = false;
	public static boolean DEBUG_OPENGL_DETAIL = false;
	
	/**
	 * Must be called before the view, back-press and conversion helpers, which read the activity,
	 * view group and sizes stored here.
	 */
	public static void init(RTSGameActivity activity, ViewGroup mainViewGroup, int projectionWidth, int projectionHeight) {
		IEngine.activity = activity;
		IEngine.application = RTSApplication.sharedApplication();
		IEngine.mainViewGroup = mainViewGroup;

		WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Only the scaled density comes from this display; the screen size is read from the
		// resource metrics further down.
		scaleDensity = dm.scaledDensity;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			applicationFilesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "Genesis" + File.separator;
		} else {
			applicationFilesDir = application.getFilesDir() + File.separator;
		}

		try {
			final PackageManager pm = application.getPackageManager();
			final ApplicationInfo ai = pm.getApplicationInfo(application.getPackageName(), 0);
			// If the lookup fails, isDebuggable keeps its previous value, which is false unless
			// set elsewhere.
			isDebuggable = 0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE);
		} catch (final NameNotFoundException e) {
			e.printStackTrace();
			Log.e("zalriVio", e.toString(), e);
		}

		IEngine.projectionWidth = projectionWidth;
		IEngine.projectionHeight = projectionHeight;
		DisplayMetrics metrics = application.getResources().getDisplayMetrics();
		// Overwrites any size given earlier to setScreenSize.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Pick the ad banner size matching the screen resolution
		if (screenWidth <= 800 && screenHeight == 480) {
			admobWidth = 480;
			admobHeight = 75;
		} else if (screenWidth == 1280 && screenHeight == 752) {
			admobWidth = 320;
			admobHeight = 50;
		} else if (screenWidth == 1280 && screenHeight == 800
				|| screenWidth == 1280 && screenHeight == 720) {
			admobWidth = 640;
			admobHeight = 100;
		} else if (screenWidth == 1196 && screenHeight == 720) {
			admobWidth = 640;
			admobHeight = 100;
		} else if (screenWidth <= 320 && screenHeight == 240) {
			admobWidth = 240;
			admobHeight = 37;
		} else if (screenWidth <= 960 && screenHeight == 540) {
			admobWidth = 480;
			admobHeight = 85;
		} else if (screenWidth <= 854 && screenHeight == 480) {
			admobWidth = 480;
			admobHeight = 85;
		} else {
			// Any unmatched resolution, for example 1080x1920, falls back to 320x50.
			admobWidth = 320;
			admobHeight = 50;
		}
	}

	public static void addView(View view, LayoutParams params) {
		if (view != null) {
			// Null views are ignored. A NullPointerException follows if init has not stored a view
			// group.
			mainViewGroup.addView(view, params);
		}
	}

	public static void removeView(View view) {
		if (view != null) {
			mainViewGroup.removeView(view);
		}
	}

	public static void backPressed() {
		activity.onBackPressed();
	}

	public static Rect convertToUIFrame(Rect rect) {
		return convertToUIFrame(rect, IEngine.projectionWidth, IEngine.projectionHeight, landscape);
	}

	/**
	 * Scales design coordinates to pixels. In portrait, projection 480x800 on a 720x1200 screen
	 * gives rates of 1.5, so (10,20,100,50) becomes (15,30,150,75).
	 */
	public static Rect convertToUIFrame(Rect rect, int projectionWidth, int projectionHeight, boolean landscape) {
		Rect frame;
		if (landscape) {
			// Axes are swapped: the rect is rotated into screen space around its center
			Point center = Point.make(rect.x + rect.width / 2f, rect.y + rect.height / 2f);
			// Landscape example: projection 480x800 on a 1280x720 screen gives xrate 1280/800=1.6
			// and yrate 720/480=1.5.
			float xrate = screenWidth / (float)projectionHeight;
			float yrate = screenHeight / (float)projectionWidth;
			// Design y runs right to left across screen x. A rect (0,0,100,50) has center (50,25),
			// so cx=1240, cy=75, w=80, h=150, giving frame (1200,0,80,150).
			int cx = (int) (screenWidth - center.y * xrate);
			int cy = (int) (center.x * yrate);
			int w = (int) (rect.height * xrate);
			int h = (int) (rect.width * yrate);
			// The frame's width and height are swapped relative to the rect, and the frame is
			// re-anchored from its center to its top-left corner.
			frame = Rect.make((int) (cx - w * .5f), (int) (cy - h * .5f), w, h);
		} else {
			float xrate = screenWidth / (float)projectionWidth;
			float yrate = screenHeight / (float)projectionHeight;
			int w = (int) (rect.width * xrate);
			int h = (int) (rect.height * yrate);
			frame = Rect.make((int) (rect.x * xrate), (int) (rect.y * yrate), w, h);
		}
		return frame;
	}
	//这个接口的作用是确保某些界面启动的时候界面元素的坐标的正确性
	public static Rect convertToUIFrame1(Rect rect) {
		return convertToUIFrame1(rect, IEngine.projectionWidth, IEngine.projectionHeight, landscape);
	}
	/**
	 * The projection arguments are only logged here. For a nonzero screen size both rates equal 1,
	 * so the rect is treated as already being in screen pixels, while landscape still swaps and
	 * rotates it.
	 */
	public static Rect convertToUIFrame1(Rect rect, int projectionWidth, int projectionHeight, boolean landscape) {
		Rect frame;
		LogUtil.common(false, "DEVLOG", " 1.IEngine.screenWidth:"+screenWidth);
		LogUtil.common(false, "DEVLOG", " 2.IEngine.screenHeight:"+screenHeight);
		LogUtil.common(false, "DEVLOG", " 3.projectionHeight:"+projectionHeight);
		LogUtil.common(false, "DEVLOG", " 4.projectionWidth:"+projectionWidth);
		if (landscape) {
			Point center = Point.make(rect.x + rect.width / 2f, rect.y + rect.height / 2f);
			float xrate = screenWidth / (float)screenWidth;
			float yrate = screenHeight / (float)screenHeight;
			int cx = (int) (screenWidth - center.y * xrate);
			int cy = (int) (center.x * yrate);
			int w = (int) (rect.height * xrate);
			int h = (int) (rect.width * yrate);
			frame = Rect.make((int) (cx - w * .5f), (int) (cy - h * .5f), w, h);
		} else {
			float xrate = screenWidth/(float)screenWidth;
			float yrate = screenHeight/(float)screenHeight;
			int w = (int) (rect.width * xrate);
			int h = (int) (rect.height * yrate);
			frame = Rect.make((int) (rect.x * xrate), (int) (rect.y * yrate), w, h);
		}
		return frame;
	}

	/**
	 * Returns the language code of the current configuration locale, such as "en".
	 */
	public static String getLanguage() {
		Resources resources = IEngine.application.getResources();
		Configuration config = resources.getConfiguration();
		Locale loc = config.locale;
		return loc.getLanguage();
	}

	public enum PlatformMessage {
		NETWORK_OFFLINE, NETWORK_AIRPLANE, NETWORK_3G, MEMORY_INSUFFICIENT, NOT_SUPPORT_BLUETOOTH
			;
	}

}
