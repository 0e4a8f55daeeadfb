/*
 * A LinearLayout that calls an optional delegate each time Android asks it whether to intercept a
 * touch event, before its children get that event. The delegate is set after construction and may
 * stay null. The touch itself is not consumed or redirected.
 */
package de.selnoro.freiwerkelearning.guicomponents;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import de.selnoro.freiwerkelearning.guicomponents.interfaces.TouchListenerLinearLayoutDelegate;

public class TouchListenerLinearLayout extends LinearLayout {

    /**
     * Stays null until a delegate is set, and the touch hook then only defers to LinearLayout.
     */
    private TouchListenerLinearLayoutDelegate mDelegate = null;

    public TouchListenerLinearLayout(Context context) {
        super(context);
    }

    public TouchListenerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListenerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * The four-argument LinearLayout constructor only exists from API level 21.
     */
    @TargetApi(21)
    public TouchListenerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTouchListenerLinearLayoutDelegate(TouchListenerLinearLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDelegate != null) {
            mDelegate.onLinearLayoutTouch();
        }
        return super.onInterceptTouchEvent(ev);
    }

}
