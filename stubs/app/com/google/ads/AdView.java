// Stand-in for the ad service's banner view (the ad service is not rebuilt): a plain banner-sized
// box; loadAd asks nothing of anyone.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	final AdSize size;
	final String adUnitId;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		this.adUnitId = adUnitId;
		setBackgroundColor(0xFF607080);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}

	public void loadAd(AdRequest request) {
	}
}
