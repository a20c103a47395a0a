/*
 * Loads two text columns of one row, named by the launching intent, into two edit fields, and on
 * OK writes both back to the same row by its _id. Cancel, or any missing required extra, ends with
 * RESULT_CANCELED and no write. The database helper created in onCreate serves both the load and
 * the save, and onDestroy closes it.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;

/**
 * Edits the title and the description of one table row. Extras: "rid" the row id, "tl" the
 * header text, "tn" the table and "dcn1", "dcn2" the title and description columns. Save writes
 * both columns of that row and returns RESULT_OK; the caller reads the row again.
 */
public class EditDescrTextAct extends Activity {
    Activity activity = this;
    private ReservationDbHelper dbHelper;
    /**
     * -1 means no row id was passed; onCreate checks for it before any query.
     */
    private long rowId = -1;
    private String table, titleColumn, descrColumn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_descr_text_act);

        dbHelper = new ReservationDbHelper(getApplicationContext());
        rowId = getIntent().getLongExtra("rid", -1);
        table = getIntent().getStringExtra("tn");
        titleColumn = getIntent().getStringExtra("dcn1");
        descrColumn = getIntent().getStringExtra("dcn2");
        if (getIntent().getStringExtra("tl") != null) {
            ((TextView) findViewById(R.id.hdr_label)).setText(getIntent().getStringExtra("tl"));
        }
        // Without all four extras the query and the update could not be built, so the activity
        // ends before it touches the database; the header text alone is optional.
        if (rowId == -1 || table == null || titleColumn == null || descrColumn == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Selects by _id with the id bound as an argument; if no row matches, the fields keep
        // their layout text, and a later save runs an update that changes no rows.
        Cursor cursor = dbHelper.getReadableDatabase().query(table, new String[] { titleColumn, descrColumn },
                "_id = ?", new String[] { "" + rowId }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            ((EditText) findViewById(R.id.title_et)).setText(cursor.getString(0));
            ((EditText) findViewById(R.id.descr_et)).setText(cursor.getString(1));
        }
        if (cursor != null) {
            cursor.close();
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues cv = new ContentValues();
                // Only the title is trimmed; the description is stored as typed, keeping leading
                // and trailing blanks and line breaks.
                cv.put(titleColumn, ((EditText) findViewById(R.id.title_et)).getText().toString().trim());
                cv.put(descrColumn, ((EditText) findViewById(R.id.descr_et)).getText().toString());
                dbHelper.getWritableDatabase().update(table, cv, "_id = ?", new String[] { "" + rowId });
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
