package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import app.backup.ThemeUtils;

/**
 * Picks a time of day. Extras read are "h", "m", "mg" (the minute step, 1 when absent), "svi" (the
 * caller's view id) and "tt" (a title; empty keeps the default one). With no valid time the picker
 * starts at the current time; a minute off the step is rounded down to it. OK returns RESULT_OK
 * with the chosen "h" and "m", the time passed in as "fh", "fm" and "svi" echoed.
 */
public class TimePickerDlgAct extends Activity {
    Activity activity = this;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_act);

        final int fromHour = getIntent().getIntExtra("h", -1);
        final int fromMinute = getIntent().getIntExtra("m", -1);
        final int callerViewId = getIntent().getIntExtra("svi", -1);
        int step = getIntent().getIntExtra("mg", 1);
        // A step outside 1 to 30 falls back to 1.
        if (step < 1 || step > 30) {
            step = 1;
        }
        final int minuteStep = step;

        String title = getIntent().getStringExtra("tt");
        if (title != null && !title.trim().isEmpty()) {
            ((TextView) findViewById(R.id.hdr_label)).setText(title);
        }

        int hour = fromHour, minute = fromMinute;
        // A missing or out-of-range hour or minute starts the picker at the current time.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }

        final NumberPicker hourPicker = (NumberPicker) findViewById(R.id.hour_np);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });
        hourPicker.setValue(hour);

        // The minute picker shows one entry per step: with a step of 5, index 3 stands for 15.
        String[] minuteLabels = new String[(59 / minuteStep) + 1];
        for (int i = 0; i < minuteLabels.length; i++) {
            minuteLabels[i] = String.format(Locale.getDefault(), "%02d", i * minuteStep);
        }
        final NumberPicker minutePicker = (NumberPicker) findViewById(R.id.minute_np);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteLabels.length - 1);
        minutePicker.setDisplayedValues(minuteLabels);
        // Integer division rounds down to the step: 14 with step 5 is index 2, which shows 10.
        minutePicker.setValue(minute / minuteStep);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("h", hourPicker.getValue());
                // The index is turned back into minutes, so index 3 with step 5 returns 15.
                result.putExtra("m", minutePicker.getValue() * minuteStep);
                // These echo the raw extras, -1 when absent, even when the picker started at the
                // current time.
                result.putExtra("fh", fromHour);
                result.putExtra("fm", fromMinute);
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
