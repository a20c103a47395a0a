package gmin.app.reservations.hr.free.wdg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import gmin.app.reservations.hr.free.CsAppStartActivity;
import gmin.app.reservations.hr.free.R;

/**
 * The agenda home-screen widget: a list that WidgetService fills with the shown day's
 * appointments, drawn as one bitmap row. A tap on it opens the app.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            Intent adapter = new Intent(context, WidgetService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // the data keeps each widget's intent distinct, so each widget gets its own factory
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.agenda_widget);
            views.setRemoteAdapter(R.id.widget_list, adapter);
            // A single template serves every row; FLAG_MUTABLE lets each row's fill-in intent be
            // merged into it.
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, 0,
                    new Intent(context, CsAppStartActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            manager.updateAppWidget(id, views);
        }
        // The lists reload their rows even when a widget already had its adapter.
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }

    /** The day the widget shows: today. */
    public static long getShownDayMillis() {
        return System.currentTimeMillis();
    }

    /** Width of the widget's row bitmap in pixels. */
    public static int getWidgetWidth(Context context) {
        // The row bitmap is as wide as the widget's minimum width.
        return getSize(context, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, R.dimen.agenda_widget_width);
    }

    /** Height of the widget in pixels. */
    public static int getWidgetHeight(Context context) {
        return getSize(context, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, R.dimen.agenda_widget_height);
    }

    /** The first placed widget's size option (dp) in pixels; the default size while there is none. */
    private static int getSize(Context context, String option, int defaultRes) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        // Only the first placed widget's options count; an option that is absent reads as 0 dp.
        int dp = ids.length > 0 ? manager.getAppWidgetOptions(ids[0]).getInt(option) : 0;
        if (dp <= 0) return context.getResources().getDimensionPixelSize(defaultRes);
        // For example, 250 dp at density 2.0 gives 500 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
