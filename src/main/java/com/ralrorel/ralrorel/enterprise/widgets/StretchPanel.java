/*
 * A container for exactly one child. It takes the width its parent offers but reports realHeight
 * as its height. It measures the child to exactly that width and height, each capped by
 * maxChildWidth and maxChildHeight. The child is then centered in the panel's bounds. Any
 * exception thrown while drawing is printed and swallowed.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import android.util.Log;

import java.security.InvalidParameterException;

public class StretchPanel extends ViewGroup {

	/**
	 * Height reported during measurement, whatever the parent's height spec says; setting it
	 * requests a new layout.
	 */
	private int realHeight = 700;

	private int maxChildWidth = Integer.MAX_VALUE;
	private int maxChildHeight = Integer.MAX_VALUE;

	public StretchPanel(Context context) {
		this(context, null);
	}

	public StretchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Any child count other than one, including zero, throws during measurement; onLayout
		// depends on child 0 existing.
		if (getChildCount() != 1) {
			throw new InvalidParameterException(
					"Container cannot contains more that one child");
		}

		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = getRealHeight();

		int specChildWidth = specWidth;
		int specChildHeight = specHeight;

		// Example: width 1000 and realHeight 700 with maxChildWidth 600 give a 600x700 child
		// inside a 1000x700 panel.
		if (specChildHeight > maxChildHeight)
			specChildHeight = maxChildHeight;
		if (specChildWidth > maxChildWidth)
			specChildWidth = maxChildWidth;

		View view = getChildAt(0);

		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(specChildWidth,
				MeasureSpec.EXACTLY);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				specChildHeight, MeasureSpec.EXACTLY);

		view.measure(childWidthMeasureSpec, childHeightMeasureSpec);

		setMeasuredDimension(specWidth, specHeight);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		View view = getChildAt(0);

		int childHeight = view.getMeasuredHeight();
		int childWidth = view.getMeasuredWidth();

		// Centers the child using half the leftover space. With a width r - l = 1000 and a
		// 600-wide child, dx = 200.
		int dx = (r - l - childWidth) / 2;
		int dy = (b - t - childHeight) / 2;

		view.layout(dx, dy, dx + childWidth, dy + childHeight);
	}

	public void setRealHeight(int realHeight) {
		this.realHeight = realHeight;
		requestLayout();
	}

	public int getRealHeight() {
		return realHeight;
	}

	/**
	 * Unlike setRealHeight, these setters do not request layout, so a new cap takes effect only on
	 * the next measure pass.
	 */
	public void setMaxChildHeight(int maxChildHeight) {
		this.maxChildHeight = maxChildHeight;
	}

	public int getMaxChildHeight() {
		return maxChildHeight;
	}

	public void setMaxChildWidth(int maxChildWidth) {
		this.maxChildWidth = maxChildWidth;
	}

	public int getMaxChildWidth() {
		return maxChildWidth;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// An exception here is printed and swallowed. The background check only adds a log line
		// when the background bitmap has been recycled.
		try {
			super.draw(canvas);		
		}
		catch (Exception e) {
			e.printStackTrace();
			Drawable dr = getBackground();
			if(dr!=null && dr instanceof BitmapDrawable && ((BitmapDrawable)dr).getBitmap().isRecycled()){
				Log.v("StretchPanel", "bitmap recycled "+((BitmapDrawable)dr).getBitmap());
			}
		}		
	}

}
