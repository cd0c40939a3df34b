package com.melririx.rogue;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Sends each edit the user makes in the text box to the engine.
 */
public class OurEditTextBoxListener implements TextWatcher {

	public RogueActivity m_Activity;

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Sends the whole text on every change, not just the changed span. m_Activity must be set
	 * before the watcher is attached.
	 */
	public void afterTextChanged(Editable s) {
		if (!m_Activity.m_bIgnoreEditTextChanges)
			m_Activity.OtherEvent("OnSofttext:" + s.toString());
	}
}
