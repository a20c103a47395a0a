package gmin.app.reservations.hr.free.webcal;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import app.backup.AppointmentDao;
import app.backup.BackupManager;
import app.backup.DatabaseSetup;
import app.backup.DayPeriodDao;
import app.backup.LicenseUtils;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ServantDao;
import app.backup.UserStore;
import gmin.app.reservations.hr.free.ConnMonitorSrvc;
import gmin.app.reservations.hr.free.R;

/**
 * Sends the queued updates to the web-calendar server, one at a time. "GDC" publishes the
 * calendar: the company card of the appCfg_webCal_* settings, the working hours and the coming
 * appointments, labelled as appCfg_webCal_labelType says. "GDG" uploads a backup of all data.
 * Both need the web calendar licence. The server's address is the "webcal_server" preference; the
 * calendar is its appCfg_webCal_subDir, opened with appCfg_webCal_pass. A successful upload moves
 * its upload stamp; without a network, ConnMonitorSrvc waits for one and queues the due updates
 * again.
 */
public class SrvcWebCal extends Service {
    private Handler worker;

    /** Queues the update kind, "GDC" or "GDG", when the web calendar licence is active. */
    public static void enqueueUpdate(Context context, String kind) {
        // The licence is checked here before the start and again on the worker thread.
        if (!LicenseUtils.isWebcalActive(context)) return;
        try {
            context.startService(new Intent(context, SrvcWebCal.class).setAction(kind));
        } catch (Exception e) {
            // a start from the background is refused; the next due check queues it again
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // A single worker thread runs the updates one at a time, in the order they were queued.
        HandlerThread thread = new HandlerThread("SrvcWebCal");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or one without an action sends nothing; the start is still stopped.
        final String kind = intent == null ? null : intent.getAction();
        worker.post(() -> {
            if (kind != null && LicenseUtils.isWebcalActive(this)) update(kind);
            // stopSelf with the startId stops the service only after the latest start, so updates
            // still queued keep it alive.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets updates already posted finish before the thread ends.
        worker.getLooper().quitSafely();
    }

    /** Sends one update; the upload stamp moves when the server takes it. */
    private void update(String kind) {
        NetworkInfo net = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without a network nothing is sent and the stamp stays, so the update remains due for
        // ConnMonitorSrvc.
        if (net == null || !net.isConnected()) {
            ContextCompat.startForegroundService(this,
                    new Intent(this, ConnMonitorSrvc.class).setAction("ConnMonitorSrvc:start"));
            return;
        }
        String subDir = getConfig(R.string.appCfg_webCal_subDir);
        // Without a calendar directory nothing is sent and the stamp stays.
        if (subDir.isEmpty()) return;
        boolean backup = "GDG".equals(kind);
        ReservationDbHelper db = new ReservationDbHelper(this);
        // the stamp is the time the data was read, so later changes still count as not uploaded
        long stamp = System.currentTimeMillis();
        try {
            InputStream body;
            if (backup) {
                String zip = BackupManager.backup(getConfig(R.string.app_cfg_param_bcp_path), this, db, false);
                // When no backup file is made, nothing is sent; the finally block still closes the
                // helper.
                if (zip == null) return;
                body = new FileInputStream(zip);
            } else {
                body = new ByteArrayInputStream(buildCalendar(db).toString().getBytes(StandardCharsets.UTF_8));
            }
            // An answer other than 2xx leaves the stamp unchanged.
            if (!post(subDir, kind, backup ? "application/zip" : "application/json", body)) return;
            ContentValues cv = new ContentValues();
            cv.put(getString(backup ? R.string.tc_upload_ts_ntbcp : R.string.tc_upload_ts_webcal), stamp);
            // The stamps live in the row with _id 0; only this kind's column moves.
            db.getWritableDatabase().update(getString(R.string.tbl_timestamp), cv, "_id = ?", new String[]{"0"});
        } catch (Exception e) {
            // not taken: the upload stays due
        } finally {
            db.close();
        }
    }

    /** The company card, the working hours and the appointments from today on. */
    private JSONObject buildCalendar(ReservationDbHelper db) throws JSONException {
        JSONObject cal = new JSONObject();
        cal.put("name", getConfig(R.string.appCfg_webCal_coName));
        cal.put("descr", getConfig(R.string.appCfg_webCal_coDescr));
        cal.put("tel", getConfig(R.string.appCfg_webCal_coTel));
        cal.put("email", getConfig(R.string.appCfg_webCal_coEma));
        cal.put("lat", getConfig(R.string.appCfg_webCal_coLocLat));
        cal.put("lng", getConfig(R.string.appCfg_webCal_coLocLng));

        JSONArray hours = new JSONArray();
        for (ContentValues period : DayPeriodDao.getAllDayPeriodValues(this, db)) {
            JSONObject day = new JSONObject();
            // Each column of the period is copied under its own name.
            for (String key : period.keySet()) day.put(key, period.get(key));
            hours.put(day);
        }
        cal.put("hours", hours);

        int labelType;
        try {
            // An empty or non-numeric setting becomes -1, which matches neither option and keeps
            // the servant's name.
            labelType = Integer.parseInt(getConfig(R.string.appCfg_webCal_labelType));
        } catch (NumberFormatException e) {
            labelType = -1;
        }
        HashMap<Long, String> servants = ServantDao.getServantNameMap(this, db);
        JSONArray appointments = new JSONArray();
        for (RowEntry row : AppointmentDao.getUpcomingAppointments(this, db)) {
            ContentValues values = row.getValues();
            // the servant's name, unless the setting asks for the title or the customer's name
            String label = servants.get(values.getAsLong(getString(R.string.tc_rsv_grp_id)));
            String title = values.getAsString(getString(R.string.tc_rsv_title));
            // The title replaces the label only when it is not blank.
            if (labelType == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE) && title != null && !title.trim().isEmpty()) {
                label = title;
            } else if (labelType == getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                label = UserStore.getDisplayName(this, db, values.getAsLong(getString(R.string.tc_rsv_user_id)), 2);
            }
            JSONObject appointment = new JSONObject();
            // The stored month is zero-based, so month 0 is written as 01; Locale.US keeps the
            // digits ASCII.
            appointment.put("date", String.format(Locale.US, "%04d-%02d-%02d", values.getAsInteger(getString(R.string.tc_rsv_year)),
                    values.getAsInteger(getString(R.string.tc_rsv_month)) + 1, values.getAsInteger(getString(R.string.tc_rsv_day))));
            appointment.put("from", String.format(Locale.US, "%02d:%02d", values.getAsInteger(getString(R.string.tc_rsv_hour)),
                    values.getAsInteger(getString(R.string.tc_rsv_minute))));
            appointment.put("to", String.format(Locale.US, "%02d:%02d", values.getAsInteger(getString(R.string.tc_rsv_end_hour)),
                    values.getAsInteger(getString(R.string.tc_rsv_end_minute))));
            // A missing name is sent as an empty label.
            appointment.put("label", label == null ? "" : label);
            appointments.put(appointment);
        }
        cal.put("appointments", appointments);
        return cal;
    }

    /** POSTs body to <server>/<subDir>/<kind>; true when the server answers 2xx. */
    private boolean post(String subDir, String kind, String type, InputStream body) throws IOException {
        String server = getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .getString("webcal_server", getString(R.string.webCal_serverUrl));
        // A trailing slash is added so the directory joins the server path correctly.
        if (!server.endsWith("/")) server += "/";
        // Uri.encode keeps subDir a single path segment, even when it contains a slash.
        HttpURLConnection con = (HttpURLConnection) new URL(server + Uri.encode(subDir) + "/" + kind).openConnection();
        try {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", type);
            // Basic auth with subDir as the user; NO_WRAP keeps a line break out of the header.
            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (subDir + ":" + getConfig(R.string.appCfg_webCal_pass)).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            con.setRequestProperty("X-Order-No", getConfig(R.string.appCfg_webCal_orderNo));
            OutputStream out = con.getOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = body.read(buf)) > 0; ) out.write(buf, 0, n);
            out.close();
            // Any 2xx passes: 204 / 100 is 2.
            return con.getResponseCode() / 100 == 2;
        } finally {
            // The body is closed here in every case, so callers never close it.
            body.close();
            con.disconnect();
        }
    }

    private String getConfig(int nameRes) {
        String value = DatabaseSetup.getConfigValue(this, getString(nameRes));
        // A missing setting reads as "", and values are trimmed.
        return value == null ? "" : value.trim();
    }
}
