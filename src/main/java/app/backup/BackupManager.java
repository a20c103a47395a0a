/*
 * Backs up the app's records as an AES-encrypted text file, zips it with the photo folder and an
 * HTML folder, and restores such an archive back into the database. backup writes a header line
 * and then each store's exported lines through a CipherOutputStream from createCipher. It then
 * deletes older archives, zips the new file and removes the unzipped data file. restore extracts
 * the archive, decrypts the data file line by line inside one database transaction with timestamp
 * triggers off, and routes each record by its type tag to restoreRecord. Backup and restore must
 * see the same stored password, because createCipher builds the key from it.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import app.reminder.ReminderScheduler;
import app.share.BackupSharer;

import gmin.app.reservations.hr.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup data handler
 * backup - create backup, restore - read backup
 */
public class BackupManager
{
    /**
     * The same IV is used for encryption and decryption; changing it makes existing backups
     * unreadable.
     */
    private static final byte[] IV_BYTES = { 44, -117, 83, 63, -109, 84, 96, 76, 43, -29, 112, 104, 58, 39, -37, 67 };
    /**
     * These values equal the Cipher class's own mode constants, 1 and 2; restore compares its
     * restore_type argument against DECRYPT_MODE.
     */
    public static int ENCRYPT_MODE = 1, DECRYPT_MODE = 2;

    //=== Functions helping in backup creation ===

    /** it creates cipher needed for (data) backup methods */
    private static Cipher createCipher(Context context, int opmode)
    {
        // Stays null when any step below throws, and that null is what the method returns.
        Cipher cipher = null;
        byte[] keyBytes = "BACKUP_KEY_PLACEHOLDER_000000000".getBytes( );

        try
        {
            // Read from the app's private preferences; when no password is stored, the empty
            // default leaves the built-in key unchanged.
            String password = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getString(context.getString(R.string.appBackupPass_shPrefName), "");

            // a user password, if set, overwrites the beginning of the default key
            if ( !password.isEmpty() )
            {
                byte[] passwordBytes = password.getBytes("UTF-8");
                // Copies min(password length, key length) bytes. A 5-byte password replaces the
                // first 5 key bytes and the rest keep their defaults; a password longer than the
                // key is cut to the key's length.
                System.arraycopy(passwordBytes, 0, keyBytes, 0, passwordBytes.length<keyBytes.length?passwordBytes.length:keyBytes.length);
            }
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IV_BYTES);

            // CFB8 without padding is a stream mode, so ciphertext has the same length as
            // plaintext and can be decrypted line by line through a reader.
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(opmode, key, ivSpec);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return cipher;
    }

    /** writes the header line (base64 of "hrflb"); false when the write fails */
    private static boolean writeHeader(CipherOutputStream cbo)
    {
        try
        {
            // restore reads this first line and discards it without checking its content.
            cbo.write( ( BackupManager.base64Encode("hrflb") + "\n").getBytes());
        } catch (Exception ex) { return false; }
        return true;
    }

    /** writes each non-null string as one line; false when a write fails */
    private static boolean writeLines(CipherOutputStream cbo, ArrayList<String> txts)
    {
        if ( txts!=null )
            for (String txt : txts)
            {
                // Null entries are skipped. A null list writes nothing and still counts as
                // success.
                if ( txt == null )
                    continue;
                try
                {
                    // Uses the platform default charset, which is also what restore's
                    // InputStreamReader decodes with.
                    cbo.write((txt + "\n").getBytes());
                } catch (Exception ex) { return false; }
            }
        return true;
    }

    //=== ===


    /**
     * backUp application data by storing to text, using simplified xml formating
     * @param bcpPath folder where backup is located
     * @param context
     * @param dbHelper
     * @param send_to_email flag that tells whether the created backup should be sent
     */
    public static String backup(String bcpPath, Context context, ReservationDbHelper dbHelper, boolean send_to_email)
    {
        Resources res = context.getResources();
        final Calendar beginCal = Calendar.getInstance();
        SharedPreferences sprefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // The name is bcp-YYYYMMDD-HHMM plus the archive suffix, with every field taken from the
        // same Calendar instant, so names sort by creation time.
        String bcp_fileName = "bcp-" +
                String.format( Locale.getDefault(),"%tY%tm%td-%tH%tM", beginCal, beginCal, beginCal, beginCal,beginCal )+
                context.getString(R.string.text_bcp_zipFileSuffix);
        String dbBcp_fileName = context.getString( R.string.text_bcp_DbDataFileName);
        String bcp_fullFileName = bcpPath+"/"+dbBcp_fileName;
        File tfile = new File(bcp_fullFileName);

        if ( tfile.exists() )
            tfile.delete();

        Cipher cipher;
        FileOutputStream fos;
        CipherOutputStream cbo;
        try
        {
            cipher = createCipher(context, Cipher.ENCRYPT_MODE);

            fos = new FileOutputStream( bcp_fullFileName, false );
            cbo = new CipherOutputStream( fos, cipher );
        } catch (Exception ex) { ex.printStackTrace(); return null;}
        // Later writes are combined with &=, so every section is still attempted after one fails,
        // but any single failure makes the whole backup fail.
        boolean written = writeHeader(cbo);  //we write the header line first

        // restore reads lines in file order, so config lines are imported before day periods,
        // servants, users and appointments.
        written &= writeLines(cbo, ConfigStore.exportConfig(context, dbHelper));

        written &= writeLines(cbo, DayPeriodDao.getDayPeriodStrings(context, dbHelper));

        written &= writeLines(cbo, ServantDao.exportServants(context, dbHelper));

        written &= writeLines(cbo, UserStore.serializeAllUsers(context, dbHelper));

        written &= writeLines(cbo, AppointmentDao.exportAppointmentsAsText(context, dbHelper));

        written &= writeLines(cbo, CuPhotoDb.exportToText(context, dbHelper));

        written &= writeLines(cbo, TodoTaskDao.exportTasksAsStrings(context, dbHelper));

        written &= writeLines(cbo, ServiceLookup.exportServices(context, dbHelper));

        written &= writeLines(cbo, HistoryRepository.exportAll(context, dbHelper));

        written &= writeLines(cbo, HistoryServiceDao.listHistoryServices(context, dbHelper));

        written &= writeLines(cbo, CustomerHistoryStore.getHistoryEntries(context, dbHelper));

        written &= writeLines(cbo, TimelineDao.getTimelineLines(context, dbHelper));

        //closing connection to file
        try
        {
            // Closing the cipher stream writes its final bytes, so a failure here also counts as a
            // failed backup.
            cbo.flush();
            cbo.close();
        }catch (Exception ex) { written = false; }

        //a failed write (a full disk, say) leaves a cut-short file: no backup, and the older ones stay
        if ( !written )
        {
            tfile.delete();
            return null;
        }

        //delete previous backup archives
        try
        {
            File dir = new File(bcpPath);

            // Removes every file with the archive suffix except one whose name ends with the
            // data-file name. This runs before the new zip is created, so the new archive is not
            // deleted; a null listing throws and is ignored.
            for (String fileName : dir.list())
                if (   fileName.endsWith(context.getString(R.string.text_bcp_zipFileSuffix))
                        && !fileName.endsWith(dbBcp_fileName))
                {
                    File delfile = new File(bcpPath + "/" + fileName);
                    delfile.delete();
                }
        } catch (Exception ex) {}

        //creating zip
        String[] files = {
                context.getString(R.string.text_bcp_DbDataFileName)
                ,context.getString(R.string.photo_dir)
                ,"HTML"
        };
        // Zips the data file, the photo folder and the HTML entry, all taken from bcpPath, into
        // the new archive.
        boolean zipped = BackupArchive.createBackup(bcpPath, bcp_fileName, files);

        //deleting uncompressed backup file
        String bcp_file = bcpPath+"/"+context.getString(R.string.text_bcp_DbDataFileName);
        File bfile = new File( bcp_file);
        // The unzipped data file is removed whether or not zipping succeeded.
        bfile.delete();

        if ( !zipped )
            return null;

        //send it out if needed
        if (send_to_email)
        {
            BackupSharer bs = new BackupSharer();
            // Reached only after a successful zip, so only a complete archive is shared.
            bs.sendBackup(context, bcpPath, bcp_fileName);
        }

        //return full backup file name
        return bcpPath + "/" + bcp_fileName;
    } //backup function end

    //=== import(restore) methods and helper functions ===

    /**
     * It deletes existing data
     */
    private static void importAll(Activity activity, ReservationDbHelper dbHelper, boolean keepSettings)
    {
        // Runs when the backup is not marked reliable, and clears every store before the import.
        AppointmentDao.deleteAllAppointments(activity, dbHelper);
        UserStore.deleteOnlyUser(activity, dbHelper);
        ServantDao.deleteAll(activity, dbHelper);
        CuPhotoDb.deleteAll(activity, dbHelper);
        TodoTaskDao.deleteAllTasks(activity, dbHelper);
        ServiceLookup.deleteAll(activity, dbHelper);

        DayPeriodDao.clearDayPeriods(activity, dbHelper);
        HistoryRepository.deleteAll(activity, dbHelper);
        HistoryServiceDao.deleteAllHistoryServices(activity, dbHelper);
        CustomerHistoryStore.deleteAllHistory(activity, dbHelper);
        TimelineDao.deleteAll(activity, dbHelper);
    }

    /**
     * Clears existing data's online connections
     */
    private static void importPartial(Activity activity, ReservationDbHelper dbHelper, boolean keepSettings)
    {
        // Keeps local rows and only resets each store's rdb ids. It is paired with
        // refreshAfterRestore, which runs after a fully successful partial restore.
        AppointmentDao.clearRdbIds(activity, dbHelper);
        UserStore.resetRdbIds(activity, dbHelper);
        ServantDao.resetRdbIds(activity, dbHelper);
        CuPhotoDb.resetRdbIds(activity, dbHelper);
        TodoTaskDao.resetRdbIds(activity, dbHelper);
    }

    /**
     * it recreate imports lines from strings, helper method of restore() method
     */
    private static void restoreRecord(Activity activity, ReservationDbHelper dbHelper, String recordType, long recordId, String[] fields, boolean keepSettings)
    {
        // Each tag is compared with a string resource. A tag that matches none is skipped
        // silently, while restore's own check already rejects tags outside a0f to a49f.
        if (recordType.equals(activity.getResources().getString( R.string.a0f)) )
        {
            ConfigStore.importConfig(activity, dbHelper, fields);
        }
        else if (recordType.equals(activity.getResources().getString( R.string.a2f)) )
        {
            ServantDao.importServant(activity, dbHelper, recordId, fields, keepSettings);
        }
        else if (recordType.equals(activity.getResources().getString( R.string.a3f)) )   //if user
        {
            UserStore.saveUserFromStrings(activity, dbHelper, recordId, fields, keepSettings);
        }
        else if (recordType.equals(activity.getResources().getString( R.string.a15f)) )
        {
            AppointmentDao.importAppointment(activity, dbHelper, recordId, fields, keepSettings);
        }
        else if (recordType.equals(activity.getResources().getString( R.string.a16f)) )
        {
            CuPhotoDb.importFromText(activity, dbHelper, recordId, fields, keepSettings);
        } else if (recordType.equals(activity.getResources().getString(R.string.a17f))) {
            TodoTaskDao.restoreTask(activity, dbHelper, recordId, fields, keepSettings);
        } else if (recordType.equals(activity.getResources().getString(R.string.a21f))) {
            ServiceLookup.importService(activity, dbHelper, recordId, fields, keepSettings);
        } else if (recordType.equals(activity.getResources().getString(R.string.a22f))) {
            DayPeriodDao.saveDayPeriod(activity, dbHelper, recordId, fields, keepSettings);
        } else if (recordType.equals(activity.getResources().getString(R.string.a40f))) {
            // The last four handlers get no keepSettings flag.
            HistoryRepository.importFromStrings(activity, dbHelper, recordId, fields);
        } else if (recordType.equals(activity.getResources().getString(R.string.a42f))) {
            TimelineDao.importLines(activity, dbHelper, recordId, fields);
        } else if (recordType.equals(activity.getResources().getString(R.string.a44f))) {
            HistoryServiceDao.importHistoryService(activity, dbHelper, recordId, fields);
        } else if (recordType.equals(activity.getResources().getString(R.string.a45f))) {
            CustomerHistoryStore.saveHistoryEntries(activity, dbHelper, recordId, fields);
        }
    }

    /**
     * Updates data integrity after a restore
     */
    private static void refreshAfterRestore(Activity activity, ReservationDbHelper dbHelper)
    {
        // Called only when every line imported without error and the restore was the partial kind.
        AppointmentDao.deleteUnsynced(activity, dbHelper);
        UserStore.deleteUnsyncedUsers(activity, dbHelper);
        ServantDao.deleteTemporary(activity, dbHelper);
        CuPhotoDb.deleteUnsynced(activity, dbHelper);
        TodoTaskDao.deleteUnlinkedTasks(activity, dbHelper);
    }

    /**
     * it restores application data from backup file
     * @param reliable_info - selects whether existing data is only reset or deleted before import
     * @param restore_type - existing data is cleared and records are imported only if it equals DECRYPT_MODE
     * @param uri - uri of file from which data are restored
     * @param activity - client activity
     * @param dbHelper - db helper needed to write data
     */
    public static boolean restore(boolean reliable_info, int restore_type, Uri uri, Activity activity, ReservationDbHelper dbHelper)
    {
        // Turned false by a bad type tag, an unparsable id, a failing import or any exception, and
        // it decides whether the transaction commits.
        boolean isOK = true;
        BufferedReader br = null;

        //getting information about backup location
        ContentValues conf_values = DatabaseSetup.loadConfig(activity);

        // Without stored config there is no backup folder, so nothing is extracted or changed.
        if (conf_values == null)
            return false;

        String bcp_path = conf_values.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));

        //Extracting info.dat file only
        int extract_mode = BackupArchive.MODE_FILTER_INFO;

        // The first pass extracts only info.dat. Its result is ignored, and the existence check
        // below decides whether the file is treated as a backup archive.
        BackupArchive.extractZip(activity, uri, bcp_path, extract_mode);

        File info_file = new File( bcp_path +File.separator+"info.dat" );

        if (!info_file.exists())
        {
            return false;
        }

        //Extracting the remaining files
        extract_mode = BackupArchive.MODE_SKIP_DIRECTORIES;

        // The second pass extracts everything except directory entries.
        boolean rz = BackupArchive.extractZip(activity, uri, bcp_path, extract_mode);

        if ( !rz)
        {
            return false;
        }

        String bcp_fileName = bcp_path +File.separator+activity.getString(R.string.text_bcp_DbDataFileName);
        String rline=null,dr_id=null,dr_type=null;

        // check is uncompressed backup file exists
        File bfi = new File(bcp_fileName);
        if ( !bfi.exists() )
            return false;

        Cipher cipher;
        CipherInputStream cipherInputStream = null;
        FileInputStream fis = null;

        // Triggers are turned off before any row changes and turned back on after the transaction
        // ends and reminders are rescheduled.
        TimestampDb.setTriggersEnabled(activity, dbHelper, 0);

        try
        {
            // Deletes and imports share one transaction. If setTransactionSuccessful is never
            // reached, endTransaction rolls everything back, including the clearing done by
            // importAll or importPartial.
            dbHelper.getWritableDatabase().beginTransaction();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        try
        {
            /*Decrypt it using chosen password */
            cipher = createCipher(activity, Cipher.DECRYPT_MODE);

            fis = new FileInputStream(bcp_fileName);
            cipherInputStream = new CipherInputStream( fis, cipher);

            br = new BufferedReader(
                    new InputStreamReader(cipherInputStream )
            );

            // Reliable backups only reset links, unreliable ones clear everything first. Any
            // restore_type other than DECRYPT_MODE clears nothing and imports nothing; the file is
            // only read through and its lines are checked.
            if (   restore_type == DECRYPT_MODE
                    && reliable_info)
                importPartial(activity, dbHelper,  reliable_info);
            else if(   restore_type == DECRYPT_MODE
                    && !reliable_info)
                importAll(activity, dbHelper,  reliable_info);

            /*Read FIRST line, the header (base64 of "hrflb"), which is skipped*/
            rline = br.readLine();

            //reading (lines) database records themselves
            while ( (rline = br.readLine()) != null  )
            {
                boolean good_line = false;
                // Only lines starting with <t> set dr_type, so a line without it reuses the
                // previous type. The tag must be "a" plus 0 to 49 plus "f": "a15f" passes, while
                // "a50f" stops the restore.
                if (rline.startsWith("<t>"))
                {
                    int t_begInd = rline.indexOf("<t>")+3 , t_endInd = rline.indexOf("</t>");
                    dr_type = rline.substring(t_begInd, t_endInd);
                    for (int d=0; d < 50; d++)
                    {
                        if (dr_type.equals("a"+d+"f"))
                        {
                            good_line = true;
                            break;
                        }
                    }
                    if ( !good_line )
                    {
                        isOK = false;
                        break;
                    }
                }

                // For "<t>a3f</t><dr=42><f0>..." the id starts after "<dr=" and stops before the
                // '>' that precedes "<f0>", giving "42". A missing marker makes substring throw,
                // which the outer catch turns into a failed restore.
                dr_id = rline.substring(rline.indexOf("<dr=")+4,rline.indexOf("<f0>")-1);
                rline = rline.substring(rline.indexOf("<f0>"),rline.length());

                Long recordId = null;
                try{
                    recordId = Long.parseLong(dr_id);
                }
                catch (Exception ex){}

                // An id that does not parse aborts the whole restore, and the transaction then
                // rolls back.
                if(recordId == null)
                {
                    isOK = false;
                    break;
                }

                try
                {
                    // Splitting on closing tags turns "<f0>Ann</f0><f1>x</f1></dr>" into "<f0>Ann"
                    // and "<f1>x", keeping the opening tags; String.split drops the trailing empty
                    // piece.
                    if (    restore_type == DECRYPT_MODE
                            && dr_type!=null
                            && !dr_type.equals("")
                            )
                        restoreRecord(activity, dbHelper, dr_type, recordId, Pattern.compile("</t>|</f[0-9]+>|</dr>").split(rline), reliable_info);
                } catch (Exception ex) {ex.printStackTrace(); isOK = false; break;}
            }

            // Partial restores clean up only after every line has imported.
            if(isOK && restore_type == DECRYPT_MODE && reliable_info)
                refreshAfterRestore(activity, dbHelper);

            if (isOK)
                dbHelper.getWritableDatabase().setTransactionSuccessful();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            isOK = false;
        }finally
        {
            // Always ends the transaction, committing only if it was marked successful above.
            dbHelper.getWritableDatabase().endTransaction();
        }

        try {
            if (cipherInputStream != null)
                cipherInputStream.close();

            if (fis != null)
                fis.close();
        } catch (Exception ex) {}

        try
        {
            // Reminders are rebuilt from the database whether or not the restore succeeded,
            // because a rollback leaves the old data in place.
            ReminderScheduler rs = new ReminderScheduler();

            rs.resetAndReschedule(activity, dbHelper);
        } catch (Exception ex) { ex.printStackTrace(); }

        TimestampDb.setTriggersEnabled(activity, dbHelper, 1);
        
        // The upload timestamp is set 3000 ms ahead of the current time.
        TimestampDb.setUploadTimestamp(activity, dbHelper, System.currentTimeMillis() + 3000L);

        //scheduling backup reminder "alarm"
        try
        {
            ReminderScheduler rs = new ReminderScheduler();

            // Reminder kinds 1 and 2 are both rescheduled from the current time.
            rs.reschedule(activity, System.currentTimeMillis(), 1);
            rs.reschedule(activity, System.currentTimeMillis(), 2);
        } catch (Exception ex) { ex.printStackTrace(); }

        // On failure the extracted data file and info.dat are left in the backup folder.
        if (!isOK)
            return false;

        //deleting decompressed backup file
        File bfile = new File( bcp_fileName);

        if ( bfile.exists() )
            bfile.delete();

        bfile = new File( bcp_path +File.separator+"info.dat");

        if ( bfile.exists() )
            bfile.delete();

        // isOK is true at this point, so the result depends only on whether the decrypting stream
        // was opened.
        return cipherInputStream != null;
    }

    //=== ===

    /** Base64 (NO_WRAP) encoding of the string's bytes */
    public static String base64Encode(String input)
    {
        // Uses the default charset. NO_WRAP adds no line breaks, so the encoded header stays on a
        // single line.
        return Base64.encodeToString(input.getBytes(),android.util.Base64.NO_WRAP);
    }

    /** Base64 (NO_WRAP) decoding into a string */
    public static String base64Decode(String input)
    {
        return new String(Base64.decode(input.getBytes(),android.util.Base64.NO_WRAP));
    }
}// class BackupManager end
