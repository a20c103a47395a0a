package gmin.app.reservations.hr.free.wdg;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.agenda.AgendaRemoteViewsFactory;

/**
 * Gives the agenda widget its rows (AgendaRemoteViewsFactory), and tells the widgets when the
 * calendar's data has changed.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory for each intent; the intent carries the widget id.
        return new AgendaRemoteViewsFactory(getApplicationContext(), intent);
    }

    /** Has every placed agenda widget draw its day again. */
    public static void refreshWidgets(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, MyAppWidgetProvider.class));
        // With no widget placed, nothing is broadcast.
        if (ids.length == 0) return;
        // The explicit broadcast to the provider runs onUpdate with all placed ids.
        Intent update = new Intent(context, MyAppWidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(update);
    }
}
