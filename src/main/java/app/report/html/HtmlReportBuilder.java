/*
 * Builds HTML reports from the reservation database, writes them under an HTML subfolder, shares
 * each file through BackupSharer and usually opens it in ActHtmlViewerCL. The export methods share
 * one pattern: open a FileWriter, or show the failure dialog and return; copy the raw rpt_hdr1
 * header; append tables built from SQLite queries and repository lookups; add a price total row
 * and the footer; close with </body></html>; then share and launch the viewer. User text passes
 * through TextUtils.htmlEncode, with newlines turned into <br>. The period report also draws an
 * absolutely positioned day grid. writeTimeLabels fixes its row count, writeDayColumn paints each
 * day from the static htmlColors palette that loadColorHexes refills, and writeReservationRows
 * appends the list below.
 */
package app.report.html;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr.free.R;
import gmin.app.reservations.hr.free.SearchReservationActivity;
import gmin.app.reservations.hr.free.CalendarDayLayoutBuilder;
import gmin.app.reservations.hr.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import app.backup.TodoTaskDao;
import app.backup.ReservationDbHelper;
import app.backup.RowEntry;
import app.backup.TimeFormat;
import app.backup.ThemeUtils;
import app.backup.CustomerRepository;
import app.backup.ServantRepository;
import app.backup.DatabaseSetup;
import app.backup.ServantDao;
import app.backup.UserStore;
import app.backup.AppointmentDb;
import app.backup.AppointmentDao;

import app.share.BackupSharer;

import gmin.app.reservations.hr.free.widget.ReservationSlot;

import format.ReservationTextFormatter;

/**
 * Suppresses the Range lint check for the whole class. Throughout it, getColumnIndex results,
 * which can be -1, go straight into Cursor getters, so every column name read from a cursor must
 * be one of the columns that query selected.
 */
@SuppressLint("Range")
public class HtmlReportBuilder {

    /**
     * Palette indexed by a slot's color index when writeDayColumn paints slot boxes. Index 0 keeps
     * its literal value. loadColorHexes overwrites indices 1 to 15 from color resources on every
     * writeDayColumn call, so the literals at those indices only show until the first such call.
     * The array is static, so the rewritten values persist for later reports.
     */
    static final String[] htmlColors = new String[] {"#ffffff", "#aaccaa", "#aabbfe", "#dd9988", "#cccc88", "#99cec3", "#c692de", "#db91de"
            , "#c2d587", "#77b6c6", "#d1b777", "#b7cafa", "#a7daea", "#b1ceb7", "#fba7da", "#e7b1a1"};

    /**
     * Turns any value into text for an HTML cell. String.valueOf runs first, so a null value
     * becomes the text null, then htmlEncode escapes markup characters such as < > & and quotes.
     * Newlines are left as they are; callers that need line breaks call htmlEncode themselves and
     * replace \n with <br>.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Appends one total row of exactly nCols cells: a bold italic sum label, nCols - 2 empty
     * cells, then a cell holding a nested table with the price label, the formatted sum and the
     * currency. The price therefore lands in column nCols. The group report passes 4 to put it
     * under Services, leaving Description with no cell. Below 2 nothing is written, and a write
     * error leaves at most a partial row.
     */
    private static void writeTotalRow(Context context, FileWriter fileWriter, double priceSum, int nCols)
    {
        if(nCols<2) return;
        // At most two decimals and no trailing zeros: 10.0 prints as 10 and 12.5 as 12.5.
        NumberFormat formater = new DecimalFormat("#.##");
        // The payment-units config value is cut at the first space or comma and the first piece is
        // kept, after a leading space. A value such as "USD, dollars" yields " USD", while a value
        // that starts with a space or comma leaves only the space.
        String currency = " "+ DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim() ;
        String strSum = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>"
                +context.getString(R.string.text_PriceC)+"</i></td>" +
                "<td id=\"rgt\">&nbsp;<b>"+formater.format(priceSum)+"</b> "
                +currency+"</td></tr></table></td>";

        try {
            fileWriter.append("<tr>");
            fileWriter.append("<td id=\"cdt1\"><i><b>" + context.getString(R.string.text_SumC) + "</b></i></td>");
            // Fills the columns between the label cell and the price cell. For nCols 4, j runs
            // 1..2, giving two empty cells.
            for(int j=1; j<nCols-1; j++)
                fileWriter.append("<td></td>");

            fileWriter.append(strSum);

            fileWriter.append("</tr>");
        } catch (IOException e) {  }

    }

    /**
     * Appends the reservation table used by the full and period reports. Whether the duration,
     * participants, title, services and description columns appear comes from boolean preferences
     * that are read for the header and again for each row, so header and cells line up. from and
     * to are epoch millis, or -1 for an open end. Range, servant availability and cache state are
     * filtered row by row in Java after one query over all appointments.
     */
    private static void writeReservationRows(Activity activity, ReservationDbHelper dbHelper,DatabaseSetup setup,
                                             long from, long to, FileWriter fileWriter, int offsetY)
    {
        // Column switches live in the private preferences file named after the package. Each
        // getBoolean defaults to true, so a switch that was never set shows its column.
        SharedPreferences shPref_main = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // An offsetY of -1 means inline layout, as the full report uses. Any other value wraps the
        // table in an absolutely positioned div that many pixels from the top, which the period
        // report uses to place the list under its grid.
        if(offsetY!=-1) try {
            fileWriter.append("<div  style=\" position: absolute; top: "
                    +(offsetY)+"px; left: 20px; text-align: center; color: #000;\">");
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fileWriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>"+ activity.getString(R.string.text_appoitment_date)+"</th>");
            if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_dur), true))
                fileWriter.append("<th>"+activity.getString(R.string.text_reserv_duration)+"</th>");
            if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_participants), true))
                fileWriter.append("<th>"+activity.getString(R.string.text_Participants)+"</th>");
            if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_title), true))
                fileWriter.append("<th>"+activity.getString(R.string.text_Title)+"</th>");
            if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs), true))
                fileWriter.append("<th>"+activity.getString(R.string.text_ServicesC)+"</th>");
            if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_desc), true))
                fileWriter.append("<th>" + activity.getString(R.string.text_Description) + "</th>");
            fileWriter.append("</tr>");
        } catch (IOException ee) {  }

        Calendar calendar = Calendar.getInstance();
        // The range is widened to whole days: from snaps to 00:00:00 of its day and to snaps to
        // 23:59:00 of its day. Milliseconds are not reset, so they keep the value carried by the
        // input timestamp.
        if(from!=-1) {
            calendar.setTimeInMillis(from);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            from = calendar.getTimeInMillis();
        }
        if(to!=-1) {

            calendar.setTimeInMillis(to);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            to = calendar.getTimeInMillis();
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String table = activity.getString(R.string.db_tbl_appointment);
        String[] columns = new String[]{
                activity.getString(R.string.tc_rsv_year),
                activity.getString(R.string.tc_rsv_month),
                activity.getString(R.string.tc_rsv_day),
                activity.getString(R.string.tc_rsv_hour),
                activity.getString(R.string.tc_rsv_minute),
                activity.getString(R.string.tc_rsv_end_hour),
                activity.getString(R.string.tc_rsv_end_minute),
                activity.getString(R.string.tc_rsv_duration),
                activity.getString(R.string.tc_rsv_grp_id),
                activity.getString(R.string.tc_rsv_user_id),
                activity.getString(R.string.tc_rsv_title),
                activity.getString(R.string.tc_rsv_note),
                activity.getString(R.string.tc_rsv_progress_note),
                activity.getString(R.string.tc_rsv_srvcs)
        };
        // Only appointments in the cache state are excluded in SQL. The date range is not part of
        // the query, so every other appointment is read and the loop below drops rows outside the
        // range.
        String whereClause = activity.getString(R.string.tc_rsv_state) +" <> ? ";
        String[] whereArgs = new String[] { ""+activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
        // Rows come back in time order by stored year, month, day, hour and minute, with the end
        // hour breaking ties, so nothing is sorted in Java.
        String orderBy = activity.getString(R.string.tc_rsv_year) +","+
                activity.getString(R.string.tc_rsv_month)+","+
                activity.getString(R.string.tc_rsv_day)+","+
                activity.getString(R.string.tc_rsv_hour)+","+
                activity.getString(R.string.tc_rsv_minute)+","+
                activity.getString(R.string.tc_rsv_end_hour);
        Cursor resultCursor = db.query(
                table, columns, whereClause, whereArgs,
                null, null, orderBy, null);

        ContentValues contentValues = new ContentValues();
        boolean found = false;
        if(resultCursor!=null && resultCursor.moveToFirst()) {
            found = true;
        }
        // Sums the services totals of the rows actually written; rows skipped by the checks below
        // add nothing.
        double totalPrice=0;
        if (found) {
            do {
                int tYear = resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_year)));
                int tMonth = resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_month)));
                int tDay = resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_day)));

                int tHour = resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                int tMinute = resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                // Duration in minutes is derived from the start and end clock times by
                // TimeFormat.minutesBetween.
                int duration = TimeFormat.minutesBetween(
                        resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_hour))),
                        resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_minute))),
                        resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour))),
                        resultCursor.getInt(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute)))
                );

                long customerId = resultCursor.getLong(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_user_id)));

                // skip reservations whose group is missing or unavailable
                long l_servant_id = resultCursor.getLong(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id)));

                // A continue inside this do-while jumps to the moveToNext condition, so skipped
                // rows still advance the cursor and the loop ends normally.
                contentValues = ServantDao.getServantById(l_servant_id, activity, dbHelper);
                if( contentValues==null) continue;
                if (contentValues.getAsInteger(activity.getString(R.string.tc_servant_available)) == 0) continue;

                // The stored month is used directly as the zero-based Calendar month, the same
                // convention the +1 in the other reports' SQL date filters relies on.
                calendar.set(tYear, tMonth, tDay, tHour, tMinute);


                // The range test is inclusive at both ends, so a reservation at exactly 00:00 on
                // the from day is kept.
                if (from!=-1 && calendar.getTimeInMillis() < from) continue;
                if (to!=-1 && calendar.getTimeInMillis() > to) continue;

                // The date reads as the unpadded day, the locale's short month name and the
                // four-digit year.
                String sDate = String.format(Locale.getDefault(),"%te %tb %tY", calendar, calendar, calendar);
                // Builds a two-letter weekday from the locale's short weekday name: the first
                // character is upper-cased and the second lower-cased, so "mon." gives "Mo". A
                // one-character name stays a single letter.
                String sDay = String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(0,1).toUpperCase();
                if(String.format(Locale.getDefault(), "%ta", calendar, calendar).length()>1)
                    sDay += String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1,2).toLowerCase();

                String sTime = TimeFormat.formatClock(activity, tHour, tMinute);
                String sDuration = formatDuration(activity, duration);

                String description = resultCursor.getString(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_note)));

                ContentValues contentValues_customer = CustomerRepository.getCustomerById(activity, customerId);

                // getServicesSummary turns the stored services value into a ContentValues whose
                // "txt" is shown in the services cell and whose "tot" is added to the price total.
                // A null result leaves the cell empty and adds nothing.
                ContentValues contentValues_servicesSumm = AppointmentDao.getServicesSummary(resultCursor.getString(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_srvcs))), activity, dbHelper);

                String sServices = "";
                if(contentValues_servicesSumm!=null){
                    sServices = contentValues_servicesSumm.getAsString("txt");
                    totalPrice+=contentValues_servicesSumm.getAsDouble("tot");
                }

                // The description cell holds the note, with null treated as empty, and, when
                // present, the progress note after a dashed separator line. Each newline later
                // becomes <br>.
                String sDescription =  Objects.toString(resultCursor.getString(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_note))), "");
                String progressNote = resultCursor.getString(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_progress_note)));
                if(progressNote!=null && !progressNote.isEmpty()) sDescription +="\n-------\n"+progressNote;

                // The participant name is the surname, with the first name appended after a space
                // only when both are non-empty. A customer with a first name but no surname
                // therefore shows an empty cell.
                String customerName = contentValues_customer.getAsString(activity.getString(R.string.tc_user_surname));
                if(!customerName.isEmpty() && !contentValues_customer.getAsString(activity.getString(R.string.tc_user_name)).isEmpty()) customerName += (" "+contentValues_customer.getAsString(activity.getString(R.string.tc_user_name)));
                try {
                    fileWriter.append("<tr>");
                    // The date cell is assembled from formatted calendar values and clock text
                    // rather than stored user text, so it is written without encoding.
                    fileWriter.append("<td>"
                            +"<b>" + sDay + "</b>&nbsp;&nbsp;&nbsp;" + sDate + "&nbsp;&nbsp;&nbsp;<b>" + sTime + "</b>"
                            +"</td>");
                    if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_dur), true))
                        fileWriter.append("<td>" + sDuration + "</td>");
                    if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_participants), true))
                        fileWriter.append("<td>" + htmlText(customerName) + "</td>");
                    if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_title), true))
                        fileWriter.append("<td>"
                                +htmlText(resultCursor.getString(resultCursor.getColumnIndex(activity.getString(R.string.tc_rsv_title))))+"</td>");
                    if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs), true))
                        fileWriter.append("<td>" + TextUtils.htmlEncode(sServices).replace("\n", "<br>") + "</td>");
                    if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_desc), true))
                        fileWriter.append("<td>" + TextUtils.htmlEncode(sDescription).replace("\n", "<br>") + "</td>");
                    fileWriter.append("</tr>");
                } catch (IOException ee) {  }

            } while (resultCursor.moveToNext());

            resultCursor.close();

            // The total row depends on the include-payments preference. Because this block sits
            // inside the found branch, it also appears only when the query returned at least one
            // row.
            if(shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_payments), true)){

                NumberFormat formater = new DecimalFormat("#.##");
                String currency = " "+ DatabaseSetup.getConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim() ;
                String strSum = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>"
                        +activity.getString(R.string.text_PriceC)+"</i></td>" +
                        "<td id=\"rgt\">&nbsp;<b>"+formater.format(totalPrice)+"</b> "
                        +currency+"</td></tr></table></td>";

                try {
                    fileWriter.append("<tr>");
                    fileWriter.append("<td id=\"cdt1\"><i><b>" + activity.getString(R.string.text_SumC) + "</b></i></td>");
                    // Cell placement mirrors the header. With the services column hidden, the
                    // price follows the label directly. Otherwise each visible column before
                    // services gets an empty cell, the price goes under services, and description
                    // gets an empty cell.
                    if(!shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs), true)) {
                        fileWriter.append(strSum);
                    }else{
                        if (shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_dur), true))
                            fileWriter.append("<td></td>");
                        if (shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_participants), true))
                            fileWriter.append("<td></td>");
                        if (shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_title), true))
                            fileWriter.append("<td></td>");
                        if (shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_srvcs), true))
                            fileWriter.append(strSum);
                        if (shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlRsv_desc), true))
                            fileWriter.append("<td></td>");
                    }
                    fileWriter.append("</tr>");
                } catch (IOException ee) {  }

            }

            try {
                fileWriter.append("</table>");
                if(offsetY!=-1)
                    fileWriter.append("</div>");
            } catch (IOException ee) {  }
        }
    }

    /**
     * Appends a centred caption with the app name in single quotes, followed by the logo-suffix
     * text. It has no absolute top, so it flows after whatever table precedes it. A write error is
     * ignored.
     */
    public static void writeFooter(FileWriter hfwriter, Context context){
        try {
            hfwriter.append("<div class=\"lbl\" style=\" left: 20px; text-align: center; color: #000;\">'"+context.getString(R.string.app_name)+"' "+
                    context.getResources().getString(R.string.text_fotterLogoSuffix)
                            +"</div>");
        } catch (IOException e) {  }
    }

    /**
     * Renders minutes as hours and leftover minutes using the unit strings, with a newline between
     * them. 90 gives 1 and the hours unit, a newline, then 30 and the minutes unit; 120 gives only
     * 2 hours; 45 gives 45 minutes; 0 or a negative value gives an empty string. Callers put the
     * result into HTML unchanged, where the newline renders as a space.
     */
    private static String formatDuration(Context context, int duration){

        String ret = "";
        if (duration >= 60)
            ret += duration/60+" "+context.getString(R.string.text_unit_hours);
        int mins = duration%60;
        if (mins > 0) {
            // The separator is added only above 60 minutes. Exactly 60 leaves no minutes part, so
            // whenever this runs an hours part has already been written.
            if(duration>60)
                ret +="\n";
            ret+=mins+" "+context.getString(R.string.text_unit_minutes);
        }
        return(ret);
    }

    /**
     * Writes the report for one group over an inclusive day range: the group's name and note, the
     * range, then one row per appointment of that group outside the cache state, and a price total
     * under the services column. It then shares the file and opens the viewer. The file is written
     * under configFilePath/HTML, but the shared path is rebuilt from the configured backup folder,
     * so both must denote the same folder.
     */
    public static void exportGroupReport(Activity activity, ReservationDbHelper resDbHelper, long grpId, Calendar from, Calendar to,
                                                     String configFilePath, String fileName){
        Resources resources = activity.getResources();
        FileWriter hfwriter = null;
        try {
            // mkdirs is not checked. If the folder still does not exist, the FileWriter
            // constructor throws, hfwriter stays null and the failure dialog is shown instead.
            File folder = new File(configFilePath+"/HTML");
            if (!folder.exists())
                folder.mkdirs();
            File file = new File(folder, fileName);
            // FileWriter truncates any existing file of the same name, so a repeated export
            // replaces the earlier report.
            hfwriter = new FileWriter(file);
        } catch (Exception e) { }

        if (hfwriter == null) {
            HtmlReportBuilder.showSaveResultDialog(activity, false, "");
            return;
        }

        try {
            // The raw header resource is copied first; the tables and the closing </body></html>
            // are appended after it.
            hfwriter.append( readRawResource(activity, R.raw.rpt_hdr1));
        } catch (IOException e) {  }

        // The group's surname, name and note come from getServantValues. The note is converted
        // with toString, so the group must have a note value for this header block to be written.
        ContentValues contentValues = ServantRepository.getServantValues(activity, grpId);

        try {
            hfwriter.append("<table class=\"bbrdo\"><tr>" +
                    "<td id=\"c1\"><i>"+activity.getResources().getString(R.string.text_Group)+":</i></td>" +
                    "<td><b>"+ htmlText(contentValues.get(resources.getString(R.string.tc_servant_surname)))+" "+htmlText(contentValues.get(resources.getString(R.string.tc_servant_name)))+"</b></td>"+
                    "</tr><tr>"+
                    "<td id=\"c1\"><i>"+activity.getResources().getString(R.string.text_Description)+":</i></td>" +
                    "<td>"+TextUtils.htmlEncode(contentValues.get(resources.getString(R.string.tc_servant_note)).toString()).replace("\n","<br>")+"</td></tr>"+
                    "<tr><td id=\"c1\"><i>"+activity.getResources().getString(R.string.text_report)+":</i></td>" +
                    "<td id=\"nowrp\"><b>"
                    + String.format(Locale.getDefault(),"%te %tB %tY", from, from, from)
                    +"&nbsp; .... &nbsp;"
                    + String.format(Locale.getDefault(),"%te %tB %tY", to, to, to)
                    +"</b></td>" +
                    "</tr>"+
                    "</table><p>");
        } catch (IOException ee) {  }

        SQLiteDatabase db = resDbHelper.getReadableDatabase();
        String table = resources.getString(R.string.db_tbl_appointment);
        String[] columns = new String[]{
                BaseColumns._ID,
                resources.getString(R.string.tc_rsv_year),
                resources.getString(R.string.tc_rsv_month),
                resources.getString(R.string.tc_rsv_day),
                resources.getString(R.string.tc_rsv_hour),
                resources.getString(R.string.tc_rsv_minute),
                resources.getString(R.string.tc_rsv_end_hour),
                resources.getString(R.string.tc_rsv_end_minute),
                resources.getString(R.string.tc_rsv_duration),
                resources.getString(R.string.tc_rsv_grp_id),// servant id
                resources.getString(R.string.tc_rsv_user_id),// user id
                resources.getString(R.string.tc_rsv_state),
                resources.getString(R.string.tc_rsv_title),
                resources.getString(R.string.tc_rsv_note),
                resources.getString(R.string.tc_rsv_progress_note),
                resources.getString(R.string.tc_rsv_srvcs)
        };
        String whereClause = resources.getString(R.string.tc_rsv_state).isEmpty() ? null : null;
        // Each stored date is rebuilt in SQL as year-MM-DD. The month gets 1 added to the
        // zero-based value, and both parts are zero-padded with substr('0' || value, -2); strftime
        // then renders the result as "YYYY MM DD". Zero-padded strings compare in date order, so
        // BETWEEN keeps days from the from day through the to day. Month 2 and day 5 give "03" and
        // "05", and month 11 and day 12 give "12" and "12". The range ends are inlined as numbers.
        whereClause = resources.getString(R.string.tc_rsv_grp_id) +" = ?" +
                "AND "+resources.getString(R.string.tc_rsv_state) +" <> ? "
                +" AND ( strftime('%Y %m %d', "
                +resources.getString(R.string.tc_rsv_year)+"||'-'||substr('0' || ("
                +resources.getString(R.string.tc_rsv_month)+"+1), -2) ||'-'||substr('0' || ("
                +resources.getString(R.string.tc_rsv_day)+"), -2),  '-0 day' ) "
                +"BETWEEN"
                +" strftime('%Y %m %d', "
                +from.get(Calendar.YEAR)+"||'-'||substr('0' || ("
                +from.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("
                +from.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' )"
                +" AND"
                +" strftime('%Y %m %d', "
                +to.get(Calendar.YEAR)+"||'-'||substr('0' || ("
                +to.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("
                +to.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' )"
                +" )";
        // The arguments are bound in placeholder order: the group id first, then the cache state.
        String[] whereArgs = new String[] { "" + grpId,
                ""+resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
        String orderBy = resources.getString(R.string.tc_rsv_year) +","+
                resources.getString(R.string.tc_rsv_month)+","+
                resources.getString(R.string.tc_rsv_day)+","+
                resources.getString(R.string.tc_rsv_hour)+","+
                resources.getString(R.string.tc_rsv_minute);
        // Reused for each row only to format the date; the %te %tB %tY pattern ignores its time
        // fields.
        Calendar now = Calendar.getInstance();
        Cursor resultCursor = db.query(
                table, columns, whereClause, whereArgs,
                null, null, orderBy, null);

        try {
            hfwriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + activity.getResources().getString(R.string.text_appoitment_date) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Participants) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_ServicesC) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
                    "</tr>");
        } catch (IOException ee) {  }
        int tHour,tYear, tMonth, tDay, tMinute;
        double priceSum=0;
        // Each row holds the date with start time and bold duration, the customer's surname and
        // name, the title, the services, and the note with the progress note. The dashed separator
        // between the two notes is written even when both are empty.
        if (resultCursor != null && resultCursor.moveToFirst()) {
            do {
                tYear = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_year)));
                tMonth = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_month)));
                tDay = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_day)));

                tHour = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour)));
                tMinute = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute)));
                int duration = TimeFormat.minutesBetween(
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour))),
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute))),
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_hour))),
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_minute)))
                );
                long customerId = resultCursor.getLong(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_user_id)));

                now.set(tYear, tMonth, tDay);
                String sDate = String.format(Locale.getDefault(),"%te %tB %tY", now, now, now);
                String sTime = TimeFormat.formatClock(activity, tHour, tMinute) + "<br>    <b>"+formatDuration(activity, duration)+"</b>";

                String description =  resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_note)));

                ContentValues contentValues_customer = CustomerRepository.getCustomerById(activity, customerId);
                ContentValues contentValues_servicesSumm = AppointmentDao.getServicesSummary(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_srvcs))), activity, resDbHelper);

                String sServices = "";
                if(contentValues_servicesSumm != null && contentValues_servicesSumm.containsKey("txt"))
                    sServices = contentValues_servicesSumm.getAsString("txt");
                // Each summary key is checked on its own, so a summary without "tot" still shows
                // its text and adds nothing to the sum.
                if(contentValues_servicesSumm != null && contentValues_servicesSumm.containsKey("tot"))
                    priceSum+=contentValues_servicesSumm.getAsDouble("tot");

                try {
                    hfwriter.append("<tr>"
                            +"<td id=\"cdt1\">"
                            +sDate+" "+sTime
                            +"</td>"
                            + "<td>" + htmlText(contentValues_customer.get(resources.getString(R.string.tc_user_surname))) + " " +htmlText(contentValues_customer.get(resources.getString(R.string.tc_user_name))) + "</td>"
                            + "<td>" + htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_title)))) + "</td>"
                            + "<td>" + TextUtils.htmlEncode(sServices).replace("\n","<br>") + "</td>"
                            + "<td>" + TextUtils.htmlEncode(Objects.toString(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_note))), "")).replace("\n","<br>") +"<br>-----<br>"+
                            TextUtils.htmlEncode(Objects.toString(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_progress_note))), "")).replace("\n","<br>")
                            + "</td>"
                            + "</tr>"
                    );
                } catch (IOException ee) {  }

            } while (resultCursor.moveToNext());
            resultCursor.close();
        }

        // totals
        writeTotalRow( activity, hfwriter, priceSum, 4);

        // The table is closed after the total row, then the footer and closing tags are written.
        // Flush and close must come before shareFile so the shared file holds the whole report.
        try {
            hfwriter.append("</table>");
            writeFooter(hfwriter, activity);
            hfwriter.append("</body></html>");
            hfwriter.flush();
            hfwriter.close();
        } catch (IOException e) {  }

        String sBackFolder = DatabaseSetup.getConfigValue(activity,
                activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        // shareFile returns a Uri for the written file. Its string form is handed to the viewer as
        // "fp", together with the theme name as "thx".
        Uri fileUri = new BackupSharer().shareFile(activity,
                sBackFolder + File.separator + "HTML", fileName);

        // The viewer starts in a new task, or an existing instance is reordered to the front.
        Intent in = new Intent(activity, ActHtmlViewerCL.class);
        in.putExtra("fp", fileUri.toString());
        in.putExtra("thx", ThemeUtils.getThemeName(activity));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(in);
    }

    /**
     * Writes a report of appointments in an inclusive day range for one of the modes chosen by
     * fromForm. SEARCH_BY_TEXT matches the query against the title and note in SQL.
     * SEARCH_BY_CUSTOMER treats grpId as a customer id and filters rows in Java. Any other value
     * lists the whole range. The participant column sits after services, and the total row is
     * sized to put the price under services.
     */
    public static void exportSearchReport(Activity activity, ReservationDbHelper resDbHelper,
                                          long grpId, Calendar from, Calendar to, String configFilePath, String filename,
                                          String query, int fromForm){
        String queryFormated = query;
        // LIKE wildcards in the user text are escaped with a backslash to match the ESCAPE '\'
        // clause added later, so they match literally: "50%_off" becomes "50\%\_off". A null or
        // empty text query returns before any file is opened.
        if(fromForm == SearchReservationActivity.SEARCH_BY_TEXT) {
            if(query != null && !query.isEmpty()) queryFormated = query.replace("%", "\\%").replace("_", "\\_");
            else return;
        }
        Resources resources = activity.getResources();

        FileWriter hfwriter = null;
        try {
            File folder = new File(configFilePath+"/HTML");
            if (!folder.exists())
                folder.mkdirs();
            File file = new File(folder, filename);
            hfwriter = new FileWriter(file);
        } catch (Exception e) { }

        if (hfwriter == null) {
            HtmlReportBuilder.showSaveResultDialog(activity, false, "");
            return;
        }

        try {
            hfwriter.append( readRawResource(activity, R.raw.rpt_hdr1));
        } catch (IOException e) {  }

        // A customer search heads the page with the customer's name, group, phone, email, address
        // and note. A missing or empty customer record ends the method once the page header is
        // written, so no rows, footer, sharing or viewer follow.
        if(fromForm == SearchReservationActivity.SEARCH_BY_CUSTOMER) {
            ContentValues contentValues_customer = CustomerRepository.getCustomerById(activity, grpId);

            if(contentValues_customer == null || contentValues_customer.size()==0) return;
            // The group name joins the raw surname and name values, and the pair is encoded once
            // as a whole.
            ContentValues contentValues_grp = ServantRepository.getServantValues(activity, contentValues_customer.getAsLong(resources.getString(R.string.tc_user_group_id)));
            String sGrpName = (contentValues_grp.get(resources.getString(R.string.tc_servant_surname)) + " " + contentValues_grp.get(resources.getString(R.string.tc_servant_name)));

            try {
                hfwriter.append("<table class=\"bbrdo\">" +
                        "<tr>"
                        + "<td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_personName) + ":</i></td>"
                        + "<td><b>" + (htmlText(contentValues_customer.get(resources.getString(R.string.tc_user_surname))) + " " + htmlText(contentValues_customer.get(resources.getString(R.string.tc_user_name) ))) + "</b></td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td id=\"c1\"><i>" + resources.getString(R.string.text_Group) + ":</i></td>"
                        + "<td>" + htmlText(sGrpName) + "</td>" + "</tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_tel_no) + ":</i></td>" + "<td>" + htmlText(contentValues_customer.get(resources.getString(R.string.tc_user_tel_no))) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_email) + ":</i></td>" + "<td>" + htmlText(contentValues_customer.get(resources.getString(R.string.tc_user_email))) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_address) + ":</i></td>" + "<td>" + htmlText(contentValues_customer.get(resources.getString(R.string.tc_user_address))) + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_Description) + ":</i></td>" + "<td>" + TextUtils.htmlEncode(Objects.toString(contentValues_customer.get(resources.getString(R.string.tc_user_note)), "")).replace("\n", "<br>") + "</td></tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + ":</i></td><td id=\"nowrp\"><b>"
                        + String.format(Locale.getDefault(), "%te %tB %tY", from, from, from)
                        + "&nbsp; .... &nbsp;"
                        + String.format(Locale.getDefault(), "%te %tB %tY", to, to, to)
                        + "</b></td>" +
                        "</tr>" +
                        "</table><p>");
            } catch (IOException ee) {}
        }else{
            // Other modes echo the query between ellipses in the header.
            try {
                hfwriter.append("<table class=\"bbrdo\">" +
                        "<tr>"
                        + "<td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_Description) + ":</i></td>"
                        + "<td>" + "... " + htmlText(query) + " ... " + "</td>"+ "</tr>"
                        + "<tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + ":</i></td><td id=\"nowrp\"><b>"
                        + String.format(Locale.getDefault(), "%te %tB %tY", from, from, from)
                        + "&nbsp; .... &nbsp;"
                        + String.format(Locale.getDefault(), "%te %tB %tY", to, to, to)
                        + "</b></td>" +
                        "</tr>" +
                        "</table><p>");
            } catch (IOException ee) {}
        }

        SQLiteDatabase db = resDbHelper.getReadableDatabase();
        String table = resources.getString(R.string.db_tbl_appointment);
        String[] columns = new String[]{
                BaseColumns._ID,
                resources.getString(R.string.tc_rsv_year),
                resources.getString(R.string.tc_rsv_month),
                resources.getString(R.string.tc_rsv_day),
                resources.getString(R.string.tc_rsv_hour),
                resources.getString(R.string.tc_rsv_minute),
                resources.getString(R.string.tc_rsv_end_hour),
                resources.getString(R.string.tc_rsv_end_minute),
                resources.getString(R.string.tc_rsv_duration),
                resources.getString(R.string.tc_rsv_grp_id),// servant id
                resources.getString(R.string.tc_rsv_user_id),// user id
                resources.getString(R.string.tc_rsv_state),
                resources.getString(R.string.tc_rsv_title),
                resources.getString(R.string.tc_rsv_note),
                resources.getString(R.string.tc_rsv_progress_note),
                resources.getString(R.string.tc_rsv_srvcs)
        };

        // Uses the same day-range filter as the group report, without the group condition, so the
        // cache state is the only bound argument at this point.
        String whereClause =
                resources.getString(R.string.tc_rsv_state) +" <> ? "+
                        " AND ( strftime('%Y %m %d', "
                        +resources.getString(R.string.tc_rsv_year)+"||'-'||substr('0' || ("
                        +resources.getString(R.string.tc_rsv_month)+"+1), -2) ||'-'||substr('0' || ("
                        +resources.getString(R.string.tc_rsv_day)+"), -2),  '-0 day' ) "
                        +"BETWEEN"
                        +" strftime('%Y %m %d', "
                        +from.get(Calendar.YEAR)+"||'-'||substr('0' || ("
                        +from.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("
                        +from.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' )"
                        +" AND"
                        +" strftime('%Y %m %d', "
                        +to.get(Calendar.YEAR)+"||'-'||substr('0' || ("
                        +to.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("
                        +to.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' )"
                        +" )";
        if(fromForm == SearchReservationActivity.SEARCH_BY_TEXT){

            // The search-scope switches share the package-named preferences file, and each
            // defaults to true.
            SharedPreferences shPref_main = activity.getSharedPreferences(
                    activity.getPackageName(), Context.MODE_PRIVATE);
            boolean inTitle = shPref_main.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true);
            boolean inDescr = shPref_main.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true);
            boolean inNote = shPref_main.getBoolean(activity.getString(R.string.appShPref_searchInProgress), true);
            boolean withTodotasks = shPref_main.getBoolean(activity.getString(R.string.appShPref_searchIncludeTasks), true);

            // When neither inTitle nor inDescr is set, NULL stands for the columns and no row
            // matches, as in AppointmentDao.searchAppointments.
            whereClause += " AND ";

            int nameCompsAdded=0;
            if(inTitle){
                whereClause += activity.getString(R.string.tc_rsv_title);
                nameCompsAdded++;
            }
            if(inDescr){
                // Title and note are concatenated with ||, so the pattern is tested against one
                // combined string and a match can span the end of the title and the start of the
                // note. Under SQLite rules NULL || x is NULL, so when both columns are searched a
                // row with either one NULL never matches.
                if(nameCompsAdded>0) whereClause +="||";
                whereClause += activity.getString(R.string.tc_rsv_note);
                nameCompsAdded++;
            }
            if(nameCompsAdded==0) whereClause += "NULL";

            // the search text is bound as an argument
            whereClause +=" LIKE ? ESCAPE '\\'";
        }

        String orderBy = resources.getString(R.string.tc_rsv_year) +","+
                resources.getString(R.string.tc_rsv_month)+","+
                resources.getString(R.string.tc_rsv_day)+","+
                resources.getString(R.string.tc_rsv_hour)+","+
                resources.getString(R.string.tc_rsv_minute);
        String[] whereArgs = new String[] {
                ""+resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
        // Only text search grows the list to two arguments, matching its extra placeholder: the
        // cache state, then the escaped text wrapped in % on both sides for a substring match.
        if(fromForm == SearchReservationActivity.SEARCH_BY_TEXT)
            whereArgs = new String[] { whereArgs[0], "%"+queryFormated+"%" };
        Calendar now = Calendar.getInstance();
        Cursor resultCursor = db.query(
                table, columns, whereClause, whereArgs,
                null, null, orderBy, null);

        try {
            hfwriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + activity.getResources().getString(R.string.text_appoitment_date) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_ServicesC) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Participants) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
                    "</tr>");
        } catch (IOException ee) {  }
        int tHour,tYear, tMonth, tDay, tMinute;
        double priceSum=0;
        if (resultCursor != null && resultCursor.moveToFirst()) {
            do {
                tYear = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_year)));
                tMonth = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_month)));
                tDay = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_day)));

                tHour = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour)));
                tMinute = resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute)));
                int duration = TimeFormat.minutesBetween(
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour))),
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute))),
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_hour))),
                        resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_minute)))
                );
                long I_servant = resultCursor.getLong(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_grp_id)));
                long customerId = resultCursor.getLong(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_user_id)));

                // In customer mode, rows belonging to other customers are skipped here rather than
                // in SQL; the continue moves on to moveToNext.
                if(fromForm == SearchReservationActivity.SEARCH_BY_CUSTOMER)
                if(customerId != grpId) continue;

                // The participant cell uses UserStore.getDisplayName for the row's customer id
                // instead of separate name fields.
                String description = UserStore.getDisplayName(activity, resDbHelper, customerId, 2);


                now.set(tYear, tMonth, tDay);
                String sDate = String.format(Locale.getDefault(),"%te %tB %tY", now, now, now);
                String sTime = TimeFormat.formatClock(activity, tHour, tMinute) + "<br>    <b>"+formatDuration(activity, duration)+"</b>";

                String sDescription =  resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_note)));

                ContentValues contentValues_servicesSumm = AppointmentDao.getServicesSummary(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_srvcs))), activity, resDbHelper);

                String sServices = "";
                if(contentValues_servicesSumm != null && contentValues_servicesSumm.containsKey("txt"))
                    sServices = contentValues_servicesSumm.getAsString("txt");
                if(contentValues_servicesSumm != null && contentValues_servicesSumm.containsKey("tot"))
                    priceSum+=contentValues_servicesSumm.getAsDouble("tot");

                try {
                    hfwriter.append("<tr>"
                            +"<td id=\"cdt1\">"
                            +sDate+" "+sTime
                            +"</td>"
                            + "<td>" + htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_title)))) + "</td>"
                            + "<td>" + TextUtils.htmlEncode(sServices).replace("\n","<br>") + "</td>"
                            + "<td>" + htmlText(description) + "</td>"
                            + "<td>" + TextUtils.htmlEncode(Objects.toString(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_note))), "")).replace("\n","<br>") +"<br>-----<br>"+
                            TextUtils.htmlEncode(Objects.toString(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_rsv_progress_note))), "")).replace("\n","<br>")
                            + "</td>"
                            + "</tr>"
                    );
                } catch (IOException ee) {  }

            } while (resultCursor.moveToNext());
            resultCursor.close();
        }

        // total
        writeTotalRow( activity, hfwriter, priceSum, 3);

        try {
            hfwriter.append("</table>");
            writeFooter(hfwriter, activity);
            hfwriter.append("</body></html>");
            hfwriter.flush();
            hfwriter.close();
        } catch (IOException e) {  }

        String sBackFolder = DatabaseSetup.getConfigValue(activity,
                activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        Uri fileUri = new BackupSharer().shareFile(activity,
                sBackFolder + File.separator + "HTML", filename);

        Intent in = new Intent(activity, ActHtmlViewerCL.class);
        in.putExtra("fp", fileUri.toString());
        in.putExtra("thx", ThemeUtils.getThemeName(activity));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(in);
    }

    /**
     * Builds the full report: a range header, optional tables of groups, services and customers,
     * then the reservation list from writeReservationRows. It returns the file path relative to
     * the backup folder, or the failed text when the file cannot be created. With launchViewer
     * false, the range starts today with no end and every section is included. With launchViewer
     * true, the range and the sections come from the htmlDlg preferences. As a static synchronized
     * method it shares the class lock with exportPeriodReport and showSaveResultDialog, so those
     * calls run one at a time.
     */
    public static synchronized String exportFullReport(Activity activity, ReservationDbHelper resDbHelper, boolean launchViewer)
    {
        DatabaseSetup dbSetup = new DatabaseSetup(activity);
        ContentValues config = DatabaseSetup.loadConfig(activity);
        Resources resources = activity.getResources();

        // Starts as now, but is only read once an end timestamp has been set.
        Calendar to = Calendar.getInstance();
        SharedPreferences shPref_main = activity.getSharedPreferences(
                activity.getPackageName(), Context.MODE_PRIVATE);

        // from starts at today's midnight. A stored start replaces it only when launchViewer is
        // set and the stored value is positive.
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(System.currentTimeMillis());
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.HOUR_OF_DAY, 0);

        long fromTs = from.getTimeInMillis();
        long storedFrom = shPref_main.getLong(activity.getString(R.string.appShPref_htmlDlg_from), 0);
        long toTs;
        if(launchViewer) {
            if(storedFrom>0) {
                from.setTimeInMillis(storedFrom);
                fromTs = storedFrom;
            }
            // A missing or non-positive stored end becomes -1, meaning an open-ended range: the
            // header then ends in " ... " and the file name carries only the start date.
            toTs = shPref_main.getLong(activity.getString(R.string.appShPref_htmlDlg_to), 0);
            if(toTs<=0) toTs=-1;
        }
        else toTs = -1;

        String dateStr = TimeFormat.formatDayMonthYear(activity, from)
                +" ... ";

        // The file name is the backup name without ".html", an underscore and the start date as
        // yyyyMMdd, then "-" and the end date for a closed range, then ".html". Reports over the
        // same range overwrite each other.
        String filename =resources.getString(R.string.backup_file_name).replace(".html", "")+"_"
                        +String.format(Locale.getDefault(), "%tY%tm%td",from, from, from);
        if(toTs>0) {
            to.setTimeInMillis(toTs);
            dateStr += TimeFormat.formatDayMonthYear(activity, to);
            filename += "-"+String.format(Locale.getDefault(), "%tY%tm%td",to, to, to);
        }
        filename+=".html";

        String sBackFolder = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        // An empty backup path falls back to the external storage root, and shareFile later
        // gets the same folder.
        if(sBackFolder.trim().equals("")) sBackFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        FileWriter hfwriter = null;
        try {
            File folder = new File(sBackFolder+"/HTML");
            if (!folder.exists())
                folder.mkdirs();
            File file = new File(folder, filename);
            hfwriter = new FileWriter(file);
        } catch (Exception e) { }

        if (hfwriter == null) {
            HtmlReportBuilder.showSaveResultDialog(activity, false, "");
            return (resources.getString(R.string.text_failed));
        }
        try {
            hfwriter.append( readRawResource(activity, R.raw.rpt_hdr1));
        } catch (IOException e) {  }

        try {
            // The range header shows the start date and " ... ", followed by the end date only for
            // a closed range.
            hfwriter.append("<table class=\"bbrdo\"><tr>" +
                    "<td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + "</i></td>" +
                    "<td><b>"+ dateStr +"</b></td>" +
                    "</tr></table><p>"
            );
        } catch (IOException ee) {  }

        boolean include_param;
        include_param = shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_groups), true);
        // The section is written when no viewer is requested or when its preference, defaulting to
        // true, is on. && binds tighter than ||, so the test reads !launchViewer || (launchViewer
        // && include_param).
        if(!launchViewer || launchViewer && include_param) {
            try {
                hfwriter.append("<table class=\"bbrdo\"><tr>" +
                        "<th>" + activity.getResources().getString(R.string.text_Group) + "</th>" +
                        "<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
                        "</tr>");
            } catch (IOException ee) {  }

            SQLiteDatabase db = resDbHelper.getReadableDatabase();
            String table = resources.getString(R.string.db_tbl_servant);
            String[] columns = new String[]{
                    resources.getString(R.string.tc_servant_name),
                    resources.getString(R.string.tc_servant_surname),
                    resources.getString(R.string.tc_servant_note),
            };
            String whereClause = null;
            String[] whereArgs = null;
            String orderBy = null;
            // With no selection or ordering, every group is listed in whatever order SQLite
            // returns.
            Cursor resultCursor = db.query(
                    table, columns, whereClause, whereArgs,
                    null, null, orderBy, null);

            if (resultCursor != null && resultCursor.moveToFirst()) {
                long servant_id;
                do {
                    servant_id = Long.valueOf(0);
                    // This catch takes any exception, not only write errors, so a row whose values
                    // cannot be turned into text is left out and the loop continues.
                    try {
                        hfwriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" + (htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_servant_surname)))) + " " + htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_servant_name))))) + "</td>" +
                                "<td>" + TextUtils.htmlEncode(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_servant_note)))).replace("\n", "<br>") + "</td>" +
                                "</tr>"
                        );
                    } catch (Exception ee) {
                    }

                } while (resultCursor.moveToNext());
                resultCursor.close();
            }
            try {
                hfwriter.append("</table>");
            } catch (IOException ee) {  }
        }

        // services
        include_param = shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_srvcs), true);
        if(!launchViewer || launchViewer && include_param) {

            try {
                hfwriter.append("<table class=\"bbrdo\"><tr>" +
                        "<th>" + activity.getResources().getString(R.string.text_Service) + "</th>" +
                        "<th>" + activity.getResources().getString(R.string.text_reserv_duration).replace(":", "") + "</th>" +
                        "<th>" + activity.getResources().getString(R.string.text_PriceC).replace(":", "") + "</th>" +
                        "<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
                        "</tr>");
            } catch (IOException ee) {  }

            // Every service is listed with its name, default duration via formatDuration, price
            // with currency, and note, in no particular order.
            SQLiteDatabase db = resDbHelper.getReadableDatabase();
            String table = resources.getString(R.string.db_tbl_service);
            String[] columns = new String[]{
                    resources.getString(R.string.tc_srvc_name),
                    resources.getString(R.string.tc_srvc_def_dur_mins),
                    resources.getString(R.string.tc_srvc_price),
                    resources.getString(R.string.tc_srvc_note)

            };
            String whereClause = null;
            String[] whereArgs = null;
            String orderBy = null;
            Cursor resultCursor = db.query(
                    table, columns, whereClause, whereArgs,
                    null, null, orderBy, null);

            // The config value is trimmed before splitting on comma or space, so a leading space
            // does not empty the first piece. That piece, after a space, follows each price.
            String currency = " " + dbSetup.getValue(resources.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];

            if (resultCursor != null && resultCursor.moveToFirst()) {
                long servant_id;
                do {
                    servant_id = Long.valueOf(0);
                    try {
                        // The price is written as its stored text, not through the DecimalFormat
                        // used for totals.
                        hfwriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" +
                                htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_srvc_name))))
                                + "</td>" +
                                "<td>" + formatDuration(activity, resultCursor.getInt(resultCursor.getColumnIndex(resources.getString(R.string.tc_srvc_def_dur_mins))))
                                + "</td>" +
                                "<td>" + htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_srvc_price))))
                                + currency + "</td>" +
                                "<td>" + TextUtils.htmlEncode(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_srvc_note)))).replace("\n", "<br>") + "</td>" +
                                "</tr>"
                        );
                    } catch (Exception ee) {
                    }

                } while (resultCursor.moveToNext());
                resultCursor.close();
            }
            try {
                hfwriter.append("</table>");
            } catch (IOException ee) {  }
        }

        // users
        include_param = shPref_main.getBoolean(activity.getString(R.string.appShPref_htmlDlg_inc_customers), true);
        if(!launchViewer || launchViewer && include_param) {

            try {
                hfwriter.append("<table class=\"bbrdo\"><tr>" +
                        "<th>" + resources.getString(R.string.text_CustomerC) + "</th>" +
                        "<th>" + resources.getString(R.string.text_Group) + "</th>" +
                        "<th>" + resources.getString(R.string.text_tel_no) + "<br>" + resources.getString(R.string.text_email) + "</th>" +
                        "<th>" + resources.getString(R.string.text_address) + "</th>" +
                        "<th>" + resources.getString(R.string.text_Description) + "</th>" +
                        "</tr>");
            } catch (IOException ee) {  }

            // Every customer is listed, whatever their group, with name, group, phone over email,
            // address and note.
            SQLiteDatabase db = resDbHelper.getReadableDatabase();
            String table = resources.getString(R.string.db_tbl_user);
            String[] columns = new String[]{
                    resources.getString(R.string.tc_user_surname),
                    resources.getString(R.string.tc_user_name),
                    resources.getString(R.string.tc_user_tel_no),
                    resources.getString(R.string.tc_user_email),
                    resources.getString(R.string.tc_user_address),
                    resources.getString(R.string.tc_user_note),
                    resources.getString(R.string.tc_user_group_id)
            };
            String whereClause = null;
            String[] whereArgs = null;
            String orderBy = null;
            Cursor resultCursor = db.query(
                    table, columns, whereClause, whereArgs,
                    null, null, orderBy, null);
            ContentValues contentValues_srv;
            String sGrpName;
            if (resultCursor != null && resultCursor.moveToFirst()) {
                long servant_id;
                do {
                    servant_id = Long.valueOf(0);
                    // Each customer row looks up its group to show the group's surname and name.
                    contentValues_srv = ServantRepository.getServantValues(activity, resultCursor.getLong(resultCursor.getColumnIndex(resources.getString(R.string.tc_user_group_id))));
                    sGrpName = (contentValues_srv.get(resources.getString(R.string.tc_servant_surname)) + " " + contentValues_srv.get(resources.getString(R.string.tc_servant_name)));

                    try {
                        hfwriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" + (htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_user_surname)))) + " " + htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_user_name))))) + "</td>" +
                                "<td>" + htmlText(sGrpName) + "</td>" +
                                "<td>" + htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_user_tel_no)))) + "<br>" + htmlText(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_user_email)))) + "</td>" +
                                "<td>" + TextUtils.htmlEncode(Objects.toString(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_user_address))), "")).replace("\n", "<br>") + "</td>" +
                                "<td>" + TextUtils.htmlEncode(Objects.toString(resultCursor.getString(resultCursor.getColumnIndex(resources.getString(R.string.tc_user_note))), "")).replace("\n", "<br>") + "</td>" +
                                "</tr>"
                        );
                    } catch (Exception ee) {
                    }

                } while (resultCursor.moveToNext());
                resultCursor.close();
            }
            try {
                hfwriter.append("</table>");
            } catch (IOException ee) {  }
        }

        // reservations
        writeReservationRows(activity, resDbHelper, dbSetup, fromTs, toTs, hfwriter, -1);

        // The reservation list has just been written inline, using offset -1; the footer and
        // closing tags end the page.
        try {
            writeFooter(hfwriter, activity);
            hfwriter.append("</body></html>");
            hfwriter.flush();
            hfwriter.close();
        } catch (IOException e) {  }

        // Shares from the same backup folder the writer used, including the external-storage
        // fallback.
        Uri fileUri = new BackupSharer().shareFile(activity,
                sBackFolder + File.separator + "HTML", filename);

        // Only FLAG_ACTIVITY_NEW_TASK is set on this viewer intent.
        if(launchViewer) {
            Intent in = new Intent(activity, ActHtmlViewerCL.class);
            in.putExtra("fp", fileUri.toString());
            in.putExtra("thx", ThemeUtils.getThemeName(activity));
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            activity.startActivity(in);
        }
        return("/HTML/"+filename);

    }

    /**
     * Writes the period view: an absolutely positioned grid with a time-label column and one
     * column per day from from toward to, a footer placed under the grid, and the reservation list
     * for the same span below it. The file is Rpt_ plus the start date as yyyyMMdd, so reports
     * starting on the same day overwrite each other. The day loop advances from in place, so after
     * return the caller's Calendar sits past the last drawn day.
     */
    public static synchronized String exportPeriodReport(Activity activity, ReservationDbHelper resDbHelper,DatabaseSetup dbSetup,
                                             long from_, Calendar from, Calendar to, boolean launchViewer){

        // Both timestamps are taken before the loop moves from, so the day count and the
        // reservation list use the original start.
        long fromTs = from.getTimeInMillis();
        long toTs = to.getTimeInMillis();

        ContentValues config = DatabaseSetup.loadConfig(activity);

        String sBackFolder = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if(sBackFolder.trim().equals("")) sBackFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filename = "Rpt_"+String.format(Locale.getDefault(),"%tY%tm%td",from, from, from)+".html";
        FileWriter hfwriter = null;
        try {
            File folder = new File(sBackFolder+"/HTML");
            if (!folder.exists())
                folder.mkdirs();
            File file = new File(folder, filename);
            hfwriter = new FileWriter(file);
        } catch (Exception e) { }

        if (hfwriter == null) {
            HtmlReportBuilder.showSaveResultDialog(activity, false, "");
            return activity.getResources().getString(R.string.text_file_not_saved);
        }
        try {
            // tc1 is copied before rpt_hdr1, and both raw resources go in verbatim.
            hfwriter.append( readRawResource(activity, R.raw.tc1));
            hfwriter.append( readRawResource(activity, R.raw.rpt_hdr1));
        } catch (IOException e) {  }

        // days is the span rounded to whole days, so a seven-day span that is an hour short or
        // long because of a daylight-saving change still counts as 7. writeTimeLabels uses it with
        // the start date to widen the hour range and returns the number of rows drawn.
        int offsetRow = writeTimeLabels(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
                (int) Math.round((toTs - fromTs) / 86400000.0), activity, resDbHelper, dbSetup, hfwriter);
        // The first day column starts at x 81, and each writeDayColumn call returns the x of the
        // next column.
        int offset_x = 81;
        int n =0;
        // A column is drawn while from is more than one second before to. The counter breaks after
        // the tenth column, so a page holds at most ten day columns.
        while(from.getTimeInMillis()+1000<to.getTimeInMillis()){
            offset_x = writeDayColumn( offsetRow,  offset_x,  from.get(Calendar.YEAR),  from.get(Calendar.MONTH),  from.get(Calendar.DATE),  true,
                    activity,  resDbHelper,  dbSetup,  hfwriter);
            from.add(Calendar.DATE, 1);
            if(n>8) break;
            n++;
        }

        try {
            // The footer sits one row below the last time row, at 33 px per row, so with 20 rows
            // it lands at 693 px. The reservation list then starts three rows past the row count,
            // at 759 px in that case.
            hfwriter.append("<div class=\"lbl\" style=\" position: absolute; top: "+(33*(offsetRow+1))
                    +"px; left: 20px; text-align: center; color: #000;\">'"+activity.getString(R.string.app_name)+"' "+activity.getResources().getString(R.string.text_fotterLogoSuffix)
                    +"</div>");
            offsetRow+=3;
            writeReservationRows(activity, resDbHelper, dbSetup, fromTs, toTs, hfwriter, offsetRow*33);
            hfwriter.append("</body></html>");
            hfwriter.flush();
            hfwriter.close();
        } catch (IOException e) {  }

        Uri fileUri = new BackupSharer().shareFile(activity,
                sBackFolder + File.separator + "HTML", filename);

        if(launchViewer) {
            // Unlike the full report, this viewer intent sets both the new-task and
            // reorder-to-front flags.
            Intent in = new Intent(activity, ActHtmlViewerCL.class);
            in.putExtra("thx", ThemeUtils.getThemeName(activity));
            in.putExtra("fp", fileUri.toString());
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(in);
        }
        return("/HTML/"+filename);
    }

    /**
     * Writes the task report: a header with today's date and the filter description, then one row
     * per open task due no later than passedDate that passes the filter. Each row shows a day
     * offset from today with the time, a title, a description and progress. The method then shares
     * the file and opens the viewer. filterId 1 keeps only tasks linked to a reservation, 2 keeps
     * only unlinked tasks, and other values keep both. sort only feeds the header text; rows keep
     * the order from getAllTasks.
     */
    public static void exportTasksReport(int filterId, int sort, int srcFilterId, long passedDate, Activity activity, ReservationDbHelper dbHelper) {
        DatabaseSetup dbSetup = new DatabaseSetup(activity);
        ContentValues config = DatabaseSetup.loadConfig(activity);
        String backFolder = config.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));
        if(backFolder.trim().equals("")) backFolder = Environment.getExternalStorageDirectory().getAbsolutePath();

        //html file creation from user data
        FileWriter hfwriter = null;
        File hfile =null;
        try {
            File folder = new File(backFolder+"/HTML");
            if (!folder.exists())
                folder.mkdirs();
            // The name comes from a fixed string resource, so each run overwrites the previous
            // tasks report.
            hfile = new File(folder, activity.getString(R.string.tasksHtml_fileName));
            hfwriter  = new FileWriter(hfile);
        } catch (Exception e) { }

        if (hfwriter == null) {
            HtmlReportBuilder.showSaveResultDialog(activity, false, "");
            return;
        }
        try {
            hfwriter.append( readRawResource(activity, R.raw.rpt_hdr1));
        } catch (IOException e) {  }

        Calendar now = Calendar.getInstance();
        try {
            hfwriter.append("<table class=\"bbrdo\"><tr>" +
                            "<td id=\"c1\"><i>"+activity.getResources().getString(R.string.text_report)+"</i></td>" +
                            "<td><b>"+ (String.format(Locale.getDefault(),"%te %tB %tY", now, now, now))
                            +"</b></td>"+
                            "</tr>"+
                            "<tr><td>"+activity.getResources().getString(R.string.text_Tasks)+"</td><td>"+ToDoTasksActivity.describeFilter(filterId, sort, srcFilterId, activity)+"</table><p>"
                    );
        } catch (IOException ee) {  }

        try {
            hfwriter.append("<table class=\"bbrdo\"><tr>" +
                    "<th>" + activity.getResources().getString(R.string.text_Due) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Progress) + "</th>" +
                    "</tr>");
        } catch (IOException ee) {  }

        ArrayList<RowEntry> tasks = TodoTaskDao.getAllTasks(activity, dbHelper);

        // With a null task list the method returns here, and nothing below runs: no footer,
        // sharing or viewer.
        if(tasks==null) return;

        //tasks data into file
        RowEntry task;

        ContentValues contentValues = null;
        Calendar passedDateCal = Calendar.getInstance();
        // The today window runs from yesterday 23:59:59 to today 23:59:59, both keeping the
        // current milliseconds. dayOffset counts the whole days a task lies outside this window.
        Calendar todayCal = Calendar.getInstance();
        todayCal.add(Calendar.DATE,-1);
        todayCal.set(Calendar.HOUR_OF_DAY,23);
        todayCal.set(Calendar.MINUTE,59);
        todayCal.set(Calendar.SECOND,59);
        long fromTmstmp = todayCal.getTimeInMillis();
        todayCal.add(Calendar.DATE,1);
        long toTmstmp = todayCal.getTimeInMillis();
        int dayOffset;

        // Group names are loaded once into a map keyed by group id, so each linked task resolves
        // its group without another query.
        HashMap<Long, String> grps = ServantDao.getServantNameMap(activity, dbHelper);

        for (Iterator<RowEntry> iterator = tasks.iterator(); iterator.hasNext(); ) {
            task = iterator.next();
            // Tasks due after passedDate, tasks rejected by filterId, and done tasks (done equal
            // to 1) are skipped. A rsv_id of -1 marks a task without a reservation.
            if(task.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)) > passedDate) continue;
            if(filterId == 2
                    && task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))!=-1) continue;
            if(filterId == 1
                    && task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))==-1) continue;
            if(task.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done)) == 1) continue;
            // A task tied to a whole reservation, with a subitem id of -1, takes its time from
            // that reservation; every other task uses its own due timestamp.
            if (task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1
                    && task.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1) {// appNote
                passedDateCal.setTimeInMillis(ToDoTasksActivity.reservationTime(task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),activity, dbHelper));
            }else{
                passedDateCal.setTimeInMillis(task.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
            }


            // The clock is read before the stepping below, which changes only the date and moves
            // by whole days.
            String sTime= TimeFormat.formatClock(activity, passedDateCal.get(Calendar.HOUR_OF_DAY), passedDateCal.get(Calendar.MINUTE));

            dayOffset=0;
            // Stepping one day at a time gives the signed distance in days. A task tomorrow at
            // 10:00 steps back once to today 10:00, giving +1. A task two days ago at 09:00 steps
            // forward twice before it reaches the window, giving -2. A task more than 5370 steps
            // away is left out of the report.
            if(passedDateCal.getTimeInMillis()>toTmstmp){

                while (passedDateCal.getTimeInMillis()>toTmstmp) {
                    passedDateCal.add(Calendar.DATE, -1);
                    dayOffset++;
                    if (dayOffset > 5370) break;// loop guard
                }
                if(dayOffset>5370) continue;
            }else
            if(passedDateCal.getTimeInMillis()<fromTmstmp) {
                while (passedDateCal.getTimeInMillis()<fromTmstmp){
                    passedDateCal.add(Calendar.DATE,1);
                    dayOffset--;
                    if(dayOffset<-5370) break;// loop guard
                }
                if(dayOffset<-5370) continue;
            }

            // Today shows a space and a bold Today text. Other days show the signed count and a
            // unit, and only +1 takes the singular unit, so -1 reads with the plural unit.
            String selectedLabel = "";
            if(dayOffset==0) selectedLabel+=("&nbsp;");
            else if(dayOffset<0) selectedLabel+=("-"+(-dayOffset));
            else if(dayOffset>0)  selectedLabel+=("+"+dayOffset);
            selectedLabel+="&nbsp;&nbsp;";
            if(dayOffset==0){
                selectedLabel+=("<b>"+activity.getString(R.string.text_Today)+"</b>");
            }else {
                if(dayOffset==1) selectedLabel+=(activity.getString(R.string.text_unit_day));
                else selectedLabel+=(activity.getString(R.string.text_unit_days));
            }

            //title
            String appnDescript;
            // A reservation task loads its appointment row and is labelled by
            // ReservationTextFormatter, using the group name from the map, which is null for an id
            // not in it. A missing appointment skips the task. contentValues keeps this row for
            // the description step below, which relies on this branch having run in the same
            // iteration.
            if (task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1) {
                contentValues = AppointmentDao.getAppointmentValues(task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, dbHelper);
                if(contentValues==null) continue;

                appnDescript = ReservationTextFormatter.formatLabel(activity, dbHelper,
                        grps.get(contentValues.getAsLong(activity.getString(R.string.tc_rsv_grp_id))),
                        contentValues.getAsString(activity.getString(R.string.tc_rsv_title)), contentValues.getAsString(activity.getString(R.string.tc_rsv_user_id)));
            }else{//note
                // An unlinked task uses its own title and, below, its own description and
                // progress.
                appnDescript = task.getValues().getAsString(activity.getString(R.string.tc_todotask_title));
            }

            //descr,
            String descr, progress;
            if (task.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1) {// appNote
                descr = (contentValues.getAsString(activity.getString(R.string.tc_rsv_note)));
                progress = (contentValues.getAsString(activity.getString(R.string.tc_rsv_progress_note)));
            }else{
                descr = (task.getValues().getAsString(activity.getString(R.string.tc_todotask_desc)));
                progress = (task.getValues().getAsString(activity.getString(R.string.tc_todotask_progress)));
            }

            // Any exception while writing a task row drops only that row.
            try {
                hfwriter.append("<tr><td id=\"cgrpnm\">" + selectedLabel + "&nbsp;&nbsp;@&nbsp;" + sTime+"</td>" +
                                "<td>" + htmlText(appnDescript) + "</td>" +
                                "<td>" + TextUtils.htmlEncode(Objects.toString(descr, "")).replace("\n","<br>") + "</td>" +
                                "<td>" + TextUtils.htmlEncode(Objects.toString(progress, "")).replace("\n","<br>") + "</td>" +
                                "</tr>"
                        );
            } catch (Exception ee) {}

        }

        try {
            hfwriter.append("</table>");
            HtmlReportBuilder.writeFooter(hfwriter, activity);
            hfwriter.append("</body></html>");
            hfwriter.flush();
            hfwriter.close();
        } catch (IOException e) {  }


        String fileName = hfile.getName();
        Uri fileUri = new BackupSharer().shareFile(activity,
                backFolder + File.separator + "HTML", fileName);

        Intent in = new Intent(activity, ActHtmlViewerCL.class);
        in.putExtra("fp", fileUri.toString());
        in.putExtra("thx", ThemeUtils.getThemeName(activity));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(in);
    }

    /**
     * Refreshes htmlColors[1..15] from the cu_groupN_hColor resources and leaves index 0
     * unchanged. Each ARGB int is printed in hex; when the text is longer than six digits the
     * leading alpha byte is cut, and # is prefixed. 0xFF336699 prints as ff336699 and becomes
     * #336699.
     */
    private static void loadColorHexes(Context context){
        for(int index=1; index<htmlColors.length; index++){
            // -1 never survives the switch, because the cases cover exactly 1 to 15 and the loop
            // runs over 1 to 15 of the 16-entry array.
            int color = -1;
            switch (index){
                case 1:
                    color = R.color.cu_group1_hColor;
                    break;
                case 2:
                    color = R.color.cu_group2_hColor;
                    break;
                case 3:
                    color = R.color.cu_group3_hColor;
                    break;
                case 4:
                    color = R.color.cu_group4_hColor;
                    break;
                case 5:
                    color = R.color.cu_group5_hColor;
                    break;
                case 6:
                    color = R.color.cu_group6_hColor;
                    break;
                case 7:
                    color = R.color.cu_group7_hColor;
                    break;
                case 8:
                    color = R.color.cu_group8_hColor;
                    break;
                case 9:
                    color = R.color.cu_group9_hColor;
                    break;
                case 10:
                    color = R.color.cu_group10_hColor;
                    break;
                case 11:
                    color = R.color.cu_group11_hColor;
                    break;
                case 12:
                    color = R.color.cu_group12_hColor;
                    break;
                case 13:
                    color = R.color.cu_group13_hColor;
                    break;
                case 14:
                    color = R.color.cu_group14_hColor;
                    break;
                case 15:
                    color = R.color.cu_group15_hColor;
                    break;
            }
            htmlColors[index] = String.format("%x",  ContextCompat.getColor(context,color));
            // drop the alpha byte
            if(htmlColors[index].length()>6)
            htmlColors[index] = htmlColors[index].substring(2,htmlColors[index].length());

            htmlColors[index] = "#"+htmlColors[index];
        }
    }
    /**
     * Writes one 33 px row per time slot from the start hour to the end hour and returns the
     * number of rows. The range grows to cover the busy hours of the period's days, as the
     * calendar's grid does, so the slots of every day column fit it.
     */
    public static int writeTimeLabels( int sele_year, int sele_month, int sele_day, int days, Activity activity, ReservationDbHelper dbHelper,
                                           DatabaseSetup dbSetup, FileWriter hfwriter)
    {
        ContentValues config = DatabaseSetup.loadConfig(activity);
        // Slot size in minutes from config. It must be positive, because the label loop steps by
        // it.
        int minutes_unit = Integer.parseInt(config.getAsString(activity.getResources().getString(R.string.app_cfg_param_time_slot_size)));
        // determine the right time range for the current day.
        String hour_start = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_show_from_hour));
        String hour_end = config.getAsString(activity.getResources().getString(R.string.app_cfg_param_show_to_hour));
        // Config hours are "H:MM" text. min_start holds the start hour and max_start the end hour;
        // the loop starts each hour at minute 0 and ends at minute 0 of the end hour.
        int min_start = Integer.parseInt(hour_start.split(":")[0].trim());
        int min_end = Integer.parseInt(hour_start.split(":")[1].trim());
        int max_start = Integer.parseInt(hour_end.split(":")[0].trim());
        int max_end = Integer.parseInt(hour_end.split(":")[1].trim());

        // getBusyRangeForDays returns the first and last busy hours over the days, with -1 for
        // none. These can only widen the configured range, never narrow it.
        int firstAndLastAppninHours[] = AppointmentDb.getBusyRangeForDays(activity, dbHelper, sele_year, sele_month, sele_day, days);
        if(firstAndLastAppninHours[0] != -1 && firstAndLastAppninHours[0] < min_start) min_start = firstAndLastAppninHours[0];
        if(firstAndLastAppninHours[1] != -1 && firstAndLastAppninHours[1] > max_start) max_start = firstAndLastAppninHours[1];

        Calendar cal = Calendar.getInstance();


        // hour labels on the left hand side
        String label;

        int off = 3;
        int y_offset = 33;
        int offsetCont = 0;
        // Trace for start 8, end 10 and 30-minute slots: 8:00, 8:30, 9:00, 9:30, then 10:00 and
        // the break, giving five rows with tops from 33 to 165 px. The end hour gets only its
        // first slot. If the start hour is already past the end hour, the do-while still writes
        // one full hour of slots.
        do {
            for (int j = 0; j < 60; j += minutes_unit) {

                cal.set(Calendar.HOUR_OF_DAY, min_start);
                cal.set(Calendar.MINUTE, 0);

                // Hours past 23, which the busy range can report, are shown modulo 24, so 25
                // prints as 1.
                if( min_start<24) label = (TimeFormat.formatClock(activity, min_start, j));
                else label = (TimeFormat.formatClock(activity, min_start%24, j));

                off = 3;
                // Labels shorter than eight characters are shifted right by 9 px per missing
                // character, so a four-character label starts at 39 px.
                if(label.length()<8) off += (8-label.length())*9;

                try {
                    hfwriter.append("<div class=\"hr\" style=\"position: absolute; top: " + (y_offset) + "px; left: 1px; \"></div>");
                    hfwriter.append("<div class=\"lbl\" " +
                            "style=\"position: absolute; top: "
                            + (4 + y_offset) + "px; left: " + (off) + "px;\"" + // style
                            ">" + label + "</div>");
                } catch (IOException e) { }

                y_offset += 33;
                offsetCont++;
                if (min_start == max_start) break;
            }
            min_start++;
        } while (min_start <= max_start);
        return offsetCont;
    }
    
    /**
     * Draws one day's block starting at x and returns the x for the next day. It asks
     * CalendarDayLayoutBuilder for the day's slots laid out against nOffsetRows rows and paints
     * each slot as a colored box with an optional centred label. It then draws a vertical
     * separator after the rightmost slot column and a date banner across the top, tinted red for
     * Sundays.
     */
    public static int writeDayColumn(int nOffsetRows, int x, int year, int month, int day, boolean showLabels,
                                      Activity activity, ReservationDbHelper dbHelper,
                                      DatabaseSetup dbSetup, FileWriter hfwriter)
    {
        // The palette is reloaded from resources on each call, before any slot is painted.
        loadColorHexes(activity);

        Calendar dayStartCal = Calendar.getInstance();
        dayStartCal.set(Calendar.YEAR, year);
        dayStartCal.set(Calendar.MONTH, month);
        dayStartCal.set(Calendar.DAY_OF_MONTH, day);
        // Only the year, month and day read back from this Calendar reach buildServantSlots; the
        // same Calendar later supplies the weekday and date for the banner.
        dayStartCal.set(Calendar.HOUR_OF_DAY,1);
        ArrayList<ReservationSlot> slots = CalendarDayLayoutBuilder.buildServantSlots(activity, dbHelper, dbSetup
                , nOffsetRows, dayStartCal.get(Calendar.YEAR), dayStartCal.get(Calendar.MONTH), dayStartCal.get(Calendar.DAY_OF_MONTH), 0);

        // offset_x ends as the left edge of the rightmost slot column, and nCols as the number of
        // slot columns used, at least 1.
        int offset_x = 0;
        int nCols = 1;
        if(slots!=null) {
            for (Iterator<ReservationSlot> iterator = slots.iterator(); iterator.hasNext(); ) {
                ReservationSlot slot = iterator.next();
                // Each row sits 33 px below the one above it, under a 33 px banner; each slot
                // column is 136 px wide (100 + 36), starting at x.
                int top = (33 + 33 * slot.getRow());
                int lef = ((slot.getColumn() * 100) + (36) * (slot.getColumn())) + x;
                if (offset_x < lef) offset_x = lef;
                if (nCols < slot.getColumn() + 1) nCols = slot.getColumn() + 1;
                try {
                    // The box is drawn only with borders: top and bottom borders of val px and
                    // left and right borders of 66 px make a block 132 px wide and 2 * val tall.
                    // Span 2 gives val 31 and a 62 px block; span 1 gives 14.5 truncated to 14 and
                    // a 28 px block.
                    double w = (33 * slot.getSpan() / 2.0) - 2;
                    int val = (int) w;
                    hfwriter.append("<div class=\"gc3\" style=\"position: absolute; " +
                            "border-top: " + (val) + "px solid " + (htmlColors[slot.getColorIndex()]) + "; "
                            + "border-bottom: " + (val) + "px solid " + (htmlColors[slot.getColorIndex()]) + "; "
                            + "border-left: " + (66) + "px solid " + (htmlColors[slot.getColorIndex()]) + "; "
                            + "border-right: " + (66) + "px solid " + (htmlColors[slot.getColorIndex()]) + "; "
                            + "top: " + (2 + top) + "px; left: " + (lef) + "px;" + // style
                            "\"></div>");
                    // A single-row slot uses 4 px of padding. Taller slots pad short labels, under
                    // 16 characters, by val - 13 and longer ones by val - 17, which for span 2 is
                    // 18 px or 14 px.
                    int labelTopGap = 4;
                    if (slot.getSpan() > 1) {
                        if( slot.getLabel().length()<16 )
                            labelTopGap = (val) - 8-3 - 2;
                        else labelTopGap = (val)-17;
                    }
                    // With showLabels false only the colored boxes are drawn; the period report
                    // passes true.
                    if(showLabels)
                    hfwriter.append("<div class=\"lbl\" " +
                            "style=\"position: absolute; top: "
                            + (2 + top) + "px; left: " + (0 + lef) + "px; " +
                            "width: " + 132 + "px; height: " + (val * 2) + "px; " + // style
                            "padding-top: " + labelTopGap + "px;  " + // style
                            "color: #ffffff; text-align: center;" + // text and color
                            "\">" + htmlText(slot.getLabel()) + "</div>");
                } catch (IOException e) {
                }
            }
        }else {
            // Without a slot list the block collapses to x, clamped at 0, so the separator and the
            // next x follow right after it.
            offset_x = x;
            if (offset_x <= 0) offset_x = 0;
        }

        // vertical line
        try {
            // The separator sits 136 px right of the rightmost slot column's left edge and is 33
            // px tall per grid row.
            hfwriter.append("<div style=\"position: absolute; top: " + (33) + "px; left: " + ((0) + (offset_x + 100 + 36)) + "px;" +
                    " border-top: " + ((33 * nOffsetRows)) + "px solid #000;" +
                    " border-left: " + 1 + "px solid #000;" +
                    " \"></div>");
        } catch (IOException e) {
        }

        // date
        try {

            // determine the highlighted background
            String bkgr = "#ececec";
            String clr = "color: #000; font-weight:normal;";
            // Sundays get a pink banner. Their label color is set inline in the label div below,
            // which replaces clr for that case.
            if (dayStartCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                bkgr = "#ffdddd";
                clr = "color: #cc0000; font-weight:bold;";
            }
            // The banner spans nCols columns of 136 px. Side borders of wid / 2 - 2 make it 4 px
            // narrower than wid, so one column gives a 132 px bar, with 16 px top and bottom
            // borders giving 32 px of height.
            int wid = (nCols * 100) + (36) * (nCols);
            hfwriter.append("<div class=\"\" style=\"position: absolute; " +
                    "border-top: " + (16) + "px solid " + (bkgr) + "; "
                    + "border-bottom: " + (16) + "px solid " + (bkgr) + "; "
                    + "border-left: " + (wid / 2 - 2) + "px solid " + (bkgr) + "; "
                    + "border-right: " + (wid / 2 - 2) + "px solid " + (bkgr) + "; "
                    + "top: " + 0 + "px; left: " + (x) + "px;" + // style
                    "\"></div>");
            hfwriter.append("<div class=\"lbl\" " +
                    "style=\"position: absolute; top: 0px; left: " + (x) + "px; " +
                    "width: " + (wid - 2) + "px; height: 33px; " +
                    "padding-top: 4px; " + // style
                    " text-align: center; " +
                    (dayStartCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? "color: #AA0000; font-weight:bold;" : (clr)) +
                    " \">" + (String.format(Locale.getDefault(),"%ta %te %tb", dayStartCal, dayStartCal, dayStartCal)) + "</div>");
        } catch (IOException e) {
        }
        // The next column starts 4 px after the separator. With x 81 and slots only in column 0,
        // the separator is at 217 and 221 is returned.
        return (offset_x+100+36+4);

    }


    /**
     * Reads a raw resource as UTF-8 text line by line and ends every line with \n, so a last line
     * without a newline gains one. Any read error returns null rather than partial text.
     */
    private static String readRawResource(Context context, int resId){
        StringBuilder builder = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String str;
            while ((str = reader.readLine()) != null) {
                builder.append(str);
                builder.append('\n');
            }

        } catch (IOException e) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Shows a one-button alert under the report title, with either the saved path, every "/mnt"
     * removed, or the not-saved message. It does nothing for a null or finishing activity, and an
     * exception thrown by show is ignored. Both button listeners only cancel the dialog.
     */
    public static synchronized void showSaveResultDialog(Activity activity, boolean isOk, String fpath){
        if( activity==null || activity.isFinishing()) return;

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        DialogInterface.OnClickListener listener;
        if(isOk){
            alertDialog.setTitle(activity.getResources().getString(R.string.text_report));
            // replace removes every occurrence of "/mnt" in the path, not only a leading one.
            alertDialog.setMessage(activity.getResources().getString(R.string.text_file_saved)
                    +":\n"+fpath.replace("/mnt",""));
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        }else {
            alertDialog.setTitle(activity.getResources().getString(R.string.text_report));
            alertDialog.setMessage(activity.getResources().getString(R.string.text_file_not_saved));
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
        }
        alertDialog.setButton("OK",listener);
        try {
            alertDialog.show();
        } catch (Exception e){  }
    }

}
