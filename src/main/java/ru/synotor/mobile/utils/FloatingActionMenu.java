/*
 * A floating action button that supplies the show and hide animations an AnimatedFab is asked for.
 * show moves the button to a requested translation with a 200 ms animator and, only when it is not
 * already visible, scales it up from zero. hide scales a visible button down to zero and leaves it
 * INVISIBLE. Every animation uses the same interpolator resource, loaded again on each call.
 */
package ru.synotor.mobile.utils;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.gordonwong.materialsheetfab.AnimatedFab;

import ru.synotor.mobile.R;

public class FloatingActionMenu extends FloatingActionButton implements AnimatedFab {

    public FloatingActionMenu(Context context) {
        super(context);

    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(
                getContext(), R.interpolator.msf_interpolator);
    }

    @Override
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            // The pivot is an absolute pixel position: the view's pivot shifted by its current
            // translation, so the button shrinks toward where it is drawn now.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    getPivotX() + getTranslationX(), getPivotY() + getTranslationY());
            scaleAnimation.setDuration(200);
            scaleAnimation.setInterpolator(getInterpolator());
            startAnimation(scaleAnimation);
        }
        // Set even when the button was already hidden, so repeated calls keep it INVISIBLE without
        // animating again.
        setVisibility(View.INVISIBLE);
    }

    public final void animateTranslation(float translationX, float translationY) {
        animate().setInterpolator(getInterpolator())
                .setDuration(200)
                .translationX(translationX)
                .translationY(translationY);
    }

    @Override
    public void show() {
        // Returns the button to zero translation, its laid-out position.
        show(0, 0);
    }

    @Override
    public void show(float translationX, float translationY) {
        animateTranslation(translationX, translationY);
        if (getVisibility() != View.VISIBLE) {
            ScaleAnimation scaleAnimation;
            float translationX2 = getPivotX() + translationX;
            float translationY2 = getPivotY() + translationY;
            // A pivot sum of zero on either axis falls back to scaling about the view's own
            // centre; e.g. pivotX 28 with translationX -28 sums to 0 and takes this branch.
            if (translationX2 == 0 || translationY2 == 0) {
                scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                        Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            } else {
                scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                        translationX2, translationY2);
            }
            scaleAnimation.setDuration(200);
            scaleAnimation.setInterpolator(getInterpolator());
            startAnimation(scaleAnimation);
        }
        setVisibility(View.VISIBLE);
    }

}
