/*
 * Stand-in for the CountryCodePicker library (not served): a view that shows the selected
 * calling code and, when tapped, lets the user pick a country from the list that libphonenumber
 * knows. It starts on the country of the device's locale.
 */
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The picker shows only the calling code as text, with no country flag, unlike the library's view.
 */
public class CountryCodePicker extends TextView {

    private final List<String> regions = new ArrayList<>();
    private int selectedCode;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        regions.addAll(util.getSupportedRegions());
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return name(a).compareTo(name(b));
            }
        });
        selectedCode = util.getCountryCodeForRegion(Locale.getDefault().getCountry());
        if (selectedCode == 0) {
            selectedCode = util.getCountryCodeForRegion(regions.get(0));
        }
        setText(getSelectedCountryCodeWithPlus());
        setTextSize(18);
        setPadding(16, 16, 16, 16);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = new String[regions.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = name(regions.get(i)) + " (+" + util.getCountryCodeForRegion(regions.get(i)) + ")";
                }
                new AlertDialog.Builder(getContext())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedCode = util.getCountryCodeForRegion(regions.get(which));
                                setText(getSelectedCountryCodeWithPlus());
                            }
                        })
                        .show();
            }
        });
    }

    private static String name(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    public String getSelectedCountryCode() {
        return String.valueOf(selectedCode);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + selectedCode;
    }
}
