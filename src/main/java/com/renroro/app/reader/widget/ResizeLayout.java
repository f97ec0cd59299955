/*
 * Forwards each size change the framework reports for this layout to one optional listener, after
 * the superclass has handled it, so a screen can react when its available height shrinks or grows.
 */
package com.renroro.app.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when its size changes (the soft keyboard opens or closes).
 */
public class ResizeLayout extends LinearLayout {
	private OnResizeListener mListener;

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set, a size change is handled by the superclass alone.
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}
}
