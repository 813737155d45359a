/*
 * Lists the twelve parameter keys a temperature widget can show and displays each one by its
 * widget caption, while getItem still returns the raw key.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.synotor.mobile.device.params.ParamsAdapter;

/**
 * Параметры, которые можно вывести на виджет температуры; элемент - ключ параметра,
 * в ячейке - его подпись для виджета
 */
public class ConfigAdapter extends ArrayAdapter<String> {

    public static final String[] WIDGET_PARAMS = {"MT", "ADC1", "ADC2", "ADC3", "ADC4", "ADC5", "ADC6", "T2", "T3", "SP", "SP2", "SP3"};

    public ConfigAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, WIDGET_PARAMS);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The base adapter inflates or reuses simple_list_item_1 and fills it with the key, and
        // the text is then replaced: position 0 holds "MT" but shows ParamsAdapter's widget name
        // for it.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(ParamsAdapter.getNameForWidget(getContext(), getItem(position)));
        return view;
    }
}
