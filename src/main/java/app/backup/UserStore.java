/*
 * Static helpers read and write one user table through ReservationDbHelper, taking the table name
 * and each column name from string resources, so changing a resource changes the SQL. The load
 * methods copy one full row, a row's name columns or all rows into ContentValues, and they return
 * null rather than an empty result when nothing matches. For backup, serializeAllUsers turns each
 * row into a tagged, base64-encoded string, and saveUserFromStrings parses tagged fields back,
 * reconciles the phonebook id through ContactsHelper and inserts the row. resetRdbIds writes -1
 * into the tc_rdb_id column of all rows, and deleteUnsyncedUsers removes rows still holding -1, so
 * rows left unchanged in between are removed.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr.free.R;

import java.util.ArrayList;

/**
 * Holds no state: each method is static and opens the database from the helper passed in on that
 * call.
 */
public class UserStore
{
    /**
     * Returns a bit mask for the user row with this id: 1 when the telephone column is non-empty,
     * 2 when the e-mail column is. For example, tel "555" with no e-mail gives 1, and both present
     * gives 3. A negative id or an id with no row gives 0.
     */
    public static int contactFlags( long contactId, Context context,
                                    ReservationDbHelper dbHelper )
    {
        if ( contactId < 0 )
            return 0;

        ContentValues cv = loadUserValues( contactId, context, dbHelper );

        // loadUserValues returns null when no row has this id; the size check also covers an empty
        // result.
        if ( (cv == null) || (cv.size() == 0) )
            return 0;

        int     nRet = 0;
        // Column resource strings double as ContentValues keys because loadUserValues stores each
        // value under its column name.
        String  tel  = cv.getAsString( context.getResources()
                                                  .getString( R.string.tc_user_tel_no ));
        String  mail  = cv.getAsString( context.getResources()
                                                  .getString( R.string.tc_user_email ));

        // A NULL column comes back as null and counts as empty.
        if ( tel != null && ! tel.isEmpty() )
            nRet |= 1;

        if ( mail != null && ! mail.isEmpty() )
            nRet |= 2;

        return nRet;
    }

    /**
     * Sets tc_rdb_id to -1 in all rows; despite its name, cvWhere holds the new value, not a
     * condition.
     */
    public static void resetRdbIds( Activity activity, ReservationDbHelper dbHelper )
    {
        String szTbl = activity.getResources().getString( R.string.db_tbl_user );

        ContentValues   cvWhere = new ContentValues();

        cvWhere.put( activity.getResources().getString( R.string.tc_rdb_id ), -1 );

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With a null where clause and no arguments, the update applies to the whole table.
        db.update( szTbl, cvWhere, null, null  );
    }

    /**
     * Deletes every row of the user table. It returns true once the rows are gone, whatever their
     * count.
     */
    public static boolean deleteOnlyUser( Activity activity, ReservationDbHelper dbHelper )
    {
        String          szTbl  = activity.getResources().getString( R.string.db_tbl_user );
        SQLiteDatabase  db     = dbHelper.getWritableDatabase();
        int             nCount = db.delete( szTbl, null, null );

        return nCount >= 0;
    }
    ////////////////////////////  BACKUP HELPER FUNCTIONS
    ////////////////////////////////////////////////////////////////////
    public static void  refresh(  Activity activity, ReservationDbHelper dbHelper  ) {}

    /**
     * Builds one string per user row: the first string alone starts with a header made from the
     * ltt, a3f and nltt resources. Each string then holds the row id between dr and gt, followed
     * by eight fields. Each field is wrapped as lt+n+gt, base64 content, nlt+n+gt, and the string
     * ends with ndr. Returns null, not an empty list, when the table has no rows.
     */
    public static ArrayList<String> serializeAllUsers( Context context, ReservationDbHelper dbHelper  )
    {
        ArrayList<String>  userArray = new ArrayList<String>();

        String szTbl = context.getResources().getString( R.string.db_tbl_user );
        String del = context.getResources().getString( R.string.a3f );
        // Only the id column is queried here; each row's values are reloaded with loadUserValues,
        // one extra query per user.
        String[] szCols = { context.getResources().getString( R.string.tc_id )};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query( szTbl, szCols, null, null, null, null, null, null );

        String szLt  = context.getResources().getString( R.string.lt );
        String szNlt = context.getResources().getString( R.string.nlt );
        String szGt  = context.getResources().getString( R.string.gt );
        String szDr  = context.getResources().getString( R.string.dr );
        String szNdr = context.getResources().getString( R.string.ndr );

        // the header is written only in front of the first user
        String szUserStart = context.getResources().getString( R.string.ltt ) + del +
                context.getResources().getString( R.string.nltt );
        String szUserControl;

        int nUserDataCount = 0;
        if ( cursor != null && cursor.moveToFirst() )
            do
            {
                Long            rowId   = new Long( cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.tc_id ))));
                // szUserStart is non-empty only on the first pass, so only the first user's string
                // carries the header before the dr marker and row id.
                szUserControl = szUserStart + szDr + rowId + szGt;

                ContentValues     cv = loadUserValues( rowId, context, dbHelper );
                RowEntry          entry    = new RowEntry( rowId, cv );
                // Tags 0 to 7 stand for group id, phonebook id, surname, name, telephone, e-mail,
                // address and note. saveUserFromStrings matches the same numbers, so the two must
                // change together.
                szUserControl += (szLt + "0" + szGt);
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsLong( context.getResources().getString( R.string.tc_user_group_id  )));
                szUserControl += (szNlt + "0" + szGt);


                szUserControl += (szLt + "1" + szGt);
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsInteger( context.getResources().getString( R.string.tc_user_phonebook_id  )));
                szUserControl += (szNlt + "1" + szGt);


                szUserControl += (szLt + "2" + szGt);
                // A NULL text column arrives as null, and "" + null yields the text "null", which
                // is encoded like any value. saveUserFromStrings turns a decoded "null" back into
                // NULL.
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsString( context.getResources().getString( R.string.tc_user_surname  )));
                szUserControl += (szNlt + "2" + szGt);


                szUserControl += (szLt + "3" + szGt);
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsString( context.getResources().getString( R.string.tc_user_name  )));
                szUserControl += (szNlt + "3" + szGt);

                szUserControl += (szLt + "4" + szGt);
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsString( context.getResources().getString( R.string.tc_user_tel_no  )));
                szUserControl += (szNlt + "4" + szGt);

                szUserControl += (szLt + "5" + szGt);
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsString( context.getResources().getString( R.string.tc_user_email  )));
                szUserControl += (szNlt + "5" + szGt);

                szUserControl += (szLt + "6" + szGt);
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsString( context.getResources().getString( R.string.tc_user_address  )));
                szUserControl += (szNlt + "6" + szGt);

                szUserControl += (szLt + "7" + szGt);
                szUserControl += BackupFile.encodeBase64("" + entry.getValues().getAsString( context.getResources().getString( R.string.tc_user_note  )));
                szUserControl += (szNlt + "7" + szGt);

                // ndr closes the user's string after field 7.
                szUserControl += szNdr;

                userArray.add( nUserDataCount++, szUserControl );
                // Clearing the header after the first user means a list of three users carries it
                // once, at the front of element 0.
                szUserStart = "";
            }
            while( cursor.moveToNext() );
        else
            userArray = null;

        if ( cursor != null )
            cursor.close();

        return userArray;
    }

    /**
     * Returns the phonebook ids of users whose phonebook id is greater than 0, in query order, or
     * an empty array when no row qualifies.
     */
    public static int[] getPhonebookIds( Activity activity, ReservationDbHelper dbHelper )
    {
        ArrayList<Integer>  entries = new ArrayList<>();

        String          szTbl   = activity.getResources().getString( R.string.db_tbl_user );
        String[]        szCols  = { activity.getResources().getString( R.string.tc_id ),
                activity.getResources().getString( R.string.tc_user_phonebook_id ) };
        String          szWhere = activity.getResources().getString( R.string.tc_user_phonebook_id ) + " > ?";
        String[]        szArgs  = {"0"};

        SQLiteDatabase db     = dbHelper.getWritableDatabase();
        Cursor         cursor = db.query( szTbl, szCols, szWhere, szArgs, null, null, null, null );

        int[] arrId = new int[0];

        if ( cursor != null && cursor.moveToFirst() )
        {
            int nCount = cursor.getCount();
            // The array is sized to the row count, so each matching row gets exactly one slot.
            arrId = new int[nCount];
            int nIndex = 0;

            do
            {
                Long rowId = new Long( cursor.getLong( cursor.getColumnIndex( activity.getResources().getString( R.string.tc_id ))));
                int  nId   = cursor.getInt( cursor.getColumnIndex( activity.getResources().getString( R.string.tc_user_phonebook_id )));

                // With 3 rows, slots 0, 1 and 2 are filled. nIndex then becomes 3, which still
                // passes the bound check, but moveToNext finds no row, so the loop ends without
                // writing past the array.
                arrId[nIndex] = nId;
            }
            while( ++nIndex <= nCount && cursor.moveToNext() );
        }

        if ( cursor != null )
            cursor.close();

        return arrId;
    }

    /**
     * Copies the eight data columns of the row with this id into new ContentValues, keyed by
     * column name; the id itself is not copied. Returns null when no row matches, and a NULL text
     * column is stored as null.
     */
    public static ContentValues loadUserValues( long contactId, Context context, ReservationDbHelper dbHelper )
    {
        ContentValues cvEntry = new ContentValues();

        String szTbl = context.getResources().getString( R.string.db_tbl_user );
        // All columns are selected, but only the eight named below are copied.
        String[] szCols = { "*" };
        String szWhere = context.getResources().getString( R.string.tc_id ) + " = ?";
        String[] szArgs = { ""+contactId };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query( szTbl, szCols, szWhere, szArgs, null, null, null, null );

        if ( cursor != null && cursor.moveToFirst() )
        {
            cvEntry.put( context.getResources().getString( R.string.tc_user_group_id ),
                    cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_group_id ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_phonebook_id ),
                    cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_phonebook_id ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_surname ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_surname ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_name ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_name ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_tel_no ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_tel_no ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_email ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_email ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_address ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_address ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_note ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_note ))));
        }
        else
            cvEntry = null;

        if ( cursor != null )
            cursor.close();

        return cvEntry;
    }

    /**
     * Like loadUserValues, but reads only the group id, surname and name; getDisplayName uses it.
     * Returns null when no row has this id.
     */
    public static ContentValues loadUserNameValues( long rowId, Context context, ReservationDbHelper dbHelper )
    {
        ContentValues cvEntry = new ContentValues();

        String szTbl = context.getResources().getString( R.string.db_tbl_user );
        String[] szCols =
                {   context.getResources().getString( R.string.tc_user_group_id ),
                        context.getResources().getString( R.string.tc_user_surname ),
                        context.getResources().getString( R.string.tc_user_name )
                };
        String szWhere = context.getResources().getString( R.string.tc_id ) + " = ?";
        String[] szArgs = { ""+rowId };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query( szTbl, szCols, szWhere, szArgs, null, null, null, null );

        if ( cursor != null && cursor.moveToFirst() )
        {
            cvEntry.put( context.getResources().getString( R.string.tc_user_group_id ),
                    cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_group_id ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_surname ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_surname ))));

            cvEntry.put( context.getResources().getString( R.string.tc_user_name ),
                    cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_name ))));
        }
        else
            cvEntry = null;

        if ( cursor != null )
            cursor.close();

        return cvEntry;
    }

    /**
     * Reads all user rows into RowEntry objects ordered by surname, then name. COLLATE NOCASE
     * follows only the name term, so surnames use the default collation, and ties on surname sort
     * names case-insensitively. Returns null when the table is empty.
     */
    public static ArrayList<RowEntry> loadAllUsers( int nCriterion, Context context, ReservationDbHelper dbHelper )
    {
        ArrayList<RowEntry> entries = new ArrayList<RowEntry>();
        int recno = 0;
        Long userid;

        String szTbl   = context.getResources().getString( R.string.db_tbl_user );
        String[] szColumns = { "*" };
        String szOrderBy =
                context.getResources().getString( R.string.tc_user_surname ) + "," +
                        context.getResources().getString( R.string.tc_user_name ) + " COLLATE NOCASE";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query( szTbl, szColumns, null, null, null, null, szOrderBy, null );

        if ( cursor != null && cursor.moveToFirst() )
            do
            {
                // The row id goes into the RowEntry, not into the values.
                userid = new Long( cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.tc_id ))));
                ContentValues cvEntry = new ContentValues();

                cvEntry.put( context.getResources().getString( R.string.tc_user_group_id ),
                        cursor.getLong( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_group_id ))));

                cvEntry.put( context.getResources().getString( R.string.tc_user_phonebook_id ),
                        cursor.getInt( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_phonebook_id ))));

                cvEntry.put( context.getResources().getString( R.string.tc_user_surname ),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_surname ))));

                cvEntry.put( context.getResources().getString( R.string.tc_user_name ),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_name ))));

                cvEntry.put( context.getResources().getString( R.string.tc_user_tel_no ),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_tel_no ))));

                cvEntry.put( context.getResources().getString( R.string.tc_user_email ),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_email ))));

                cvEntry.put( context.getResources().getString( R.string.tc_user_address ),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_address ))));

                cvEntry.put( context.getResources().getString( R.string.tc_user_note ),
                        cursor.getString( cursor.getColumnIndex( context.getResources().getString( R.string.tc_user_note ))));

                RowEntry entry = new RowEntry( userid, cvEntry );

                entries.add( recno++, entry );
            }
            while( cursor.moveToNext() );
        else
            entries = null;

        if ( cursor != null )
            cursor.close();

        return entries;
    }

    /**
     * Name styles: 0 gives the surname only, 1 gives the first name only, 2 gives the surname, a
     * space and the first name. Any other value gives the surname and name joined with no space. A
     * missing user gives "", and a NULL surname counts as empty.
     */
    public static String getDisplayName( Context context, ReservationDbHelper dbHelper, long rowId, int nNameStyle )
    {
        ContentValues cvEntry = UserStore.loadUserNameValues( rowId, context, dbHelper );
        String szName = "";

        if ( cvEntry == null )
            return szName;

        // For style 1 the surname is never read, so szName stays "" and only the name is appended
        // below.
        if ( nNameStyle != 1 )
        {
            szName = cvEntry.getAsString( context.getResources().getString( R.string.tc_user_surname ));
            if ( szName == null )
                szName = "";

            if ( nNameStyle == 0 )
                return szName;
        }

        // The space is added only after a non-empty surname. With style 2, surname "Smith" and
        // name "Ann" give "Smith Ann", while an empty surname gives just "Ann".
        if ( nNameStyle == 2 && ! szName.isEmpty() )
            szName += " ";

        szName += cvEntry.getAsString( context.getResources().getString( R.string.tc_user_name ));

        return szName;
    }

    /**
     * Input that is digits, optionally led by '-', is taken as a row id and resolved to a style 2
     * name; any other text becomes "".
     */
    public static String resolveDisplayName( Context context, ReservationDbHelper dbHelper, String szInput )
    {
        if ( szInput.matches( "-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+" ))
            try
            {
                // The pattern also admits commas, which parseLong rejects; the catch then leaves
                // the input as it was, so "1,2" comes back as "1,2".
                long rowId = Long.parseLong( szInput );
                szInput = getDisplayName( context, dbHelper, rowId, 2 );
            }
            catch( Exception e )
            {

            }
        else
            szInput = "";

        return szInput;
    }

    /**
     * Inserts the values as a new row and returns its row id; insertOrThrow throws an SQLException
     * on failure instead of returning -1.
     */
    public static long insertUser( ContentValues cvInsert, Activity activity, ReservationDbHelper dbHelper )
    {
        String szTbl   = activity.getResources().getString( R.string.db_tbl_user );
        SQLiteDatabase db     = dbHelper.getWritableDatabase();
        long           rowId  = db.insertOrThrow( szTbl, null, cvInsert );

        return rowId;
    }
    ////////////////////////////  BACKUP HELPER FUNCTIONS
    ////////////////////////////////////////////////////////////////////
    public static void saveUserFromStrings(  Activity activity, ReservationDbHelper dbHelper, long rowId,
                                             String[] szStrings, boolean bRdb  )
    {
        // Each string in szStrings must start with lt+tag+gt for a tag 0 to 7. The content is
        // everything after the first '>' character to the end, so any closing marker left on the
        // string would be decoded as part of the value. Strings with other tags are skipped. Any
        // exception while parsing, such as non-numeric text for an id, discards the whole user,
        // and nothing is inserted.
        ContentValues cv = null;
        String lt = activity.getResources().getString( R.string.lt );
        String gt = activity.getResources().getString( R.string.gt );
        String szName;
        String szContent;

        try
        {
            cv = new ContentValues();

            // The backed-up row id is put in explicitly, so the inserted row keeps the id it had
            // when serialized.
            cv.put( activity.getResources().getString( R.string.tc_id ), rowId );

            for ( String szString : szStrings )
            {
                // Tags 0 and 1 become Long and Integer. A decoded "null" or other non-numeric text
                // throws NumberFormatException here, which the catch below turns into a skipped
                // user.
                if ( szString.startsWith( lt + "0" + gt ))
                    cv.put( activity.getResources().getString( R.string.tc_user_group_id ),
                            new Long( BackupFile.decodeBase64(
                                    szString.substring( szString.indexOf( ">" ) + 1, szString.length()))));
                else
                if ( szString.startsWith( lt + "1" + gt ))
                    cv.put( activity.getResources().getString( R.string.tc_user_phonebook_id ),
                            new Integer( BackupFile.decodeBase64(
                                    szString.substring( szString.indexOf( ">" ) + 1, szString.length()))));
                else
                    {
                        // For tags 2 to 7 each branch only picks the column and content; the
                        // single put after the chain decodes and stores it.
                        if ( szString.startsWith( lt + "2" + gt ))
                        {
                            szName = activity.getResources().getString( R.string.tc_user_surname );
                            szContent = szString.substring( szString.indexOf( ">" ) + 1, szString.length());
                        }
                        else
                            if ( szString.startsWith( lt + "3" + gt ))
                            {
                                szName = activity.getResources().getString( R.string.tc_user_name );
                                szContent = szString.substring( szString.indexOf( ">" ) + 1, szString.length());
                            }
                            else
                                if ( szString.startsWith( lt + "4" + gt ))
                                {
                                    szName = activity.getResources().getString( R.string.tc_user_tel_no );
                                    szContent = szString.substring( szString.indexOf( ">" ) + 1, szString.length());
                                }
                                else
                                    if ( szString.startsWith( lt + "5" + gt ))
                                    {
                                        szName = activity.getResources().getString( R.string.tc_user_email );
                                        szContent = szString.substring( szString.indexOf( ">" ) + 1, szString.length());
                                    }
                                    else
                                        if ( szString.startsWith( lt + "6" + gt ))
                                        {
                                            szName = activity.getResources().getString( R.string.tc_user_address );
                                            szContent = szString.substring( szString.indexOf( ">" ) + 1, szString.length());
                                        }
                                        else
                                            if ( szString.startsWith( lt + "7" + gt ))
                                            {
                                                szName = activity.getResources().getString( R.string.tc_user_note );
                                                szContent = szString.substring( szString.indexOf( ">" ) + 1, szString.length());
                                            }
                                            else
                                                continue;

                        cv.put( szName, BackupFile.decodeBase64( szContent ));
                    }
            }
            // serializeAllUsers writes a NULL column as the text "null": it is read back as NULL
            for ( String szKey : cv.keySet() ) if ( "null".equals( cv.get( szKey ))) cv.putNull( szKey );
        }
        catch( Exception e )
        {
            // Dropping the values makes the check below skip both the phonebook step and the
            // insert.
            cv = null;
        }

        if ( cv != null )
        {
            // The phonebook id is reconciled before the insert so the stored row carries the
            // adjusted id.
            updatePhonebookId( activity, cv );
            insertUser( cv, activity, dbHelper );
        }
    }

    /**
     * Needs the phonebook id from tag 1 to be present, and acts only when it is positive. It looks
     * up a contact by surname, name and telephone. If the found id differs from the backed-up one
     * and is not -1, the found id replaces it. If the lookup gives -1, a contact is created from
     * surname, name, telephone, e-mail and address, and its id is stored. For example, a backup id
     * of 42 and a lookup of 57 store 57, and a lookup of 42 leaves it unchanged.
     */
    private static void updatePhonebookId( Activity activity, ContentValues cv )
    {
        boolean bPhoneIdSpecified = cv.getAsInteger( activity.getResources().getString( R.string.tc_user_phonebook_id )) > 0;

        if ( bPhoneIdSpecified )
        {
            int nIdFromBackup = cv.getAsInteger( activity.getResources().getString( R.string.tc_user_phonebook_id ));
            int nIdFromPhonebook = ContactsHelper.findContactId
                    ( cv.getAsString( activity.getResources().getString( R.string.tc_user_surname )),
                            cv.getAsString( activity.getResources().getString( R.string.tc_user_name )),
                            cv.getAsString( activity.getResources().getString( R.string.tc_user_tel_no )), activity );

            if ( nIdFromBackup != nIdFromPhonebook )
            {
                if ( nIdFromPhonebook != -1 )
                {
                    cv.remove( activity.getResources().getString( R.string.tc_user_phonebook_id ));
                    cv.put( activity.getResources().getString( R.string.tc_user_phonebook_id ), nIdFromPhonebook );
                }
                else
                {
                    int nNewId = ContactsHelper.insertContact
                            ( activity, cv.getAsString( activity.getResources().getString( R.string.tc_user_surname )),
                                    cv.getAsString( activity.getResources().getString( R.string.tc_user_name )),
                                    cv.getAsString( activity.getResources().getString( R.string.tc_user_tel_no )),
                                    cv.getAsString( activity.getResources().getString( R.string.tc_user_email )),
                                    cv.getAsString( activity.getResources().getString( R.string.tc_user_address )));

                    cv.put( activity.getResources().getString( R.string.tc_user_phonebook_id ), new Integer( nNewId ));
                }
            }
        }
    }
    ////////////////////////////  BACKUP HELPER FUNCTIONS
    ////////////////////////////////////////////////////////////////////
    public static void deleteUnsyncedUsers( Activity activity, ReservationDbHelper dbHelper )
    {
        // Removes the rows whose tc_rdb_id is still -1, the value resetRdbIds writes into all
        // rows.
        String          szTbl    = activity.getResources().getString( R.string.db_tbl_user );
        String          szColRdb = activity.getResources().getString( R.string.tc_rdb_id );
        String          szWhere  = activity.getResources().getString( R.string.tc_rdb_id ) + " = ?";
        String[]        szArgs   = { "-1" };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete( szTbl, szWhere, szArgs );
    }
}
