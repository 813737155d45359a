/*
 * Stores the chosen detail interval, in minutes, as the "details" int extra on the host Activity's
 * intent, where later steps of the stepper can read it. Creating the view first writes 60. Each
 * radio button listener then overwrites the extra with its own minute count when that button
 * becomes checked. Unchecked events are ignored, since the button being checked reports the new
 * value. verifyStep never blocks the step.
 */
package ru.synotor.mobile.archive.stepper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import ru.synotor.mobile.R;

public class StepFragmentSelectDetails extends Fragment implements Step {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater
                .inflate(R.layout.step_select_details, container, false);

        // This default is written every time the view is created, before any listener is attached,
        // so the extra holds 60 until some button reports being checked.
        getActivity().getIntent().putExtra("details", 60);

        ((RadioButton) rootView.findViewById(R.id.radioButtonMin)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked side writes; the button losing its check also fires this
                // listener, and it must not overwrite the new choice.
                if (isChecked) {
                    // One minute, the smallest interval offered.
                    getActivity().getIntent().putExtra("details", 1);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton5Min)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getActivity().getIntent().putExtra("details", 5);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton10Min)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getActivity().getIntent().putExtra("details", 10);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton15Min)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getActivity().getIntent().putExtra("details", 15);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton30Min)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The values are in minutes, so the half-hour button stores 30.
                    getActivity().getIntent().putExtra("details", 30);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton1Hour)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // This matches the default written at view creation, so choosing one hour
                    // leaves the extra unchanged.
                    getActivity().getIntent().putExtra("details", 60);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton2Hour)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Two hours as minutes: 2 × 60 = 120.
                    getActivity().getIntent().putExtra("details", 120);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton4Hour)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Four hours as minutes: 4 × 60 = 240.
                    getActivity().getIntent().putExtra("details", 240);
                }
            }
        });
        ((RadioButton) rootView.findViewById(R.id.radioButton24Hour)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // One day as minutes: 24 × 60 = 1440.
                    getActivity().getIntent().putExtra("details", 1440);
                }
            }
        });

        return rootView;
    }

    /**
     * Always returns null, so the stepper moves on whatever was selected.
     */
    @Override
    public VerificationError verifyStep() {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    /**
     * No work on selection; the extra is only written by the listeners.
     */
    @Override
    public void onSelected()  {
    }

    @Override
    public void onError(@NonNull VerificationError error) {
    }

    @Override
    public int getName() {
        // String resource shown as this step's title in the stepper.
        return R.string.select_details;
    }
}
