package app.common;

import android.graphics.drawable.Drawable;

/**
 * One entry of a picker list: its label, its icon, and the colour it is drawn in (-1 for the
 * default colour).
 */
public class PickerItem {

    private final String label;
    private final Drawable icon;
    private final int color;

    public PickerItem(String label, Drawable icon, int color) {
        this.label = label;
        this.icon = icon;
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }
}
