package com.zalrivio.android.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivio.android.client.Interface.Common.DialogLayer;
import com.google.ads.AdView;
import com.zalrivio.android.client.Data.BaseData;
import com.zalrivio.android.client.Data.GameData;
import com.zalrivio.android.client.Data.MenuData;
import com.zalrivio.android.client.Data.Option;
import com.zalrivio.android.client.Data.VersionData;
import com.zalrivio.android.client.Network.NetworkManager;
import com.zalrivio.android.client.RTS.RTSGameActivity;
import com.zalrivio.android.igame.layer.Layer;
import com.zalrivio.android.igame.view.EAGLView;
import com.zalrivio.android.igame.view.IEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part only: Android's lifecycle, the window's surface, the main looper, a person's input
 * read from a script, and a print of what is on the screen after each step. Run by the README's start
 * command (mvn test -Dtest=Host -Dscript=FILE); the job tests drive the program through it too.
 *
 * Script lines (design coordinates are the game's 480x320):
 *   tap X Y | drag X1 Y1 X2 Y2 | wait MS | type TEXT | back | menu [N] | click VIEW_ID_NAME
 *   dialog positive|negative|neutral | result ok|cancel (ok to the gallery picks a photo) | print | # comment
 *   broadcast ACTION [KEY=VALUE ...] (what Google's push service sends) | notification (tap the newest)
 *   network wifi|mobile|offline|airplane (the device's network changes) | nobluetooth (a device without it)
 *   away (the person leaves the program for another app and comes back)
 *   hold X Y (a finger stays down: a long press, or TAB held while the next taps and drags are a second finger) | release
 *   pinch X Y D1 D2 (two fingers around X Y, D1 apart, spread or closed to D2 apart)
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
	private static final String PKG = "com.zalrivio.android.client.RTS";

	public ActivityController<RTSGameActivity> controller;
	public RTSGameActivity game;
	/** Activities the program started that the person now sees, the newest last. */
	public final Deque<ActivityController<? extends Activity>> started = new ArrayDeque<>();
	public PrintStream out = System.out;
	private int toastsSeen;
	private int servicesSeen;
	private int pointerDown;
	/** The finger the person keeps on the screen (hold ... release), in the view's pixels. */
	private float[] held;

	/** Runs the script named by -Dscript. */
	@Test
	public void run() throws Exception {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			out.println("> " + line);
			try {
				step(line);
			} catch (RuntimeException e) {
				if (!programExit(e)) throw e;
				out.println("program ended: " + e.getMessage());
				return;
			}
			print();
		}
	}

	/** Whether the program ended itself: the exception ExitTrap throws for its System.exit. */
	public static boolean programExit(Throwable e) {
		for (; e != null; e = e.getCause()) {
			if (e.getClass().getName().equals("com.zalrivio.android.host.ExitTrap")) return true;
		}
		return false;
	}

	/** Installs ExitTrap from outside Robolectric's sandbox. */
	private static void trapExit() {
		if (System.getSecurityManager() != null) return;
		try {
			Class<?> manager = ClassLoader.getSystemClassLoader().loadClass("com.zalrivio.android.host.ExitTrap$Manager");
			System.setSecurityManager((SecurityManager) manager.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new process: the program's statics as a fresh start finds them (Robolectric keeps them between tests). */
	public static void newProcess() throws ReflectiveOperationException {
		VersionData.destroy();
		BaseData.destroy();
		MenuData.destroy();
		GameData.destroy();
		Constructor<Option> option = Option.class.getDeclaredConstructor();
		option.setAccessible(true);
		Option.sharedOption = option.newInstance();
		Field manager = NetworkManager.class.getDeclaredField("gManager");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	/** The tests' first start: output discarded, the consent form accepted, the push notice waited out; the main menu. */
	public static Host started() {
		Host h = new Host();
		h.out = new PrintStream(OutputStream.nullOutputStream());
		h.start();
		h.consent();
		h.idle(6000);
		return h;
	}

	/** The person accepts the consent form that the first start shows: all three boxes, then OK. */
	public Host consent() {
		idle(3000);
		for (int i = 0; i < 3; i++) click("agreeCheckButton" + i);
		click("bottomButtonOK");
		return this;
	}

	/** Android starts the program: application, activity through its lifecycle, then the surface. */
	public Host start() {
		trapExit();
		if (Boolean.getBoolean("log")) ShadowLog.stream = out;
		// The device's media player: every sound the program plays lasts a second.
		// A looping one starts over in place: Robolectric's own restart schedules the next loop twice,
		// so the looper's queue doubled every second of music.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			info.events.clear();
			info.scheduleEventAtOffset(1000, (player, shadow) -> {
				if (!player.isLooping()) {
					shadow.doStop();
					shadow.invokeCompletionListener();
					return;
				}
				shadow.setCurrentPosition(0);
				shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
			});
			return info;
		});
		controller = Robolectric.buildActivity(RTSGameActivity.class).setup();
		game = controller.get();
		SurfaceHolder holder = view().getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view()).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view().getWidth(), view().getHeight());
		}
		idle(100);
		return this;
	}

	public EAGLView view() {
		return find((ViewGroup) game.getWindow().getDecorView(), EAGLView.class);
	}

	public void step(String line) {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] a = arg.split("\\s+");
		switch (w[0]) {
			case "tap": tap(f(a[0]), f(a[1])); break;
			case "drag": drag(f(a[0]), f(a[1]), f(a[2]), f(a[3])); break;
			case "wait": idle(Long.parseLong(a[0])); break;
			case "type": type(arg); break;
			case "back": back(); break;
			case "menu": menu(arg.isEmpty() ? -1 : Integer.parseInt(arg)); break;
			case "click": click(arg); break;
			case "dialog": dialog(arg); break;
			case "result": result(arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null); break;
			case "print": break;
			case "broadcast": broadcast(a); break;
			case "notification": notification(); break;
			case "network": network(arg); break;
			case "nobluetooth": ShadowBluetoothAdapter.setIsBluetoothSupported(false); break;
			case "away": controller.pause().stop(); idle(1000); controller.restart().resume(); idle(100); break;
			case "hold": hold(f(a[0]), f(a[1])); break;
			case "release": release(); break;
			case "pinch": pinch(f(a[0]), f(a[1]), f(a[2]), f(a[3])); break;
			default: throw new IllegalArgumentException("unknown script step: " + line);
		}
	}

	/** Lets the main looper run for ms of the program's time (the engine loop posts every 5 ms). */
	public void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public void tap(float x, float y) {
		EditText field = fieldAt(x, y);
		if (field != null) {	// the tap lands on the native text field over the game's view
			field.requestFocus();
			idle(100);
			return;
		}
		touch(MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(200);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		idle(50);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			idle(20);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		idle(200);
	}

	/** Design coordinates turned into the view's pixels, as the engine turns them back. */
	private float[] pixel(float x, float y) {
		EAGLView v = view();
		if (IEngine.landscape) {
			return new float[] { v.getWidth() - y * v.getWidth() / IEngine.projectionHeight, x * v.getHeight() / IEngine.projectionWidth };
		}
		return new float[] { x * v.getWidth() / IEngine.projectionWidth, y * v.getHeight() / IEngine.projectionHeight };
	}

	/** The shown text field of the game's window under a point, if any. */
	private EditText fieldAt(float x, float y) {
		float[] p = pixel(x, y);
		int[] at = new int[2];
		view().getLocationInWindow(at);
		List<EditText> fields = new ArrayList<>();
		editTexts(game.getWindow().getDecorView(), fields);
		for (EditText e : fields) {
			int[] loc = new int[2];
			e.getLocationInWindow(loc);
			float fx = p[0] + at[0] - loc[0], fy = p[1] + at[1] - loc[1];
			if (fx >= 0 && fy >= 0 && fx < e.getWidth() && fy < e.getHeight()) return e;
		}
		return null;
	}

	private static void editTexts(View view, List<EditText> out) {
		if (view instanceof EditText && view.isShown()) out.add((EditText) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** A touch at design coordinates, turned into the view's pixels as the engine turns them back. */
	private void touch(int action, float x, float y) {
		if (held == null) {
			fingers(action, pixel(x, y));
		} else {	// a second finger beside the held one
			int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			fingers(action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN | second
					: action == MotionEvent.ACTION_UP ? MotionEvent.ACTION_POINTER_UP | second : action, held, pixel(x, y));
		}
	}

	/** One touch event with a finger (pointer id 0, 1, ...) at each pixel point. */
	private void fingers(int action, float[]... at) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) pointerDown = (int) now;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[at.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
		for (int i = 0; i < at.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
		}
		MotionEvent event = MotionEvent.obtain(pointerDown, now, action, at.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger put down and kept there (a long press, or the TAB button held) until release. */
	public void hold(float x, float y) {
		held = pixel(x, y);
		fingers(MotionEvent.ACTION_DOWN, held);
		idle(100);
	}

	public void release() {
		fingers(MotionEvent.ACTION_UP, held);
		held = null;
		idle(200);
	}

	/** Two fingers around (x, y), set d1 apart across, spread (or closed) to d2 apart. */
	public void pinch(float x, float y, float d1, float d2) {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(MotionEvent.ACTION_DOWN, pixel(x - d1 / 2, y));
		fingers(MotionEvent.ACTION_POINTER_DOWN | second, pixel(x - d1 / 2, y), pixel(x + d1 / 2, y));
		float d = d1;
		for (int i = 1; i <= 10; i++) {
			d = d1 + (d2 - d1) * i / 10;
			idle(20);
			fingers(MotionEvent.ACTION_MOVE, pixel(x - d / 2, y), pixel(x + d / 2, y));
		}
		fingers(MotionEvent.ACTION_POINTER_UP | second, pixel(x - d / 2, y), pixel(x + d / 2, y));
		fingers(MotionEvent.ACTION_UP, pixel(x - d / 2, y));
		idle(200);
	}

	/** Types into the focused text field (or the last one shown) and presses Done. */
	public void type(String text) {
		EditText field = lastEditText(top().getWindow().getDecorView());
		if (field == null) throw new IllegalStateException("no text field on screen");
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(100);
		popFinished();
	}

	public void back() {
		Activity activity = top();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
		popFinished();
	}

	/** The options-menu key: lists the items, or picks item n. */
	public void menu(int n) {
		ShadowActivity shadow = shadowOf(game);
		if (n < 0) {
			RoboMenu items = new RoboMenu(game);
			game.onCreateOptionsMenu(items);
			for (int i = 0; i < items.size(); i++) out.println("menu " + items.getItem(i).getItemId() + ": " + items.getItem(i).getTitle());
		} else {
			shadow.clickMenuItem(n);
		}
		idle(100);
	}

	/** Clicks a view of the Android activity on top, by its resource id name. */
	public void click(String idName) {
		Activity activity = top();
		int id = activity.getResources().getIdentifier(idName, "id", PKG);
		View view = activity.getWindow().getDecorView().findViewById(id);
		if (view == null) throw new IllegalStateException("no view " + idName);
		view.performClick();
		idle(100);
		popFinished();
	}

	public void dialog(String which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) throw new IllegalStateException("no dialog");
		int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		((AlertDialog) dialog).getButton(button).performClick();
		idle(100);
	}

	/** Answers the activity the program started for a result, as the system or the person would. */
	public void result(int code, Intent data) {
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		if (request == null) throw new IllegalStateException("no activity started for a result");
		// The system's Bluetooth dialogs: accepting turns Bluetooth on, or makes the device discoverable
		// and answers the time asked for.
		String action = request.intent.getAction();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (code == Activity.RESULT_OK && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) shadowOf(adapter).setEnabled(true);
		if (code == Activity.RESULT_OK && BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
			shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			code = request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
		}
		if (code == Activity.RESULT_OK && data == null && Intent.ACTION_PICK.equals(action)) data = galleryPhoto();
		shadowOf(game).receiveResult(request.intent, code, data);
		idle(100);
	}

	/** The gallery's answer when the person picks a photo: a 1024x768 JPEG from the device's media store. */
	private Intent galleryPhoto() {
		Bitmap photo = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		shadowOf(game.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		return new Intent().setData(uri);
	}

	/** A broadcast to the program as Google's push service sends it: for this package, with extras. */
	public void broadcast(String... words) {
		Intent intent = new Intent(words[0]).setPackage(PKG).addCategory(PKG);
		for (int i = 1; i < words.length; i++) {
			String[] kv = words[i].split("=", 2);
			intent.putExtra(kv[0], kv[1]);
		}
		// The sender is Google's service, which holds the permission the program's receiver asks of it.
		shadowOf(game.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		game.sendBroadcast(intent);
		idle(200);
	}

	/** The person taps the newest notification in the status bar. */
	public void notification() {
		List<Notification> all = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		if (all.isEmpty()) throw new IllegalStateException("no notification");
		Notification newest = all.get(0);
		for (Notification n : all) if (n.when > newest.when) newest = n;
		try {
			newest.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		idle(100);
	}

	/** The device's network changes; the system tells the apps when a connection comes or goes. */
	public void network(String kind) {
		ShadowSettings.setAirplaneMode(kind.equals("airplane"));
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean changed = false;
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			boolean up = kind.equals(type == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");
			NetworkInfo was = cm.getNetworkInfo(type);
			changed |= was == null || was.isConnected() != up;
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up));
		}
		if (changed) game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
	}

	/** The Android activity the person sees: the newest one the program started and the host runs. */
	public Activity top() {
		takeStarted();
		return started.isEmpty() ? game : started.peekLast().get();
	}

	/** Starts (as Android would) the activities the program asked for and that belong to it. */
	private void takeStarted() {
		Activity from = started.isEmpty() ? game : started.peekLast().get();
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		if (next == null || next.intent.getComponent() == null
				|| !next.intent.getComponent().getPackageName().equals(PKG)) return;
		shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
			started.addLast(Robolectric.buildActivity(type, next.intent).setup());
			out.println("started activity: " + type.getSimpleName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the result of each finished activity back to the one that started it. */
	private void popFinished() {
		while (!started.isEmpty() && started.peekLast().get().isFinishing()) {
			ActivityController<? extends Activity> done = started.removeLast();
			Activity activity = done.get();
			Activity caller = started.isEmpty() ? game : started.peekLast().get();
			done.pause().stop().destroy();
			ShadowActivity shadow = shadowOf(activity);
			shadowOf(caller).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
			out.println("finished activity: " + activity.getClass().getSimpleName() + " result " + shadow.getResultCode());
			idle(100);
		}
	}

	/** What is on the screen: the layer tree, then any dialog, new toast and activity. */
	public void print() {
		takeStarted();
		StringBuilder b = new StringBuilder();
		for (Layer layer : view().layers()) tree(layer, 0, b);
		out.print(b);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.println("dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : dialog));
		}
		List<Toast> toasts = shadowOf(game.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (ActivityController<? extends Activity> c : started) {
			out.println("activity: " + c.get().getClass().getSimpleName() + texts(c.get().getWindow().getDecorView()));
		}
		for (String url : webPages(game.getWindow().getDecorView())) out.println("web page shown: " + url);
		int ads = adBanners(game.getWindow().getDecorView());
		if (ads > 0) out.println("ad banners shown: " + ads);
		List<Intent> services = shadowOf(game).getAllStartedServices();
		for (; servicesSeen < services.size(); servicesSeen++) out.println("started service: " + services.get(servicesSeen));
		List<Notification> notes = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification n : notes) out.println("notification: " + n.tickerText);
		for (Intent other; (other = shadowOf(game).getNextStartedActivity()) != null; ) out.println("started: " + other);
		if (game.isFinishing()) out.println("program finished");
	}

	public static void tree(Layer layer, int depth, StringBuilder b) {
		for (int i = 0; i < depth; i++) b.append("  ");
		b.append(layer.getClass().getSimpleName()).append(" '").append(layer.name()).append("' (")
				.append(layer.x()).append(',').append(layer.y()).append(' ').append(layer.width()).append('x')
				.append(layer.height()).append(") state ").append(layer.state());
		if (layer.tag() != null) b.append(" tag ").append(layer.tag());
		if (layer instanceof DialogLayer) b.append(" \"").append(message((DialogLayer) layer)).append('"');
		b.append('\n');
		for (Layer child : layer.layers()) tree(child, depth + 1, b);
	}

	/** The text a message box shows. */
	public static String message(DialogLayer dialog) {
		try {
			java.lang.reflect.Field msg = DialogLayer.class.getDeclaredField("_msg");
			msg.setAccessible(true);
			return (String) msg.get(dialog);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of a window's views, so a person sees what an Android screen says. */
	private static String texts(View view) {
		if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
		StringBuilder b = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return b.toString();
	}

	/** The pages that the web views over the game show (the host has no browser engine: the address asked for). */
	public static List<String> webPages(View view) {
		List<String> urls = new ArrayList<>();
		if (view instanceof android.webkit.WebView && view.isShown()) urls.add(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) urls.addAll(webPages(((ViewGroup) view).getChildAt(i)));
		}
		return urls;
	}

	/** How many ad banners (the ad service's views over the game) are on the screen. */
	public static int adBanners(View view) {
		if (view instanceof AdView) return view.isShown() ? 1 : 0;
		int n = 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += adBanners(((ViewGroup) view).getChildAt(i));
		}
		return n;
	}

	private static EditText lastEditText(View view) {
		if (view instanceof EditText && view.isShown()) return (EditText) view;
		EditText found = null;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText e = lastEditText(((ViewGroup) view).getChildAt(i));
				if (e != null && (found == null || e.hasFocus())) found = e;
			}
		}
		return found;
	}

	private static <T> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof ViewGroup) {
				T found = find((ViewGroup) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}
}
