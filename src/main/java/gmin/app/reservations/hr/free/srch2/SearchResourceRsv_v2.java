package gmin.app.reservations.hr.free.srch2;

import gmin.app.reservations.hr.free.SearchReservationActivity;

import app.backup.SearchType;

/**
 * Searches the appointments of one group (servant), chosen from the list of groups. The calendar
 * starts it with "m" = 1, the group mode.
 */
public class SearchResourceRsv_v2 extends SearchReservationActivity {

    /**
     * The group mode always searches by group, whatever extras the starting intent carries.
     */
    @Override
    protected SearchType readSearchType() {
        return SearchType.BY_GROUP;
    }
}
