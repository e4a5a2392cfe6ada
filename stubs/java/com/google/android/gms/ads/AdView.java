/*
 * Stand-in for Google Play Services' banner view, which no registry here serves.
 * An ad service is not rebuilt: the view shows a plain grey banner and loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF9E9E9E);
	}

	public void loadAd(AdRequest request) {
	}
}
