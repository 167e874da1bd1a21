/*
 * A plain TextView subclass that adds no behaviour; its three constructors mirror TextView's, so
 * it can be built in code or inflated from XML with attributes and a style.
 */
package com.quarinia.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** One cell of the emoji grid. */
public class QuariNiaTextView extends TextView {

    public QuariNiaTextView(Context context) {
        super(context);
    }

    public QuariNiaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuariNiaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
