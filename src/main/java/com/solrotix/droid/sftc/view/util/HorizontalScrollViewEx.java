/*
 * Horizontal scroll view that forwards each scroll change to a single optional listener, so
 * another view can follow its position.
 */
package com.solrotix.droid.sftc.view.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells a listener when it scrolls.
 */
public class HorizontalScrollViewEx extends HorizontalScrollView {

	public interface ScrollChangeListener {
		void onScrollChanged(HorizontalScrollViewEx v, int l, int t, int oldl, int oldt);
	}

	private ScrollChangeListener mScrollChangeListener;

	/**
	 * Only the attribute-set constructor exists, so the view is built by inflating a layout.
	 */
	public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setScrollChangeListener(ScrollChangeListener listener) {
		mScrollChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first, so the listener sees the view already at its new position.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollChangeListener != null)
			mScrollChangeListener.onScrollChanged(this, l, t, oldl, oldt);
	}
}
