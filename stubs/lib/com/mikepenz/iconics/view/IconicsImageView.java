/*
 * Stand-in for Iconics' IconicsImageView (no served Iconics version has setIcon(String)): an ImageView showing a
 * font icon named like "cmd-volume-high", drawn by the served iconics-core IconicsDrawable. The community-material
 * font is registered once on first use; an unknown name shows nothing (IconicsDrawable logs it).
 */
package com.mikepenz.iconics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.IconicsDrawable;

public class IconicsImageView extends ImageView {
    private static boolean fontRegistered;
    private Integer color;

    public IconicsImageView(Context context) {
        this(context, null);
    }

    public IconicsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(String icon) {
        if (!fontRegistered) fontRegistered = Iconics.registerFont(new CommunityMaterial());
        IconicsDrawable drawable = new IconicsDrawable(getContext()).icon(icon).sizeDp(24);
        if (color != null) drawable.color(color);
        setImageDrawable(drawable);
    }

    public void setColor(int color) {
        this.color = color;
        if (getDrawable() instanceof IconicsDrawable) ((IconicsDrawable) getDrawable()).color(color);
    }
}
