/*
 * Reports each scroll of this WebView to one listener as the change since the previous position.
 */
package com.renroro.app.reader.bookstore;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells its listener how far it scrolled.
 */
public class ObservableWebView extends WebView {
	/**
	 * At most one listener; setting null stops the reports.
	 */
	private ObservableScrollListener mListener;

	public interface ObservableScrollListener {
		void onScrollChangend(int dx, int dy);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setObservableScrollListener(ObservableScrollListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			// Passes deltas, not positions: scrolling from t=100 to t=140 gives dy = 40, and a
			// scroll up gives a negative value.
			mListener.onScrollChangend(l - oldl, t - oldt);
		}
	}
}
