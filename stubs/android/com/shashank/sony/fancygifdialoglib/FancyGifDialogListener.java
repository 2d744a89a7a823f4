/*
 * Stand-in for the FancyGifDialog library (not served): what a button of the dialog does.
 */
package com.shashank.sony.fancygifdialoglib;

public interface FancyGifDialogListener {
    void OnClick();
}
