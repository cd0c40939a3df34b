/*
 * Opens WebKitActivity the way LaunchBrowser does: it starts the game, then builds the browser
 * activity from the intent LaunchBrowser started for a result. The tests push page entries onto
 * the WebView's history to set up what Back walks. Each exit the tests take, whether BackButton,
 * ReturnToGameButton or the Back key, finishes the activity with RESULT_OK.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melririx.hearts_toshiba.HardwoodHearts;
import com.melririx.hearts_toshiba.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LaunchBrowser opens WebKitActivity, whose Back walks the pages before it returns to the game. */
@RunWith(RobolectricTestRunner.class)
public class WebKitActivityTest {

	private static final String RULES = "http://localhost/rules.html";

	private WebKitActivity launchBrowser() {
		HardwoodHearts game = Robolectric.buildActivity(HardwoodHearts.class).setup().get();
		// LaunchBrowser returns true and starts WebKitActivity for a result; that intent is reused
		// to build the activity.
		assertTrue(game.LaunchBrowser(RULES));
		Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(WebKitActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebKitActivity.class, intent).setup().get();
	}

	@Test
	public void backWalksPageHistoryThenReturnsToGame() {
		WebKitActivity web = launchBrowser();
		WebView view = web.findViewById(R.id.webview);
		assertEquals(RULES, shadowOf(view).getLastLoadedUrl());
		// The page history is the web engine's; the test plays its part.
		shadowOf(view).pushEntryToHistory(RULES);
		// A link followed in the page loads in the same WebView and becomes the last loaded URL.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/scoring.html");
		assertEquals("http://localhost/scoring.html", shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory("http://localhost/scoring.html");

		// With two pages recorded, the first BackButton press calls goBack once and keeps the
		// activity open; the second finishes it.
		web.findViewById(R.id.BackButton).performClick();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(web.isFinishing());
		web.findViewById(R.id.BackButton).performClick();
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
	}

	@Test
	public void returnToGameAndBackKeyReturnOk() {
		WebKitActivity web = launchBrowser();
		web.findViewById(R.id.ReturnToGameButton).performClick();
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

		web = launchBrowser();
		WebView view = web.findViewById(R.id.webview);
		shadowOf(view).pushEntryToHistory(RULES);
		shadowOf(view).pushEntryToHistory("http://localhost/scoring.html");
		// The hardware Back key leaves at once even with two pages in history, unlike the
		// on-screen BackButton.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
	}
}
