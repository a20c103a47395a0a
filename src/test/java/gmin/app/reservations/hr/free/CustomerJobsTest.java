/*
 * Runs the customer screens under Robolectric: the customer list, the create and edit form, group
 * choice, photos, call-log and phone-contact links, the note search and the image viewers. setUp
 * gives each test a newly created database and grants the manifest's permissions. Each test then
 * builds activities, clicks their views and reads the intents they start through shadows. It hands
 * results back with receiveResult, checks the tables through count and customerId, and checks
 * files on disk. The nested Contacts provider serves an in-memory contacts store under the
 * platform's contacts authority, so that linking and import can be checked without a real phone
 * book.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gmin.app.reservations.hr.free.timeline.ActTimeLine;

import app.backup.CuPhotoDb;
import app.backup.DatabaseSetup;
import app.backup.PhotoHelper;
import app.backup.ReservationDbHelper;
import app.backup.ServantRepository;
import app.backup.UserStore;

/**
 * Paused looper mode means nothing posted to the main thread runs until a test idles the looper,
 * which is why idleMainLooper and idle follow many clicks. Native graphics mode makes Bitmap
 * encode and decode real pixels, so the viewers' drawables have true sizes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerJobsTest {
    /**
     * The application is reset by Robolectric for each test, so the fields below start fresh every
     * time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow package manager used to register the dialer intent, the chat package, the camera
     * feature and the call-log service that the screens probe for.
     */
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    /**
     * Reopened in setUp after the database is recreated; helpers and assertions read through it.
     */
    private ReservationDbHelper db;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders of the first test's temporary storage in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so reflection must lift access before the map can be read.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Grants every permission the manifest requests, so permission checks pass unless a test
        // denies some, as the chat-app step does.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The tests rely on what this setup leaves behind: seven customers, appointments for the
        // customer they look up, and an empty photo table.
        new DatabaseSetup(app).createDatabase("");
        db = new ReservationDbHelper(app);
    }

    /**
     * Returns the _id of the first user row whose tc_user_surname column equals the argument, or
     * -1 when none matches; callers compare it with extras whose defaults differ from -1 or -2 so
     * a missing extra is caught.
     */
    private long customerId(String firstName) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + app.getString(R.string.db_tbl_user) + " WHERE "
                + app.getString(R.string.tc_user_surname) + " = ?", new String[] { firstName });
        // moveToFirst is false on an empty result, which gives the -1.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    private static View popupView(int id) {
        // Only the most recently shown popup is searched, so a caller must click whatever opens
        // the popup right before; with no popup shown yet this dereferences null.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p.getContentView().findViewById(id);
    }

    /**
     * Runs a query whose first column of the first row is an integer, normally a COUNT(*), which
     * always yields exactly one row.
     */
    private int count(String sql, Object... args) {
        String[] a = new String[args.length];
        // Every argument is turned into text by string concatenation, so a long id 12 binds as
        // "12".
        for (int i = 0; i < args.length; i++) a[i] = "" + args[i];
        Cursor c = db.getReadableDatabase().rawQuery(sql, a);
        // The result of moveToFirst is ignored, so the SQL must return a row or getInt fails.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private String userTable() {
        return app.getString(R.string.db_tbl_user);
    }

    /** Lets the workers and the main looper (its clock too) run until done holds, at most five seconds. */
    private static void idle(BooleanSupplier done) throws Exception {
        // Checks the condition before each pass, so an already true condition costs no wait; when
        // it never holds the loop ends quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // Real sleep gives background threads time to finish, since the paused main looper
            // runs nothing on its own.
            Thread.sleep(50);
            // Advances the main looper's clock by 50 ms and runs whatever has come due, including
            // work the background threads posted back.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The dialer answers John's number; WhatsApp is installed. */
    private void installDialerAndWhatsApp() {
        // The resolve info is bound to this exact dial intent, so only a dial for that one number
        // finds an activity.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dial";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+41601601601")), dialer);
        PackageInfo whatsApp = new PackageInfo();
        // The package name is read from the same resource the app uses, so an installed-package
        // check by the app finds it.
        whatsApp.packageName = app.getString(R.string.whatsApp_pkg_name);
        pm.installPackage(whatsApp);
    }

    /** A small JPEG, as a camera would leave it. */
    private static void writeJpeg(File f) throws Exception {
        // 320 by 240 is a 4:3 shape, which assertShownAtFourToThree checks against later.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // try-with-resources closes the stream, so the file is complete before anything reads it.
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    @Test
    public void listFiltersWithHighlightAndPicksForTheEditor() {
        // Starts in the appointment editor so that the list is opened in picking mode through the
        // editor's own intent.
        AddAppointmentActivity editor = Robolectric.buildActivity(AddAppointmentActivity.class).setup().get();
        editor.findViewById(R.id.add_edit_customer_btn).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // Building the list from the editor's intent is what puts it in picking mode.
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class, pick).setup().get();
        LinearLayout rows = list.findViewById(R.id.customerRows_layout);
        // All seven customers appear before any filter, and the import button is hidden while
        // picking.
        assertEquals(7, rows.getChildCount());
        assertEquals(View.GONE, list.findViewById(R.id.import_btn).getVisibility());

        ((EditText) list.findViewById(R.id.cu_filter_input)).setText("MI");
        // The filter matches regardless of case: "MI" keeps two rows.
        assertEquals("Smith and Miller", 2, rows.getChildCount());
        // The label is the row's second child.
        TextView label = (TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        assertEquals("John Smith  /  +41601601601", label.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) label.getText()).getSpans(0, label.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // In the kept row's label the letters "mi" first occur at offset 6, inside the second
        // word, and exactly one colour span marks them.
        assertEquals(6, ((Spanned) label.getText()).getSpanStart(spans[0]));

        // Clicking a row while picking ends the list with RESULT_OK and a result intent.
        rows.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The list's result intent is handed back to the editor under the editor's own request, as
        // the platform would do.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("John Smith", ((TextView) editor.findViewById(R.id.customer_edit)).getText().toString());
    }

    @Test
    public void listFromTheCalendarCallsTextsMailsAndOpensWhatsApp() throws Exception {
        installDialerAndWhatsApp();

        CsAppMl21Activity calendar = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        // The spare hour button opens a popup whose customers entry starts the list without
        // picking, so the row actions below are offered.
        calendar.findViewById(R.id.hour_btns_topSpare).performClick();
        popupView(R.id.app_opt_customers).performClick();
        // Lets the work the click posted run before the started intent is read.
        ShadowLooper.idleMainLooper();
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class,
                shadowOf(calendar).getNextStartedActivity()).setup().get();
        View john = ((LinearLayout) list.findViewById(R.id.customerRows_layout)).getChildAt(0);

        // The row is clicked again before each action so the button comes from a freshly shown
        // popup.
        john.performClick();
        popupView(R.id.call_btn).performClick();
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+41601601601", dial.getDataString());

        john.performClick();
        popupView(R.id.sms_btn).performClick();
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+41601601601", sms.getDataString());
        // The SMS body starts with a greeting built from the customer's name column.
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hello Smith,"));

        john.performClick();
        popupView(R.id.email_btn).performClick();
        // Mail is sent through a chooser, so the mail intent is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "ema@ema1.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With these two permissions denied, the chat button must not open the chat app; the list
        // asks for them instead.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CALL_PHONE);
        john.performClick();
        popupView(R.id.whatsapp_btn).performClick();
        assertNotEquals("com.whatsapp", shadowOf(list).getNextStartedActivity().getPackage());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CALL_PHONE);
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        // new int[2] holds two zeros, and zero is PackageManager.PERMISSION_GRANTED, so this
        // reports both asked permissions as granted.
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
        // After the grant the row's popup is shown again, so its chat button can be clicked
        // without another row click.
        assertTrue("the grant opens the row's popup again", shadowOf(app).getLatestPopupWindow().isShowing());
        popupView(R.id.whatsapp_btn).performClick();
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat link carries the number without its leading plus sign.
        assertTrue(chat.getDataString().endsWith("phone=41601601601"));

        john.performClick();
        popupView(R.id.timeline_btn).performClick();
        Intent timeline = shadowOf(list).getNextStartedActivity();
        assertEquals(ActTimeLine.class.getName(), timeline.getComponent().getClassName());
        // The timeline receives the customer id in the "pi" extra.
        assertEquals(customerId("John"), timeline.getLongExtra("pi", -1));

        john.performClick();
        popupView(R.id.search_btn).performClick();
        assertEquals(customerId("John"), shadowOf(list).getNextStartedActivity().getLongExtra("cid", -1));

        // Outside picking mode the import button is visible and opens the phone-contacts list.
        list.findViewById(R.id.import_btn).performClick();
        assertEquals(PhoneContactsListAct.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        john.performClick();
        popupView(R.id.edit_btn).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateUserActivity.class.getName(), edit.getComponent().getClassName());
        // The default of -2 keeps a missing extra from matching a -1 result of customerId.
        assertEquals(customerId("John"), edit.getLongExtra("user_db_id", -2));
    }

    @Test
    public void newCustomerNeedsANameAndGetsTheDefaultGroup() throws Exception {
        // Built without an intent, the list is not picking, and its add button opens an empty
        // form.
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        list.findViewById(R.id.add_new_btn).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        CreateUserActivity cancelled = Robolectric.buildActivity(CreateUserActivity.class, add).setup().get();
        // -1 is the id used for a customer not yet saved, so the photo belongs to this unsaved
        // form.
        File photo = storePhoto(cancelled, -1);
        cancelled.findViewById(R.id.cancel_btn).performClick();
        assertFalse("a cancelled new customer's photo goes", photo.exists());
        // A second form from the same add intent checks that nothing from the cancelled form
        // carried over.
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, add).setup().get();
        assertEquals(View.GONE, form.findViewById(R.id.delete_btn).getVisibility());

        ((EditText) form.findViewById(R.id.first_name)).setText(" A ");
        form.findViewById(R.id.ok_btn).performClick();
        assertFalse("a one-letter name is refused", form.isFinishing());
        // Still seven rows: the refused save wrote nothing.
        assertEquals(7, count("SELECT COUNT(*) FROM " + userTable()));

        ((EditText) form.findViewById(R.id.name)).setText("Novak");
        ((EditText) form.findViewById(R.id.tel_no)).setText("555 0101");
        form.findViewById(R.id.ok_btn).performClick();
        assertTrue(form.isFinishing());
        // The saved form returns the new row's id in its result intent.
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        ContentValues v = UserStore.loadUserValues(id, app, db);
        assertEquals("Novak", v.getAsString(app.getString(R.string.tc_user_name)));
        assertEquals("555 0101", v.getAsString(app.getString(R.string.tc_user_tel_no)));
        // A customer saved without a chosen group gets the default group's id.
        assertEquals((Long) ServantRepository.getDefaultServantId(app), v.getAsLong(app.getString(R.string.tc_user_group_id)));
        // -1 in the phonebook column means no linked phone contact.
        assertEquals(-1, (int) v.getAsInteger(app.getString(R.string.tc_user_phonebook_id)));
        assertNull("nor is it handed to the next one", CuPhotoDb.loadRecords(id, form, db));
    }

    @Test
    public void deleteTakesTheCustomersAppointmentsAndPhotosAfterTheConfirm() throws Exception {
        // The deletion targets the customer looked up by this first name.
        long john = customerId("John");
        String rsv = "SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_appointment) + " WHERE "
                + app.getString(R.string.tc_rsv_user_id) + " = ?";
        int johnsAppointments = count(rsv, john);
        int allAppointments = count("SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_appointment));
        // Guards the test's meaning: without appointments, the cascade below would prove nothing.
        assertTrue(johnsAppointments > 0);
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", john)).setup().get();
        File photo = storePhoto(form, john);
        assertTrue(photo.exists());

        form.findViewById(R.id.delete_btn).performClick();
        // Delete first asks for confirmation in a popup; the form stays open until ok is pressed.
        assertFalse(form.isFinishing());
        popupView(R.id.ok_btn).performClick();
        // Runs the work posted by the confirmation before the results are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(form.isFinishing());
        assertEquals(0, count("SELECT COUNT(*) FROM " + userTable() + " WHERE _id = ?", john));
        assertEquals(0, count(rsv, john));
        // Only this customer's appointments go; the rest of the table keeps its count.
        assertEquals(allAppointments - johnsAppointments, count("SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_appointment)));
        // The whole photo table is expected to be empty, which holds because the photo stored
        // above is the only one.
        assertEquals(0, count("SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_cuphoto)));
        assertFalse(photo.exists());
    }

    @Test
    public void photoThatCannotBeStoredStaysWhereTheCameraLeftItAndGetsNoRecord() throws Exception {
        // The photo folder sits under the configured backup path.
        File folder = new File(DatabaseSetup.getConfigValue(app, app.getString(R.string.app_cfg_param_bcp_path)),
                app.getString(R.string.photo_dir));
        // The parent must exist for createNewFile to succeed.
        folder.getParentFile().mkdirs();
        // A plain file with the folder's name means the folder cannot be made, so storing has
        // nowhere to put the photo.
        assertTrue("a file takes the photo folder's place", folder.createNewFile());
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", customerId("John"))).setup().get();
        storePhoto(form, customerId("John"));
        // The camera's file is left in place, so the picture is not lost when the move fails.
        assertTrue(new File(form.getExternalFilesDir(null), "shot.jpg").exists());
        assertEquals(0, count("SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_cuphoto)));
    }

    /** Stores a small JPEG as the camera would leave it, through PhotoHelper; returns the stored file. */
    private File storePhoto(Activity a, long cuId) throws Exception {
        // The camera's file sits in the activity's external files directory under a fixed name.
        File shot = new File(a.getExternalFilesDir(null), "shot.jpg");
        writeJpeg(shot);
        new PhotoHelper(a, db).savePhoto(a, cuId, shot.getAbsolutePath());
        // The stored copy keeps the camera file's name inside the photo folder under the backup
        // path.
        return new File(DatabaseSetup.getConfigValue(app, app.getString(R.string.app_cfg_param_bcp_path))
                + "/" + app.getString(R.string.photo_dir) + "/shot.jpg");
    }

    @Test
    public void groupIsChosenAndItsOwnScreenEditsIt() {
        long john = customerId("John");
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", john)).setup().get();
        Button group = form.findViewById(R.id.customer_group_sel_btn);
        // The group button opens a popup listing the groups as buttons.
        group.performClick();
        LinearLayout items = (LinearLayout) popupView(R.id.items_list_ll);
        Button second = (Button) items.getChildAt(1);
        second.performClick();
        // Lets the work posted by the pick run, so the button text is updated before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(second.getText().toString(), group.getText().toString());

        form.findViewById(R.id.edit_cu_group_btn).performClick();
        Intent edit = shadowOf(form).getNextStartedActivity();
        assertEquals(UpdateServantActivity.class.getName(), edit.getComponent().getClassName());
        // The group screen gets the id of the group now chosen, which the save below must keep.
        long servant = edit.getLongExtra("servant_id", -1);
        UpdateServantActivity groupScreen = Robolectric.buildActivity(UpdateServantActivity.class, edit).setup().get();
        ((EditText) groupScreen.findViewById(R.id.surname_et)).setText("Room ");
        ((EditText) groupScreen.findViewById(R.id.name_et)).setText("B");
        groupScreen.findViewById(R.id.ok_btn).performClick();
        assertTrue(groupScreen.isFinishing());
        shadowOf(form).receiveResult(edit, Activity.RESULT_OK, null);
        // The button shows the surname field trimmed and joined straight to the name field: "Room
        // " plus "B" gives "RoomB".
        assertEquals("RoomB", group.getText().toString());

        form.findViewById(R.id.ok_btn).performClick();
        // Saving stores the edited group as the customer's group.
        assertEquals(servant, (long) UserStore.loadUserValues(john, app, db).getAsLong(app.getString(R.string.tc_user_group_id)));
        // No appointment of this customer keeps a group other than the one saved.
        assertEquals(0, count("SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_appointment) + " WHERE "
                + app.getString(R.string.tc_rsv_user_id) + " = ? AND " + app.getString(R.string.tc_rsv_grp_id) + " != ?", john, servant));
    }

    /**
     * The host's contacts provider, which Robolectric lacks: raw contacts (each its own contact)
     * and their data rows, with the contacts, data and phones views the program reads.
     */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory database created in onCreate; it is gone when the provider is dropped, so each
         * test starts with no contacts.
         */
        SQLiteDatabase sql;

        @Override
        public boolean onCreate() {
            // Passing null to SQLiteDatabase.create gives a database held only in memory.
            sql = SQLiteDatabase.create(null);
            // Rows inserted here start with no contact_id; insert copies each row's own _id into
            // it.
            sql.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type, account_name, aggregation_mode)");
            sql.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data4)");
            // The data view adds each data row's contact id and the name from its raw contact's
            // structured-name row, so queries can filter by contact_id and read display_name.
            sql.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id, (SELECT n.data1 FROM data_rows n WHERE n.raw_contact_id = d.raw_contact_id"
                    + " AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data_rows d JOIN raw_contacts r ON r._id = d.raw_contact_id");
            // The left join keeps a contact that has no name row, with a null display_name.
            sql.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, n.data1 AS display_name FROM raw_contacts r"
                    + " LEFT JOIN data_rows n ON n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String where = selection;
            // The phones URI, whose path is /data/phones, reads the data view restricted to phone
            // rows; the caller's selection is wrapped in parentheses so an OR inside it cannot
            // escape the mimetype filter.
            if (uri.getPath().equals("/data/phones"))
                where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " AND (" + selection + ")");
            // Grouping and having are never passed.
            return sql.query(uri.getPathSegments().get(0), projection, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (uri.getPath().equals("/raw_contacts")) {
                // account_type is named as the null-column hack, so an empty ContentValues still
                // inserts a row.
                long id = sql.insert("raw_contacts", "account_type", values);
                // Each raw contact becomes its own contact by copying its _id into contact_id.
                sql.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
                return ContentUris.withAppendedId(uri, id);
            }
            // Any other URI, such as the data URI, inserts a data row.
            return ContentUris.withAppendedId(uri, sql.insert("data_rows", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The selection is evaluated against the data view, so it may use contact_id, mimetype
            // or display_name, and only the matching data rows are changed.
            return sql.update("data_rows", values, "_id IN (SELECT _id FROM data WHERE " + selection + ")", args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Data rows are deleted first because their raw contacts are matched by the same
            // selection; once the raw contacts are gone the subquery would find nothing.
            sql.execSQL("DELETE FROM data_rows WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", args);
            // The selection must name raw_contacts columns, since both statements apply it there;
            // the count returned covers raw contacts only.
            return sql.delete("raw_contacts", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** Adds a contact with a name and a phone number; returns its id. */
        long add(String name, String phone) {
            // Goes through insert so the new raw contact gets its contact_id.
            long raw = ContentUris.parseId(insert(RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", raw);
            v.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
            v.put("data1", name);
            // The same values are reused for the phone row: raw_contact_id stays, and mimetype and
            // data1 are replaced.
            sql.insert("data_rows", null, v);
            v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            v.put("data1", phone);
            sql.insert("data_rows", null, v);
            // The raw id equals the contact id, since insert sets them equal.
            return raw;
        }
    }

    @Test
    public void phoneContactIsLinkedWhenTickedAndDeletedWhenUnticked() {
        // Registers the provider under the contacts authority, so the app's resolver reaches it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        long john = customerId("John");
        ActivityController<CreateUserActivity> ctl = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", john)).setup();
        CreateUserActivity form = ctl.get();
        ((CheckBox) form.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
        form.findViewById(R.id.edit_cu_group_btn).performClick();
        // Opening the group editor and coming back takes the form through stop and restart, as
        // leaving for another activity would.
        ctl.pause().stop().restart().start();
        // Cancelling the group editor returns nothing, so only the form's own state can keep the
        // tick.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        ctl.resume();
        assertTrue("the tick outlives the group editor", ((CheckBox) form.findViewById(R.id.chk_cp_to_phone)).isChecked());
        form.findViewById(R.id.ok_btn).performClick();
        // A positive phonebook id is the id of the contact created on save.
        int linked = UserStore.loadUserValues(john, app, db).getAsInteger(app.getString(R.string.tc_user_phonebook_id));
        assertTrue(linked > 0);
        // Reads the phones view back to check the contact's name and number.
        Cursor c = contacts.query(Phone.CONTENT_URI, new String[] { "display_name", "data1" }, "contact_id = " + linked, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("John Smith", c.getString(0));
        assertEquals("+41601601601", c.getString(1));
        c.close();

        form = Robolectric.buildActivity(CreateUserActivity.class, new Intent().putExtra("user_db_id", john)).setup().get();
        CheckBox box = form.findViewById(R.id.chk_cp_to_phone);
        // A linked customer opens with the box already ticked.
        assertTrue(box.isChecked());
        box.setChecked(false);
        form.findViewById(R.id.ok_btn).performClick();
        assertEquals(-1, (int) UserStore.loadUserValues(john, app, db).getAsInteger(app.getString(R.string.tc_user_phonebook_id)));
        // Unticking and saving removes the contact itself, so no raw contact is left.
        assertEquals(0, contacts.query(RawContacts.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void savingALinkedCustomerKeepsTheContactsOtherNumbers() {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // A contact with the customer's name and number already exists before the form saves.
        long raw = contacts.add("John Smith", "+41601601601");
        ContentValues work = new ContentValues();
        work.put("raw_contact_id", raw);
        work.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        work.put("data1", "+41229990000");
        // A second phone row, under the data URI, gives the contact another number.
        contacts.insert(ContactsContract.Data.CONTENT_URI, work);
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", customerId("John"))).setup().get();
        ((CheckBox) form.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
        form.findViewById(R.id.ok_btn).performClick();
        // The save links the existing contact rather than creating another.
        assertEquals(raw, (long) UserStore.loadUserValues(customerId("John"), app, db).getAsInteger(app.getString(R.string.tc_user_phonebook_id)));
        // Ordering by _id returns the numbers in the order they were inserted.
        Cursor c = contacts.query(Phone.CONTENT_URI, new String[] { "data1" }, "contact_id = " + raw, null, "_id");
        assertTrue(c.moveToFirst());
        assertEquals("+41601601601", c.getString(0));
        assertTrue(c.moveToNext());
        assertEquals("the second number stays", "+41229990000", c.getString(0));
        c.close();
    }

    @Test
    public void importTurnsTheTickedContactsIntoCustomersOfTheDefaultGroup() throws Exception {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add("Eva Maria Kral", "+420111222333");
        contacts.add("Olaf Berg", "+4799887766");
        PhoneContactsListAct act = Robolectric.buildActivity(PhoneContactsListAct.class).setup().get();
        LinearLayout rows = act.findViewById(R.id.data_rows_ll);
        // Rows appear only after background work and the looper run, so this waits for the
        // select-all row and two contact rows.
        idle(() -> rows.getChildCount() == 3);
        assertEquals("select all and two contacts", 3, rows.getChildCount());
        assertEquals("Eva Maria Kral", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getText().toString());

        ((CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).setChecked(true);
        assertTrue(((CheckBox) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).isChecked());
        act.findViewById(R.id.ok_btn).performClick();
        // The import finishes on its own after its work completes.
        idle(act::isFinishing);
        assertTrue(act.isFinishing());
        // Seven customers plus two imported makes nine; no empty customer is added.
        assertEquals("two customers, no blank one", 9, count("SELECT COUNT(*) FROM " + userTable()));
        // The display name's first word goes into the column customerId reads, and the remaining
        // two words go into the name column.
        ContentValues eva = UserStore.loadUserValues(customerId("Eva"), app, db);
        assertEquals("Maria Kral", eva.getAsString(app.getString(R.string.tc_user_name)));
        assertEquals("+420111222333", eva.getAsString(app.getString(R.string.tc_user_tel_no)));
        assertEquals((Long) ServantRepository.getDefaultServantId(app), eva.getAsLong(app.getString(R.string.tc_user_group_id)));
        // Each imported customer is linked back to its phone contact.
        assertTrue(eva.getAsInteger(app.getString(R.string.tc_user_phonebook_id)) > 0);
    }

    /** The viewer draws writeJpeg's 4:3 photo at 4:3, not at the view's shape. */
    private static void assertShownAtFourToThree(Activity viewer) throws Exception {
        // Waits for the drawable, since the image arrives only after workers and the looper run.
        ImageView shown = viewer.findViewById(R.id.imageView1);
        idle(() -> shown.getDrawable() != null);
        // For 320 by 240, 3 x 320 = 4 x 240 = 960; the tolerance of 4 lets the height be one pixel
        // off after scaling, since that moves 4 x height by 4.
        assertEquals(3 * shown.getDrawable().getIntrinsicWidth(), 4 * shown.getDrawable().getIntrinsicHeight(), 4);
    }

    @Test
    public void photoIsTakenShownTitledSharedAndDeleted() throws Exception {
        // Without the camera feature the add-photo button would not start the camera.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        installDialerAndWhatsApp();
        long john = customerId("John");
        ActivityController<CreateUserActivity> ctl = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", john)).setup();
        CreateUserActivity form = ctl.get();
        LinearLayout strip = form.findViewById(R.id.photo_list);

        form.findViewById(R.id.add_photo_btn).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to a content URI from the app's file provider, not to a raw file path.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".provider", out.getAuthority());
        // Plays the camera's part by writing the picture to the path the form chose and keeps in
        // photoPath.
        writeJpeg(new File(form.photoPath));
        // The camera being in front takes the form through stop and restart before its result
        // comes back.
        ctl.pause().stop().restart().start();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        ctl.resume();
        // The thumbnail is added only after storing and loading finish.
        idle(() -> strip.getChildCount() == 1);
        assertEquals("the thumbnail appears", 1, strip.getChildCount());

        // Clicking the thumbnail opens the viewer with the photo folder in "pfd" and the record id
        // in "id".
        strip.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(PhotoViewAct.class.getName(), view.getComponent().getClassName());
        PhotoViewAct photo = Robolectric.buildActivity(PhotoViewAct.class, view).setup().get();
        assertShownAtFourToThree(photo);
        // The stored file is the photo record's file name inside the folder the viewer was given.
        File stored = new File(view.getStringExtra("pfd"), CuPhotoDb.loadValues(view.getLongExtra("id", -1), app, db)
                .getAsString(app.getString(R.string.tc_cuphoto_fname)));
        assertTrue(stored.exists());

        photo.findViewById(R.id.ico_edit_desc).performClick();
        Intent edit = shadowOf(photo).getNextStartedActivity();
        // The title editor's heading joins the customer's full name and the take-photo text.
        assertEquals("John Smith / " + app.getString(R.string.take_photo), edit.getStringExtra("tl"));
        EditDescrTextAct editor = Robolectric.buildActivity(EditDescrTextAct.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.title_et)).setText("Before");
        ((EditText) editor.findViewById(R.id.descr_et)).setText("first visit");
        // Saving the title and description, then leaving the viewer, puts the new text in the
        // photo record.
        editor.findViewById(R.id.ok_btn).performClick();
        photo.findViewById(R.id.ok_btn).performClick();
        ctl.pause().stop().restart().start();
        // The viewer returns cancelled, and the form must not add a second thumbnail for the same
        // photo.
        shadowOf(form).receiveResult(view, Activity.RESULT_CANCELED, null);
        ctl.resume();
        // Fixed waits give any reload the form starts time to finish, so a duplicate would show
        // up.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("no twin thumbnail", 1, strip.getChildCount());

        strip.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        view = shadowOf(form).getNextStartedActivity();
        // The reopened viewer carries the customer's full name in "cn" and shows the saved title
        // and description.
        assertEquals("John Smith", view.getStringExtra("cn"));
        photo = Robolectric.buildActivity(PhotoViewAct.class, view).setup().get();
        assertEquals("Before", ((TextView) photo.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("first visit", ((TextView) photo.findViewById(R.id.info_tv)).getText().toString());

        photo.findViewById(R.id.share_btn).performClick();
        // Sharing goes through a chooser; the inner intent targets the chat package with a content
        // URI as its stream.
        Intent send = ((Intent) shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        photo.findViewById(R.id.delete_btn).performClick();
        // Deleting asks for confirmation; after ok the record and the file are gone and the viewer
        // finishes.
        popupView(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(photo.isFinishing());
        assertEquals(0, count("SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_cuphoto)));
        assertFalse(stored.exists());
        // A RESULT_OK from the viewer makes the form reload its strip, which then empties.
        shadowOf(form).receiveResult(view, Activity.RESULT_OK, null);
        idle(() -> strip.getChildCount() == 0);
        assertEquals(0, strip.getChildCount());
    }

    @Test
    public void photoTakenWhileTheSystemRecreatesTheFormIsStored() throws Exception {
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<CreateUserActivity> ctl = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", customerId("John"))).setup();
        ctl.get().findViewById(R.id.add_photo_btn).performClick();
        Intent camera = shadowOf(ctl.get()).getNextStartedActivity();
        // photoPath is set by the click, and the camera writes there before the form is destroyed.
        writeJpeg(new File(ctl.get().photoPath));
        // Recreation builds a new activity instance; the photo path must come back through its
        // saved state.
        CreateUserActivity form = ctl.recreate().get();
        // The result reaches the recreated form, which must still know where the picture is.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo table held no rows before, so one row means this photo was stored.
        assertEquals(1, count("SELECT COUNT(*) FROM " + app.getString(R.string.db_tbl_cuphoto)));
    }

    @Test
    public void phoneNumberComesFromTheCallLogAppElseItsLinkDialog() {
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        EditText tel = form.findViewById(R.id.tel_no);
        // Gaining focus on the phone field shows a popup with a call-log button.
        tel.getOnFocusChangeListener().onFocusChange(tel, true);
        popupView(R.id.from_calllog_btn).performClick();
        ShadowLooper.idleMainLooper();
        // With no call-log service installed, nothing is started and an alert names the missing
        // library instead.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(app.getString(R.string.text_CallLogLibRequired),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The service component whose names come from resources is what the form checks for before
        // starting the call-log screen.
        pm.addServiceIfNotPresent(new ComponentName(app.getString(R.string.libcalllog_pkg), app.getString(R.string.libcalllog_clist_srvc)));
        tel.getOnFocusChangeListener().onFocusChange(tel, true);
        popupView(R.id.from_calllog_btn).performClick();
        ShadowLooper.idleMainLooper();
        Intent callLog = shadowOf(form).getNextStartedActivity();
        // The started activity's class name comes from the same resources.
        assertEquals(app.getString(R.string.libcalllog_clist_act), callLog.getComponent().getClassName());
        // The chosen number returns in the "cn" extra and fills the phone field.
        shadowOf(form).receiveResult(callLog, Activity.RESULT_OK, new Intent().putExtra("cn", "+3861234567"));
        assertEquals("+3861234567", tel.getText().toString());
    }

    @Test
    public void customerWithoutFirstNameOrMailIsCalledFromTheFormAndNamedOnHisTimeline() {
        installDialerAndWhatsApp();
        long john = customerId("John");
        ContentValues v = new ContentValues();
        v.putNull(app.getString(R.string.tc_user_surname));
        v.putNull(app.getString(R.string.tc_user_email));
        // Clears the first-name and mail columns of the customer, so the form and the timeline
        // must cope without them.
        db.getWritableDatabase().update(userTable(), v, "_id = ?", new String[] { "" + john });
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", john)).setup().get();
        // The call button still works from the form with only a surname and a number.
        form.findViewById(R.id.callsms_btn).performClick();
        popupView(R.id.call_btn).performClick();
        assertEquals("tel:+41601601601", shadowOf(form).getNextStartedActivity().getDataString());
        ActTimeLine timeline = Robolectric.buildActivity(ActTimeLine.class, new Intent().putExtra("pi", john)).setup().get();
        // The timeline header falls back to the name column alone.
        assertEquals("Smith", ((TextView) timeline.findViewById(R.id.hdr_label)).getText().toString());
    }

    @Test
    public void noteIsSearchedAndTheSavedCustomerMailedOrCalledFromTheForm() {
        installDialerAndWhatsApp();
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent().putExtra("user_db_id", customerId("John"))).setup().get();
        EditText note = form.findViewById(R.id.note);
        // The separator icon appends a line of six dashes after the existing note.
        form.findViewById(R.id.ico_hrsep).performClick();
        note.append("More in the morning");
        form.findViewById(R.id.ico_search_text).performClick();
        Intent search = shadowOf(form).getNextStartedActivity();
        // The search screen receives the whole note: the existing text, the separator and the
        // appended text, one per line.
        assertEquals("Prefers mornings\n------\nMore in the morning", search.getStringExtra("tx"));
        SearchTextAct finder = Robolectric.buildActivity(SearchTextAct.class, search).setup().get();
        ((EditText) finder.findViewById(R.id.search_etv)).setText("MORN");
        assertEquals(app.getString(R.string.sc1_matches, 2), ((TextView) finder.findViewById(R.id.count_tv)).getText().toString());
        Spanned shown = (Spanned) ((TextView) finder.findViewById(R.id.text_tv)).getText();
        assertEquals(2, shown.getSpans(0, shown.length(), ForegroundColorSpan.class).length);

        // The mail button in the form builds a chooser whose inner intent holds the saved address
        // and a greeting.
        form.findViewById(R.id.email_now).performClick();
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "ema@ema1.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello Smith,"));

        form.findViewById(R.id.callsms_btn).performClick();
        // The mail row is hidden in the form's call popup, since the form has its own mail button.
        assertEquals(View.GONE, ((View) popupView(R.id.email_btn_ll)).getVisibility());
        popupView(R.id.call_btn).performClick();
        assertEquals("tel:+41601601601", shadowOf(form).getNextStartedActivity().getDataString());
    }

    @Test
    public void anyImageFileIsShownByPath() throws Exception {
        File image = new File(app.getExternalFilesDir(null), "scan.jpg");
        writeJpeg(image);
        // The second viewer takes a file path in "ifp" rather than a photo record.
        PhotoView2Act viewer = Robolectric.buildActivity(PhotoView2Act.class,
                new Intent().putExtra("ifp", image.getAbsolutePath())).setup().get();
        // The title shows the file name only, not its folder.
        assertEquals("scan.jpg", ((TextView) viewer.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(viewer.findViewById(R.id.ok_btn).isShown());
        assertShownAtFourToThree(viewer);
        // The ok button, shown for this viewer, closes it.
        viewer.findViewById(R.id.ok_btn).performClick();
        assertTrue(viewer.isFinishing());
    }
}
