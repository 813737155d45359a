/*
 * Stand-in for Takisoft's preference-v7 fix (not served by the registry): the support library's
 * PreferenceFragmentCompat, whose onCreatePreferences hands on to onCreatePreferencesFix.
 */
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.support.v7.preference.PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}
