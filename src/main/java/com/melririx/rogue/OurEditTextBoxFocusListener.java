package com.melririx.rogue;

import android.view.View;

/**
 * Hides the soft keyboard when the text box loses focus other than through HideSoftKeyboard.
 */
public class OurEditTextBoxFocusListener implements View.OnFocusChangeListener {

	public RogueActivity m_Activity;

	public void onFocusChange(View v, boolean hasFocus) {
		// Unlike OurEditTextBox, this has no null check, so m_Activity must be set before the
		// listener is attached.
		if (!hasFocus && !m_Activity.m_bIgnoreEditTextChanges)
			m_Activity.HideSoftKeyboard();
	}
}
