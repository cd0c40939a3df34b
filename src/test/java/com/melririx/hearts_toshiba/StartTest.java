/*
 * Builds HardwoodHearts through Robolectric's full create, start and resume sequence, then checks
 * the first screen the activity lays out. The splash image sits topmost in the main layout above a
 * SurfaceView, and the soft-keyboard text box is present but hidden. The activity has also
 * recorded its files directory, display size and device model.
 */
package com.melririx.hearts_toshiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.melririx.rogue.OurEditTextBox;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts HardwoodHearts as Android does, with the engine stand-in, and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsWithSplashOverGameSurface() {
		// Sends Robolectric's captured log lines to standard output, so the activity's log shows
		// in the test run.
		ShadowLog.stream = System.out;
		HardwoodHearts activity = Robolectric.buildActivity(HardwoodHearts.class).setup().get();

		AbsoluteLayout layout = activity.findViewById(R.id.mainLayout);
		View splash = layout.findViewWithTag("SplashView");
		assertTrue(splash instanceof ImageView);
		// The splash must be the last child, so it draws over the game surface until it is
		// removed.
		assertEquals(layout.getChildCount() - 1, layout.indexOfChild(splash));
		boolean bSurface = false, bTextBox = false;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			bSurface |= child instanceof SurfaceView;
			if (child instanceof OurEditTextBox) {
				bTextBox = true;
				// The text box waits hidden until ShowSoftKeyboard makes it visible.
				assertEquals(View.INVISIBLE, child.getVisibility());
			}
		}
		assertTrue(bSurface);
		assertTrue(bTextBox);

		// Comparing absolute paths lets the stored string differ in form from getFilesDir() but
		// not in the place it names.
		assertEquals(new File(activity.m_sFilesDir).getAbsolutePath(), activity.getFilesDir().getAbsolutePath());
		assertTrue(activity.m_nAndroidDisplayWidth > 0 && activity.m_nAndroidDisplayHeight > 0);
		assertFalse(activity.m_sAndroidModel.isEmpty());
		System.out.println("HardwoodHearts resumed: model " + activity.m_sAndroidModel + ", display "
				+ activity.m_nAndroidDisplayWidth + " x " + activity.m_nAndroidDisplayHeight + ", files " + activity.m_sFilesDir);
	}
}
