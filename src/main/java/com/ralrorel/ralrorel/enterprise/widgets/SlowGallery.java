/*
 * A Gallery whose horizontal fling speed is scaled by a multiplier. With a multiplier of 0, each
 * fling becomes a single step to the neighbouring item instead. That step goes through the same
 * left and right key handling a D-pad uses, and can also be triggered directly through slideTo.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowGallery extends Gallery {

    public enum SlideDirection {
        REVERS, DIRECT
    }

    /**
     * The default of 1 leaves flings unchanged. For example, 0.5 halves the velocity passed to the
     * Gallery.
     */
    private float flingVelocityXMultiplier = 1;

    public SlowGallery(Context context) {
        super(context);
    }

    public SlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean handled;

        if (flingVelocityXMultiplier == 0) {
            // A negative velocity means the finger moved left, which maps to DIRECT, the right-key
            // step. A positive or zero velocity maps to REVERS. The fling then reports itself as
            // not handled.
            slideTo(velocityX < 0 ? SlideDirection.DIRECT : SlideDirection.REVERS);
            handled = false;
        } else
            handled = super.onFling(e1, e2, velocityX
                    * flingVelocityXMultiplier, velocityY);
        return handled;
    }

    public void setFlingVelocityXMultiplier(float flingVelocityXMultiplier) {
        this.flingVelocityXMultiplier = flingVelocityXMultiplier;
    }

    public float getFlingVelocityXMultiplier() {
        return flingVelocityXMultiplier;
    }

    /**
     * Moves the selection to index with animation enabled.
     */
    public void slideToItem(int index) {
        setSelection(index, true);
    }

    public void slideTo(SlideDirection direction) {
        switch (direction) {
        case REVERS:
            // REVERS sends the left key and DIRECT the right key, each with a null event.
            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
            break;
        case DIRECT:
            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
            break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

}
