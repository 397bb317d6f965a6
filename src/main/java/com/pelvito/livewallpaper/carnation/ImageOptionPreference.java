/*
 * Preference row that shows an image resource, and optionally a text resource, taken from its XML
 * attributes, and stores no value. The two constructors that take attributes read "img" and "txt",
 * and onBindView puts them into the row's views each time the row is bound.
 */
package com.pelvito.livewallpaper.carnation;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageOptionPreference extends Preference {

    /**
     * Used when the img attribute is missing or is not a resource.
     */
    private int imageResId = R.drawable.icon;
    private int textResId = 0;

    public ImageOptionPreference(Context context) {
        super(context);
    }

    public ImageOptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A null namespace matches the unprefixed attribute; 0 comes back when it is absent, hence
        // the fallback below.
        imageResId = attrs.getAttributeResourceValue(null, "img", 0);
        if (imageResId == 0) imageResId = R.drawable.icon;
        textResId = attrs.getAttributeResourceValue(null, "txt", 0);
    }

    public ImageOptionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageResId = attrs.getAttributeResourceValue(null, "img", 0);
        if (imageResId == 0) imageResId = R.drawable.icon;
        textResId = attrs.getAttributeResourceValue(null, "txt", 0);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        ImageView image = (ImageView)view.findViewById(R.id.image);
        image.setImageResource(imageResId);

        // A textResId of 0 means no txt attribute, so the layout's own text is left as it is.
        if (textResId != 0) {
            TextView text = (TextView)view.findViewById(R.id.text);
            text.setText(textResId);
        }
    }
}
