package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import java.util.Calendar;

import app.backup.ThemeUtils;

/**
 * Picks a date. Extras read are "svi" (the caller's view id), "y", "m" (0-based) and "d"; with no
 * valid date the picker starts at today. OK returns RESULT_OK with the chosen "y", "m", "d", the
 * date passed in as "fy", "fm", "fd" (-1 when none was passed) and "svi" echoed.
 */
public class DatePickerAct extends Activity {
    Activity activity = this;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_act);

        final int fromYear = getIntent().getIntExtra("y", -1);
        final int fromMonth = getIntent().getIntExtra("m", -1);
        final int fromDay = getIntent().getIntExtra("d", -1);
        // svi is only echoed back, which lets one caller tell which of its views asked.
        final int callerViewId = getIntent().getIntExtra("svi", -1);

        Calendar start = Calendar.getInstance();
        // A year or day of 0 or less, or a negative month, counts as no date, and the picker stays
        // on today.
        if (fromYear > 0 && fromMonth >= 0 && fromDay > 0) {
            start.set(fromYear, fromMonth, fromDay);
        }
        final DatePicker picker = (DatePicker) findViewById(R.id.date_picker);
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus makes a value still being typed count before the fields are read.
                picker.clearFocus();
                Intent result = new Intent();
                result.putExtra("y", picker.getYear());
                result.putExtra("m", picker.getMonth());
                result.putExtra("d", picker.getDayOfMonth());
                // The incoming date goes back unchanged, -1s included, so the caller can compare
                // it with the chosen one.
                result.putExtra("fy", fromYear);
                result.putExtra("fm", fromMonth);
                result.putExtra("fd", fromDay);
                result.putExtra("svi", callerViewId);
                setResult(RESULT_OK, result);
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
}
