/*
 * Checks that the agenda widget draws today's appointments as coloured slots and that a refresh
 * lays the widget out again. The test stores two appointments for today, at 9 to 10 and at 12 to
 * 13, for the first two servants. It creates a widget in Robolectric's widget manager and gets the
 * row factory from WidgetService for that widget id. It renders the single day row and reads one
 * column of the day's bitmap from top to bottom. It expects the two servants' slot colours in time
 * order. A row layout without the list then replaces the widget, and refreshWidgets must bring the
 * list back.
 */
package gmin.app.reservations.hr.free.wdg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.AppointmentDb;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ServantDao;
import gmin.app.reservations.hr.free.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Column names come from string resources; the date is today's Calendar fields, so the month
     * is zero-based as Calendar gives it.
     */
    private void appointment(ReservationDbHelper db, int hour, int endHour, long servant, String title) {
        Calendar today = Calendar.getInstance();
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), today.get(Calendar.YEAR));
        v.put(app.getString(R.string.tc_rsv_month), today.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_rsv_day), today.get(Calendar.DAY_OF_MONTH));
        v.put(app.getString(R.string.tc_rsv_hour), hour);
        v.put(app.getString(R.string.tc_rsv_minute), 0);
        v.put(app.getString(R.string.tc_rsv_end_hour), endHour);
        v.put(app.getString(R.string.tc_rsv_end_minute), 0);
        // Duration in minutes, e.g. 9 to 10 gives (10 - 9) * 60 = 60.
        v.put(app.getString(R.string.tc_rsv_duration), (endHour - hour) * 60);
        v.put(app.getString(R.string.tc_rsv_user_id), 1);
        v.put(app.getString(R.string.tc_rsv_grp_id), servant);
        v.put(app.getString(R.string.tc_rsv_title), title);
        AppointmentDb.insert(app, db, v);
    }

    /** The colour a servant's slot ends in: its group's light colour. */
    private int slotColour(RowEntry servant) {
        int constId = servant.getValues().getAsInteger(app.getString(R.string.tc_servant_const_id));
        // The servant's const id picks the colour by resource name, e.g. const id 3 gives
        // cu_group3_lColor; getIdentifier returns 0 for no such name, and getColor then throws
        // Resources.NotFoundException.
        return app.getColor(app.getResources().getIdentifier("cu_group" + constId + "_lColor", "color", app.getPackageName()));
    }

    @Test
    public void widgetDrawsTheDaysTwoAppointmentsInTheirServantsColoursAndRefreshReachesIt() {
        new DatabaseSetup(app).createDatabase("");
        ReservationDbHelper db = new ReservationDbHelper(app);
        // Clears the appointments the setup may have stored, so only the two below lie on today.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_appointment), null, null);
        // The test needs at least two servants, taken in the order this list returns them.
        List<RowEntry> servants = ServantDao.getServantList(app, db);
        appointment(db, 9, 10, servants.get(0).getRowId(), "Haircut");
        appointment(db, 12, 13, servants.get(1).getRowId(), "Colour");
        db.close();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyAppWidgetProvider.class, R.layout.agenda_widget);
        // The adapter intent carries the widget id, as a widget host would pass it.
        Intent adapter = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        // onCreate runs before getCount, in the order a widget host calls a factory.
        factory.onCreate();
        // One row for the day, not one per appointment.
        assertEquals(1, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // apply inflates the remote views into a real view under a throwaway parent, so the image
        // can be read.
        ImageView image = row.apply(app, new FrameLayout(app)).findViewById(R.id.widget_row_image);
        Bitmap day = ((BitmapDrawable) image.getDrawable()).getBitmap();

        // one column inside the slots, read from the top: each slot shows as a run of its colour
        List<Integer> runs = new ArrayList<>();
        // The column lies 20 pixels left of the right edge, inside both slots; a colour is
        // recorded at y = 0 and wherever a pixel differs from the one above it, and Math.max keeps
        // y - 1 from reaching -1.
        for (int y = 0, x = day.getWidth() - 20; y < day.getHeight(); y++) {
            int c = day.getPixel(x, y);
            if (c != day.getPixel(x, Math.max(0, y - 1)) || y == 0) {
                // Only slot colours are kept, so background, borders and text drop out; the 9:00
                // slot above the 12:00 one gives [colour 0, colour 1].
                if (c == slotColour(servants.get(0)) || c == slotColour(servants.get(1))) runs.add(c);
            }
        }
        List<Integer> expected = new ArrayList<>();
        expected.add(slotColour(servants.get(0)));
        expected.add(slotColour(servants.get(1)));
        assertEquals(expected, runs);

        // the calendar's refresh has the provider lay the widget out again
        AppWidgetManager.getInstance(app).updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.app_widget_row));
        assertNull(widgets.getViewFor(id).findViewById(R.id.widget_list));
        WidgetService.refreshWidgets(app);
        // In paused mode, whatever the refresh posted to the main looper runs only now.
        ShadowLooper.idleMainLooper();
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.widget_list));
    }
}
