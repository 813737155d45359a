package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Description (not served by the registry): text a LineChart shows at its bottom right. */
public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
