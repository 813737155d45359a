package ru.synotor.mobile.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    public static void hideKeyboard(Context context){
        InputMethodManager imm = (InputMethodManager)   context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
