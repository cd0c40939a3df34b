/*
 * Stand-in for NVIDIA's GLES2 activity base, whose renderer is not rebuilt here: there is no EGL,
 * so eglContext stays null. It adds the game's SurfaceView, drives the frame loop on the main
 * thread while the activity is resumed and hands touch and key events to the subclass.
 */
package com.nvidia.devtech;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Frames run only while init() has succeeded on a live surface and the activity is resumed:
 * updateFrameLoop cancels any pending frame and, when both hold, resets the clock and posts one 16
 * ms later. Each frame passes render the seconds elapsed since the previous one (about 0.016),
 * calls OnPostRender, then posts itself again.
 */
public abstract class NvGLES2Activity extends Activity implements SurfaceHolder.Callback {

	private static final long FRAME_MILLIS = 16;

	protected Handler handler = new Handler(Looper.getMainLooper());
	protected boolean wantsMultitouch = false;
	protected EGLContext eglContext = null;
	protected WeakReference<SurfaceView> m_SurfaceViewRef = new WeakReference<SurfaceView>(null);
	protected WeakReference<AbsoluteLayout> m_AbsLayoutViewRef = new WeakReference<AbsoluteLayout>(null);

	private boolean m_bHasSurface = false;
	private boolean m_bResumed = false;
	private long m_nLastFrameTime = 0;

	private final Runnable m_FrameRunnable = new Runnable() {
		public void run() {
			long nNow = SystemClock.uptimeMillis();
			SurfaceView pSurfaceView = m_SurfaceViewRef.get();
			if (pSurfaceView != null) {
				render((nNow - m_nLastFrameTime) / 1000.0f, pSurfaceView.getWidth(), pSurfaceView.getHeight(), false);
				OnPostRender();
			}
			m_nLastFrameTime = nNow;
			handler.postDelayed(this, FRAME_MILLIS);
		}
	};

	public abstract boolean init();
	public abstract boolean render(float frameTime, int width, int height, boolean bForce);
	public abstract void cleanup();
	public abstract boolean inputEvent(int action, float x, float y, MotionEvent event);
	public abstract boolean keyEvent(int action, int keyCode, KeyEvent event);
	public abstract boolean multitouchEvent(int action, int actionIndex, int numInputs, float[] data, int dataStride, MotionEvent event);

	/** Runs after each frame. */
	public void OnPostRender() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		systemInit();
	}

	/** Adds the game surface, filling the AbsoluteLayout that the subclass set. */
	protected boolean systemInit() {
		AbsoluteLayout pLayout = m_AbsLayoutViewRef.get();
		if (pLayout == null)
			return false;
		SurfaceView pSurfaceView = new SurfaceView(this);
		pLayout.addView(pSurfaceView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		pSurfaceView.getHolder().addCallback(this);
		m_SurfaceViewRef = new WeakReference<SurfaceView>(pSurfaceView);
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		m_bHasSurface = init();
		updateFrameLoop();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		m_bHasSurface = false;
		updateFrameLoop();
		cleanup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_bResumed = true;
		updateFrameLoop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_bResumed = false;
		updateFrameLoop();
	}

	private void updateFrameLoop() {
		handler.removeCallbacks(m_FrameRunnable);
		if (m_bHasSurface && m_bResumed) {
			m_nLastFrameTime = SystemClock.uptimeMillis();
			handler.postDelayed(m_FrameRunnable, FRAME_MILLIS);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!wantsMultitouch)
			return inputEvent(event.getAction(), event.getX(), event.getY(), event);
		int nCount = event.getPointerCount();
		float[] data = new float[nCount * 2];
		for (int i = 0; i < nCount; i++) {
			data[i * 2] = event.getX(i);
			data[i * 2 + 1] = event.getY(i);
		}
		return multitouchEvent(event.getActionMasked(), event.getActionIndex(), nCount, data, 2, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyEvent(event.getAction(), keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyEvent(event.getAction(), keyCode, event) || super.onKeyUp(keyCode, event);
	}
}
