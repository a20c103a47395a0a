package data;

import android.content.Context;

import app.backup.DatabaseSetup;
import app.backup.ReservationDbHelper;

/**
 * Brings the stored data in line with this device once the tables exist: the backup directory
 * recorded in the settings is moved to the current external files directory.
 */
public class DataInitializer {

    /**
     * Call only once the tables exist; the backup path is read from and written to the config
     * table.
     */
    public void initialize(Context context, ReservationDbHelper dbHelper) {
        DatabaseSetup.moveBackupPathWith(context, dbHelper);
    }
}
