/*
 * Hides the soft keyboard for the window of the given context.
 */
package ru.synotor.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    public static void hideKeyboard(Context context){
        InputMethodManager imm = (InputMethodManager)   context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The context must be an Activity, since it is cast to one to reach the decor view's
        // window token.
        imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }
}
