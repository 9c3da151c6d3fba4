/*
 * A radio button used as a sortable column header: selecting it starts in descending order, and
 * tapping it again while selected flips the order. syncTextState rebuilds the label from the base
 * text and check state, and a listener hears each real order change.
 */
package com.solrotix.droid.sftc.view.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.solrotix.streakforcash.R;

public class ColumnButton extends RadioButton {
	private boolean mSortDescending = true;
	private boolean mAscendingEnabled = true;
	private OnSortChangeListener mOnSortChangeListener = null;
	
	private CharSequence mTextBase;

	public ColumnButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Reads the base label and the ascending flag from the ColumnButton styleable; ascending
		// stays allowed when the attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColumnButton, defStyle, 0);
		mTextBase = a.getString(R.styleable.ColumnButton_columnText);
		mAscendingEnabled = a.getBoolean(R.styleable.ColumnButton_enableAscending, true);
		
		syncTextState();
		a.recycle();
	}

	public ColumnButton(Context context) {
		this(context, null);
	}

	public ColumnButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public boolean isSortDescending() {
		return mSortDescending;
	}

	public void setSortDescending(boolean descending) {
		//this button type, does not support ascending, hold it desc
		if (!isAscendingEnabled()) {
			descending = true;
		}
		
		if (mSortDescending != descending) {
			mSortDescending = descending;
			syncTextState();
		
			if (mOnSortChangeListener != null) {
				mOnSortChangeListener.onSortChanged(this, isChecked(), mSortDescending);
			}
		}
	}

	public boolean isAscendingEnabled() {
		return mAscendingEnabled;
	}

	public void setAscendingEnabled(boolean value) {
		mAscendingEnabled = value;
	}

	public void setOnSortChangeListener(OnSortChangeListener listener) {
		mOnSortChangeListener = listener;
	}

	public CharSequence getTextBase() {
		return mTextBase;
	}

	public void setTextBase(CharSequence textBase) {
		mTextBase = textBase;
		syncTextState();
	}

	public void setTextBase(int resId) {
		setTextBase(getContext().getResources().getText(resId, ""));
	}

	@Override
	public void toggle() {
		// A tap on the checked button flips the order; a tap on an unchecked one resets to
		// descending without a listener call, then selects it.
		if (isChecked()) {
			setSortDescending(!mSortDescending);
		} else {
			mSortDescending = true;
		}

		setChecked(true);
	}

	@Override
	public void setChecked(boolean checked) {
		// The test reads the state before the change, so a button being checked always starts
		// descending, while unchecking keeps its order.
		if (!isChecked()) {
			mSortDescending = true;
		}

		super.setChecked(checked);

		syncTextState();
	}

	private void syncTextState() {
		if (isChecked()) {
			// For example, base text Wins, checked and descending, shows Wins plus the descending
			// marker; unchecked it shows only Wins.
			setText(mTextBase + (mSortDescending ? "\u25BC" : "\u25B2"));
		} else {
			setText(mTextBase);
		}
	}

	public interface OnSortChangeListener {
		public void onSortChanged(ColumnButton sender, boolean selected, boolean desc);
	}
}
