/*
 * Static helpers for a list screen: they store the start and end of a time filter in shared
 * preferences, build a shortened and highlighted preview of text around a search term, and drive a
 * check-box selection mode. The selection helpers work on one two-level view tree, the layout
 * cb_rows_ll, whose LinearLayout rows hold CheckRow views. toggleSelectionBar shows or hides that
 * tree. setupSelectAll checks or clears its rows, and countCheckedRows counts the checked ones and
 * can delete their entries.
 */
package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import app.backup.AppointmentDao;
import app.backup.ReservationDbHelper;
import app.backup.ThemeUtils;

public class ListRowHelper {
    /**
     * Returns the saved filter bound in milliseconds. With start true it reads the spsft file,
     * otherwise spstt, and each file holds one long under a key equal to its own name. With
     * nothing saved, the start defaults to midnight today and the end to 23:58:00 one month ahead;
     * for example, called at 15:20 on day 10, the end becomes day 10 of the next month at 23:58.
     * Milliseconds are not reset in either default. An exception is swallowed, and result is
     * returned as far as it got, starting from the current time.
     */
    public static long loadStoredTime(Context ctx,boolean start){
        Calendar result=Calendar.getInstance();

        try {
            String prefsName="spstt";
            if(start) prefsName="spsft";
            SharedPreferences filterPrefs=ctx.getSharedPreferences(prefsName,Context.MODE_PRIVATE);

            if (filterPrefs.contains(prefsName)) result.setTimeInMillis(filterPrefs.getLong(prefsName,0));
            else {
                if (!start) {
                    result.add(Calendar.MONTH, 1);
                    result.set(Calendar.HOUR_OF_DAY, 23);
                    result.set(Calendar.MINUTE, 58);
                    result.set(Calendar.SECOND, 0);
                } else {
                    result.set(Calendar.HOUR_OF_DAY, 0);
                    result.set(Calendar.MINUTE, 0);
                    result.set(Calendar.SECOND, 0);
                }
            }
        }
        catch(Exception ex){

        }
        return result.getTimeInMillis();
    }

    /**
     * Writes time under the same file and key pair that loadStoredTime reads, so the saved value
     * replaces the default on the next load. commit() writes synchronously, and any failure is
     * swallowed.
     */
    public static void saveStoredTime(Context ctx,boolean start,long time){
        try {
            String prefsName="spstt";
            if(start) prefsName="spsft";
            SharedPreferences filterPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = filterPrefs.edit();
            editor.putLong(prefsName, time);
            editor.commit();
        }
        catch(Exception ex){

        }
    }

    // Shortens the text around the first match and marks every match of the search term
    public static SpannableString highlightSearchTerm(Context ctx,String src,String search,int maxlen,boolean useMaxlen){

        // Newlines become spaces so the preview stays on one line.
        String ret=src.replace("\n"," ");

        // If the first case-insensitive match starts beyond maxlen/2, the text is cut to begin
        // maxlen/2 characters before it and "..." is prefixed. Example: with maxlen 40 and a match
        // at index 50, the cut starts at index 30, so the match sits at index 23 after the three
        // dots.
        if(ret.toLowerCase().indexOf(search.toLowerCase())>maxlen/2)
            ret="..."+ret.substring(ret.toLowerCase().indexOf(search.toLowerCase())-maxlen/2);

        // The text, leading dots included, is then capped at maxlen characters plus a trailing
        // "...", so a match near the end can be cut off.
        if(ret.length()>maxlen)
            ret=ret.substring(0,maxlen)+"...";

        SpannableString highlighted=new SpannableString(ret);
        // With useMaxlen false, the shortened text comes back without any spans; a term with fewer
        // than two non-blank characters is not highlighted either.
        if(!useMaxlen) return highlighted;
        if(search.trim().length()<2) return highlighted;

        // Finds every case-insensitive occurrence and restarts one character after each hit, so
        // overlapping matches are marked too; when none remain, i jumps to the end to leave the
        // loop. Each match gets a translucent grey background and a theme foreground colour:
        // textGreenColor, or textRedColor when the theme id is 4 or more.
        for (int i=0;i<ret.length();) {
            int found=ret.toLowerCase().indexOf(search.toLowerCase(),i);
            if(found>=0) {
                highlighted.setSpan(new BackgroundColorSpan(0x33bbbbbb), found,found+search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int color= ThemeUtils.getAttrColor(ctx,R.attr.textGreenColor);
                if(ThemeUtils.getThemeId(ctx)>=4) color=ThemeUtils.getAttrColor(ctx,R.attr.textRedColor);
                highlighted.setSpan(new ForegroundColorSpan(color), found,found+search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                i=found+1;
            }
            else i=highlighted.length();
        }

        return highlighted;
    }

    /**
     * The all_cb listener sets every CheckRow that is a direct child of a row in cb_rows_ll to the
     * new state; deeper nested views are not visited.
     */
    static void setupSelectAll(final Activity act){
        ((CheckBox)(act.findViewById(R.id.all_cb))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout rowsLL=(LinearLayout)act.findViewById(R.id.cb_rows_ll);

                for(int i=0;i<rowsLL.getChildCount();i++) {
                    if (rowsLL.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout rowLL = (LinearLayout)rowsLL.getChildAt(i);
                        for (int k=0;k<rowLL.getChildCount();k++) {
                            if (rowLL.getChildAt(k) instanceof CheckRow){
                                CheckRow row = (CheckRow)rowLL.getChildAt(k);
                                row.setChecked(isChecked);
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Counts checked CheckRow views in the same tree. With countOnly false and a non-null
     * dbHelper, it also deletes each checked row's entry by its id while counting; the views are
     * not removed here. With countOnly true or no helper it only counts.
     */
    static int countCheckedRows(Activity act,ReservationDbHelper dbHelper,boolean countOnly){
        int result=0;
        LinearLayout rowsLL=(LinearLayout)act.findViewById(R.id.cb_rows_ll);

        for(int i=0;i<rowsLL.getChildCount();i++) {
            if (rowsLL.getChildAt(i) instanceof LinearLayout) {
                LinearLayout rowLL = (LinearLayout)rowsLL.getChildAt(i);
                for (int k=0;k<rowLL.getChildCount();k++) {
                    if (rowLL.getChildAt(k) instanceof CheckRow && ((CheckRow) rowLL.getChildAt(k)).isChecked()){
                        result++;
                        if(!countOnly&&dbHelper!=null) AppointmentDao.deleteById(((CheckRow) rowLL.getChildAt(k)).getEntryId(), act,dbHelper);
                    }
                }
            }
        }



        return result;
    }
    /**
     * Switches selection mode based on the current visibility of allCboxRow_ll. When it is
     * visible, the select-all row, the check rows and the delete button are hidden and ok_btn is
     * shown; otherwise the reverse happens. A row that is INVISIBLE rather than VISIBLE counts as
     * hidden, so the bar gets shown.
     */
    static void toggleSelectionBar(Activity act){
        RelativeLayout selectAllRow=act.findViewById(R.id.allCboxRow_ll);
        if(selectAllRow.getVisibility()==View.VISIBLE) {
            act.findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
            act.findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
            act.findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
            act.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
        }
        else {
            act.findViewById(R.id.allCboxRow_ll).setVisibility(View.VISIBLE);
            act.findViewById(R.id.cb_rows_ll).setVisibility(View.VISIBLE);
            act.findViewById(R.id.delBtn_btn).setVisibility(View.VISIBLE);
            act.findViewById(R.id.ok_btn).setVisibility(View.GONE);
        }
    }
}
