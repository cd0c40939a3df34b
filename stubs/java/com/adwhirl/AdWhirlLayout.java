/*
 * Stand-in for the AdWhirl ad service's view, which is not rebuilt here: it fetches no ads and
 * shows a plain solid box where the ad would be.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdWhirlLayout extends View {

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		setBackgroundColor(Color.rgb(230, 200, 40));
	}
}
