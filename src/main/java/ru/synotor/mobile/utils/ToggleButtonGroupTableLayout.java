/*
 * Makes radio buttons spread over table rows behave as one group, which a RadioGroup cannot do
 * because it manages only its direct children. The radio buttons of each row added to the table
 * are wired to this layout's click handler. Each click goes through check, which unmarks the
 * previously active button and reports the change to an optional RadioGroup-style listener.
 */
package ru.synotor.mobile.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * Таблица, в которой RadioButton-ы из всех строк работают как одна группа
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {

    private RadioButton activeRadioButton;
    private RadioGroup.OnCheckedChangeListener listener;

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // все варианты addView приходят сюда: подписываемся на нажатия кнопок добавленной строки
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only direct TableRow children and their direct children are scanned; buttons nested
        // deeper, or buttons added to a row after the row is attached, get no click handler.
        if (child instanceof TableRow) {
            TableRow row = (TableRow) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                View v = row.getChildAt(i);
                if (v instanceof RadioButton) {
                    v.setOnClickListener(this);
                    // If several buttons arrive already checked, the last one scanned becomes
                    // active and the others stay checked until check runs.
                    if (((RadioButton) v).isChecked())
                        activeRadioButton = (RadioButton) v;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        check(v.getId());
    }

    /**
     * Отмечает кнопку с данным id и снимает отметку с прежней; слушатель получает id (группа - null)
     */
    public void check(int id) {
        View v = findViewById(id);
        if (!(v instanceof RadioButton))
            return;
        RadioButton rb = (RadioButton) v;
        rb.setChecked(true);
        // Clicking the button that is already active keeps it checked and does not notify the
        // listener.
        if (rb == activeRadioButton)
            return;
        if (activeRadioButton != null)
            activeRadioButton.setChecked(false);
        activeRadioButton = rb;
        if (listener != null)
            listener.onCheckedChanged(null, id);
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
