/*
 * Maps the integer stepper type to its view strategy: 1 builds the dots type, 2 the progress bar
 * type and 3 the tabs type, each bound to the given layout.
 */
package com.stepstone.stepper.type;

import android.util.Log;

import com.stepstone.stepper.StepperLayout;

public class StepperTypeFactory {

    public static final String TAG = StepperTypeFactory.class.getSimpleName();

    public static AbstractStepperType createType(int stepperType, StepperLayout stepperLayout) {
        switch (stepperType) {
            case 1:
                return new DotsStepperType(stepperLayout);
            case 2:
                return new ProgressBarStepperType(stepperLayout);
            case 3:
                return new TabsStepperType(stepperLayout);
            default: {
                Log.e(TAG, "Unsupported type: " + stepperType);
                // Any other value is logged and then rejected with an exception, so callers must
                // pass one of the three codes.
                throw new IllegalArgumentException("Unsupported type: " + stepperType);
            }
        }
    }
}
