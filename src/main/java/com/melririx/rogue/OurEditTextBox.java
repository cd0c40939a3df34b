package com.melririx.rogue;

import android.content.Context;
import android.widget.EditText;

/**
 * The hidden text box of the soft keyboard; it reports each selection move to the engine in the
 * form the Done handler uses.
 */
public class OurEditTextBox extends EditText {

	/**
	 * Set by the activity after construction and null until then, so each use in this class checks
	 * it first.
	 */
	public RogueActivity m_Activity;

	public OurEditTextBox(Context context) {
		super(context);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// EditText moves the selection while it is being built, before m_Activity is set.
		if (m_Activity != null && !m_Activity.m_bIgnoreEditTextChanges)
			m_Activity.OtherEvent("onSelectionChanged:" + selStart + "," + selEnd);
	}
}
