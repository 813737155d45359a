/*
 * Inflates the tempcontrol settings layout and mirrors the left seekbar's current value, as an
 * integer, in leftTextView whenever the bar moves.
 */
package ru.synotor.mobile.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

import ru.synotor.mobile.R;

public class SettingsTempcontrolFragment extends Fragment {

    public TextView leftTextView;

    private static final String ARG_SECTION_NUMBER = "param_section";
    public SettingsTempcontrolFragment() {
    }

    /**
     * The section number goes into the arguments Bundle, which the framework keeps when it
     * recreates the fragment; onCreate reads it back with a default of 1.
     */
    public static SettingsTempcontrolFragment newInstance(int sectionNumber) {
        SettingsTempcontrolFragment fragment = new SettingsTempcontrolFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER, 1);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_settings_tempcontrol, container, false);

      // Assigned before the listener is set, since the listener writes to this view on every
      // change.
      leftTextView = view.findViewById(R.id.leftTv);

        //Seekbar Left
        CrystalSeekbar rangeSeekbarLeft = view.findViewById(R.id.rangeSeekbarLeft);

        rangeSeekbarLeft.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                // intValue truncates any fraction, so 23.6 shows as 23.
                leftTextView.setText(String.valueOf(value.intValue()));
            }
        });
      return view;
    }
}
