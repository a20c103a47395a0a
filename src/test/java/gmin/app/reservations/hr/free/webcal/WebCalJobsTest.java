/*
 * Checks that the web calendar's updates reach a local WebCalServer only once its licence is
 * bought. setUp points the app at the server's port and sets the sub directory and company name.
 * It stores one appointment, on month 0 (January) 16 of 2031 from 10:00 to 11:30. The helpers
 * queue updates the way the network receiver and the calendar's start do, and they buy the product
 * on the purchase screen. runUpdate runs one queued SrvcWebCal intent until the service stops
 * itself. The tests check the upload order (calendar GDC, then backup GDG), the upload contents
 * and paths, and the cleared due flags. Without a network, ConnMonitorSrvc waits for one and
 * queues the update again when it comes back.
 */
package gmin.app.reservations.hr.free.webcal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.nio.charset.StandardCharsets;

import app.backup.AppointmentDb;
import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.reminder.ReminderScheduler;
import billing.AppStore;
import gmin.app.reservations.hr.free.ConnMonitorSrvc;
import gmin.app.reservations.hr.free.CsAppMl21Activity;
import gmin.app.reservations.hr.free.NetworkStateReceiver;
import gmin.app.reservations.hr.free.PurchaseProdAct;
import gmin.app.reservations.hr.free.R;
import webcalserver.WebCalServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebCalJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Connectivity shadow that lets a test drop the network and reach the callbacks that the code
     * registers.
     */
    private final ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE));
    private WebCalServer server;

    @Before
    public void setUp() throws Exception {
        new DatabaseSetup(app).createDatabase("");
        // Port 0 makes the server take a free port, which getPort then reports.
        server = new WebCalServer(0);
        // commit writes synchronously, so the address is stored before any code under test reads
        // it.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("webcal_server", "http://localhost:" + server.getPort() + "/").commit();
        DatabaseSetup.setConfigValue(app, app.getString(R.string.appCfg_webCal_subDir), "shop1");
        DatabaseSetup.setConfigValue(app, app.getString(R.string.appCfg_webCal_coName), "Hair & Co");
        ReservationDbHelper db = new ReservationDbHelper(app);
        // Removes the seeded appointments, so the upload holds exactly the one below.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_appointment), null, null);
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), 2031);
        // Month is zero-based like Calendar, so 0 is January and the upload shows 2031-01-16.
        v.put(app.getString(R.string.tc_rsv_month), 0);
        v.put(app.getString(R.string.tc_rsv_day), 16);
        v.put(app.getString(R.string.tc_rsv_hour), 10);
        v.put(app.getString(R.string.tc_rsv_minute), 0);
        v.put(app.getString(R.string.tc_rsv_end_hour), 11);
        v.put(app.getString(R.string.tc_rsv_end_minute), 30);
        v.put(app.getString(R.string.tc_rsv_user_id), 1);
        v.put(app.getString(R.string.tc_rsv_grp_id), 1);
        v.put(app.getString(R.string.tc_rsv_title), "Cut");
        AppointmentDb.insert(app, db, v);
        db.close();
    }

    @After
    public void tearDown() {
        // The grant lives in a static field that outlives a test, so it is reset here; stopping
        // the server frees its port.
        AppStore.setGrantForTest(false);
        server.stop();
    }

    /** The network comes back: the receiver queues what is due; returns the next queued update. */
    private Intent networkBack() {
        // The receiver is called directly rather than through a broadcast; getNextStartedService
        // removes what it returns and gives null when nothing was started.
        new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return shadowOf(app).getNextStartedService();
    }

    /** The calendar starts while online; returns the next queued update. */
    private Intent calendarStarts() {
        Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        return shadowOf(app).getNextStartedService();
    }

    /** Buys the web calendar for 100 days on the purchase screen; returns the product's state. */
    private String buyWebCalendar() {
        PurchaseProdAct buy = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        LinearLayout list = buy.findViewById(R.id.prod_list_ll);
        // Row 2 is the web calendar product; the purchase succeeds only after
        // setGrantForTest(true).
        list.getChildAt(2).findViewById(R.id.buy_btn).performClick();
        return ((TextView) list.getChildAt(2).findViewById(R.id.prod_state_tv)).getText().toString();
    }

    private void runUpdate(Intent update) throws Exception {
        ServiceController<SrvcWebCal> srvc = Robolectric.buildService(SrvcWebCal.class, update).create().startCommand(0, 1);
        // The update finishes off the main thread, so this polls for stopSelf up to 400 × 25 ms =
        // 10 s and destroys the service even if it never stopped.
        for (int i = 0; i < 400 && !shadowOf(srvc.get()).isStoppedBySelf(); i++) Thread.sleep(25);
        srvc.destroy();
    }

    @Test
    public void aDueUpdateReachesTheServerOnlyWithTheWebCalendarLicence() throws Exception {
        assertNull("no licence: nothing is queued", networkBack());

        AppStore.setGrantForTest(true);
        assertTrue(buyWebCalendar().startsWith("Active until"));
        Intent update = networkBack();
        assertEquals("GDC", update.getAction());
        runUpdate(update);

        assertEquals(1, server.uploads.size());
        // The path is the sub directory followed by the action.
        assertEquals("/shop1/GDC", server.uploads.get(0).path);
        JSONObject cal = new JSONObject(new String(server.uploads.get(0).body, StandardCharsets.UTF_8));
        assertEquals("Hair & Co", cal.getString("name"));
        assertEquals(1, cal.getJSONArray("appointments").length());
        JSONObject cut = cal.getJSONArray("appointments").getJSONObject(0);
        // Month 0, day 16 and 10:00 to 11:30 from setUp come back as "2031-01-16 10:00-11:30".
        assertEquals("2031-01-16 10:00-11:30", cut.getString("date") + " " + cut.getString("from") + "-" + cut.getString("to"));
        assertFalse("the upload stamp moved", ReminderScheduler.isGdcDue(app));

        // The backup update is queued after the calendar update and is taken from the same queue.
        Intent backup = shadowOf(app).getNextStartedService();
        assertEquals("GDG", backup.getAction());
        runUpdate(backup);
        assertEquals("/shop1/GDG", server.uploads.get(1).path);
        assertEquals("application/zip", server.uploads.get(1).contentType);
        assertFalse(ReminderScheduler.isGdgDue(app));
    }

    @Test
    public void theCalendarsStartQueuesTheDueUpdatesOnlyWithTheLicence() {
        assertNull("no licence: nothing is queued", calendarStarts());
        AppStore.setGrantForTest(true);
        buyWebCalendar();
        assertEquals("GDC", calendarStarts().getAction());
        // The calendar's start queues both updates, the calendar before the backup.
        assertEquals("GDG", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void withoutANetworkTheMonitorWaitsQueuesWhenItIsBackAndCanBeStopped() throws Exception {
        AppStore.setGrantForTest(true);
        buyWebCalendar();
        // No active network: the update cannot be sent.
        net.setActiveNetworkInfo(null);
        // Run by hand: instead of uploading, the service starts the connection monitor.
        runUpdate(new Intent(app, SrvcWebCal.class).setAction("GDC"));
        assertTrue(server.uploads.isEmpty());

        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals("ConnMonitorSrvc:start", monitor.getAction());
        ServiceController<ConnMonitorSrvc> m = Robolectric.buildService(ConnMonitorSrvc.class, monitor).create().startCommand(0, 1);
        // Polls up to 200 × 10 ms for the monitor to register its network callback.
        for (int i = 0; i < 200 && net.getNetworkCallbacks().isEmpty(); i++) Thread.sleep(10);
        // The network returning is simulated by calling onAvailable on the registered callback.
        net.getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        // The update is queued inside the callback itself, with no looper idle before this check.
        assertEquals("GDC", shadowOf(app).getNextStartedService().getAction());
        // The monitor unregisters its callback once the network is back.
        assertTrue(net.getNetworkCallbacks().isEmpty());
        m.destroy();

        // started again, then stopped from its notification: it no longer waits
        m = Robolectric.buildService(ConnMonitorSrvc.class, monitor).create().startCommand(0, 2);
        for (int i = 0; i < 200 && net.getNetworkCallbacks().isEmpty(); i++) Thread.sleep(10);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's content intent is the stop action; the looper must then run to
        // deliver it.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(ConnMonitorSrvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        m.destroy();
        // Once destroyed, the stopped monitor leaves no callback registered.
        assertTrue(net.getNetworkCallbacks().isEmpty());
    }
}
