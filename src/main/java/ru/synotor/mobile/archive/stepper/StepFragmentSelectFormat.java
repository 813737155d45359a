/*
 * A stepper step that only inflates the step_select_format layout; it attaches no listeners and
 * writes no intent extras. verifyStep always returns null, so the stepper moves past it without
 * checks. getName supplies its title resource.
 */
package ru.synotor.mobile.archive.stepper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import ru.synotor.mobile.R;

public class StepFragmentSelectFormat extends Fragment implements Step {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Attaching to the container is left to the fragment manager, hence the false argument.
        return inflater
                .inflate(R.layout.step_select_format, container, false);
    }

    @Override
    public VerificationError verifyStep() {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    @Override
    public void onSelected()  {
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    @Override
    public int getName() {
        return R.string.select_format;
    }
}
