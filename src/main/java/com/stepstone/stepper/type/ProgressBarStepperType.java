/*
 * Shows step progress as a colored linear bar found in the stepper layout. onNewAdapter sets the
 * bar's maximum to the step count and hides the bar for zero or one step, and onStepSelected fills
 * the bar up to the selected step.
 */
package com.stepstone.stepper.type;

import android.support.annotation.NonNull;
import android.view.View;

import com.stepstone.stepper.R;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.adapter.AbstractStepAdapter;
import com.stepstone.stepper.internal.ColorableProgressBar;

public class ProgressBarStepperType extends AbstractStepperType {

    public final ColorableProgressBar progressBar;

    public ProgressBarStepperType(StepperLayout stepperLayout) {
        super(stepperLayout);
        this.progressBar = (ColorableProgressBar) stepperLayout.findViewById(R.id.ms_stepProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressColor(getSelectedColor());
        progressBar.setProgressBackgroundColor(getUnselectedColor());
    }

    @Override
    public void onNewAdapter(@NonNull AbstractStepAdapter adapter) {
        int count = adapter.getCount();
        progressBar.setMax(adapter.getCount());
        progressBar.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStepSelected(int newStepPosition) {
        // Progress is one-based, so the current step counts as reached: with 4 steps, position 0
        // shows 1 of 4 and position 3 fills the bar.
        progressBar.setProgress(newStepPosition + 1);
    }
}
