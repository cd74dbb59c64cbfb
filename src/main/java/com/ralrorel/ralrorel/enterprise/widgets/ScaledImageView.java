/*
 * A view that draws one bitmap through a translate and a scale, with pinch zoom, dragging while
 * zoomed, and double tap to toggle zoom. The scale ranges from a fit-to-view value up to 2.5. The
 * fit value is never above 1, so small images are not enlarged. At the fit value the image is
 * centered and drags are refused. Scale changes keep the point under the gesture focus fixed, and
 * every move is clamped by setDeltaPosition before the view redraws. A layout change or a new
 * bitmap resets the view to fit and center.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ScaledImageView extends View {

	protected static final String TAG = "TouchImageView";

    private static final float MAX_SCALE = 2.5f;

	/**
	 * currentX and currentY are the bitmap's top-left offset in view coordinates, and currentScale
	 * is its zoom; onDraw applies them in that order.
	 */
	private float currentScale = 1f;
	private float currentX;
	private float currentY;

	private float height;
	private float width;

	private Bitmap bitmap;
	private Context context;
	private ScaleAndDragGestureDetector scaleAndDragGestureDetector;
	private GestureDetector simpleGestureDetector;

	private float fitToScreenScale = 1.0f;

	/**
	 * Focus point in view coordinates that setCurrentScale holds still while zooming.
	 */
	private float scaleX;
	private float scaleY;

	private RectF viewRect;

	public ScaledImageView(Context context) {
		this(context, null, 0);
	}

	public ScaledImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		scaleAndDragGestureDetector = new ScaleAndDragGestureDetector(context,
				new ScaleAndDragListener());
		simpleGestureDetector = new GestureDetector(simpleGestureListener);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			calculateDefaultScale();
			setCurrentScale(fitToScreenScale);
			centerImageInView();
		}
	}

	private void centerImageInView() {

		float currentHeight = height * currentScale;
		float currentWidth = width * currentScale;
		currentX = (viewRect.width() - currentWidth) / 2;
		currentY = (viewRect.height() - currentHeight) / 2;
		refresh();

	}

	public void setBitmap(Bitmap bmp) {

		this.bitmap = bmp;
		if (bitmap != null) {
			calculateDefaultScale();
			setCurrentScale(fitToScreenScale);
			centerImageInView();
		}
	}

	private void calculateDefaultScale() {

		viewRect = (new RectF(0, 0, getWidth(), getHeight()));
		if (bitmap != null) {
			height = bitmap.getHeight();
			width = bitmap.getWidth();
			// Example: a 2000x1000 bitmap in a 1000x800 view gives min(0.5, 0.8) = 0.5. A 100x100
			// bitmap in the same view would give 8, which is clamped to 1.
			fitToScreenScale = Math.min(getWidth() / width, getHeight() / height);
			if (fitToScreenScale > 1f) {
				fitToScreenScale = 1f;
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (bitmap == null) {
			return false;
		}
		// Taps go to the simple detector first. When it consumes the event, the scale-and-drag
		// detector does not see it.
		if (simpleGestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return scaleAndDragGestureDetector.onTouchEvent(ev);

	}

	private GestureDetector.SimpleOnGestureListener simpleGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
            return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {

			// Recomputed here so the fit scale matches the current view size before isScaled
			// compares against it.
			calculateDefaultScale();

			// toggle between fit-to-screen and maximum zoom at the tap point
			if (isScaled()) {
				Log.d(TAG, "onDoubleTap, zoom out");
				setCurrentScale(fitToScreenScale);
				centerImageInView();
			}
			else {

				scaleX = event.getX();
				scaleY = event.getY();
				setCurrentScale(MAX_SCALE);

				Log.d(TAG, "onDoubleTap, zoom in");
			}

			return true;
		}

	};

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (bitmap != null) {
			canvas.save();
			canvas.translate(currentX, currentY);
			canvas.scale(currentScale, currentScale);
			// A recycled bitmap is skipped with a warning instead of being drawn.
			if (!bitmap.isRecycled()) {
				canvas.drawBitmap(bitmap, 0, 0, null);
			} else
				Log.w(TAG, "Bitmap is recycled");
			canvas.restore();
		}

	}

	private boolean isScaled() {
		// Uses exact float comparison: any scale other than the fit value counts as zoomed, and
		// only a zoomed image can be dragged.
		return currentScale != fitToScreenScale;
	}

	private void setDeltaPosition(float dx, float dy) {

		// The scale is clamped first so the sizes below use a scale inside the allowed range.
		checkScale();

		float currentHeight = height * currentScale;
		float currentWidth = width * currentScale;

		float newX = currentX + dx;
		float newY = currentY + dy;
		RectF drawingRect = new RectF(newX, newY, (newX + currentWidth),
				(newY + currentHeight));

		// Example: view height 800, scaled image height 1000, newY = -300. The top gap is 300 and
		// the bottom gap is 100, so dUp = 100 and the image moves down 100 until its bottom meets
		// the view's bottom. An image smaller than the view on an axis is only pushed back inside
		// the view's edges.
		float dUp = (Math.min(viewRect.bottom - drawingRect.bottom,
				viewRect.top - drawingRect.top));
		float dDown = (Math.max(viewRect.bottom - drawingRect.bottom,
				viewRect.top - drawingRect.top));
		float dLeft = (Math.min(viewRect.left - drawingRect.left,
				viewRect.right - drawingRect.right));
		float dRight = (Math.max(viewRect.left - drawingRect.left,
				viewRect.right - drawingRect.right));

		if (dUp > 0) {
			dy = dy + dUp;
		}
		if (dDown < 0) {
			dy = dy + dDown;
		}
		if (dLeft > 0) {
			dx = dx + dLeft;
		}
		if (dRight < 0) {
			dx = dx + dRight;
		}

		currentX += dx;
		currentY += dy;

	}

	private void refresh() {

		// A zero delta re-runs the clamping, so the current offset becomes valid for the current
		// scale.
		setDeltaPosition(0, 0);
		invalidate();

	}

	private class ScaleAndDragListener extends
			ScaleAndDragGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onBeginDrag(float x, float y) {
            // Drags are claimed only while the image is zoomed.
            return isScaled();
		}

		@Override
		public boolean onEndDrag(float x, float y) {
            return isScaled();
		}

		@Override
		public boolean onDrag(float dx, float dy) {
			boolean handled = false;
			if (isScaled()) {
				setDeltaPosition(dx, dy);
				invalidate();
				handled = true;
			}
			return handled;
		}

		@Override
		public boolean onScale(ScaleAndDragGestureDetector detector) {

			scaleX = detector.getFocusX();
			scaleY = detector.getFocusY();

			// The factor multiplies onto the current scale; setCurrentScale clamps the result.
			setCurrentScale(currentScale * detector.getScaleFactor());
			return true;
		}
	}

	private void checkScale() {

        // Clamps to the range from fitToScreenScale to 2.5. Because the fit value is at most 1,
        // the range is never empty.
        currentScale = Math.max(fitToScreenScale, Math.min(currentScale, MAX_SCALE));

	}

	/**
	 * Keeps the bitmap point under (scaleX, scaleY) fixed. x and y hold that point in bitmap
	 * coordinates before the change, and the new offset puts it back under the focus. Example:
	 * focus 300, offset 100 and scale 1 give bitmap x = 200; at scale 2 the new offset is 300 -
	 * 400 = -100. Landing on the fit scale centers the image instead.
	 */
	private void setCurrentScale(float newScale) {

		float x = (scaleX - currentX) / currentScale;
		float y = (scaleY - currentY) / currentScale;

		currentScale = newScale;

		checkScale();

		if (isScaled()) {

			currentX = scaleX - currentScale * x;
			currentY = scaleY - currentScale * y;

			setDeltaPosition(0, 0);
			invalidate();

		} else
			centerImageInView();
	}

}
