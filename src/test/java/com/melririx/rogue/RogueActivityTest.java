/*
 * Drives a resumed HardwoodHearts activity under Robolectric through each job RogueActivity does
 * for the engine. These cover lifecycle and surface events, the frame and audio loops, input, the
 * soft keyboard, shared files, assets, external ads, message boxes, the splash, full screen,
 * launched intents, device facts, the licence check and recreation. Each test starts from a fresh
 * activity built by setUp, with the ShadowNativeEngine counters zeroed and the log cleared, so
 * only calls the test itself causes are seen. Engine calls are observed as log messages under
 * ShadowNativeEngine.TAG, which engineLog collects in order.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.melririx.hearts_toshiba.HardwoodHearts;
import com.melririx.hearts_toshiba.R;

import engine.ShadowNativeEngine;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/** The jobs that the engine asks of RogueActivity, run on HardwoodHearts with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RogueActivityTest {

	/**
	 * Kept so tests can drive later lifecycle steps, such as pause, restart and recreate, on the
	 * same activity.
	 */
	private ActivityController<HardwoodHearts> controller;
	private HardwoodHearts activity;
	private AbsoluteLayout layout;

	@Before
	public void setUp() {
		// The counters are static and outlive each test, so they are zeroed before the activity
		// starts its loops.
		ShadowNativeEngine.s_nFrames = 0;
		ShadowNativeEngine.s_nAudioCalls = 0;
		controller = Robolectric.buildActivity(HardwoodHearts.class).setup();
		activity = controller.get();
		layout = activity.findViewById(R.id.mainLayout);
		// Clearing after setup drops what start-up logged, so engineLog holds only what each test
		// causes.
		ShadowLog.clear();
	}

	/**
	 * Keeps only the messages logged under the engine's tag, in the order they were written.
	 */
	private static List<String> engineLog() {
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowNativeEngine.TAG))
			log.add(item.msg);
		return log;
	}

	/**
	 * Returns the first direct child of the main layout that has the given type, or null when
	 * there is none; nested views are not searched.
	 */
	private <T extends View> T child(Class<T> type) {
		for (int i = 0; i < layout.getChildCount(); i++)
			if (type.isInstance(layout.getChildAt(i)))
				return type.cast(layout.getChildAt(i));
		return null;
	}

	/**
	 * Robolectric gives each SurfaceView a fake holder whose callbacks can be invoked by hand.
	 */
	private ShadowSurfaceView.FakeSurfaceHolder surfaceHolder() {
		return shadowOf(child(SurfaceView.class)).getFakeSurfaceHolder();
	}

	private void createSurface() {
		// Walks a copy of the callback list, so callbacks registered or removed during
		// surfaceCreated cannot disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(surfaceHolder().getCallbacks()))
			callback.surfaceCreated(surfaceHolder());
	}

	/**
	 * Uses the gesture's start time as downTime and the current time as event time, so a down,
	 * move and up can share one downTime; metaState is 0.
	 */
	private static MotionEvent touch(long downTime, int action, float x, float y) {
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/**
	 * Frames start only with the surface. After surfaceCreated, 100 ms of main-looper time must
	 * render at least one frame. After surfaceDestroyed, another 100 ms must add none.
	 */
	@Test
	public void lifecycleReachesEngineAndFramesRender() {
		createSurface();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ShadowNativeEngine.s_nFrames > 0);
		controller.pause().stop().restart().start().resume();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(surfaceHolder().getCallbacks()))
			callback.surfaceDestroyed(surfaceHolder());
		List<String> log = engineLog();
		// init and cleanup are removed first because the test does not fix where they fall among
		// the events; the rest must match in exact order.
		assertTrue(log.remove("init") && log.remove("cleanup"));
		// Each lifecycle callback reaches the engine as OtherEvent with the callback's name,
		// including the surface events the test raised by hand.
		assertEquals(Arrays.asList("OtherEvent:surfaceCreated", "OtherEvent:onPause", "OtherEvent:onStop",
				"OtherEvent:onRestart", "OtherEvent:onResume", "OtherEvent:surfaceDestroyed"), log);
		int nFrames = ShadowNativeEngine.s_nFrames;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(nFrames, ShadowNativeEngine.s_nFrames);
	}

	@Test
	public void resumedGamePlaysEngineSamplesUntilPaused() throws InterruptedException {
		// Audio runs on its own thread, so the test polls up to 200 times, 10 ms apart, for the
		// first counted sample request instead of stepping the looper.
		for (int i = 0; i < 200 && ShadowNativeEngine.s_nAudioCalls == 0; i++)
			Thread.sleep(10);
		assertTrue(ShadowNativeEngine.s_nAudioCalls > 0);
		controller.pause();
		// The test expects pausing to stop and join the audio thread, so no live thread may still
		// carry its name.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			assertFalse(thread.getName().equals("RogueAudioPlayer"));
	}

	@Test
	public void touchesAndKeysReachEngine() {
		long t = SystemClock.uptimeMillis();
		// Below the action bar, which keeps the touches on it.
		activity.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 50, 100));
		activity.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 150, 250));
		activity.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 150, 250));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// Action codes follow MotionEvent: 0 is down, 2 is move and 1 is up. The move also yields
		// OnTouchScroll as the down point minus the new point: 50 − 150 = −100 and 100 − 250 =
		// −150. KEYCODE_A is 29, and containsAll lets other lines appear around these.
		assertTrue(engineLog().containsAll(Arrays.asList("inputEvent:0,50.0,100.0", "OnTouchScroll:-100.0,-150.0",
				"inputEvent:2,150.0,250.0", "inputEvent:1,150.0,250.0", "keyEvent:0,29")));
		// Back from the engine ends the activity.
		activity.EmulateBackButton();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void softKeyboardReportsTypingThenDone() {
		assertTrue(activity.ShowSoftKeyboard("ab", "name", "Done", "Email", 8, false, -1, 4));
		OurEditTextBox box = activity.m_EditTextBox;
		assertEquals(View.VISIBLE, box.getVisibility());
		// The type name "Email" gives the email-address variation of the text class, and "Done"
		// gives IME_ACTION_DONE.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, box.getInputType());
		assertEquals(EditorInfo.IME_ACTION_DONE, box.getImeOptions());
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
		// The box is parked as a 10 by 10 view at the left edge, its top 10 pixels above the
		// surface's height.
		assertEquals(Arrays.asList(0, child(SurfaceView.class).getHeight() - 10, 10, 10), Arrays.asList(p.x, p.y, p.width, p.height));
		box.append("c");
		activity.SetSoftKeyboardTextSelection(1, 2);
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done repeats the text and selection lines, then hides and empties the box. The exact
		// list shows no line for the caret move that append makes, only the selection set through
		// SetSoftKeyboardTextSelection.
		assertEquals(Arrays.asList("OtherEvent:OnSofttext:abc", "OtherEvent:onSelectionChanged:1,2",
				"OtherEvent:OnSofttext:abc", "OtherEvent:onSelectionChanged:1,2"), engineLog());
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertEquals("", box.getText().toString());
	}

	@Test
	public void softKeyboardRules() {
		// With these arguments and empty text the box is still set up: its first filter is a
		// LengthFilter of 4096, and "Send" selects IME_ACTION_SEND.
		assertTrue(activity.ShowSoftKeyboard("", "", "Send", "text", 0, false, 20, 40));
		OurEditTextBox box = activity.m_EditTextBox;
		assertEquals(4096, ((InputFilter.LengthFilter) box.getFilters()[0]).getMax());
		assertEquals(EditorInfo.IME_ACTION_SEND, box.getImeOptions());
		// Only the sixth argument differs between these calls, and only the call with true is
		// accepted; after it the box uses a number keyboard.
		assertFalse(activity.ShowSoftKeyboard("abc", "", "Done", "Number", 5, false, 0, 0));
		assertTrue(activity.ShowSoftKeyboard("abc", "", "Done", "Number", 5, true, 0, 0));
		assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
		// A selection end past the text is clamped: 9 on the three characters of "abc" becomes 3.
		activity.SetSoftKeyboardTextSelection(2, 9);
		assertEquals(Arrays.asList(2, 3), Arrays.asList(box.getSelectionStart(), box.getSelectionEnd()));
		ShadowLog.clear();
		// Selecting 0,0 becomes the newest engine line, so selection changes made through the
		// activity reach the engine too.
		activity.SetSoftKeyboardTextSelection(0, 0);
		assertEquals("OtherEvent:onSelectionChanged:0,0", engineLog().get(engineLog().size() - 1));
		// Losing focus hides the box and clears its text, as Done does.
		box.clearFocus();
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertEquals("", box.getText().toString());
	}

	/**
	 * Shared files follow the external storage state. Under Robolectric's default state, writes
	 * fail and reads return null. Mounted storage allows both. Read-only storage still reads what
	 * was written but refuses a new write and leaves the old bytes.
	 */
	@Test
	public void sharedFilesFollowStorageState() {
		byte[] data = { 1, 2, 3 };
		assertFalse(activity.WriteSharedFile("scores", data));
		assertNull(activity.ReadSharedFile("scores"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(activity.WriteSharedFile("scores", data));
		// The file is looked for at SHARED_DIR joined directly to the name, under the external
		// storage path.
		assertTrue(new File(activity.GetExternalStoragePath(), RogueActivity.SHARED_DIR + "scores").isFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertArrayEquals(data, activity.ReadSharedFile("scores"));
		assertFalse(activity.WriteSharedFile("scores", new byte[] { 4 }));
		assertArrayEquals(data, activity.ReadSharedFile("scores"));
	}

	/**
	 * deal.txt is an asset holding the five bytes "deal\n". GetAssetData gives the package file
	 * path and that length, and returns null for a missing asset. Copying a missing asset throws
	 * IOException instead.
	 */
	@Test
	public void assetsAreCopiedAndLocated() throws IOException {
		File file = new File(activity.getFilesDir(), "deal.txt");
		assertTrue(activity.CopyAssetToFilesystem("deal.txt", file.getPath()));
		assertEquals("deal\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		RogueActivity.AssetData ad = activity.GetAssetData("deal.txt");
		assertEquals(activity.getApplicationInfo().sourceDir, ad.strPackagePath);
		assertEquals(5, ad.nLength);
		assertNull(activity.GetAssetData("missing.txt"));
		assertThrows(IOException.class, () -> activity.CopyAssetToFilesystem("missing.txt", file.getPath()));
	}

	@Test
	public void externalAdIsPlacedMovedAndFreed() {
		int D = RogueActivity.EXTERNALAD_DEFAULT;
		int nID = activity.CreateExternalAd(D, D, 20, D, D, "key");
		AdWhirlLayout ad = child(AdWhirlLayout.class);
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) ad.getLayoutParams();
		// The only value given, 20, shows up as y; the defaults give x 0 and a 320 by 52 box.
		assertEquals(Arrays.asList(0, 20, 320, 52), Arrays.asList(p.x, p.y, p.width, p.height));
		activity.PositionExternalAd(nID, 0, 5, D, D, 60);
		p = (AbsoluteLayout.LayoutParams) ad.getLayoutParams();
		// After PositionExternalAd, x is 5 and height is 60, while y and width keep their values.
		assertEquals(Arrays.asList(5, 20, 320, 60), Arrays.asList(p.x, p.y, p.width, p.height));
		assertEquals(View.GONE, ad.getVisibility());
		// The JSON object's Age, Gender and KeyWords end up in AdWhirlTargeting's static settings,
		// which the test reads back.
		activity.SetExternalAdData(nID, "{\"Age\":30,\"Gender\":\"female\",\"KeyWords\":\"cards\"}");
		assertEquals(30, AdWhirlTargeting.getAge());
		assertEquals(AdWhirlTargeting.Gender.FEMALE, AdWhirlTargeting.getGender());
		assertEquals("cards", AdWhirlTargeting.getKeywords());

		int nID2 = activity.CreateExternalAd(1, D, D, D, D, "key");
		// Ad IDs count up by one, and creating the second ad makes the first VISIBLE again.
		assertEquals(nID + 1, nID2);
		assertEquals(View.VISIBLE, ad.getVisibility());
		activity.PositionExternalAd(nID, 0, D, D, D, D);
		activity.FreeExternalAd(nID);
		// Freeing the first ad still leaves a visible AdWhirlLayout in the layout; only after the
		// second is freed is none left.
		assertEquals(View.VISIBLE, child(AdWhirlLayout.class).getVisibility());
		activity.FreeExternalAd(nID2);
		assertNull(child(AdWhirlLayout.class));
	}

	/**
	 * A message box shows its text with an OK button that just closes it. With the title "Fatal
	 * Error", OK instead ends the program. The test sees this as an Error with the message
	 * Finish_Please! when the looper runs the click.
	 */
	@Test
	public void messageBoxShowsOkAndFatalErrorEndsProgram() {
		activity.ShowMessageBox("Shuffling", "Note");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Shuffling", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		activity.ShowMessageBox("Out of memory", "Fatal Error");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Error e = assertThrows(Error.class, () -> shadowOf(Looper.getMainLooper()).idle());
		assertEquals("Finish_Please!", e.getMessage());
	}

	@Test
	public void deletedSplashStaysGoneAfterResume() throws ReflectiveOperationException {
		try {
			activity.DeleteSplash();
			assertNull(layout.findViewWithTag("SplashView"));
			HardwoodHearts resumed = Robolectric.buildActivity(HardwoodHearts.class).setup().get();
			assertNull(resumed.findViewById(R.id.mainLayout).findViewWithTag("SplashView"));
		} finally {
			Field deleted = RogueActivity.class.getDeclaredField("s_bSplashDeleted");
			deleted.setAccessible(true);
			deleted.setBoolean(null, false);
		}
	}

	@Test
	public void fullScreenIsAppliedAfterNextFrame() {
		createSurface();
		activity.SetFullScreen(true);
		// SetFullScreen leaves the window alone at first. The flag is checked clear here and must
		// be set once 50 ms of looper time has let the next frame run.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void launchesOtherAppsAndAborts() {
		// Each launch is read back as the next started intent. Abort starts the home screen and
		// finishes the activity.
		activity.LaunchIntent(Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		activity.InstallApk("file:///sdcard/update.apk");
		intent = shadowOf(activity).getNextStartedActivity();
		// InstallApk asks for the APK MIME type, with the given string as data.
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("file:///sdcard/update.apk", intent.getDataString());
		activity.Abort();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reportsDeviceFacts() {
		// Robolectric's default connectivity reports an active network, so clearing the active
		// network info turns IsNetworkConnected false.
		assertTrue(activity.IsNetworkConnected());
		assertTrue(activity.HasNetworkStatePermission());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(activity.IsNetworkConnected());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(metrics.xdpi, activity.GetDisplayXDpi(), 0);
		assertEquals(metrics.ydpi, activity.GetDisplayYDpi(), 0);
		RogueActivity.WindowData window = activity.GetWindowData();
		SurfaceView surface = child(SurfaceView.class);
		// GetWindowData reports the surface view's size, its y must be positive, and bHasGL is
		// false here.
		assertEquals(Arrays.asList(surface.getWidth(), surface.getHeight()), Arrays.asList(window.w, window.h));
		assertTrue(window.w > 0 && window.y > 0);
		assertFalse(window.bHasGL);
	}

	@Test
	public void licenceCheckRefusesAndOffersBuyOrExit() {
		ActivityController<HardwoodHearts> checked = Robolectric.buildActivity(HardwoodHearts.class);
		// The static flag is set between build and setup, so the check runs while this activity
		// starts. LicenseChecker.checkAccess calls dontAllow, and the resulting dialog offers Buy,
		// while the negative button finishes the activity.
		RogueActivity.m_bCheckAndroidLicense = true;
		checked.setup();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Application not licensed", shadowOf(dialog).getTitle());
		assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(checked.get().isFinishing());
	}

	@Test
	public void configurationChangeTellsEngine() {
		// recreate runs a configuration change through the activity; the engine must log KeepApi
		// during it.
		controller.recreate();
		assertTrue(engineLog().contains("KeepApi"));
	}
}
