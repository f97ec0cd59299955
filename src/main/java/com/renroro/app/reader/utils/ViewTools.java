/*
 * Renders a view off screen into a bitmap drawable, for views that were never laid out.
 */
package com.renroro.app.reader.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewTools {
	private static final ViewTools instance = new ViewTools();

	public static ViewTools getInstance() {
		return instance;
	}

	/** Draws the view, measured at its own size, into a drawable. */
	public Drawable view2Drawable(View view) {
		// UNSPECIFIED lets the view take the size it wants, with no limit from a parent.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		// At least 1 pixel each way, since createBitmap throws for a zero size.
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		// The view must be laid out before draw can paint it in place.
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return new BitmapDrawable(view.getResources(), bitmap);
	}
}
