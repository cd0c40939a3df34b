package com.melririx.rogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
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
import java.io.FileNotFoundException;
import java.io.IOException;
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

	private ActivityController<HardwoodHearts> controller;
	private HardwoodHearts activity;
	private AbsoluteLayout layout;

	@Before
	public void setUp() {
		ShadowNativeEngine.s_nFrames = 0;
		ShadowNativeEngine.s_nAudioCalls = 0;
		controller = Robolectric.buildActivity(HardwoodHearts.class).setup();
		activity = controller.get();
		layout = activity.findViewById(R.id.mainLayout);
		ShadowLog.clear();
	}

	private static List<String> engineLog() {
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowNativeEngine.TAG))
			log.add(item.msg);
		return log;
	}

	private <T extends View> T child(Class<T> type) {
		for (int i = 0; i < layout.getChildCount(); i++)
			if (type.isInstance(layout.getChildAt(i)))
				return type.cast(layout.getChildAt(i));
		return null;
	}

	private ShadowSurfaceView.FakeSurfaceHolder surfaceHolder() {
		return shadowOf(child(SurfaceView.class)).getFakeSurfaceHolder();
	}

	private void createSurface() {
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(surfaceHolder().getCallbacks()))
			callback.surfaceCreated(surfaceHolder());
	}

	private static MotionEvent touch(long downTime, int action, float x, float y) {
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	@Test
	public void lifecycleReachesEngineAndFramesRender() {
		createSurface();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ShadowNativeEngine.s_nFrames > 0);
		controller.pause().stop().restart().start().resume();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(surfaceHolder().getCallbacks()))
			callback.surfaceDestroyed(surfaceHolder());
		List<String> log = engineLog();
		assertTrue(log.remove("init") && log.remove("cleanup"));
		assertEquals(Arrays.asList("OtherEvent:surfaceCreated", "OtherEvent:onPause", "OtherEvent:onStop",
				"OtherEvent:onRestart", "OtherEvent:onResume", "OtherEvent:surfaceDestroyed"), log);
		int nFrames = ShadowNativeEngine.s_nFrames;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(nFrames, ShadowNativeEngine.s_nFrames);
	}

	@Test
	public void resumedGamePlaysEngineSamplesUntilPaused() throws InterruptedException {
		for (int i = 0; i < 200 && ShadowNativeEngine.s_nAudioCalls == 0; i++)
			Thread.sleep(10);
		assertTrue(ShadowNativeEngine.s_nAudioCalls > 0);
		controller.pause();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			assertFalse(thread.getName().equals("RogueAudioPlayer"));
	}
}
