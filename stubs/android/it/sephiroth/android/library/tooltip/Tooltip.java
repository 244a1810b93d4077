// Stand-in for the target-tooltip library (it.sephiroth.android.library.tooltip), which no registry here serves.
package it.sephiroth.android.library.tooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble shown next to an anchor view in a PopupWindow. It closes by its ClosePolicy: on a
 * touch inside or outside it, or after the timeout.
 */
public final class Tooltip {

    private static final int BUBBLE_COLOR = Color.parseColor("#DD333333");

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipPopup(context, builder);
    }

    /**
     * Where the bubble goes relative to its anchor.
     */
    public enum Gravity {
        /**
         * Only BOTTOM exists in this stub. The library's Gravity also offers the other sides of
         * the anchor, such as TOP, LEFT and RIGHT.
         */
        BOTTOM
    }

    /**
     * The shown bubble.
     */
    public interface TooltipView {
        /**
         * Only show exists in this stub. The library's TooltipView also lets the caller hide or
         * remove the bubble.
         */
        void show();
    }

    /**
     * Which touches close the bubble, and whether such a touch is consumed by it.
     */
    public static class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    /**
     * The bubble's gentle up-and-down movement while shown.
     */
    public static class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder(4, 600);

        final float radiusDp;
        final long duration;

        AnimationBuilder(float radiusDp, long duration) {
            this.radiusDp = radiusDp;
            this.duration = duration;
        }
    }

    public static class Builder {
        View anchor;
        int styleId;
        CharSequence text;
        ClosePolicy closePolicy;
        long timeout;
        boolean arrow;
        AnimationBuilder floatingAnimation;

        public Builder anchor(View view, Gravity gravity) {
            // The gravity argument is ignored in this stub, and show always centres the bubble
            // below the anchor. The library instead places the bubble on the side the gravity
            // names.
            this.anchor = view;
            return this;
        }

        /**
         * A text appearance style applied to the bubble's text.
         */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * timeout is in ms.
         */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.timeout = timeout;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static final class TooltipPopup implements TooltipView {
        private final Builder builder;
        private final PopupWindow popup;
        private final LinearLayout content;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ValueAnimator floating;

        TooltipPopup(Context context, Builder builder) {
            this.builder = builder;
            float density = context.getResources().getDisplayMetrics().density;

            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            if (builder.arrow) {
                content.addView(new ArrowView(context), new LinearLayout.LayoutParams(
                        Math.round(16 * density), Math.round(8 * density)));
            }
            TextView textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setTextAppearance(builder.styleId);
            textView.setText(builder.text);
            int pad = Math.round(8 * density);
            textView.setPadding(pad, pad, pad, pad);
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(BUBBLE_COLOR);
            bubble.setCornerRadius(4 * density);
            textView.setBackground(bubble);
            content.addView(textView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ClosePolicy policy = TooltipPopup.this.builder.closePolicy;
                    if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                        if (policy.outsideClose) {
                            dismiss();
                        }
                        return policy.outsideConsume;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (policy.insideClose) {
                            dismiss();
                        }
                        return policy.insideConsume;
                    }
                    return false;
                }
            });
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    handler.removeCallbacksAndMessages(null);
                    floating.cancel();
                }
            });
        }

        @Override
        public void show() {
            final View anchor = builder.anchor;
            if (anchor.getWindowToken() == null) {
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
                return;
            }
            content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Gravity.BOTTOM: centred under the anchor.
            int xOffset = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
            popup.showAsDropDown(anchor, xOffset, 0);
            float radius = builder.floatingAnimation.radiusDp
                    * anchor.getResources().getDisplayMetrics().density;
            floating = ObjectAnimator.ofFloat(content, "translationY", 0, radius);
            floating.setDuration(builder.floatingAnimation.duration);
            floating.setRepeatMode(ValueAnimator.REVERSE);
            floating.setRepeatCount(ValueAnimator.INFINITE);
            floating.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, builder.timeout);
        }

        private void dismiss() {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    /**
     * The small triangle pointing up from the bubble to the anchor.
     */
    private static final class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context) {
            super(context);
            paint.setColor(BUBBLE_COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.moveTo(getWidth() / 2f, 0);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
