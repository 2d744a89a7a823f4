/*
 * Stand-in for the CookieBar2 library (not served): a bar with an icon, a title and a message
 * that shows at the top of the activity's screen for the given duration, then goes away.
 */
package org.aviran.cookiebar2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CookieBar {

    public static Builder build(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String title, message;
        private int icon, iconAnimation, backgroundColor;
        private long duration = 2000;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(int iconResId) {
            this.icon = iconResId;
            return this;
        }

        public Builder setIconAnimation(int animatorResId) {
            this.iconAnimation = animatorResId;
            return this;
        }

        public Builder setBackgroundColor(int colorResId) {
            this.backgroundColor = colorResId;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public void show() {
            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
            bar.setPadding(padding, padding, padding, padding);
            bar.setBackgroundColor(backgroundColor != 0
                    ? ContextCompat.getColor(activity, backgroundColor) : Color.DKGRAY);
            if (icon != 0) {
                ImageView iconView = new ImageView(activity);
                iconView.setImageResource(icon);
                bar.addView(iconView);
                if (iconAnimation != 0) {
                    Animator animator = AnimatorInflater.loadAnimator(activity, iconAnimation);
                    animator.setTarget(iconView);
                    animator.start();
                }
            }
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, 0, 0);
            if (title != null) {
                texts.addView(text(title, 18));
            }
            if (message != null) {
                texts.addView(text(message, 14));
            }
            bar.addView(texts);

            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // The bar is added and later removed at once, without the slide-in and slide-out
            // animation the library plays.
            decor.addView(bar, params);
            final View shown = bar;
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    decor.removeView(shown);
                }
            }, duration);
        }

        private TextView text(String value, int sizeSp) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextColor(Color.WHITE);
            view.setTextSize(sizeSp);
            return view;
        }
    }
}
