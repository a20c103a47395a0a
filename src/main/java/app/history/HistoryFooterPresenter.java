/*
 * Fills the activity's footer bar with the details of one history record, loaded by id through
 * HistoryRepository. A record whose reservation start time is -1 is shown in the task section, and
 * any other in the reservation section. The section not in use is hidden, so only one is visible.
 * Most optional text fields are cleared and hidden when null or empty, and set and shown
 * otherwise. For reservations, participants still stored as ids are resolved to names and written
 * back to the record, so later loads find names.
 */
package app.history;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.hr.free.R;

import java.util.Calendar;

import app.backup.ReservationDbHelper;
import app.backup.TimeFormat;
import app.backup.HistoryRepository;
import app.backup.UserStore;

/**
 * Purpose: populate footer bar with record details
 */
public class HistoryFooterPresenter {
    /**
     * Requires the footer views to exist in act. It returns without touching them when no record
     * is found for selectedDbId.
     */
    public void showFooter(Activity act, ReservationDbHelper db, long selectedDbId) {
        ContentValues values = HistoryRepository.loadValues(selectedDbId, act, db);
        if (null == values) {
            return;
        }

        String participants = "", services = "";
        long dueDateTs = -1;

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(values.getAsLong(act.getString(R.string.tc_hist_complete_ts)));

        // A reservation start of -1 marks a task record. Its due time, title, description and
        // progress then fill the task views.
        if (values.getAsLong(act.getString(R.string.tc_hist_rsv_from_ts)) == -1) {
            dueDateTs = values.getAsLong(act.getString(R.string.tc_hist_td_due_ts));
            // With no due date (-1) the due date view is cleared and hidden, as for an empty date.
            if (dueDateTs != -1) {
                // Replaces the completion time set above, so the footer shows the due date and
                // time.
                cal.setTimeInMillis(values.getAsLong(act.getString(R.string.tc_hist_td_due_ts)));
                String dueDate = TimeFormat.formatDateTime(act, cal);
                // A formatted date that comes back null or empty hides the view, just as a missing
                // due time does.
                if (null == dueDate || dueDate.isEmpty()) {
                    ((TextView) act.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                    ((TextView) act.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
                } else {
                    ((TextView) act.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(dueDate);
                    ((TextView) act.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.VISIBLE);
                }
            } else {
                ((TextView) act.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                ((TextView) act.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
            }
            // Title, description and progress follow one rule: null or empty clears the text and
            // hides the view, so text from a previously shown record does not remain.
            String title = values.getAsString(act.getString(R.string.tc_hist_title));
            if (null == title || title.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                ((TextView) act.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.GONE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_hist_td_title_tv)).setText(title);
                ((TextView) act.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.VISIBLE);
            }
            String desc = values.getAsString(act.getString(R.string.tc_hist_desc));
            if (null == desc || desc.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                ((TextView) act.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.GONE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_hist_td_desc_tv)).setText(desc);
                ((TextView) act.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.VISIBLE);
            }
            String progress = values.getAsString(act.getString(R.string.tc_hist_progress));
            if (null == progress || progress.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                ((TextView) act.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.GONE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_hist_td_progress_tv)).setText(progress);
                ((TextView) act.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.VISIBLE);
            }

            // Switches the footer to the task section and hides any reservation section left from
            // an earlier call.
            act.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            act.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);
        } else {
            // The employee text is set as stored, with no empty check or visibility change.
            String employee = values.getAsString((act.getString(R.string.tc_hist_rsv_employee_text)));
            ((TextView) act.findViewById(R.id.fotter_rsv_employee_tv)).setText(employee);

            cal.setTimeInMillis(values.getAsLong(act.getString(R.string.tc_hist_rsv_from_ts)));
            // The stored duration label is shown as it is, and its view is always made visible for
            // reservations.
            String rsvLbl = values.getAsString(act.getString(R.string.tc_hist_rsv_dur));
            ((TextView) act.findViewById(R.id.fotter_rsv_rsv_label)).setText(rsvLbl);
            act.findViewById(R.id.fotter_rsv_rsv_label).setVisibility(View.VISIBLE);
            String title = values.getAsString(act.getString(R.string.tc_hist_title));
            if (null != title && !title.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_rsv_title_tv)).setText(title);
                act.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                act.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            // Participants may still hold ids such as "4,9". The whole-string match sends those
            // through UserStore and stores the names back under the same key by record id. The
            // next call for this record then shows the names without resolving them again.
            participants = values.getAsString(act.getString(R.string.tc_hist_rsv_participants_text));
            String query = participants;
            String result = null;
            // participants still stored as ids: resolve them to names and save the result
            if (null != query && query.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
                result = UserStore.resolveDisplayName(act, db, query);
                ContentValues updateCV = new ContentValues();
                updateCV.put(act.getString(R.string.tc_hist_rsv_participants_text), result);
                HistoryRepository.updateById(selectedDbId, updateCV, act, db);
                participants = result;
            }
            if (null == participants || participants.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_rsv_participants_tv)).setText("");
                act.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_rsv_participants_tv)).setText(participants);
                act.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            }

            // Services, description and progress use the same clear-and-hide rule for null or
            // empty values as the task section.
            services = values.getAsString(act.getString(R.string.tc_hist_rsv_services_text));
            if (null == services || services.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                act.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_rsv_srvcs_tv)).setText(services);
                act.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            }

            String desc = values.getAsString(act.getString(R.string.tc_hist_desc));
            if (null == desc || desc.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                act.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_rsv_descr_tv)).setText(desc);
                act.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
            }
            String progress = values.getAsString(act.getString(R.string.tc_hist_progress));
            if (null == progress || progress.isEmpty()) {
                ((TextView) act.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                act.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            } else {
                ((TextView) act.findViewById(R.id.fotter_rsv_progress_tv)).setText(progress);
                act.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            }

            // Hides the location row and the task section, and shows the reservation section.
            act.findViewById(R.id.location_ll).setVisibility(View.GONE);
            act.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            act.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);
        }

    }
}
