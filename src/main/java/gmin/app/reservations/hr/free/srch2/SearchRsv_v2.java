package gmin.app.reservations.hr.free.srch2;

import gmin.app.reservations.hr.free.SearchReservationActivity;

import app.backup.SearchType;

/**
 * Searches appointments by customer name, or by title and note when started with
 * "md" = SearchReservationActivity.TEXT_SEARCH_MODE (with SearchOptionsDialog's text options).
 */
public class SearchRsv_v2 extends SearchReservationActivity {

    @Override
    protected SearchType readSearchType() {
        // Only the text mode picks the text search; a missing "md" reads as -1 and falls back to
        // the customer search.
        if (getIntent().getIntExtra("md", -1) == TEXT_SEARCH_MODE) return SearchType.BY_TEXT;
        return SearchType.BY_USER;
    }
}
