/*
 * Lets the user pick a time period in a stepper step. The chosen bounds live only as
 * epoch-millisecond longs in the hosting activity's intent extras "from" and "to". Every handler
 * writes those extras first and then calls updateViews, which reads them back into fromDate and
 * toDate and refreshes the local date, local time and GMT+0 text fields. The first updateViews
 * call, made from onCreateView, keeps the incoming bounds as initialFromDate and initialToDate;
 * the preset radios count back from initialToDate, and the all-time radio restores both. Manual
 * bounds come from a date dialog with a nested time dialog, or from onActivityResult.
 */
package ru.synotor.mobile.archive.stepper;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.Formatting;

public class StepFragmentSelectPeriod extends Fragment implements Step {

    private TextView fromDateText;
    private TextView toDateText;
    private TextView fromTimeText;
    private TextView toTimeText;
    private TextView fromTimeGmt0Text;
    private TextView toTimeGmt0Text;
    private RadioButton allTimeRadio;
    private RadioButton manualPeriodRadio;
    private RadioButton lastHourRadio;
    private RadioButton lastDayRadio;
    private RadioButton last2DaysRadio;
    private RadioButton lastWeekRadio;
    private RadioButton last2WeeksRadio;
    private RadioButton lastMonthRadio;
    /**
     * Last bounds read by updateViews; they seed the calendars of the manual pickers, so each
     * dialog opens on the period currently shown.
     */
    private Date fromDate;
    private Date toDate;
    private LinearLayout fromLayout;
    private LinearLayout toLayout;
    /**
     * Bounds found in the intent when updateViews first ran; this class sets them once and never
     * changes them, and they are the reference for the all-time and preset choices. A non-null
     * initialToDate also shows that the view was built before.
     */
    private Date initialFromDate;
    private Date initialToDate;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.step_select_period, container, false);
        fromDateText = (TextView) view.findViewById(R.id.fromDate);
        toDateText = (TextView) view.findViewById(R.id.toDate);
        fromTimeText = (TextView) view.findViewById(R.id.fromTime);
        toTimeText = (TextView) view.findViewById(R.id.toTime);
        fromTimeGmt0Text = (TextView) view.findViewById(R.id.fromTimeGMT0);
        toTimeGmt0Text = (TextView) view.findViewById(R.id.toTimeGMT0);
        allTimeRadio = (RadioButton) view.findViewById(R.id.radioButtonAllTime);
        manualPeriodRadio = (RadioButton) view.findViewById(R.id.radioButtonManualPeriod);
        lastHourRadio = (RadioButton) view.findViewById(R.id.radioButtonLastHour);
        lastDayRadio = (RadioButton) view.findViewById(R.id.radioButtonLastDay);
        last2DaysRadio = (RadioButton) view.findViewById(R.id.radioButtonLast2Day);
        lastWeekRadio = (RadioButton) view.findViewById(R.id.radioButtonLastWeek);
        last2WeeksRadio = (RadioButton) view.findViewById(R.id.radioButtonLast2Week);
        lastMonthRadio = (RadioButton) view.findViewById(R.id.radioButtonLastMonth);


        fromLayout = (LinearLayout) view.findViewById(R.id.from);
        toLayout = (LinearLayout) view.findViewById(R.id.to);
        // Tapping the lower-bound block switches to manual mode and opens a date dialog seeded
        // from fromDate; the new value is written only when that dialog's OK is pressed.
        fromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualPeriodRadio.setChecked(true);

                View dateTimeView = View.inflate(getActivity(), R.layout.date_time_picker, null);
                final AlertDialog dateTimeDialog = new AlertDialog.Builder(getActivity()).create();
                // One calendar is shared by the date dialog and its nested time dialog: the time
                // OK changes only hour and minute, and the date OK changes year, month and day and
                // then writes the whole instant. Seconds and milliseconds of the old bound carry
                // over, and closing the date dialog without OK drops a time already picked.
                final Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(fromDate.getTime());

                final Button timeButton = (Button) dateTimeView.findViewById(R.id.time);
                timeButton.setText(Formatting.formatForTime(TimeZone.getDefault()).format(calendar.getTime()));
                // Opens a 24-hour time picker preset to the calendar's current hour and minute.
                timeButton.findViewById(R.id.time).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View timeView = View.inflate(getActivity(), R.layout.time_picker, null);
                        final AlertDialog timeDialog = new AlertDialog.Builder(getActivity()).create();
                        final TimePicker timePicker = (TimePicker) timeView.findViewById(R.id.time_picker);
                        timePicker.setIs24HourView(true);
                        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

                        timeView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the shared calendar and the button label change here;
                                // nothing reaches the intent until the date dialog's OK.
                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                timeButton.setText(Formatting.formatForTime(TimeZone.getDefault()).format(calendar.getTime()));

                                timeDialog.dismiss();
                            }
                        });
                        timeDialog.setView(timeView);
                        timeDialog.show();
                    }
                });

                final DatePicker datePicker = (DatePicker) dateTimeView.findViewById(R.id.date_picker);
                // DatePicker months are zero-based like Calendar.MONTH, so the values pass
                // straight through; with no change listener, the picker is read only when OK is
                // pressed.
                datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

                dateTimeView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calendar.set(Calendar.YEAR, datePicker.getYear());
                        calendar.set(Calendar.MONTH, datePicker.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                        // updateViews reads only the intent, so the extra must be written before
                        // it is called or the old bound would be shown again.
                        getActivity().getIntent().putExtra("from", calendar.getTimeInMillis());
                        updateViews();
                        dateTimeDialog.dismiss();
                    }
                });
                dateTimeDialog.setView(dateTimeView);
                dateTimeDialog.show();
            }
        });

        // Same flow as the lower-bound handler, but seeded from toDate and writing the "to" extra.
        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualPeriodRadio.setChecked(true);

                View dateTimeView = View.inflate(getActivity(), R.layout.date_time_picker, null);
                final AlertDialog dateTimeDialog = new AlertDialog.Builder(getActivity()).create();
                final Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(toDate.getTime());

                final Button timeButton = (Button) dateTimeView.findViewById(R.id.time);
                timeButton.setText(Formatting.formatForTime(TimeZone.getDefault()).format(calendar.getTime()));
                timeButton.findViewById(R.id.time).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View timeView = View.inflate(getActivity(), R.layout.time_picker, null);
                        final AlertDialog timeDialog = new AlertDialog.Builder(getActivity()).create();
                        final TimePicker timePicker = (TimePicker) timeView.findViewById(R.id.time_picker);
                        timePicker.setIs24HourView(true);
                        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

                        timeView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                timeButton.setText(Formatting.formatForTime(TimeZone.getDefault()).format(calendar.getTime()));

                                timeDialog.dismiss();
                            }
                        });
                        timeDialog.setView(timeView);
                        timeDialog.show();
                    }
                });

                final DatePicker datePicker = (DatePicker) dateTimeView.findViewById(R.id.date_picker);
                datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

                dateTimeView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calendar.set(Calendar.YEAR, datePicker.getYear());
                        calendar.set(Calendar.MONTH, datePicker.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                        getActivity().getIntent().putExtra("to", calendar.getTimeInMillis());
                        updateViews();
                        dateTimeDialog.dismiss();
                    }
                });
                dateTimeDialog.setView(dateTimeView);
                dateTimeDialog.show();
            }
        });

        // Manual mode has no value of its own: clicking this radio only shows a hint (in Russian)
        // to tap the date and time fields, and the current bounds stay as they are.
        manualPeriodRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Для выбора даты и времени дотроньтесь до них!", Toast.LENGTH_SHORT).show();
            }
        });
        // Restores both bounds captured by the first updateViews call.
        allTimeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("from", initialFromDate.getTime());
                getActivity().getIntent().putExtra("to", initialToDate.getTime());
                updateViews();
            }
        });
        // Each preset keeps the initial upper bound and subtracts a fixed length from it, so
        // presets are measured from initialToDate, not from the current time. Example: with
        // initialToDate at 10:00, "from" becomes 09:00, 3,600,000 ms earlier.
        lastHourRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("to", initialToDate.getTime());
                getActivity().getIntent().putExtra("from", initialToDate.getTime() - 3600000L);
                updateViews();
            }
        });
        lastDayRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("to", initialToDate.getTime());
                // 24 × 3,600,000 = 86,400,000 ms, one day before the initial upper bound.
                getActivity().getIntent().putExtra("from", initialToDate.getTime() - 24 * 3600000L);
                updateViews();
            }
        });
        last2DaysRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("to", initialToDate.getTime());
                getActivity().getIntent().putExtra("from", initialToDate.getTime() - 2 * 24 * 3600000L);
                updateViews();
            }
        });
        lastWeekRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("to", initialToDate.getTime());
                // 7 × 24 × 3,600,000 = 604,800,000 ms, one week.
                getActivity().getIntent().putExtra("from", initialToDate.getTime() - 7 * 24 * 3600000L);
                updateViews();
            }
        });

        last2WeeksRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("to", initialToDate.getTime());
                getActivity().getIntent().putExtra("from", initialToDate.getTime() - 14 * 24 * 3600000L);
                updateViews();
            }
        });
        lastMonthRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("to", initialToDate.getTime());
                // A month is fixed at 30 days: 30 × 24 is the int 720, and 720 × 3,600,000L =
                // 2,592,000,000 ms, which is above the int maximum of 2,147,483,647; the L suffix
                // keeps the multiplication in long.
                getActivity().getIntent().putExtra("from", initialToDate.getTime() - 30 * 24 * 3600000L);
                updateViews();
            }
        });

        // a view made again (the user came back to this step) shows the period already chosen
        boolean periodChosen = initialToDate != null;
        // On a first build this call also fills initialFromDate and initialToDate, which the
        // default below needs before it can use initialToDate.
        updateViews();

        // First build only: default to the hour before the incoming upper bound and check the
        // matching radio so the buttons agree with the shown period.
        if (!periodChosen) {
            lastHourRadio.setChecked(true);
            getActivity().getIntent().putExtra("to", initialToDate.getTime());
            getActivity().getIntent().putExtra("from", initialToDate.getTime() - 3600000L);
            updateViews();
        }

        return view;
    }

    // Reads the period from the activity intent; the first call also remembers it as the initial period
    private void updateViews() {
        // Both fields start at the current time; whichever bound was not yet read when the try
        // block throws keeps that value.
        fromDate = toDate = new Date();
        try {
            Calendar calendar = Calendar.getInstance();
            // A missing extra yields 0, the epoch, and on the first call that epoch would also
            // become the initial bound.
            calendar.setTimeInMillis(getActivity().getIntent().getLongExtra("from", 0));
            fromDate = calendar.getTime();
            if (initialFromDate == null) {
                initialFromDate = fromDate;
            }
            calendar.setTimeInMillis(getActivity().getIntent().getLongExtra("to", 0));
            toDate = calendar.getTime();
            if (initialToDate == null) {
                initialToDate = toDate;
            }
        } catch (Exception ignore) {
        }
        // Date and local time use the device's default zone, while the GMT+0 fields show the same
        // instants in UTC; a local 12:00 at UTC+3, for example, appears there as 09:00.
        fromDateText.setText(Formatting.formatForDate(TimeZone.getDefault()).format(fromDate));
        toDateText.setText(Formatting.formatForDate(TimeZone.getDefault()).format(toDate));

        fromTimeText.setText(Formatting.formatForTimeWithZ(TimeZone.getDefault()).format(fromDate));
        toTimeText.setText(Formatting.formatForTimeWithZ(TimeZone.getDefault()).format(toDate));

        fromTimeGmt0Text.setText(Formatting.formatForDateTimeWithZ(TimeZone.getTimeZone("GMT+0")).format(fromDate));
        toTimeGmt0Text.setText(Formatting.formatForDateTimeWithZ(TimeZone.getTimeZone("GMT+0")).format(toDate));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries the lower bound and 2 the upper, each as the "result" long extra;
        // for any other code the view is simply refreshed from the intent.
        if (requestCode == 1) {
            getActivity().getIntent().putExtra("from", data.getLongExtra("result", 0));
        }
        if (requestCode == 2) {
            getActivity().getIntent().putExtra("to", data.getLongExtra("result", 0));
        }
        updateViews();
    }

    /**
     * Always returns null, so this step never blocks moving on, whatever period is selected.
     */
    @Override
    public VerificationError verifyStep() {
        //return null if the user can go to the next step, create a new VerificationError instance otherwise
        return null;
    }

    /**
     * Empty: the intent is re-read only by onCreateView and the handlers above, not when the step
     * is shown again.
     */
    @Override
    public void onSelected() {
    }

    /**
     * Empty, since verifyStep never reports an error.
     */
    @Override
    public void onError(@NonNull VerificationError error) {
    }
    /**
     * Title of this step for the stepper, given as a string resource id.
     */
    @Override
    public int getName() {
        return R.string.select_period;
    }
}
