// Stand-in for the stepper library (com.stepstone.stepper, not served by any registry): base of the project's stepper types.
package com.stepstone.stepper.type;

import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.adapter.AbstractStepAdapter;

public abstract class AbstractStepperType {

    protected final StepperLayout stepperLayout;

    public AbstractStepperType(StepperLayout stepperLayout) {
        this.stepperLayout = stepperLayout;
    }

    protected int getSelectedColor() {
        return stepperLayout.getSelectedColor();
    }

    protected int getUnselectedColor() {
        return stepperLayout.getUnselectedColor();
    }

    public abstract void onStepSelected(int newStepPosition);

    public abstract void onNewAdapter(AbstractStepAdapter<?> adapter);
}
