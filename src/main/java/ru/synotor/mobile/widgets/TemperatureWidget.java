/*
 * Draws a temperature-style widget as one bitmap showing a parameter's name and current value from
 * the latest JSON snapshot. Broadcasts carrying a "json" extra update the static lastJson.
 * onUpdate and option changes then redraw through updateWidget. That method sizes the image from
 * the widget options and makes a tap open the app. createWidgetBitmap reads which parameter this
 * widget shows from the "id-<widgetId>" preference. It asks ParamsAdapter for the title, value and
 * warning colour. Then it fills a rounded panel and shrinks each text line until it fits.
 */
package ru.synotor.mobile.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONObject;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.params.ParamsAdapter;

public class TemperatureWidget extends AppWidgetProvider {

    // Android makes a new provider for each broadcast: the last data is kept for all of them
    public static String lastJson;

    public TemperatureWidget() {
        super();
    }

    /**
     * Static so that ConfigurationActivity can draw a widget right after setup. Options are
     * fetched when null, and the max width and height become the bitmap size.
     */
    static public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID, String json,  Bundle options) {

        if (options==null)
            options = appWidgetManager.getAppWidgetOptions(widgetID);

        RemoteViews widgetView = new  RemoteViews(context.getPackageName(),  R.layout.widget_temperature);
        widgetView.setImageViewBitmap(R.id.imageView,
                createWidgetBitmap(context, json, widgetID, appWidgetManager,
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
        );

        // A tap starts the app's launcher intent as an activity.
        PendingIntent intent = PendingIntent.getActivity(context,
               0, context.getPackageManager().getLaunchIntentForPackage("ru.synotor.mobile"), PendingIntent.FLAG_IMMUTABLE);


        widgetView.setOnClickPendingIntent(R.id.imageView, intent );
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetID, Bundle newOptions) {

        // Resizing redraws with the last known data and the new sizes.
        updateWidget(context, appWidgetManager, widgetID, lastJson, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The snapshot is replaced only when the extra is present. Other broadcasts keep the
        // previous data.
        if (intent.hasExtra("json")) {
            lastJson = intent.getStringExtra("json");
        }
        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, lastJson, null);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }



    static public Bitmap createWidgetBitmap(Context context, String json, int appWidgetId, AppWidgetManager appWidgetManager,
                                            int widgetMinWidth, int widgetMaxWidth, int widgetMinHeight, int widgetMaxHeight) {
        // Options can report zero sizes. A fallback of 80 by 40 keeps createBitmap from getting a
        // zero dimension.
        if (widgetMaxWidth == 0) {
            widgetMaxWidth = 80;
        }

        if (widgetMaxHeight == 0) {
            widgetMaxHeight = 40;
        }

        SharedPreferences sPref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        String param_id = sPref.getString(String.format("id-%d", appWidgetId),"");

        JSONObject jSnapshot = null;
        // When the JSON is null or fails to parse, jSnapshot stays null. The later "-" branch then
        // shows the connect message instead of "no data".
        if (json != null) {
            try {
                jSnapshot = new JSONObject(json);
            } catch (Exception e) {

            }
        }

        String title = ParamsAdapter.getNameForWidget(context, param_id);

        String text = ParamsAdapter.getVal(context, param_id, jSnapshot);

        Bitmap widgetBitmap = Bitmap.createBitmap(widgetMaxWidth, widgetMaxHeight, Bitmap.Config.ARGB_4444);
        Canvas bitmapCanvas = new Canvas(widgetBitmap);
        Paint widgetPaint = new Paint();
        widgetPaint.setAntiAlias(true);
        widgetPaint.setSubpixelText(true);
        widgetPaint.setStyle(Paint.Style.FILL);

        // Опросим класс параметров на предмет цвета данных
        boolean isWarning =  (ParamsAdapter.getColor(context, param_id, jSnapshot, null) == Color.RED);
        int textColor = Color.RED;

        // A "-" value means nothing to show. The panel turns gray, the text stays red, and the
        // text becomes a message. Otherwise the panel is red or green and the text white.
        if (text.equals("-")) {
            widgetPaint.setColor(Color.GRAY);
            text = (jSnapshot == null) ? "Подключитесь к synoTor!" : "Нет данных";
        } else {
            // Цвет фона
            if (isWarning) {
                widgetPaint.setColor(Color.RED);
            } else {
                widgetPaint.setColor(Color.GREEN);
            }
            textColor = Color.WHITE;
        }

        // The panel fill is drawn semi-transparent. A 2 px black outline with the same 20 px
        // corners goes on top.
        widgetPaint.setAlpha(150);
        bitmapCanvas.drawRoundRect(new RectF(0, 0, (float) widgetBitmap.getWidth(), (float) widgetBitmap.getHeight()),
                20, 20, widgetPaint);

        widgetPaint.setStyle(Paint.Style.STROKE);
        widgetPaint.setStrokeWidth(2);
        widgetPaint.setColor(Color.BLACK);
        bitmapCanvas.drawRoundRect(new RectF(0, 0, (float) widgetBitmap.getWidth(), (float) widgetBitmap.getHeight()),
                20, 20, widgetPaint);

        int margin = 10; //  дополнительный отступ от края

        // Leaves 10 px on each side. A 300x200 bitmap gives availWidth 280 and availHeight 180.
        int availHeight = widgetBitmap.getHeight() - 20 ;
        int availWidth = widgetBitmap.getWidth() - 20;

        widgetPaint.setStyle(Paint.Style.FILL);
        widgetPaint.setColor(Color.WHITE);
        widgetPaint.setAlpha(255);

        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/myriadpro.otf");
        Typeface myBoldTypeFace = Typeface.create(myTypeFace, Typeface.BOLD);

        widgetPaint.setTypeface(myTypeFace);
        Rect textBound;

        // Заголовок устройства
        float startSize = 100;
        // The title size steps down from 100 by 0.1 until the title is at most a fifth of
        // availHeight (36 px in the example) and no wider than availWidth. If nothing fits, the
        // last and smallest size tried stays set.
        for (float w = startSize; w >= 0.1F; w -= .1F) {
            widgetPaint.setTextSize(w);
            textBound = new Rect();
            widgetPaint.getTextBounds(title, 0, title.length(), textBound);
            if (textBound.height() <= (availHeight / 5) && textBound.width() <= availWidth) {
                break;
            }
        }
        textBound = new Rect();
        widgetPaint.getTextBounds(title, 0, title.length(), textBound);
        // Centered horizontally. For a 200 px wide title in the example, x = 10 + (280 - 200) / 2
        // = 50, and the baseline is 20 px above the bottom edge.
        bitmapCanvas.drawText(title,
                10 + (availWidth - textBound.width()) / 2,  widgetBitmap.getHeight() - 2 * margin, widgetPaint);

        // Сами данные
        widgetPaint.setTypeface(myBoldTypeFace);

        for (float w = startSize; w >= 0.1F; w -= .1F) {
            widgetPaint.setTextSize(w);
            textBound = new Rect();
            widgetPaint.getTextBounds(text, 0, text.length(), textBound);
            // The value may use four fifths of availHeight minus three margins: 180 * 0.8 - 30 =
            // 114 px in the example.
            if (textBound.height() <= (availHeight * 4.0F / 5.0F) - 3 * margin && textBound.width() <= availWidth) {
                break;
            }
        }
        textBound = new Rect();
        widgetPaint.getTextBounds(text, 0, text.length(), textBound);

        widgetPaint.setColor(textColor);
        // Vertically centered in the upper four fifths. For text 100 px high, the baseline is 10 +
        // (144 - 100) / 2 + 100 = 132.
        bitmapCanvas.drawText(text,
                10 + (availWidth - textBound.width()) / 2,
                margin + ((availHeight * 4.0F / 5.0F) - textBound.height()) / 2.0F + textBound.height(), widgetPaint);

        return widgetBitmap;
    }
}
