/*
 * TextView that always draws with the FontAwesome.ttf asset font, loaded afresh in each
 * constructor call; a bold typeface from XML stays bold, while any other style, such as italic, is
 * dropped.
 */
package com.selrovik.foodcare.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    final String FONT_PATH = "FontAwesome.ttf";

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), FONT_PATH);
        if (getTypeface() != null) {
            if (getTypeface().isBold()) {
                setTypeface(typeface, Typeface.BOLD);
                return;
            }
        }
        setTypeface(typeface);
    }
}
