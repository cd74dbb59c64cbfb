/*
 * Feeds every touch event to a ScaleGestureDetector and tracks one-finger movement itself,
 * reporting both to one listener. Pinches go to onScale with this object, so the listener reads
 * focus and scale factor through it. Drags report a begin, deltas and an end. A drag step is
 * skipped while a pinch is in progress or more than one finger is down.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ScaleGestureDetector plus a one-finger drag. Drag deltas are in pixels since the previous event.
 */
public class ScaleAndDragGestureDetector {

	private ScaleGestureDetector scaleGestureDetector;
	private SimpleOnScaleGestureListener listener;

	/**
	 * Position of the previous handled event, the origin of the next drag delta.
	 */
	private float lastX;
	private float lastY;

	public ScaleAndDragGestureDetector(Context context, SimpleOnScaleGestureListener listener) {
		this.listener = listener;
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return ScaleAndDragGestureDetector.this.listener.onScale(ScaleAndDragGestureDetector.this);
			}
		});
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Fed first, so isInProgress below already reflects this event.
		scaleGestureDetector.onTouchEvent(ev);

		boolean handled = false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			handled = listener.onBeginDrag(lastX, lastY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() == 1 && !scaleGestureDetector.isInProgress()) {
				// Example: a finger moving from (100,200) to (130,190) gives onDrag(30,-10).
				handled = listener.onDrag(ev.getX() - lastX, ev.getY() - lastY);
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays down becomes the drag origin, so the image does not jump.
			int index = ev.getActionIndex() == 0 ? 1 : 0;
			lastX = ev.getX(index);
			lastY = ev.getY(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handled = listener.onEndDrag(ev.getX(), ev.getY());
			break;
		}
		// The event counts as handled throughout a pinch, even when the listener returns false.
		return handled || scaleGestureDetector.isInProgress();
	}

	public float getFocusX() {
		return scaleGestureDetector.getFocusX();
	}

	public float getFocusY() {
		return scaleGestureDetector.getFocusY();
	}

	public float getScaleFactor() {
		return scaleGestureDetector.getScaleFactor();
	}

	/**
	 * Every callback returns false by default, so a subclass overrides only the ones it needs.
	 */
	public static class SimpleOnScaleGestureListener {

		public boolean onBeginDrag(float x, float y) {
			return false;
		}

		public boolean onEndDrag(float x, float y) {
			return false;
		}

		public boolean onDrag(float dx, float dy) {
			return false;
		}

		public boolean onScale(ScaleAndDragGestureDetector detector) {
			return false;
		}
	}
}
