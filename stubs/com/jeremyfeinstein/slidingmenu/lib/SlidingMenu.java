/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
 * serves: the menu lies behind the content, and toggle() slides the content aside so that only
 * behindOffset pixels of it stay in view, or back.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private boolean showing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind);
		addView(above);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	/** The menu is always on the left, the one mode that MainActivity sets. */
	public void setMode(int mode) {
	}

	public void setBehindOffset(int px) {
		behindOffset = px;
		slide();
	}

	public void toggle() {
		showing = !showing;
		slide();
	}

	public boolean isMenuShowing() {
		return showing;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slide();
	}

	private void slide() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int open = width - behindOffset;
		behind.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
		// Jumps without animation and offers no swipe to open, unlike the library, which slides
		// the content and follows drags.
		above.setTranslationX(showing ? open : 0);
	}
}
