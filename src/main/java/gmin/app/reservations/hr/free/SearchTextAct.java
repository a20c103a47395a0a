package gmin.app.reservations.hr.free;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.backup.ThemeUtils;

/**
 * Searches within a given text (the extra "tx", a customer's note): every match of the typed
 * term is highlighted, line by line, and the number of matches is shown. Nothing is returned.
 */
public class SearchTextAct extends Activity {
    Activity activity = this;
    private String text = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_text_act);

        // Without "tx" the text stays empty and shows as a single empty line.
        if (getIntent().getStringExtra("tx") != null) {
            text = getIntent().getStringExtra("tx");
        }

        ((EditText) findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showText(s.toString());
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        showText("");
    }

    /**
     * Shows the whole text with each match of term marked. The lines are marked one at a time,
     * with a length limit above the line's own, so that no line is shortened.
     */
    private void showText(String term) {
        SpannableStringBuilder shown = new SpannableStringBuilder();
        int matches = 0;
        // Limit -1 keeps trailing empty lines, so "a\n" gives two lines and the shown text keeps
        // the line count.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                shown.append("\n");
            }
            // The limit is always above the line's length: a 10-character line gets 22.
            shown.append(ListRowHelper.highlightSearchTerm(activity, lines[i], term, 2 * lines[i].length() + 2, true));
            // Matches are counted only for terms with at least two non-blank characters. Counting
            // is case-insensitive. Searching again from at + 1 counts overlaps, so "aa" in "aaa"
            // counts 2.
            if (term.trim().length() >= 2) {
                for (int at = lines[i].toLowerCase().indexOf(term.toLowerCase()); at >= 0;
                     at = lines[i].toLowerCase().indexOf(term.toLowerCase(), at + 1)) {
                    matches++;
                }
            }
        }
        ((TextView) findViewById(R.id.text_tv)).setText(shown);
        ((TextView) findViewById(R.id.count_tv)).setText(getString(R.string.sc1_matches, matches));
    }
}
