/*
 * Shows steps as a row of tabs. The constructor finds the tab container, applies the layout's
 * colors and divider width, and makes the layout its listener. onNewAdapter rebuilds the tab list
 * from each step's name, and onStepSelected marks the current tab.
 */
package com.stepstone.stepper.type;

import android.support.annotation.NonNull;
import android.view.View;

import com.stepstone.stepper.R;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.adapter.AbstractStepAdapter;
import com.stepstone.stepper.internal.TabsContainer;

import java.util.ArrayList;
import java.util.List;

public class TabsStepperType extends AbstractStepperType {

    public final TabsContainer tabsContainer;

    public TabsStepperType(StepperLayout stepperLayout) {
        super(stepperLayout);
        tabsContainer = ((TabsContainer) stepperLayout.findViewById(R.id.ms_stepTabsContainer));
        tabsContainer.setVisibility(View.VISIBLE);
        tabsContainer.setSelectedColor(stepperLayout.getSelectedColor());
        tabsContainer.setUnselectedColor(stepperLayout.getUnselectedColor());
        tabsContainer.setDividerWidth(stepperLayout.getTabStepDividerWidth());
        // Tab events are sent back to the stepper layout itself.
        tabsContainer.setListener(stepperLayout);
    }

    @Override
    public void onNewAdapter(@NonNull AbstractStepAdapter<?> adapter) {
        List<Integer> steps = new ArrayList<>();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Every adapter item must be a Step or the cast throws; the names are collected as
            // Integer values in step order.
            steps.add(((Step) adapter.getItem(i)).getName());
        }
        tabsContainer.setSteps(steps);
        // An empty or single-step adapter gets an empty or one-entry tab list, and the tabs are
        // hidden.
        tabsContainer.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStepSelected(int newStepPosition) {
        tabsContainer.setCurrentStep(newStepPosition);
    }
}
