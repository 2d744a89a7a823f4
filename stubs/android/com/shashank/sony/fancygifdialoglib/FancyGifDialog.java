/*
 * Stand-in for the FancyGifDialog library (not served): a dialog with a picture, a title, a
 * message and two coloured buttons; build() shows it, as the library does.
 */
package com.shashank.sony.fancygifdialoglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

public class FancyGifDialog {

    public static class Builder {
        private final Activity activity;
        private String title, message, positiveText, negativeText;
        private String positiveBackground, negativeBackground;
        private int gifResource;
        private boolean cancellable = true;
        private FancyGifDialogListener positiveListener, negativeListener;

        public Builder(Activity activity) {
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

        public Builder setPositiveBtnText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeBtnText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setPositiveBtnBackground(String colour) {
            this.positiveBackground = colour;
            return this;
        }

        public Builder setNegativeBtnBackground(String colour) {
            this.negativeBackground = colour;
            return this;
        }

        public Builder setGifResource(int resource) {
            this.gifResource = resource;
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder OnPositiveClicked(FancyGifDialogListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public Builder OnNegativeClicked(FancyGifDialogListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public AlertDialog build() {
            // The GIF resource only becomes the dialog's static icon here, so nothing animates,
            // unlike the library, which plays the GIF in the dialog.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setIcon(gifResource)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancellable)
                    .setPositiveButton(positiveText, click(positiveListener))
                    .setNegativeButton(negativeText, click(negativeListener))
                    .create();
            dialog.show();
            colour(dialog, DialogInterface.BUTTON_POSITIVE, positiveBackground);
            colour(dialog, DialogInterface.BUTTON_NEGATIVE, negativeBackground);
            return dialog;
        }

        private static DialogInterface.OnClickListener click(final FancyGifDialogListener listener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.OnClick();
                    }
                }
            };
        }

        private static void colour(AlertDialog dialog, int which, String colour) {
            if (colour != null && dialog.getButton(which) != null) {
                int background = Color.parseColor(colour);
                dialog.getButton(which).setBackgroundColor(background);
                int light = Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114;
                dialog.getButton(which).setTextColor(light > 128000 ? Color.BLACK : Color.WHITE);
            }
        }
    }
}
