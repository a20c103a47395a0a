/*
 * Checks that a timeline entry added for one customer can be edited and deleted without touching
 * any other customer's timeline. The open helper goes from the customer list to a timeline the
 * same way a user does: row, popup menu, timeline button. It then builds the timeline activity
 * from the intent the menu recorded. The find helper locates an entry by its text. Under the
 * paused looper, each popup only exists after the main looper is idled.
 */
package gmin.app.reservations.hr.free.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import app.backup.DatabaseSetup;
import gmin.app.reservations.hr.free.CustomersActivity;
import gmin.app.reservations.hr.free.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TimelineJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The timeline of the customer in this row of the customer list, opened from its menu. */
    private ActTimeLine open(int row) {
        // setup() takes the list through create, start and resume, so its customer rows exist
        // before one is clicked.
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        ((LinearLayout) list.findViewById(R.id.customerRows_layout)).getChildAt(row).performClick();
        // The row click posts its popup menu; in paused mode it exists only once the main looper
        // has run.
        ShadowLooper.idleMainLooper();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.timeline_btn).performClick();
        // Robolectric records the started intent instead of launching it, so the timeline is built
        // here from that intent, which tells it the customer.
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActTimeLine.class, i).setup().get();
    }

    /** The row of the timeline that shows this text, or null. */
    private static TextView find(ActTimeLine tl, String text) {
        LinearLayout entries = tl.findViewById(R.id.timeline_ll);
        for (int k = 0; k < entries.getChildCount(); k++)
            if (((TextView) entries.getChildAt(k)).getText().toString().contains(text)) return (TextView) entries.getChildAt(k);
        return null;
    }

    @Test
    public void entryAddedEditedAndDeletedForOneCustomerOnly() {
        new DatabaseSetup(app).createDatabase("");
        ActTimeLine tl = open(0);
        // Counted first, so the checks hold whatever entries the new database already gives this
        // customer.
        int before = ((LinearLayout) tl.findViewById(R.id.timeline_ll)).getChildCount();
        tl.findViewById(R.id.add_btn).performClick();
        ((EditText) tl.findViewById(R.id.tl_title_et)).setText("Allergy test");
        ((EditText) tl.findViewById(R.id.tl_note_et)).setText("no reaction");
        tl.findViewById(R.id.ok_btn).performClick();

        find(tl, "Allergy test").performClick();
        ((EditText) tl.findViewById(R.id.tl_note_et)).setText("mild reaction");
        tl.findViewById(R.id.ok_btn).performClick();
        assertTrue(find(tl, "Allergy test").getText().toString().endsWith("mild reaction"));
        // One more than before rather than two: saving the edit changed the entry instead of
        // adding a copy.
        assertEquals(before + 1, ((LinearLayout) tl.findViewById(R.id.timeline_ll)).getChildCount());
        // open(1) builds its own list and timeline for the second customer's row.
        assertNull("another customer's timeline", find(open(1), "Allergy test"));

        find(tl, "Allergy test").performClick();
        tl.findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation in a posted popup, so the looper must run before the
        // popup's ok button can be found.
        ShadowLooper.idleMainLooper();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        // A newly opened timeline reads the entries again, so this shows the deletion was stored
        // and not only removed from the view.
        assertNull(find(open(0), "Allergy test"));
        assertEquals(before, ((LinearLayout) tl.findViewById(R.id.timeline_ll)).getChildCount());
    }
}
