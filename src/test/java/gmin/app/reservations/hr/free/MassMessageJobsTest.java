/*
 * Robolectric tests for the mass-message screen's SMS and email sending. setUp rebuilds the
 * database with three customers, two in the first servant group and one in the second.
 * chooseFirstGroup opens the screen and picks that first group through its popups, so each test
 * starts with the same two recipients. The SMS test registers a package and service under the SMS
 * library's names, while the email test leaves them out and checks the dialog and the mail chooser
 * instead.
 */
package gmin.app.reservations.hr.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;
import app.backup.ServantDao;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MassMessageJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long group, otherGroup;

    @Before
    public void setUp() {
        // Empties the user table after creating the database. The servant list must hold at least
        // two entries, or get(1) throws IndexOutOfBoundsException.
        new DatabaseSetup(app).createDatabase("");
        ReservationDbHelper db = new ReservationDbHelper(app);
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_user), null, null);
        group = ServantDao.getServantList(app, db).get(0).getRowId();
        otherGroup = ServantDao.getServantList(app, db).get(1).getRowId();
        customer(db, "Smith", "Ann", "+4111", "ann@example.com", group);
        // Bob has an empty email, so he receives the SMS but is left out of the email Bcc.
        customer(db, "Brown", "Bob", "+4122", "", group);
        customer(db, "Green", "Cid", "+4133", "cid@example.com", otherGroup);
        db.close();
    }

    private void customer(ReservationDbHelper db, String surname, String name, String tel, String email, long grp) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_user_surname), surname);
        v.put(app.getString(R.string.tc_user_name), name);
        v.put(app.getString(R.string.tc_user_tel_no), tel);
        v.put(app.getString(R.string.tc_user_email), email);
        v.put(app.getString(R.string.tc_user_group_id), grp);
        db.getWritableDatabase().insert(app.getString(R.string.db_tbl_user), null, v);
    }

    /** Opens the screen as the calendar's menu does and picks the first group in the target popups. */
    private MassMessageActivity2 chooseFirstGroup() {
        MassMessageActivity2 act = Robolectric.buildActivity(MassMessageActivity2.class,
                new Intent(Intent.ACTION_PICK)).setup().get();
        act.findViewById(R.id.target_btn).performClick();
        popup().getContentView().findViewById(R.id.btn_grpmsg_mode_cugrp).performClick();
        // The looper is idled after each click so anything the click posted runs before the next
        // popup is read.
        ShadowLooper.idleMainLooper();
        ((LinearLayout) popup().getContentView().findViewById(R.id.items_list_ll)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return act;
    }

    private PopupWindow popup() {
        // This is the most recently shown popup, so after each click it is the one that click
        // opened.
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void messageToAGroupGoesToTheSmsAppInOneIntentWithBothNumbers() throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = "gmin.app.libsms";
        shadowOf(app.getPackageManager()).installPackage(p);
        // Both the package and its service are registered under the exact names the assertions
        // below expect as the started component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"));

        MassMessageActivity2 act = chooseFirstGroup();
        assertEquals(2, ((LinearLayout) act.findViewById(R.id.rcpt_list_ll)).getChildCount());
        act.findViewById(R.id.send_sms_btn).performClick();

        Intent sms = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"), sms.getComponent());
        assertEquals("RUN", sms.getAction());
        // The whole group travels in one Intent as parallel lists: tn holds numbers, cn holds
        // "surname name" and ts holds texts. Brown comes before Smith, so index 1 of ts is Ann's
        // text.
        assertEquals(Arrays.asList("+4122", "+4111"), sms.getStringArrayListExtra("tn"));
        assertEquals(Arrays.asList("Brown Bob", "Smith Ann"), sms.getStringArrayListExtra("cn"));
        String signature = DatabaseSetup.getConfigValue(app, app.getString(R.string.app_cfg_param_sms_sign));
        // Each text is "Hello", the first name, a blank line and the configured SMS signature.
        assertEquals("Hello Ann,\n\n" + signature, sms.getStringArrayListExtra("ts").get(1));
        // No second service start happens, because one Intent carries the whole group.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutTheSmsAppTheDialogShowsAndEmailGoesToTheAddressesInBcc() {
        MassMessageActivity2 act = chooseFirstGroup();
        act.findViewById(R.id.send_sms_btn).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_SmsLibRequired), shadowOf(dialog).getMessage().toString());

        act.findViewById(R.id.send_email_btn).performClick();
        // The email goes out through a chooser whose EXTRA_INTENT holds the actual mail Intent.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "ann@example.com" }, email.getStringArrayExtra(Intent.EXTRA_BCC));
        // The shared email text has an empty name slot, which gives "Hello ," followed by a blank
        // line and the signature.
        assertEquals("Hello ,\n\n" + DatabaseSetup.getConfigValue(app, app.getString(R.string.app_cfg_param_sms_sign)),
                email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
