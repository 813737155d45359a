/*
 * Shows step progress as a row of dots. The constructor finds the dotted bar in the stepper layout
 * and colors it. onNewAdapter sizes the bar to the adapter's step count and hides it when there is
 * at most one step, and onStepSelected moves the highlight to the new position.
 */
package com.stepstone.stepper.type;

import android.support.annotation.NonNull;
import android.view.View;

import com.stepstone.stepper.R;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.adapter.AbstractStepAdapter;
import com.stepstone.stepper.internal.DottedProgressBar;

public class DotsStepperType extends AbstractStepperType {

    public final DottedProgressBar dotsProgressBar;

    public DotsStepperType(StepperLayout stepperLayout) {
        super(stepperLayout);
        this.dotsProgressBar = (DottedProgressBar) stepperLayout.findViewById(R.id.ms_stepDottedProgressBar);
        dotsProgressBar.setSelectedColor(getSelectedColor());
        dotsProgressBar.setUnselectedColor(getUnselectedColor());
    }

    @Override
    public void onNewAdapter(@NonNull AbstractStepAdapter adapter) {
        int count = adapter.getCount();
        dotsProgressBar.setDotCount(count);
        dotsProgressBar.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStepSelected(int newStepPosition) {
        dotsProgressBar.setCurrent(newStepPosition, true);
    }
}
