/*
 * Lets the user choose which parameters to export, stored as boolean intent extras named adc1 to
 * adc6 and t1 to t3 on the host Activity. Every listener first calls enforceParamLimit and then
 * stores its box's state. enforceParamLimit counts the boxes checked and, when a new check makes
 * more than six, shows a toast and posts an uncheck. That uncheck fires the same listener again
 * and stores false. When the "isIt2ADCDevice" extra is true, adc3 to adc6 are hidden, forced false
 * and left out of the count, so at most five boxes can be checked and the limit never triggers.
 */
package ru.synotor.mobile.archive.stepper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import ru.synotor.mobile.R;

public class StepFragmentSelectParams extends Fragment implements Step {

    /**
     * Set in onCreateView; enforceParamLimit reads every checkbox from it, so it is valid only
     * once the view has been created, which is always true by the time a listener fires.
     */
    public View rootView;

    /**
     * The count includes the box that just changed, because the listener runs after the new state
     * is applied. With six boxes checked, ticking a seventh gives 7, which triggers the limit.
     */
    public final void enforceParamLimit(CompoundButton buttonView, boolean isChecked) {
        int paramCount = 0;

        if (((CheckBox) rootView.findViewById(R.id.adc1)).isChecked()) {
            paramCount++;
        }
        if (((CheckBox) rootView.findViewById(R.id.adc2)).isChecked()) {
            paramCount++;
        }
        // Hidden adc3 to adc6 boxes on two-ADC devices are skipped, so they can never push the
        // count over.
        if (!getActivity().getIntent().getBooleanExtra("isIt2ADCDevice", false)) {
            if (((CheckBox) rootView.findViewById(R.id.adc3)).isChecked()) {
                paramCount++;
            }
            if (((CheckBox) rootView.findViewById(R.id.adc4)).isChecked()) {
                paramCount++;
            }
            if (((CheckBox) rootView.findViewById(R.id.adc5)).isChecked()) {
                paramCount++;
            }
            if (((CheckBox) rootView.findViewById(R.id.adc6)).isChecked()) {
                paramCount++;
            }
        }
        if (((CheckBox) rootView.findViewById(R.id.t1)).isChecked()) {
            paramCount++;
        }
        if (((CheckBox) rootView.findViewById(R.id.t2)).isChecked()) {
            paramCount++;
        }
        if (((CheckBox) rootView.findViewById(R.id.t3)).isChecked()) {
            paramCount++;
        }

        // The isChecked guard means unchecking never triggers the limit. This matters because the
        // posted uncheck fires this method again with isChecked false while the count is back to
        // six.
        if (paramCount > 6 && isChecked) {
            //limit error
            Toast.makeText(getContext(), "Выбрать можно до 6 параметров одновременно", Toast.LENGTH_SHORT).show();
            // unchecked after the calling listener has stored its extra, so that the extra ends unchecked too
            buttonView.post(() -> buttonView.setChecked(false));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The field must be assigned before any listener is attached, since each listener reaches
        // it through enforceParamLimit.
        rootView = inflater
                .inflate(R.layout.step_select_params, container, false);

        ((CheckBox) rootView.findViewById(R.id.adc1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enforceParamLimit(buttonView, isChecked);
                // The extra is stored after the limit check. A rejected check briefly stores true,
                // then becomes false when the posted uncheck fires this listener again.
                getActivity().getIntent().putExtra("adc1", isChecked);
            }
        });
        ((CheckBox) rootView.findViewById(R.id.adc2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enforceParamLimit(buttonView, isChecked);
                getActivity().getIntent().putExtra("adc2", isChecked);
            }
        });
        // Hidden boxes get no listener. Their extras are forced to false so that an earlier true
        // value under those keys cannot survive into the export.
        if (getActivity().getIntent().getBooleanExtra("isIt2ADCDevice", false)) {
            rootView.findViewById(R.id.adc3).setVisibility(View.GONE);
            rootView.findViewById(R.id.adc4).setVisibility(View.GONE);
            rootView.findViewById(R.id.adc5).setVisibility(View.GONE);
            rootView.findViewById(R.id.adc6).setVisibility(View.GONE);

            getActivity().getIntent().putExtra("adc3", false);
            getActivity().getIntent().putExtra("adc4", false);
            getActivity().getIntent().putExtra("adc5", false);
            getActivity().getIntent().putExtra("adc6", false);

        } else {
            ((CheckBox) rootView.findViewById(R.id.adc3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enforceParamLimit(buttonView, isChecked);
                    getActivity().getIntent().putExtra("adc3", isChecked);
                }
            });
            ((CheckBox) rootView.findViewById(R.id.adc4)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enforceParamLimit(buttonView, isChecked);
                    getActivity().getIntent().putExtra("adc4", isChecked);
                }
            });
            ((CheckBox) rootView.findViewById(R.id.adc5)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enforceParamLimit(buttonView, isChecked);
                    getActivity().getIntent().putExtra("adc5", isChecked);
                }
            });
            ((CheckBox) rootView.findViewById(R.id.adc6)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enforceParamLimit(buttonView, isChecked);
                    getActivity().getIntent().putExtra("adc6", isChecked);
                }
            });
        }
        ((CheckBox) rootView.findViewById(R.id.t1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enforceParamLimit(buttonView, isChecked);
                // The t1 to t3 boxes appear on both device types, so their listeners are attached
                // unconditionally.
                getActivity().getIntent().putExtra("t1", isChecked);
            }
        });
        ((CheckBox) rootView.findViewById(R.id.t2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enforceParamLimit(buttonView, isChecked);
                getActivity().getIntent().putExtra("t2", isChecked);
            }
        });
        ((CheckBox) rootView.findViewById(R.id.t3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enforceParamLimit(buttonView, isChecked);
                getActivity().getIntent().putExtra("t3", isChecked);
            }
        });

        return rootView;
    }

    /**
     * Always returns null, so the stepper moves on whatever number of boxes is checked.
     */
    @Override
    public VerificationError verifyStep() {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    /**
     * No work on selection; the extras are kept current by the listeners.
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
        return R.string.select_params;
    }
}
