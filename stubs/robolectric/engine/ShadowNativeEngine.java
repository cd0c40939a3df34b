/*
 * Stand-in for the native game engine, libHardwoodHearts, which is not built here: a Robolectric
 * shadow of RogueActivity's native methods. It logs each call under the tag "NativeEngine"
 * (frames and audio are counted instead), draws nothing, leaves the audio buffer silent and
 * leaves keys to Android.
 */
package engine;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melririx.rogue.RogueActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(RogueActivity.class)
public class ShadowNativeEngine extends ShadowActivity {

	public static final String TAG = "NativeEngine";
	public static int s_nFrames = 0;
	public static int s_nAudioCalls = 0;

	@Implementation
	protected boolean init() {
		Log.d(TAG, "init");
		return true;
	}

	@Implementation
	protected void cleanup() {
		Log.d(TAG, "cleanup");
	}

	@Implementation
	protected boolean render(float frameTime, int width, int height, boolean bForce) {
		s_nFrames++;
		return true;
	}

	@Implementation
	protected boolean inputEvent(int action, float x, float y, MotionEvent event) {
		Log.d(TAG, "inputEvent:" + action + "," + x + "," + y);
		return true;
	}

	@Implementation
	protected boolean keyEvent(int action, int keyCode, KeyEvent event) {
		Log.d(TAG, "keyEvent:" + action + "," + keyCode);
		return false;
	}

	@Implementation
	protected boolean ourmultitouchEvent(int action, int actionIndex, int numInputs, float[] data, int dataStride, long eventTime) {
		Log.d(TAG, "ourmultitouchEvent:" + action + "," + actionIndex + "," + numInputs);
		return true;
	}

	@Implementation
	protected static void RenderAudio(short[] samples) {
		s_nAudioCalls++;
	}

	@Implementation
	protected void KeepApi() {
		Log.d(TAG, "KeepApi");
	}

	@Implementation
	protected void OnTouchScroll(float distanceX, float distanceY) {
		Log.d(TAG, "OnTouchScroll:" + distanceX + "," + distanceY);
	}

	@Implementation
	protected void OtherEvent(String sParam) {
		Log.d(TAG, "OtherEvent:" + sParam);
	}
}
