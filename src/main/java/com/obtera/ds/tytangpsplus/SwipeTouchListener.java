/*
 * Turns raw touches on a view into swipe callbacks. onTouch feeds every event to a
 * GestureDetectorCompat, whose listener classifies each fling by its dominant axis and calls one
 * of four hooks. Subclasses must implement left and right swipes, while up and down default to
 * doing nothing.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeTouchListener implements View.OnTouchListener {
    private final androidx.core.view.GestureDetectorCompat gestureDetector;

    SwipeTouchListener (Context ctx) {
        gestureDetector = new androidx.core.view.GestureDetectorCompat(ctx, new SwipeGestureListener());
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result becomes the touch result, so an event counts as consumed only when
        // the detector reports it handled.
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    public void onSwipeUp() {}

    public void onSwipeDown() {}

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

        private int distanceThreshold = 100;
        private int velocityThreshold = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event lets the detector keep tracking the gesture;
            // without it, onFling would never be delivered.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // Example: a fling 150 px right and 40 px down with a horizontal speed of 200 px/s
                // is horizontal and beats both 100 thresholds, so onSwipeRight runs. Equal
                // distances on both axes match neither branch, and the method returns false.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > distanceThreshold && Math.abs(velocityX) > velocityThreshold) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        return true;
                    }
                } else if (Math.abs(diffY) > Math.abs(diffX)) {
                    // Vertical swipes need three times the horizontal distance
                    if (Math.abs(diffY) > distanceThreshold * 3 && Math.abs(velocityY) > velocityThreshold) {
                        // A 250 px downward fling is rejected here, although the same distance
                        // sideways would count.
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                        return true;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return false;
        }
    }

}
