// Stand-in for the stepper library (com.stepstone.stepper, not served by any registry): shows the adapter's steps one at a time,
// with Back / Next / Complete buttons; a step is verified (Step.verifyStep) before the next one is shown or the listener told
// that the last one is complete. The progress indicator comes from the project's StepperTypeFactory (attribute ms_stepperType).
package com.stepstone.stepper;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.stepstone.stepper.adapter.AbstractStepAdapter;
import com.stepstone.stepper.internal.TabsContainer;
import com.stepstone.stepper.type.AbstractStepperType;
import com.stepstone.stepper.type.StepperTypeFactory;

public class StepperLayout extends LinearLayout implements TabsContainer.TabItemListener, View.OnClickListener {

    /**
     * Only onCompleted and onError are declared here; the library's StepperListener also has
     * onStepSelected and onReturn, which this stub never calls, not even when Back is pressed on
     * the first step.
     */
    public interface StepperListener {
        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);
    }

    private final ViewPager pager;
    private final Button backButton;
    private final Button nextButton;
    private final AbstractStepperType stepperType;
    private AbstractStepAdapter<?> adapter;
    private StepperListener listener;

    public StepperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.ms_stepper_layout, this);

        // steps change only through the buttons, never by swiping
        pager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return false;
            }
        };
        pager.setId(R.id.ms_stepPager);
        ((ViewGroup) findViewById(R.id.ms_stepPagerFrame)).addView(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showStep(position);
            }
        });

        backButton = (Button) findViewById(R.id.ms_stepPrevButton);
        nextButton = (Button) findViewById(R.id.ms_stepNextButton);
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepperLayout);
        stepperType = StepperTypeFactory.createType(a.getInt(R.styleable.StepperLayout_ms_stepperType, 1), this);
        a.recycle();
    }

    public int getSelectedColor() {
        return ContextCompat.getColor(getContext(), R.color.colorAccent);
    }

    public int getUnselectedColor() {
        // A fixed grey here, like the accent colour and the divider width beside it; the library's
        // StepperLayout takes these from its layout attributes.
        return 0xFF757575;
    }

    public int getTabStepDividerWidth() {
        return (int) (8 * getResources().getDisplayMetrics().density);
    }

    public void setListener(StepperListener listener) {
        this.listener = listener;
    }

    public void setAdapter(AbstractStepAdapter<?> adapter) {
        this.adapter = adapter;
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        stepperType.onNewAdapter(adapter);
        showStep(pager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        int position = pager.getCurrentItem();
        if (v == backButton) {
            pager.setCurrentItem(position - 1);
            return;
        }
        Step step = adapter.findStep(position);
        VerificationError error = step == null ? null : step.verifyStep();
        if (error != null) {
            step.onError(error);
            if (listener != null) listener.onError(error);
        } else if (position + 1 < adapter.getCount()) {
            pager.setCurrentItem(position + 1);
        } else if (listener != null) {
            listener.onCompleted(v);
        }
    }

    // a tab takes the user back to an earlier step; later steps are reached through Next
    @Override
    public void onTabClicked(int position) {
        if (position < pager.getCurrentItem()) pager.setCurrentItem(position);
    }

    private void showStep(int position) {
        backButton.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
        nextButton.setText(position + 1 < adapter.getCount() ? R.string.ms_next : R.string.ms_complete);
        stepperType.onStepSelected(position);
        Step step = adapter.findStep(position);
        if (step != null) step.onSelected();
    }
}
