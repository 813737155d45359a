// Stand-in for the stepper library (com.stepstone.stepper, not served by any registry): a row of numbered step names.
package com.stepstone.stepper.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TabsContainer extends LinearLayout implements View.OnClickListener {

    public interface TabItemListener {
        void onTabClicked(int position);
    }

    private int selectedColor;
    private int unselectedColor;
    private int dividerWidth;
    private int current;
    private TabItemListener listener;

    public TabsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
    }

    public void setDividerWidth(int width) {
        dividerWidth = width;
    }

    public void setListener(TabItemListener listener) {
        this.listener = listener;
    }

    // one tab per step name (string resources)
    public void setSteps(List<Integer> names) {
        removeAllViews();
        for (int i = 0; i < names.size(); i++) {
            TextView tab = new TextView(getContext());
            // Each tab is plain text, "n. name"; the library's tabs draw the number in a circle
            // and mark finished steps as done.
            tab.setText((i + 1) + ". " + getContext().getString(names.get(i)));
            tab.setTag(i);
            tab.setOnClickListener(this);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = i > 0 ? dividerWidth : 0;
            addView(tab, lp);
        }
        setCurrentStep(current);
    }

    public void setCurrentStep(int position) {
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? selectedColor : unselectedColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onTabClicked((Integer) v.getTag());
    }
}
