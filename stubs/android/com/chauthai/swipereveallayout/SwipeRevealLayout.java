// Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no registry here serves.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds two children: the first is the secondary view (behind), the last is the main view, which
 * covers it. A horizontal swipe or fling moves the main view aside to reveal the secondary one
 * (towards whichever side the secondary view sits on); swiping back or tapping the main view
 * while open covers it again.
 */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * Told when the layout ends up open or closed.
     */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean open);
    }

    private final int touchSlop;
    private final int minFlingVelocity;

    private boolean open = false;
    private boolean dragging = false;
    private float downX, downY, downTranslation;
    private VelocityTracker velocityTracker;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void open(boolean animation) {
        setOpen(true, animation);
    }

    public void close(boolean animation) {
        setOpen(false, animation);
    }

    private View mainView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 1);
    }

    private View secondaryView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    /**
     * Signed distance the main view moves to reveal the secondary view: negative when the
     * secondary view sits on the right (the main view slides left), positive when on the left.
     */
    private float openOffset() {
        View main = mainView();
        View secondary = secondaryView();
        if (main == null || secondary == null) {
            return 0;
        }
        boolean onRight = secondary.getLeft() + secondary.getRight() >= main.getLeft() + main.getRight();
        return onRight ? -secondary.getWidth() : secondary.getWidth();
    }

    private void setOpen(boolean open, boolean animation) {
        boolean changed = this.open != open;
        this.open = open;
        View main = mainView();
        if (main != null) {
            float target = open ? openOffset() : 0;
            main.animate().cancel();
            if (animation && isLaidOut()) {
                main.animate().translationX(target).setDuration(200).start();
            } else {
                main.setTranslationX(target);
            }
        }
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View main = mainView();
        // Re-applies the state once sizes are known (open() may have run before the first layout).
        if (main != null && !dragging) {
            main.animate().cancel();
            main.setTranslationX(open ? openOffset() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View main = mainView();
        if (main == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev, main);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // A tap on the main view while open covers the secondary view again.
                if (open && isOver(main, ev) && !dragging) {
                    close(true);
                    stopTracking();
                    return true;
                }
                stopTracking();
                return false;
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = mainView();
        if (main == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev, main);
                return true;
            case MotionEvent.ACTION_MOVE: {
                trackVelocity(ev);
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    main.setTranslationX(clamp(downTranslation + dx));
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                trackVelocity(ev);
                if (dragging) {
                    settle(main);
                } else if (open) {
                    close(true);
                }
                stopTracking();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setOpen(open, true);
                }
                stopTracking();
                return true;
            default:
                return true;
        }
    }

    private void settle(View main) {
        float offset = openOffset();
        float velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }
        boolean shouldOpen;
        if (Math.abs(velocity) >= minFlingVelocity && offset != 0) {
            // A fling towards the open side opens, the other way closes.
            shouldOpen = Math.signum(velocity) == Math.signum(offset);
        } else {
            shouldOpen = offset != 0 && Math.abs(main.getTranslationX()) > Math.abs(offset) / 2;
        }
        dragging = false;
        // Animates from where the finger left the view, and tells the listener on a change.
        boolean changed = open != shouldOpen;
        open = shouldOpen;
        main.animate().cancel();
        main.animate().translationX(shouldOpen ? offset : 0).setDuration(200).start();
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, shouldOpen);
        }
    }

    private float clamp(float translation) {
        float offset = openOffset();
        float min = Math.min(0, offset);
        float max = Math.max(0, offset);
        return Math.max(min, Math.min(max, translation));
    }

    private static boolean isOver(View view, MotionEvent ev) {
        float x = ev.getX() - view.getTranslationX();
        return x >= view.getLeft() && x < view.getRight() && ev.getY() >= view.getTop() && ev.getY() < view.getBottom();
    }

    private void startTracking(MotionEvent ev, View main) {
        downX = ev.getX();
        downY = ev.getY();
        downTranslation = main.getTranslationX();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    private void stopTracking() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
