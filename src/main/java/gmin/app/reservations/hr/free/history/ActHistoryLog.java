/*
 * loadEntries is the one refresh path. It reads the period setting, asks HistoryRepository for
 * that period's rows, filters them by the search text, builds a new HistoryAdapter, and updates
 * the empty label and the header button. It runs on create, on each text change, after a period
 * change, after a confirmed delete and after a saved edit. The footer shows the entry chosen
 * through onHistoryItemClick; shownEntryId keeps its id for the edit button, and a delete or a
 * saved edit hides the footer. dbHelper is opened in onCreate and closed in onDestroy.
 */
package gmin.app.reservations.hr.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

import app.backup.ConfirmDeleteDialog;
import app.backup.HistoryRepository;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.ThemeUtils;
import app.history.HistoryAdapter;
import app.history.HistoryFooterPresenter;
import app.history.HistoryItem;

/**
 * The history log: finished tasks and reservations of the chosen period (the setting
 * appShPref_viewHistoryLogLen, 1 to 5, cycled by the header button), filtered by the typed text.
 * A tap shows the entry in the footer, from where ActEditHistoryEntry edits it; a long press
 * selects entries, and the header button then deletes them.
 */
public class ActHistoryLog extends Activity {
    /**
     * Request code checked in onActivityResult.
     */
    static final int EDIT_ENTRY_REQUEST = 13951;
    // header icons of the settings 1 to 5, as HistoryAdapter shows them
    static final int[] lengthIcons = {R.attr.ic_listlen_0d_drawable, R.attr.ic_listlen_2d_drawable,
            R.attr.ic_listlen_7d_drawable, R.attr.ic_listlen_30d_drawable, R.attr.ic_listlen_all_drawable};

    /**
     * A reference to the activity, for use inside anonymous listeners.
     */
    private Activity act = this;
    ReservationDbHelper dbHelper = null;
    HistoryAdapter adapter = null;
    /**
     * -1 until a row is tapped; the edit button passes whatever value it holds.
     */
    long shownEntryId = -1;

    /**
     * A missing or out-of-range stored value gives 3. The result always falls in 1 to 5, which the
     * lengthIcons lookup relies on.
     */
    private int periodSetting() {
        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int len = pref.getInt(getString(R.string.appShPref_viewHistoryLogLen), 3);
        return (len < 1 || len > 5) ? 3 : len;
    }

    void loadEntries() {
        // Trimmed and lowercased once; each entry's text is lowercased before the compare.
        String filter = ((TextView) findViewById(R.id.search_etv)).getText().toString().trim().toLowerCase();
        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
        for (RowEntry entry : HistoryRepository.getEntriesForPeriod(act, dbHelper, periodSetting(), 0)) {
            ContentValues values = entry.getValues();
            String name = values.getAsString(getString(R.string.tc_hist_title));
            String comment = values.getAsString(getString(R.string.tc_hist_closing_comment));
            // Null columns become empty strings so the match and the HistoryItem get text.
            if (name == null) name = "";
            if (comment == null) comment = "";
            // The joined text holds a line break between name and comment, so with name "ab" and
            // comment "cd" the filter "bc" finds nothing.
            if (!filter.isEmpty() && !(name + "\n" + comment).toLowerCase().contains(filter)) continue;
            items.add(new HistoryItem(entry.getRowId(), values.getAsLong(getString(R.string.tc_hist_rsv_id)), name, comment));
        }
        // A new adapter on each load, so any long-press selection is dropped.
        adapter = new HistoryAdapter(this, dbHelper, items);
        ((RecyclerView) findViewById(R.id.history_rv)).setAdapter(adapter);
        findViewById(R.id.empty_tv).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

        ImageView headerBtn = findViewById(R.id.top_right_btn);
        // Period 1 to 5 maps to index 0 to 4.
        headerBtn.setImageResource(ThemeUtils.getAttrResourceId(act, lengthIcons[periodSetting() - 1]));
        headerBtn.setBackgroundResource(ThemeUtils.getAttrResourceId(act, R.attr.todoRowBackground));
        headerBtn.setClickable(true);
    }

    /** Called by HistoryAdapter when a row is tapped: the entry's details go to the footer. */
    public void onHistoryItemClick(long historyId) {
        shownEntryId = historyId;
        // The presenter fills the footer first, then it is shown.
        new HistoryFooterPresenter().showFooter(act, dbHelper, historyId);
        findViewById(R.id.fotter_infobar_rl).setVisibility(View.VISIBLE);
    }

    final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 holds the id of the dialog button pressed; only OK deletes.
            if (msg.arg1 == R.id.ok_btn) {
                // The ids come from the current adapter before loadEntries replaces it.
                for (long id : adapter.getSelectedIds())
                    HistoryRepository.deleteById(id, act, dbHelper);
                findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                loadEntries();
            }
            return true;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved edit reloads. The footer is hidden because the entry it showed may have
        // changed.
        if (requestCode == EDIT_ENTRY_REQUEST && resultCode == RESULT_OK) {
            findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
            loadEntries();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(act);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);

        dbHelper = new ReservationDbHelper(getApplicationContext());
        ((RecyclerView) findViewById(R.id.history_rv)).setLayoutManager(new LinearLayoutManager(act));

        ((TextView) findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                loadEntries();
            }
        });
        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With rows selected, the header button asks to delete them instead of changing
                // the period; the count goes into the question.
                if (adapter != null && adapter.hasSelection()) {
                    ConfirmDeleteDialog.showConfirmDelete(v, getString(R.string.sc2_delete_q)
                            + " (" + adapter.getSelectedIds().size() + ")", "", deleteCallback, false);
                    return;
                }
                // the next of the five periods, the last one being all entries
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
                        .putInt(getString(R.string.appShPref_viewHistoryLogLen), periodSetting() % 5 + 1).commit();
                // commit() is synchronous, so loadEntries reads the new period. From 5, 5 % 5 + 1
                // wraps back to 1.
                loadEntries();
            }
        });
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, ActEditHistoryEntry.class);
                intent.putExtra("id", shownEntryId);
                startActivityForResult(intent, EDIT_ENTRY_REQUEST);
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the footer but keeps shownEntryId.
                findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
            }
        });

        loadEntries();
    }

    @Override
    protected void onDestroy() {
        // Releases the helper opened in onCreate.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
