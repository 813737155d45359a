// Stand-in for the stepper library (com.stepstone.stepper, not served by any registry): the steps of a StepperLayout as fragment pages.
package com.stepstone.stepper.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.stepstone.stepper.Step;

public abstract class AbstractStepAdapter<T extends Fragment> extends FragmentPagerAdapter {

    // the step fragments the pager holds (restored ones included), by position
    private final SparseArray<Fragment> steps = new SparseArray<>();

    public AbstractStepAdapter(FragmentManager fm) {
        super(fm);
    }

    // a new fragment for the step at position; it must implement Step
    public abstract T createStep(int position);

    @Override
    public final T getItem(int position) {
        return createStep(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object step = super.instantiateItem(container, position);
        steps.put(position, (Fragment) step);
        return step;
    }

    // the shown step at position, or null before the pager has made it
    public Step findStep(int position) {
        return (Step) steps.get(position);
    }
}
