// Stand-in for the stepper library (com.stepstone.stepper, not served by any registry): one step of a StepperLayout.
package com.stepstone.stepper;

public interface Step {

    // string resource with the step's name (shown by the tabs stepper type)
    int getName();

    // null if the user may go on to the next step, else the reason why not
    VerificationError verifyStep();

    void onSelected();

    void onError(VerificationError error);
}
