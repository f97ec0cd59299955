/*
 * Lays out keyword TextViews left to right and wraps to a new row when the next one would pass the
 * width. Callers feed keywords and then call go2Show, which builds one TextView per keyword in
 * feed order. rubKeywords only clears the list, so the views on screen stay until the next
 * go2Show. onMeasure and onLayout walk the children with the same row rule, so the measured height
 * matches where the children are placed.
 */
package com.renroro.app.reader.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud of keywords: the fed keywords are shown as TextViews in rows, a tap on one goes to the
 * item click listener.
 */
public class KeywordsFlow extends ViewGroup {
	public static final int ANIMATION_IN = 1;
	/** how many keywords are fed at once */
	public static int MAX = 10;
	private static final int[] COLORS = { 0xff800d1a, 0xff2e86de, 0xff27ae60, 0xffd35400, 0xff8e44ad };

	private final List<String> keywords = new ArrayList<String>();
	/**
	 * Used only for fade-ins and stays 0 until setDuration is called.
	 */
	private long duration;
	private OnClickListener itemClickListener;

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void feedKeyword(String keyword) {
		keywords.add(keyword);
	}

	public void rubKeywords() {
		keywords.clear();
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}

	/** Replaces the shown keywords by the fed ones; ANIMATION_IN fades them in. */
	public void go2Show(int animType) {
		removeAllViews();
		for (int i = 0; i < keywords.size(); i++) {
			TextView textView = new TextView(getContext());
			textView.setText(keywords.get(i));
			// The colours repeat every five keywords.
			textView.setTextColor(COLORS[i % COLORS.length]);
			// Since i*7 mod 6 equals i mod 6, the sizes go 14, 15, 16, 17, 18, 19 and then repeat.
			textView.setTextSize(14 + (i * 7) % 6);
			textView.setPadding(16, 12, 16, 12);
			// One listener serves all keywords; it gets the tapped TextView, which holds the word.
			textView.setOnClickListener(itemClickListener);
			if (animType == ANIMATION_IN) {
				AlphaAnimation animation = new AlphaAnimation(0f, 1f);
				animation.setDuration(duration);
				// setAnimation starts the fade when the view is next drawn.
				textView.setAnimation(animation);
			}
			addView(textView);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A child may be no wider than the group, while its height is free.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// x > 0 keeps an over-wide first item on the current row instead of opening an empty
			// row.
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// Two rows of heights 40 and 50 give 90, which resolveSize then fits to the parent's
		// height spec.
		setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions are relative to this view, so l and t are not added.
		int width = r - l;
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x > 0 && x + child.getMeasuredWidth() > width) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
