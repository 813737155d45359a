/*
 * Base for fragments that carry a show flag, defaulting to true, and must supply a title and react
 * when their page is selected.
 */
package ru.synotor.mobile.utils;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class CustomFragment extends Fragment {
    public boolean needToShow = true;

    public boolean isNeedToShow() {
        return needToShow;
    }

    public void setVisibility(boolean needToShow) {
        this.needToShow = needToShow;
    }

    public abstract String getTitle(Context context);

    public abstract void onPageSelected();
}
