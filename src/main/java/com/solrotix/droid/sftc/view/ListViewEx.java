/*
 * A ListView that, on platform level 9 and above, passes null to setOverscrollFooter and
 * setOverscrollHeader, removing the drawables shown past the list's ends.
 */
package com.solrotix.droid.sftc.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import java.lang.reflect.Method;

public class ListViewEx extends ListView {

	public ListViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// The methods are found by reflection and any exception is swallowed, so if a lookup
			// or call fails, the list keeps its default overscroll drawables.
			try {
				Method method = ListViewEx.class.getMethod("setOverscrollFooter", Drawable.class);
				method.invoke(this, new Object[] { null });
			}
			catch (Exception e) {}
			try {
				Method method = ListViewEx.class.getMethod("setOverscrollHeader", Drawable.class);
				method.invoke(this, new Object[] { null });
			}
			catch (Exception e) {}
		}
	}
}
