/*
 * Binds history log entries to rows of a RecyclerView and turns touches on a row into either
 * opening the entry or toggling its selection. For each row, onBindViewHolder loads the stored
 * record through HistoryRepository and shows either the reservation fields or the task fields.
 * updateRowColors then paints the row by its selected flag. The selected flags live on the
 * HistoryItem objects, so getSelectedIds and hasSelection read the same state the touch listener
 * writes. A long press also switches the host activity's top-right button between a trash icon and
 * the list-length icon from updateLengthIcon, and hides the footer info bar.
 */
package app.history;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.ReservationDbHelper;
import app.backup.TimeFormat;
import app.backup.ThemeUtils;
import app.backup.HistoryRepository;
import app.backup.UserStore;

/**
 * RecyclerView adapter for the history log list.
 * Each row shows an icon for either a reservation or a task.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {

    /**
     * Holds the inflated row. Child views are looked up from rowLayout by id on every bind rather
     * than cached.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;
        public RowHolder(LinearLayout layout) {
            super(layout);
            rowLayout = layout;
        }
    }

    /**
     * Static, so every adapter instance reads and writes the list given to the most recent
     * constructor. The list is kept by reference, so selection flags set here are visible to
     * whoever passed it in.
     */
    private static ArrayList<HistoryItem> historyItems = null;
    /**
     * Set by the touch listener on each release: true after a long press and false after a short
     * tap. It decides whether the release updates the header button or opens the record.
     */
    private boolean selectionMode = false;
    private ActHistoryLog activity = null;
    private ReservationDbHelper db = null;

    /**
     * Stores the list without copying it. A null list gives an item count of zero.
     */
    public HistoryAdapter(ActHistoryLog activity, ReservationDbHelper db, ArrayList<HistoryItem> items) {
        this.activity = activity;
        this.db = db;
        historyItems = items;
    }

    /**
     * Paints the row's background and text colours from the item's selected flag. Unselected rows
     * use per-field theme colours, while selected rows turn every text field gray. It is called
     * after binding and after each touch release, so the row always matches the current flag.
     */
    private void updateRowColors(RowHolder holder, int position) {
        if (!historyItems.get(position).selected) {
            holder.rowLayout.setBackgroundColor(0x112233);

            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r6));
            ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));

            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r6));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r2));
            ((TextView) holder.rowLayout.findViewById(R.id.updt_comment_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r3));
        } else {
            holder.rowLayout.setBackgroundColor(0x50b0b0b0);

            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));

            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
            ((TextView) holder.rowLayout.findViewById(R.id.updt_comment_tv)).setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
        }
    }
    /**
     * Sets the top-right button back to the icon for the stored history-length setting, read from
     * the app's private shared preferences. When the key is absent, the default of 3 picks the
     * 7-day icon.
     */
    private void updateLengthIcon () {
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int howLong = pref.getInt(activity.getString(R.string.appShPref_viewHistoryLogLen), 3);
        int resId = -1;
        // Setting values 1 to 5 map to the 0-day, 2-day, 7-day, 30-day and all icons. Any other
        // value leaves resId at -1.
        switch (howLong) {
            case 1: resId = R.attr.ic_listlen_0d_drawable;
                break;
            case 2: resId = R.attr.ic_listlen_2d_drawable;
                break;
            case 3: resId = R.attr.ic_listlen_7d_drawable;
                break;
            case 4: resId = R.attr.ic_listlen_30d_drawable;
                break;
            case 5: resId = R.attr.ic_listlen_all_drawable;
                break;
        }
        ((ImageView)activity.findViewById(R.id.top_right_btn)).setImageResource(ThemeUtils.getAttrResourceId(activity, resId));
    }
    /**
     * Collects the ids of items whose selected flag is set, in list order. It returns an empty
     * list when nothing is selected.
     */
    public ArrayList<Long> getSelectedIds () {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (HistoryItem item : historyItems) {
            if (item.selected) {
                ids.add(item.id);
            }
        }
        return ids;
    }
    /**
     * Fills a recycled row for the item at position. Visibility is reset first because the holder
     * may still show the layout of another item type from its previous bind.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(RowHolder holder, int position) {

        ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setVisibility(View.GONE);
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(View.VISIBLE);

        // Shared by both branches. It is set from the reservation start time or the task due time
        // just before formatting.
        final Calendar cal = Calendar.getInstance();

        // A positive reservationId marks a reservation row. Zero or negative ids take the task
        // branch.
        if (historyItems.get(position).reservationId > 0) {

            // Loads the full record by the item's id. With no record, the method returns before
            // the icon, comment, colours and touch listener are set.
            ContentValues values = HistoryRepository.loadValues(historyItems.get(position).id, activity, db);
            if (null == values || 0 == values.size()) {
                return;
            }

            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.ic_go2cal_drawable));

            cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setText(TimeFormat.formatDateTime(activity, cal));
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setText(values.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text)));

            // The participants field holds ids until HistoryFooterPresenter stores the resolved
            // names in it, so only ids are looked up, the same way the footer does.
            String idNames = values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
            // String.matches needs the whole value to fit the pattern. So "12,15" or "-3" is
            // resolved to names, while already resolved text such as names is shown unchanged.
            if (null != idNames && idNames.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) idNames = UserStore.resolveDisplayName(activity, db, idNames);
            // The participants view is hidden when both the stored value and the resolution give
            // nothing.
            if (null == idNames || idNames.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(View.GONE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(View.VISIBLE);
                ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setText(idNames);
            }

            ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(View.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setVisibility(View.GONE);
            // Reservation rows hide the name view when the item has no name, rather than show a
            // blank line.
            if (historyItems.get(position).name.isEmpty()) {
                ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setVisibility(View.GONE);
            } else {
                ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setText(historyItems.get(position).name);
            }
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setVisibility(View.GONE);
        } else {
            ((ImageView) holder.rowLayout.findViewById(R.id.row_ico)).setImageResource(ThemeUtils.getAttrResourceId(activity, R.attr.ic_tdl_tasksonly_drawable));

            // Same early return as the reservation branch, except that here the task icon has
            // already been set.
            ContentValues values = HistoryRepository.loadValues(historyItems.get(position).id, activity, db);
            if (null == values || 0 == values.size()) {
                return;
            }

            // Tasks show only the day, month and year of the due time, whereas reservation rows
            // above show date and time.
            cal.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
            ((TextView) holder.rowLayout.findViewById(R.id.td_due_date_tv)).setText(TimeFormat.formatDayMonthYear(activity, cal));
            ((TextView) holder.rowLayout.findViewById(R.id.item_name_tv)).setText(historyItems.get(position).name);

            ((TextView) holder.rowLayout.findViewById(R.id.rsv_date_tv)).setVisibility(View.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_resource_name_tv)).setVisibility(View.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_participants_tv)).setVisibility(View.GONE);
            ((TextView) holder.rowLayout.findViewById(R.id.rsv_employee_tv)).setVisibility(View.GONE);
        }

        ((TextView) holder.rowLayout.findViewById(R.id.updt_comment_tv)).setText(historyItems.get(position).comment);

        // Colours are applied last so they replace any colour left from the holder's previous
        // bind.
        updateRowColors(holder, position);

        // A new listener is attached on each bind. It captures this bind's position and holder,
        // and its timeTouch field carries the press time from ACTION_DOWN to ACTION_UP.
        holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {
            long timeTouch = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    timeTouch = System.currentTimeMillis();

                    // Gives immediate feedback while the finger is down. ACTION_UP later repaints
                    // the row through updateRowColors.
                    holder.rowLayout.setBackgroundColor(0x55a9a9a9);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture resets the background of unselected rows only.
                    if (!historyItems.get(position).selected) {
                        holder.rowLayout.setBackgroundColor(0xc0c0c0);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Press length in ms. For example, down at 1000 and up at 1500 gives 500, a
                    // short tap, while up at 1800 gives 800, a long press.
                    long timeDiff = System.currentTimeMillis() - timeTouch;
                    // a short tap opens the record, a long press toggles its selection
                    if (timeDiff < 700) {
                        selectionMode = false;
                        // A short tap on an unselected row hides the search keyboard and opens the
                        // record at once. On a selected row the tap falls through, the flag stays
                        // set, and the final branch below opens the record.
                        if (!historyItems.get(position).selected) {
                            holder.rowLayout.setBackgroundColor(0xc0c0c0);
                            ThemeUtils.hideKeyboard(activity, activity.findViewById(R.id.search_etv));
                            activity.onHistoryItemClick(historyItems.get(position).id);
                            return true;
                        }
                    } else {
                        // A long press flips the item's selected flag. The row colour then follows
                        // from updateRowColors below.
                        selectionMode = true;
                        if (historyItems.get(position).selected) {
                            historyItems.get(position).selected = false;
                            holder.rowLayout.setBackgroundColor(0xc0c0c0);
                        } else {
                            historyItems.get(position).selected = true;
                        }
                    }
                    updateRowColors(holder, position);

                    // After a long press the header button shows whether any item is still
                    // selected. It is a clickable trash button while at least one is, and
                    // otherwise a non-clickable button with the list-length icon.
                    if (selectionMode) {
                        if (hasSelection()) {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.actHeaderSearchButtonBg));
                            activity.findViewById(R.id.top_right_btn).setClickable(true);
                            // Theme ids below 4 get the white trash icon; others get the black
                            // one.
                            if (ThemeUtils.getThemeId(activity) < 4) {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_white);
                            } else {
                                ((ImageView) activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_black);
                            }
                        } else {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.getAttrResourceId(activity, R.attr.todoRowBackground));
                            activity.findViewById(R.id.top_right_btn).setClickable(false);
                            updateLengthIcon();
                        }
                        // The footer info bar is hidden each time a long press changes selection.
                        activity.findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                        return true;
                    } else {
                        activity.onHistoryItemClick(historyItems.get(position).id);
                        return true;
                    }
                }
                // Every other action, such as a move, is consumed too, so the row never passes
                // touches on.
                return true;
            }
        });
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView can attach the row itself. The
        // layout's root must be a LinearLayout for this cast to work.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row, parent, false);
        return new RowHolder(layout);
    }

    @Override
    public int getItemCount() {
        return (null == historyItems) ? 0 : historyItems.size();
    }

    /**
     * Returns at the first selected item. The touch listener uses it to choose the header button
     * state.
     */
    public boolean hasSelection() {
        for (HistoryItem item : historyItems) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }
}
