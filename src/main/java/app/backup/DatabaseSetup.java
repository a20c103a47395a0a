/*
 * Builds and seeds the app's SQLite schema, keeps a name/value configuration table, and relocates
 * the backup directory whose path is stored in that table. createDatabase walks the tables in a
 * fixed order. It probes each table with a one-row query and creates and seeds only the tables the
 * probe can't read. Ids returned by the servant, service and user inserts are kept in local arrays
 * and written into the later appointment and timeline sample rows, so the sections must run in
 * this order. The config getters and setters all address a row through the selection "name = ?"
 * with the parameter name as the only argument. The backup move reads the stored path, compares it
 * with a path built from the first external files directory, moves the old tree when the two
 * differ, and then writes the new path back.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

import app.reservation.ReservationHelper;

/**
 * This class creates the app's SQLite tables and reads and writes the name/value config table. Its
 * static helpers each open their own ReservationDbHelper, and the instance helpers use the stored
 * context.
 */
public class DatabaseSetup
{  private       Context      context     = null;
   private final boolean      initialized = false;
   
   /**
    * Keeps the context that getValue, setValue and createDatabase use for resource lookups and for
    * opening their own database helpers, so those methods need a non-null context.
    */
   public DatabaseSetup(Context ctx)
   {  this.context = ctx;
   }


   /**
    * Reports whether the config table can be read and holds at least one row. The query asks for
    * at most one name, so the count is 1 only when the table has a row. A missing table makes the
    * query throw, and the exception is swallowed; an existing but empty table gives a count of 0.
    * Both cases return false. The caller owns dbHelper, and this method leaves it open.
    */
   @SuppressWarnings("unused")
   private static boolean hasConfigTable(Context ctx, ReservationDbHelper dbHelper)
   {  String tblName  = ctx.getResources().getString(R.string.db_tbl_config);
      
      try {
         // Asking for a writable database also lets the helper open or create the database file
         // before the probe runs.
         SQLiteDatabase db     = dbHelper.getWritableDatabase();
         String[]       cols   = { ctx.getString(R.string.tc_cfg_param_name) };
         // SQLiteDatabase.query treats empty selection, group, having and order strings like null,
         // so the probe reads the table unfiltered and unsorted, and the empty argument array
         // binds nothing.
         String         sel    = "";
         String[]       selArgs= new String[] {  };
         String         groups = "";
         String         having = "";
         String         order  = "";
         String         limit  = "1";
         // The limit of 1 stops the read after the first row, so the check costs the same however
         // large the table grows.
         Cursor cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
         int count = cursor.getCount();
         cursor.close();
  
         if( count == 1 )
            return true;
      }
      catch( Exception ia ) { }
      
      // Reached when the table is empty or missing, or when the query fails for any other reason.
      return false;
   }

   /**
    * Reads every row of the config table into a ContentValues keyed by parameter name, with the
    * stored text as the value. It opens a new ReservationDbHelper and closes it before returning.
    * When the query fails or the table has no rows, the result is an empty ContentValues, not
    * null. Because the name column is the table's primary key, each name appears once.
    */
   @SuppressWarnings("unused")
   public static ContentValues loadConfig(Context context)
   {  ContentValues cValues = new ContentValues();
      boolean        success;
      SQLiteDatabase db       = null;
      String         tblName  = context.getResources().getString(R.string.db_tbl_config);
      ReservationDbHelper dbHelper = new ReservationDbHelper(context);
      Cursor         cursor   = null;
      // The projection uses literal column names, while the reads below look columns up by the
      // resource strings. Both must name the same columns, or getColumnIndex finds nothing and the
      // read inside the loop throws.
      String         colList[]= { "cfg_param_name", "cfg_param_value" };
  
      try {
         db =dbHelper.getWritableDatabase();
         // Passing null for selection, grouping, order and limit returns every row, in whatever
         // order SQLite produces them.
         cursor =db.query( tblName, colList, null,null, null,null,null,null );
         success = true;
      }
      catch( Exception ia ) { success = false; }
  
      // moveToFirst returns false on an empty result, which skips the loop and leaves cValues
      // empty.
      if( success && cursor!=null && cursor.moveToFirst() )
      {
         // Each row adds one entry. A value stored as SQL NULL is put as a null value under its
         // name, so a key can be present with no text.
         do
         {  cValues.put( cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_cfg_param_name) )) , 
                         cursor.getString( cursor.getColumnIndex( context.getResources().getString(R.string.tc_cfg_param_value))) );
         }
         while( cursor.moveToNext() );
      }
           
      // The cursor is null only when getWritableDatabase or query threw before assigning it.
      // Closing the cursor before the helper releases the query's resources first.
      if( cursor != null ) 
          cursor.close();
      
      dbHelper.close();
      
      return cValues;
   }  

   /**
    * Returns the stored text for one parameter name. It returns null when no row has that name,
    * when the row's value is NULL, or when opening or querying the database throws. For example,
    * after createDatabase has seeded the defaults, asking for the time-slot-size key returns "15".
    * A fresh helper is opened and closed on every call, so callers that loop over many keys pay
    * that cost each time.
    */
   @SuppressWarnings("unused")
   public static String getConfigValue(Context context,String param) 
   {   SQLiteDatabase   db         = null;
       ReservationDbHelper   dbHelper   = new ReservationDbHelper(context);
       ContentValues    cValues    = new ContentValues();
       boolean          success;
       Cursor           c          = null;
       String           value      = null;
       String[]         cols       = null;
       String[]         args       = null;
       String           sel        = "";
       String           groups     = null;
       String           having     = null;
       String           order      = null;
       String           limit      = null;
       String           tblName    = context.getResources().getString(R.string.db_tbl_config);
 
       // Both columns are selected, but only the value column is read back.
       cols    = new String[] { context.getResources().getString(R.string.tc_cfg_param_name), 
                                context.getResources().getString(R.string.tc_cfg_param_value) };
       args    = new String[] { param };
       // The name is bound through the "?" placeholder rather than pasted into the SQL, so quotes
       // or other SQL characters in param can't change the statement.
       sel     = context.getString(R.string.tc_cfg_param_name) + " = ?";

       try {
          db =dbHelper.getWritableDatabase();
          // The name column is the primary key, so at most one row can match even though no limit
          // is given.
          c =db.query( tblName, cols, sel,args, groups,having,order,limit );
          
          // Only the first row is read. With no match the cursor is empty and value stays null.
          if( c != null && c.moveToFirst()  ) 
              value = c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value))) ;
          
          success = true;
       }
       catch( Exception ia ) { success = false; }
    
       // c is still null here only when opening the database or running the query threw.
       if( c != null ) 
           c.close();
             
       dbHelper.close();
       
       return value;
   }

   /**
    * Moves a file, or a whole directory tree, from source to target. Directories are handled
    * depth-first: each child is moved to the same name under target, then the emptied source
    * directory is deleted. Plain files are moved with renameTo after any missing parent
    * directories are made. Every failed step throws a RuntimeException with no message. Whatever
    * was already moved stays in its new place and the rest stays at the old one. Both callers in
    * this class catch the exception and print it.
    */
   private static void moveTree( File source, File target )
   {  if( source.isDirectory() )
      {
         // The target directory itself is never created here; it appears when the first file below
         // it is moved and mkdirs builds its parents. A source holding only empty directories
         // therefore leaves no target directory at all.
         for( File child : source.listFiles() )
              moveTree( child, new File( target, child.getName() ) );
         
         // delete only succeeds on an empty directory, so it can work only after every child has
         // been moved out above.
         if( !source.delete() )
              throw new RuntimeException();
      }
      else
      {  if( !target.getParentFile().exists() && !target.getParentFile().mkdirs() )
             throw new RuntimeException();
          
         // renameTo reports failure by returning false rather than throwing, for example when the
         // move would cross into another file system. This check turns that result into an
         // exception.
         if( !source.renameTo( target ) )
              throw new RuntimeException();
      }
   }
   
   /**
    * Overwrites the value of an existing config row chosen by name, then closes its own helper.
    * Only an update is issued, so a name with no row creates nothing and the call returns without
    * any sign of it. Exceptions from opening or updating the database reach the caller.
    */
   public static void setConfigValue(Context context, String paramName,String paramValue)  
   {
       SQLiteDatabase   db         = null;
       ReservationDbHelper   dbHelper   = new ReservationDbHelper(context);
       ContentValues    cValues    = new ContentValues();
       String[]         args       = null;
       String           sel        = "";
       String           tblName    = context.getResources().getString(R.string.db_tbl_config);
       
       args     = new String[] { paramName };
       sel      = context.getString(R.string.tc_cfg_param_name) + " = ?";
       
       // The "" + prefix turns a null paramValue into the text "null" instead of storing SQL NULL.
       cValues.put(context.getString(R.string.tc_cfg_param_value), "" + paramValue);
       db = dbHelper.getWritableDatabase();

       // The count of changed rows isn't read. It is 0 for an unknown name and at most 1
       // otherwise, because the name is the primary key.
       db.update(tblName, cValues, sel, args);
       dbHelper.close();
   }  

   /**
    * Points the stored backup path at a directory named by the appSafSubDirName_prefix resource
    * under the first external files directory, and moves the old tree there when the stored path
    * differs. It opens and closes its own helper, and getConfigValue opens a second one for the
    * read. A failed move is only printed, and the new path is still written afterwards, so the
    * stored value can name a directory the move didn't fill.
    */
   @SuppressWarnings("unused")
   public static void moveBackupPath( Context context )
   {  boolean canDoIt;
 
      // getExternalFilesDirs can hold a null first entry when that storage isn't available.
      // Returning here, before any helper is opened, leaves the stored path unchanged.
      if( ContextCompat.getExternalFilesDirs(context, null)[0] == null )
          return;
      
      final String  cfgKey       = context.getString(R.string.app_cfg_param_bcp_path);
            String  existingTarget;
      
      ReservationDbHelper dbHelper =new ReservationDbHelper(context);
  
      ContentValues params    = new ContentValues();
      String        sel       = context.getString(R.string.tc_cfg_param_name) + " = ?";
      String[]      args      = new String[] { cfgKey };
      String        tblName   = context.getResources().getString(R.string.db_tbl_config);
      
      // hasConfigTable gives false for a missing or empty config table, so nothing is read or
      // written before createDatabase has seeded the table.
      if( !(canDoIt = hasConfigTable(context, dbHelper) )  )
      {  dbHelper.close();
         
         return;
      }
      
      existingTarget = getConfigValue( context, cfgKey );
      final String  newTarget    = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
      
      // A null stored value, from a missing row or a failed read, skips the move but still reaches
      // the update below, which changes nothing when the row is missing.
      if( existingTarget != null && !existingTarget.equals(newTarget) )
      {  // move the backup directory to the new location
         try { 
               File oldDir = new File( existingTarget );
               
               File newDir = new File( newTarget );
               
               // An old path that no longer exists is not a directory, so moveTree takes the file
               // branch; renameTo then fails and the exception lands in this catch.
               moveTree(oldDir, newDir);
               
             }
             catch(Exception ex)
             {  ex.printStackTrace();
             }
         
      }

      // The name column is set to the same key it is selected by, so in practice the update
      // changes only the value.
      params.clear();
      params.put(context.getString(R.string.tc_cfg_param_name),  cfgKey);
      params.put(context.getString(R.string.tc_cfg_param_value), newTarget);
      try {
         // Only an existing row is updated. Update errors are swallowed, leaving the old path
         // stored.
         dbHelper.getWritableDatabase().update(tblName, params, sel, args);
      }
      catch( Exception ia ) { }
      
      dbHelper.close();
   }

   /**
    * Does the same work as moveBackupPath, but with a helper that the caller supplies and still
    * owns. This method never closes it, so the caller can keep using it and is responsible for
    * closing it. The read of the old path still goes through getConfigValue, which opens and
    * closes a helper of its own.
    */
   public static void moveBackupPathWith( Context context, ReservationDbHelper dbHelper)
   {  boolean canDoIt;
  
      if( ContextCompat.getExternalFilesDirs(context, null)[0] == null )
          return;
      
      final String  cfgKey       = context.getString(R.string.app_cfg_param_bcp_path);
            String  existingTarget;
  
      ContentValues params    = new ContentValues();
      String        sel       = context.getString(R.string.tc_cfg_param_name) + " = ?";
      String[]      args      = new String[] { cfgKey };
      String        tblName   = context.getResources().getString(R.string.db_tbl_config);
      
      // Returns without touching the caller's helper when the config table is missing or empty.
      if( !(canDoIt = hasConfigTable(context, dbHelper)))
      {  return;
      }

      existingTarget = getConfigValue( context, cfgKey );
      final String  newTarget    = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
      if( newTarget == null )
          return;

      // The paths are compared as exact strings. A stored path that differs only by a trailing
      // separator or letter case therefore still triggers a move.
      if( existingTarget != null && !existingTarget.equals(newTarget) )
      {  // move the backup directory to the new location
         try { 
               File oldDir = new File( existingTarget );
               
               File newDir = new File( newTarget );
               
               moveTree(oldDir, newDir);
               
             }
             catch(Exception ex)
             {  ex.printStackTrace();
             }
         
      }

      params.clear();
      params.put(context.getString(R.string.tc_cfg_param_name),  cfgKey);
      params.put(context.getString(R.string.tc_cfg_param_value), newTarget);
      try {
         // Errors are swallowed here too. Because the helper isn't closed, its database stays open
         // for the caller.
         dbHelper.getWritableDatabase().update(tblName, params, sel, args);
      }
      catch( Exception ia ) { }
   }
   
  /**
   * Instance form of getConfigValue, built on the stored context, with the same results: the
   * stored text, or null for a missing name, a NULL value or any database error. createDatabase
   * calls it to read the freshly seeded show-hours and show-days settings through a helper
   * separate from its own.
   */
  public String getValue(String param)
  {   SQLiteDatabase   db         = null;
      ReservationDbHelper   dbHelper   = new ReservationDbHelper(context);
      ContentValues    cValues    = new ContentValues();
      boolean          success;
      Cursor           c          = null;
      String           value      = null;
      String[]         cols       = null;
      String[]         args       = null;
      String           sel        = "";
      String           groups     = null;
      String           having     = null;
      String           order      = null;
      String           limit      = null;
      String           tblName    = context.getResources().getString(R.string.db_tbl_config);

      cols    = new String[] { context.getResources().getString(R.string.tc_cfg_param_name), 
                               context.getResources().getString(R.string.tc_cfg_param_value) };
      args    = new String[] { param };
      sel     = context.getString(R.string.tc_cfg_param_name) + " = ?";

      try {
         db =dbHelper.getWritableDatabase();
         c =db.query( tblName, cols, sel,args, groups,having,order,limit );
         
         if( c != null && c.moveToFirst()  ) 
             value = c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value))) ;
         
         success = true;
      }
      catch( Exception ia ) { success = false; }
   
      if( c != null ) 
          c.close();
            
      dbHelper.close();
      
      return value;
  }

  /**
   * Instance form of setConfigValue. It updates only an existing row, stores a null value as the
   * text "null", and lets database exceptions reach the caller.
   */
  public void setValue(String paramName,String paramValue)  
  {
      SQLiteDatabase   db         = null;
      ReservationDbHelper   dbHelper   = new ReservationDbHelper(context);
      ContentValues    cValues    = new ContentValues();
      String[]         args       = null;
      String           sel        = "";
      String           tblName    = context.getResources().getString(R.string.db_tbl_config);
      
      args     = new String[] { paramName };
      sel      = context.getString(R.string.tc_cfg_param_name) + " = ?";
      
      cValues.put(context.getString(R.string.tc_cfg_param_value), "" + paramValue);
      db = dbHelper.getWritableDatabase();
      db.update(tblName, cValues, sel, args);
      dbHelper.close();
 }  
 
 
  // Creates every missing table and fills new tables with default settings and sample data
  public boolean createDatabase( String language )
   {
    // The language argument must not be null, because its length is checked once the config table
    // is created. One helper is shared by all the sections and closed near the end. Failed CREATE
    // statements are mostly swallowed. An insertOrThrow or a number parse outside any try block,
    // however, throws out of the method and skips the remaining tables, the cursor close and the
    // timestamp setup.
    Resources      res         = null;
    String         tblName     = null; 
    String         ddl         = null;

      res = context.getApplicationContext().getResources();
      ReservationDbHelper  dbHelper = new ReservationDbHelper(context);
      
      // Boxed constants for the ContentValues.put overload that takes an Integer.
      Integer           intZero        = 0;
      Integer           intOne         = 1;
      Cursor            cursor         = null;
      // Ids of the inserted rows, kept so later sections can link to them. grpId receives 15
      // servant ids, srvcId 4 service ids and cuId 7 user ids. A slot stays 0 when its table
      // already existed, so sample rows created later on a partly existing database point at id 0.
      long[]            grpId          = new long[20];
      long[]            srvcId         = new long[17];
      long[]            cuId           = new long[7];
      
      {  // 1. config table
       boolean           success  = false;
       SQLiteDatabase    db       = null;
       tblName = context.getResources().getString(R.string.db_tbl_config);
       
       // Unlike the later sections, this one decides through hasConfigTable, which needs a row. An
       // existing but empty config table therefore reaches CREATE TABLE; that statement fails,
       // success stays false and no defaults are inserted.
       if(!hasConfigTable(context, dbHelper))
       {  
          // The parameter name is the primary key, so each setting appears once. A second insert
          // of the same name makes insertOrThrow throw a constraint exception.
          ddl =   "CREATE TABLE " + 
                  tblName + 
                  "(" + 
                  (res.getString(R.string.tc_cfg_param_name)) + " TEXT PRIMARY KEY," +
                  (res.getString(R.string.tc_cfg_param_value)) + " TEXT " +
                  ")";

          try {
            db = dbHelper.getWritableDatabase();
            db.execSQL( ddl );

            success = true;
          } catch(Exception ia) { success=false; } 
          
          // The default rows below are inserted with insertOrThrow outside any try block, so a
          // single failed insert ends createDatabase with an exception.
          if( success )
          {     
            // Version, locale and locking are set on the database as a whole, not on this table
            // alone.
            db.setVersion(1);
            db.setLocale(Locale.getDefault());
            db.setLockingEnabled(true);

            ContentValues cValues = new ContentValues();
            // Section 10 later turns this list into enabled rows for Monday through Saturday and a
            // disabled row for Sunday.
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_show_days));
            cValues.put( res.getString(R.string.tc_cfg_param_value),"1,2,3,4,5,6");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_time_slot_size));
            cValues.put( res.getString(R.string.tc_cfg_param_value),"15");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_keep_days));
            cValues.put( res.getString(R.string.tc_cfg_param_value),"ALWAYS");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            // Only the hour part of the show-from and show-to settings is used when the day-period
            // rows are seeded: "10:00" gives 10 and "19:00" gives 19.
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_show_from_hour));
            cValues.put( res.getString(R.string.tc_cfg_param_value),"10:00");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_show_to_hour));
            cValues.put( res.getString(R.string.tc_cfg_param_value),"19:00");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_use_as_label));
            // The Integer is stored in a TEXT column. SQLite's text affinity converts it to its
            // decimal text, so getValue reads it back as a string.
            cValues.put( res.getString(R.string.tc_cfg_param_value),res.getInteger(R.integer.OPT_LABEL_USE_TITLE));
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            String defaultLanguage       = language;
            
            // Any language code shorter than two characters, including the empty string, is
            // replaced by "en".
            if( defaultLanguage.length()<2 )
            {  defaultLanguage ="en";
            }
            
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_language));
            cValues.put( res.getString(R.string.tc_cfg_param_value),defaultLanguage);
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            cValues.put( res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_sms_sign));
            cValues.put( res.getString(R.string.tc_cfg_param_value),"Android Application");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_calendar_layout_type) );
            // The "" + prefix turns the integer resource into text before it is stored.
            cValues.put(res.getString(R.string.tc_cfg_param_value), ""+res.getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY));
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
                
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.app_cfg_param_view_days)     );
            cValues.put(res.getString(R.string.tc_cfg_param_value),  "7"                                                   );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

               
            cValues.put(res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_lastSyncTs) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),"-1");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
       
            cValues.put(res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_dev1) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),"");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            cValues.put(res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.app_cfg_param_dev2) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),"");
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

               
            cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_useGsm) );
            // "Y" is stored when PhoneDialer reports either SMS or voice capability, and "N"
            // otherwise. The value is decided once, at creation, and this class doesn't refresh
            // it.
            cValues.put(res.getString(R.string.tc_cfg_param_value), ( PhoneDialer.isSmsCapable(context) || PhoneDialer.isVoiceCapable(context) ) ? "Y" : "N" );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

                
            {  ReservationHelper  dbrsv          = new ReservationHelper();
               // This is the same expression that moveBackupPath and moveBackupPathWith compare
               // against. Right after creation the stored path and the computed one are equal, so
               // no move happens.
               String             appsafabspath  = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
               
               cValues.clear();
               cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.app_cfg_param_bcp_path) );
               cValues.put(res.getString(R.string.tc_cfg_param_value),  appsafabspath                                   );
               db.insertOrThrow(tblName, null, cValues);
               cValues.clear();

               // The directory is made only if it isn't one already. mkdirs returns false on
               // failure rather than throwing, and its result isn't checked, so the path is stored
               // whether or not the directory exists.
               final File aSafDirFile =new File(appsafabspath);
               if( !aSafDirFile.isDirectory() )
               {  
                  try {  
                         aSafDirFile.mkdirs();
                      }
                  catch(Exception ia)
                  {                         
                  }
               }
            }               

               
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_rmdToneName)   );
            cValues.put(res.getString(R.string.tc_cfg_param_value), ""                                            );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
               
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_rmdToneUriStr)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value), ""                                            );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
               
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_rmdVolume)      );
            cValues.put(res.getString(R.string.tc_cfg_param_value), "5"                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
               
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_alertPeriodMs) );
            cValues.put(res.getString(R.string.tc_cfg_param_value), "15000"                                       );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
      
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_msgSimpleTemplate));
            cValues.put(res.getString(R.string.tc_cfg_param_value),  res.getString(R.string.msgText_simpleMessage_default));
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
      
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_msgExtTemplate));
            cValues.put(res.getString(R.string.tc_cfg_param_value),  res.getString(R.string.msgText_extendedMessage_default));
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
      
            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_msgRmdTemplate));
            cValues.put(res.getString(R.string.tc_cfg_param_value),  res.getString(R.string.msgText_reminder_default));
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            cValues.put(res.getString(R.string.tc_cfg_param_name),  res.getString(R.string.appCfg_adCnt_dpAct)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value), "0"                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_adCnt_mtvAct)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value), "0"                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            cValues.put(res.getString(R.string.tc_cfg_param_name),   res.getString(R.string.appCfg_defaultRsvDur) );
            cValues.put(res.getString(R.string.tc_cfg_param_value), "0"                                           );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_defaultRsvRmd)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   "-1"                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_defaultRsvSmsRmd)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   "-1"                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            // The currency symbol comes from the configured locale. An empty symbol, or a locale
            // without a country (which has no currency), falls back to the resource default unit.
            String unit ="";
            try { unit =Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol(); } catch(IllegalArgumentException ia) { }
            if( unit.isEmpty() )
            {  unit=res.getString(R.string.text_defaultPayUnit);
            }
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_paymentUnits)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   unit                                        );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   res.getString(R.string.msgText_autoConfirm_created)                  );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   res.getString(R.string.msgText_autoConfirm_cancelled)                   );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_autoSmsOnRsvCreated)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   "0"                                                 );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_autoSmsOnRsvCancelled) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   "0"                                                  );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_coName) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   ""                                           );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_coDescr) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   ""                                            );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_coTel) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   ""                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
            
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_coEma) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   ""                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
          
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_coLocLat) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   "0"                                            );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
          
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_coLocLng) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   "0"                                            );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
          
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_subDir) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   ""                                           );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
          
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_pass)  );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   ""                                          );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
          
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_orderNo) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   ""                                            );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();
          
            cValues.put(res.getString(R.string.tc_cfg_param_name),    res.getString(R.string.appCfg_webCal_labelType) );
            cValues.put(res.getString(R.string.tc_cfg_param_value),   res.getString(R.string.webCal_labelType_DEFAULT)              );
            db.insertOrThrow(tblName, null, cValues);
            cValues.clear();

          }
       }
      }       // 1. config table
              
              
      {  // 2. servant table
       boolean           objDoesExist    = false;
       SQLiteDatabase    db       		= null;
       final String[]    cols     		= { "_id" };
       final String      sel      		= "";
       final String[]    selArgs  		= new String[] {   };
       final String      groups   		= "";
       final String      having   		= "";
       final String      order    		= "";
       final String      limit    		= "1";
       tblName 							= context.getResources().getString(R.string.db_tbl_servant);
       ContentValues     cValues        = null;
       String            resStr         = null;
       
       // This section and the ones after it test for a table by querying one _id. Success means
       // the table exists even when it is empty. Any failure, most often a missing table, leads to
       // creating it.
       try {
         db = dbHelper.getWritableDatabase();
         cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
        
         objDoesExist = true;
       } catch(Exception ia) { objDoesExist=false; } 
         
       // Creation and seeding happen together, so sample rows are added only to a table created
       // during this call.
       if( !objDoesExist )
       {  
          // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are
          // deleted.
          ddl =   "CREATE TABLE " + 
                  tblName + 
                  "(" + 
                  "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                  res.getString(R.string.tc_servant_phonebook_id) + " INTEGER DEFAULT -1," +
                  res.getString(R.string.tc_servant_name) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_servant_surname) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_servant_tel_no) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_servant_email) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_servant_note) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_servant_is_default) + " INTEGER DEFAULT 0," +
                  res.getString(R.string.tc_servant_available) + " INTEGER DEFAULT 1," +
                  res.getString(R.string.tc_servant_const_id) + " INTEGER" + "," +
                  res.getString(R.string.tc_grp_list_position) + " INTEGER DEFAULT -1," +
                  res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" + 
                  " )";
          
          // A failed CREATE is ignored. The inserts below then fail in insertOrThrow and end
          // createDatabase with an exception.
          try {
            db = dbHelper.getWritableDatabase();
            db.execSQL( ddl );
          } catch( Exception ia) { } 
               
          db.setVersion(1);
          db.setLocale(Locale.getDefault());
          db.setLockingEnabled(true);
             
          // Fifteen servant rows follow. Each gets the same resource text as both name and note, a
          // constant id from an integer resource, and a list position from ServantDao.slotOrder at
          // indexes 1 to 15. Their row ids go into grpId[0] to grpId[14].
          cValues = new ContentValues();
          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp1_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT1_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[1]);
          grpId[0] = db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp2_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          // Only this second servant is flagged as the default; the others keep the column default
          // of 0.
          cValues.put(res.getString(R.string.tc_servant_is_default), intOne);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT2_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[2]);
          grpId[1] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp3_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT3_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[3]);
          grpId[2] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp4_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT4_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[4]);
          grpId[3] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp5_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT5_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[5]);
          grpId[4] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp6_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT6_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[6]);
          grpId[5] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp7_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT7_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[7]);
          grpId[6] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp8_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT8_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[8]);
          grpId[7] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp9_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT9_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[9]);
          grpId[8] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp10_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT10_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[10]);
          grpId[9] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp11_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT11_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[11]);
          grpId[10] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp12_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT12_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[12]);
          grpId[11] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp13_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT13_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[13]);
          grpId[12] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp14_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT14_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[14]);
          grpId[13] =db.insertOrThrow(tblName, null, cValues);

          cValues.clear();
          resStr = res.getString(R.string.test_cu_grp15_name);
          cValues.put(res.getString(R.string.tc_servant_name), resStr);
          cValues.put(res.getString(R.string.tc_servant_note), resStr);
          cValues.put(res.getString(R.string.tc_servant_const_id), res.getInteger(R.integer.SERVANT15_CONST_ID));
          cValues.put(res.getString(R.string.tc_grp_list_position), ServantDao.slotOrder[15]);
          grpId[14] = db.insertOrThrow(tblName, null, cValues);

       }
      }         // 2. servant table

      
      {  // 3. service
          boolean           objDoesExist    = false;
          SQLiteDatabase    db       = null;
          final String[]    cols     = new String[] { "_id" };
          final String      sel      = "";
          final String[]    selArgs  = new String[] {   };
          final String      groups   = "";
          final String      having   = "";
          final String      order    = "";
          final String      limit    = "1";
          tblName = context.getResources().getString(R.string.db_tbl_service);
          
          try {
            db = dbHelper.getWritableDatabase();
            cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
           
            objDoesExist = true;
          } catch(Exception ia) { objDoesExist=false; } 
            
          if( !objDoesExist )
          {  
             ddl =   "CREATE TABLE " + 
                     tblName + 
                     "(" + 
                     "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                     res.getString(R.string.tc_srvc_name) + " TEXT    DEFAULT ''" + "," +
                     res.getString(R.string.tc_srvc_note) + " TEXT    DEFAULT ''" + "," +
                     res.getString(R.string.tc_srvc_is_default) + " INTEGER DEFAULT  0," +
                     res.getString(R.string.tc_srvc_enabled) + " INTEGER DEFAULT  1," +
                     res.getString(R.string.tc_srvc_def_dur_mins) + " INTEGER DEFAULT -1," +
                     res.getString(R.string.tc_srvc_price) + " REAL DEFAULT 0.0" +
                     ")";
                     
             try {
                      db = dbHelper.getWritableDatabase();
                      db.execSQL( ddl );
             } catch(Exception ia) { } 
             
             db.setVersion(1);
            
             db.setLocale(Locale.getDefault());
            
             // The four sample services come from parallel resource arrays, so index nn in each
             // array describes the same service.
             ContentValues cValues = new ContentValues();
             int[]  nameId    =new int[]{ R.string.test_srvc3_name,    R.string.test_srvc4_name,     R.string.test_srvc5_name,   R.string.test_srvc6_name };
             int[]  descrId   =new int[]{ R.string.test_srvc3_descr,   R.string.test_srvc4_descr,    R.string.test_srvc5_descr,  R.string.test_srvc6_descr };
             int[]  priceId   =new int[]{ R.string.test_srvc3_price,   R.string.test_srvc4_price,    R.string.test_srvc5_price,  R.string.test_srvc6_price };
             int[]  durId     =new int[]{ R.string.test_srvc3_dur_mins,R.string.test_srvc4_dur_mins, R.string.test_srvc5_dur_mins,  R.string.test_srvc6_dur_mins };
             
             for(int nn=0; nn<nameId.length; nn++ )
             {
              cValues.clear();
              cValues.put( res.getString(R.string.tc_srvc_name),  res.getString( nameId[nn]) );
              cValues.put( res.getString(R.string.tc_srvc_note),  res.getString( descrId[nn]) );
              // Only the first service, index 0, is flagged as the default.
              if( nn==0 )
              {  cValues.put( res.getString(R.string.tc_srvc_is_default),  intOne);
              }
              else
              {  cValues.put( res.getString(R.string.tc_srvc_is_default),  intZero);
              }
              // Price and duration are stored as text resources and parsed here. A non-numeric
              // value throws NumberFormatException outside any try block and ends createDatabase.
              cValues.put( res.getString(R.string.tc_srvc_price),      Double.parseDouble( res.getString( priceId[nn]) ) );
              cValues.put( res.getString(R.string.tc_srvc_def_dur_mins), Integer.parseInt( res.getString( durId[nn]) ) );
              // Service ids fill srvcId[0] to srvcId[3]; the array has 17 slots, but only these
              // four are written.
              srvcId[nn] = db.insertOrThrow(tblName, null, cValues);
             }
          }
      }            // 3. service table
      
      
      {  // 4. user/customer table
         boolean           objDoesExist    = false;
         SQLiteDatabase    db       = null;
         final String[]    cols     = new String[] { "_id" };
         final String      sel      = "";
         final String[]    selArgs  = new String[] {   };
         final String      groups   = "";
         final String      having   = "";
         final String      order    = "";
         final String      limit    = "1";
         tblName = context.getResources().getString(R.string.db_tbl_user);
         
         try {
           db = dbHelper.getWritableDatabase();
           cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
          
           objDoesExist = true;
         } catch(Exception ia) { objDoesExist=false; } 
           
         if( !objDoesExist )
         {  
            ddl =   "CREATE TABLE " + 
                    tblName + 
                    "(" + 
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                    res.getString(R.string.tc_user_group_id) + " INTEGER" + "," +
                    res.getString(R.string.tc_user_phonebook_id) + " INTEGER" + "," +
                    res.getString(R.string.tc_user_name) + " TEXT" + "," +
                    res.getString(R.string.tc_user_surname) + " TEXT" + ", " +
                    res.getString(R.string.tc_user_tel_no) + " TEXT" + ", " +
                    res.getString(R.string.tc_user_email)  + " TEXT" + "," +
                    res.getString(R.string.tc_user_address) + " TEXT DEFAULT ''" + "," +
                    res.getString(R.string.tc_user_note)  + " TEXT" + "," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" + 
                    " )";
                    
            try {
                     db = dbHelper.getWritableDatabase();
                     db.execSQL( ddl );
            } catch(Exception ia) { } 

            db.setVersion(1);
            db.setLocale(Locale.getDefault());
            db.setLockingEnabled(true);
               
            ContentValues cValues = new ContentValues();
               
            cValues.clear();
            // Each sample user is linked to a servant through grpId. Users 1 to 7 get grpId[0],
            // [2], [3], [6], [1], [10] and [12], which are zero when the servant table already
            // existed.
            cValues.put( res.getString(R.string.tc_user_group_id),     grpId[0]      );
            cValues.put( res.getString(R.string.tc_user_phonebook_id), -1);
            cValues.put( res.getString(R.string.tc_user_name),         res.getString(R.string.test_customer1_surname));
            cValues.put( res.getString(R.string.tc_user_surname),      res.getString(R.string.test_customer1_name));
            cValues.put( res.getString(R.string.tc_user_tel_no),       "+41601601601");
            cValues.put( res.getString(R.string.tc_user_email),        "ema@ema1.com");
            // Addresses are the text_address resource followed by "_1" to "_7", so each sample row
            // has a distinct address.
            cValues.put( res.getString(R.string.tc_user_address),      (res.getString(R.string.text_address)+"_1"));
            cValues.put( res.getString(R.string.tc_user_note),         res.getString(R.string.test_customer1_note));
            // User ids fill cuId[0] to cuId[6], in insertion order, for the appointment and
            // timeline rows below.
            cuId[0] =db.insertOrThrow(tblName, null, cValues);
              
            cValues.clear();
            cValues.put( res.getString(R.string.tc_user_group_id),     grpId[2]      );
            cValues.put( res.getString(R.string.tc_user_phonebook_id), -1);
            cValues.put( res.getString(R.string.tc_user_name),         res.getString(R.string.test_customer2_surname));
            cValues.put( res.getString(R.string.tc_user_surname),      res.getString(R.string.test_customer2_name));
            cValues.put( res.getString(R.string.tc_user_tel_no),       "+42602602602");
            cValues.put( res.getString(R.string.tc_user_email),        "ema@ema2.com");
            cValues.put( res.getString(R.string.tc_user_address),      (res.getString(R.string.text_address)+"_2"));
            cValues.put( res.getString(R.string.tc_user_note),         res.getString(R.string.test_customer2_note));
            cuId[1] =db.insertOrThrow(tblName, null, cValues);
               
            cValues.clear();
            cValues.put( res.getString(R.string.tc_user_group_id),     grpId[3]      );
            cValues.put( res.getString(R.string.tc_user_phonebook_id), -1);
            cValues.put( res.getString(R.string.tc_user_name),         res.getString(R.string.test_customer3_surname));
            cValues.put( res.getString(R.string.tc_user_surname),      res.getString(R.string.test_customer3_name));
            cValues.put( res.getString(R.string.tc_user_tel_no),       "+43603603603");
            cValues.put( res.getString(R.string.tc_user_email),        "ema@ema3.com");
            cValues.put( res.getString(R.string.tc_user_address),      (res.getString(R.string.text_address)+"_3"));
            cValues.put( res.getString(R.string.tc_user_note),         res.getString(R.string.test_customer3_note));
            cuId[2] =db.insertOrThrow(tblName, null, cValues);
               
            cValues.clear();
            cValues.put( res.getString(R.string.tc_user_group_id),     grpId[6]      );
            cValues.put( res.getString(R.string.tc_user_phonebook_id), -1);
            cValues.put( res.getString(R.string.tc_user_name),         res.getString(R.string.test_customer4_surname));
            cValues.put( res.getString(R.string.tc_user_surname),      res.getString(R.string.test_customer4_name));
            cValues.put( res.getString(R.string.tc_user_tel_no),       "+44604604604");
            cValues.put( res.getString(R.string.tc_user_email),        "ema@ema4.com");
            cValues.put( res.getString(R.string.tc_user_address),      (res.getString(R.string.text_address)+"_4"));
            cValues.put( res.getString(R.string.tc_user_note),         res.getString(R.string.test_customer4_note));
            cuId[3] =db.insertOrThrow(tblName, null, cValues);
              
               
            cValues.clear();
            cValues.put( res.getString(R.string.tc_user_group_id),     grpId[1]      );
            cValues.put( res.getString(R.string.tc_user_phonebook_id), -1);
            cValues.put( res.getString(R.string.tc_user_name),         res.getString(R.string.test_customer5_surname));
            cValues.put( res.getString(R.string.tc_user_surname),      res.getString(R.string.test_customer5_name));
            cValues.put( res.getString(R.string.tc_user_tel_no),       "+45605605605");
            cValues.put( res.getString(R.string.tc_user_email),        "ema@ema5.com");
            cValues.put( res.getString(R.string.tc_user_address),      (res.getString(R.string.text_address)+"_5"));
            cValues.put( res.getString(R.string.tc_user_note),         res.getString(R.string.test_customer5_note));
            cuId[4] =db.insertOrThrow(tblName, null, cValues);
               
            cValues.clear();
            cValues.put( res.getString(R.string.tc_user_group_id),     grpId[10]      );
            cValues.put( res.getString(R.string.tc_user_phonebook_id), -1);
            cValues.put( res.getString(R.string.tc_user_name),         res.getString(R.string.test_customer6_surname));
            cValues.put( res.getString(R.string.tc_user_surname),      res.getString(R.string.test_customer6_name));
            cValues.put( res.getString(R.string.tc_user_tel_no),       "+46606606606");
            cValues.put( res.getString(R.string.tc_user_email),        "ema@ema6.com");
            cValues.put( res.getString(R.string.tc_user_address),      (res.getString(R.string.text_address)+"_6"));
            cValues.put( res.getString(R.string.tc_user_note),         res.getString(R.string.test_customer6_note));
            cuId[5] =db.insertOrThrow(tblName, null, cValues);
               
            cValues.clear();
            cValues.put( res.getString(R.string.tc_user_group_id),     grpId[12]      );
            cValues.put( res.getString(R.string.tc_user_phonebook_id), -1);
            cValues.put( res.getString(R.string.tc_user_name),         res.getString(R.string.test_customer7_surname));
            cValues.put( res.getString(R.string.tc_user_surname),      res.getString(R.string.test_customer7_name));
            cValues.put( res.getString(R.string.tc_user_tel_no),       "+47607607607");
            cValues.put( res.getString(R.string.tc_user_email),        "ema@ema7.com");
            cValues.put( res.getString(R.string.tc_user_address),      (res.getString(R.string.text_address)+"_7"));
            cValues.put( res.getString(R.string.tc_user_note),         res.getString(R.string.test_customer7_note));
            cuId[6] =db.insertOrThrow(tblName, null, cValues);
         }  
      }          // 4. user table
      
      {  // customer photo table
         boolean           objDoesExist    = false;
         SQLiteDatabase    db       = null;
         final String[]    cols     = new String[] { "_id" };
         final String      sel      = "";
         final String[]    selArgs  = new String[] {   };
         final String      groups   = "";
         final String      having   = "";
         final String      order    = "";
         final String      limit    = "1";
         tblName = context.getResources().getString(R.string.db_tbl_cuphoto);
         
         try {
           db = dbHelper.getWritableDatabase();
           cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
          
           objDoesExist = true;
         } catch(Exception ia) { objDoesExist=false; } 
           
         // The customer photo table is created empty, and a failed CREATE is ignored.
         if( !objDoesExist )   
         {  
            ddl =   "CREATE TABLE " + 
                    tblName + 
                    "(" + 
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                    res.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1" + "," +
                    res.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT ''" + "," +
                    res.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT ''" + "," +
                    res.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT ''" + "," +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" +
                    " )";
            
            try {
                    db = dbHelper.getWritableDatabase();
                    db.execSQL( ddl );
            } catch( Exception ia) {} 
         }

      }
       
      {  // 5. appointment
       boolean           objDoesExist    = false;
       SQLiteDatabase    db       = null;
       final String[]    cols     = new String[] { "_id" };
       final String      sel      = "";
       final String[]    selArgs  = new String[] {   };
       final String      groups   = "";
       final String      having   = "";
       final String      order    = "";
       final String      limit    = "1";
       tblName = context.getResources().getString(R.string.db_tbl_appointment);
       
       try {
         db = dbHelper.getWritableDatabase();
         cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
        
         objDoesExist = true;
       } catch(Exception ia) { objDoesExist=false; } 
         
       if( !objDoesExist )
       {  
          // Repeat mode and state take their defaults from integer resources. Every appointment
          // row after the first omits the repeat mode, so those rows get this default.
          ddl =   "CREATE TABLE " + 
                  tblName + 
                  "(" + 
                  "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                  res.getString(R.string.tc_rsv_repeat_mode) + " INTEGER DEFAULT " + res.getInteger(R.integer.DONT_REPEAT_CONST_ID) + "," +
                  res.getString(R.string.tc_rsv_seq_id) + " INTEGER DEFAULT -1" + "," +
                  res.getString(R.string.tc_rsv_seq_to_date) + " DATE DEFAULT 'NULL'" + "," +
                  res.getString(R.string.tc_rsv_year) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_month) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_day) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_hour) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_minute) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_end_hour) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_end_minute) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_duration) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_user_id) + " INTEGER" + "," +
                  res.getString(R.string.tc_rsv_state) + " INTEGER DEFAULT " + res.getInteger(R.integer.APPOINTMENT_STATE_OK) + "," +
                  res.getString(R.string.tc_rsv_title) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_rsv_note) + " TEXT" + "," +
                  res.getString(R.string.tc_rsv_grp_id) + " INTEGER" + "," +
                  res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" + "," +
                  res.getString(R.string.tc_reminder_minutes) + " INTEGER DEFAULT -1" + "," +
                  res.getString(R.string.tc_reminder_mode) + " INTEGER DEFAULT -1" + "," +
                  res.getString(R.string.tc_sms_reminder_mode) + " INTEGER DEFAULT -1" + "," +
                  res.getString(R.string.tc_rsv_progress_note) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_rsv_srvcs) + " TEXT DEFAULT ''" + "," +
                  res.getString(R.string.tc_rsv_rtc_start_ts) + " DATE DEFAULT 0" + "," +
                  res.getString(R.string.tc_rsv_rtc_duration_ms) + " DATE DEFAULT 0"  +
                  ")";
                  
          try {
                db = dbHelper.getWritableDatabase();
                db.execSQL( ddl );
                       
          } catch(Exception ia) { } 

          ContentValues   cValues = new ContentValues();
          Calendar        calendar= Calendar.getInstance();
          // title counter keeps running over all generated days
          int cntr=0;
          
          // Covers three consecutive days starting today; the calendar moves one day ahead after
          // each pass. Calendar.add carries over month and year, so starting on the last day of a
          // month yields that day and then the 1st and 2nd of the next month.
          for( int ncc=0; ncc<3; ncc++, calendar.add(Calendar.DAY_OF_MONTH, 1) )
          {  
             db.setVersion(1);
            
             db.setLocale(Locale.getDefault());
             db.setLockingEnabled(true);
            
             /*************   service pay   **********************************/
             String pvl        = ""+srvcId[0]+":"+0;
             // Each day gets eight appointments, 24 in all.
             cValues.clear();
             cValues.put(res.getString(R.string.tc_rsv_repeat_mode),   res.getInteger(R.integer.DONT_REPEAT_CONST_ID));
             cValues.put(res.getString(R.string.tc_rsv_seq_to_date),   "2013-07-01");
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             // Calendar.MONTH is zero-based (January is 0), so the stored month follows that
             // numbering.
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             // Hours shift with the day index: day 0 uses hours 10, 11 and 12, day 1 uses 11, 12
             // and 13, and day 2 uses 12, 13 and 14.
             cValues.put(res.getString(R.string.tc_rsv_hour),          10+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        15);
             cValues.put(res.getString(R.string.tc_rsv_duration),      15);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[0]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
             // cntr++ yields 0 for the very first appointment and keeps counting across days, so
             // titles run from text_Title plus "0" to text_Title plus "23".
             cValues.put(res.getString(R.string.tc_rsv_title),         res.getString(R.string.text_Title)+((cntr++)));
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment1_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[8]      );
             cValues.put(res.getString(R.string.tc_rsv_srvcs),         pvl       );
             // pvl is a comma-separated list of service id and number pairs joined by a colon.
             // With srvcId holding 1, 2, 3 and 4, the first three rows of each day get "1:0",
             // ",2:0,3:3" and ",3:3,4:0"; the second and third strings begin with a comma and the
             // first does not.
             db.insertOrThrow(tblName, null, cValues);
             
             pvl        = ","+srvcId[1]+":"+0    +","+srvcId[2]+":"+3;
             cValues.clear();
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             cValues.put(res.getString(R.string.tc_rsv_hour),          10+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        30);
             cValues.put(res.getString(R.string.tc_rsv_duration),      15);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[6]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
             
             cValues.put(res.getString(R.string.tc_rsv_title),         ""+res.getString(R.string.text_Title)+((cntr++)) );
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment2_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[0]      );
             cValues.put(res.getString(R.string.tc_rsv_srvcs),         pvl       );
             db.insertOrThrow(tblName, null, cValues);
             
             pvl        = ","+srvcId[2]+":"+3     +","+srvcId[3]+":"+0;
             cValues.clear();
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             cValues.put(res.getString(R.string.tc_rsv_hour),          10+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        45);
             cValues.put(res.getString(R.string.tc_rsv_duration),      15);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[2]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
             cValues.put(res.getString(R.string.tc_rsv_title),         ""+res.getString(R.string.text_Title)+((cntr++)));
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment3_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[3]      );
             cValues.put(res.getString(R.string.tc_rsv_srvcs),         pvl       );
             db.insertOrThrow(tblName, null, cValues);
             
             // From this row on, the services column is omitted, so it takes its default empty
             // text.
             cValues.clear();
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             cValues.put(res.getString(R.string.tc_rsv_hour),          11+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        0);
             cValues.put(res.getString(R.string.tc_rsv_duration),      30);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[1]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
             cValues.put(res.getString(R.string.tc_rsv_title),         ""+res.getString(R.string.text_Title)+((cntr++)));
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment4_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[2]      );
             db.insertOrThrow(tblName, null, cValues);
             
             cValues.clear();
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             cValues.put(res.getString(R.string.tc_rsv_hour),          11+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        30);
             cValues.put(res.getString(R.string.tc_rsv_duration),      15);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[3]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
             cValues.put(res.getString(R.string.tc_rsv_title),         ""+res.getString(R.string.text_Title)+((cntr++)));
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment5_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[6]      );
             db.insertOrThrow(tblName, null, cValues);
             
             cValues.clear();
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             cValues.put(res.getString(R.string.tc_rsv_hour),          11+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        45);
             cValues.put(res.getString(R.string.tc_rsv_duration),      15);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[4]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
             cValues.put(res.getString(R.string.tc_rsv_title),         ""+res.getString(R.string.text_Title)+((cntr++)));
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment6_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[1]      );
             db.insertOrThrow(tblName, null, cValues);
             
                            
             cValues.clear();
             
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             cValues.put(res.getString(R.string.tc_rsv_hour),          12+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        0);
               
             cValues.put(res.getString(R.string.tc_rsv_duration),      15);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[5]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
             cValues.put(res.getString(R.string.tc_rsv_title),         ""+res.getString(R.string.text_Title)+((cntr++))         );
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment7_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[10]      );
             db.insertOrThrow(tblName, null, cValues);

             cValues.clear();
             cValues.put(res.getString(R.string.tc_rsv_year),          calendar.get(Calendar.YEAR));
             cValues.put(res.getString(R.string.tc_rsv_month),         calendar.get(Calendar.MONTH));
             cValues.put(res.getString(R.string.tc_rsv_day),           calendar.get(Calendar.DAY_OF_MONTH));
             cValues.put(res.getString(R.string.tc_rsv_hour),          12+ncc);
             cValues.put(res.getString(R.string.tc_rsv_minute),        15);
             cValues.put(res.getString(R.string.tc_rsv_duration),      15);
             cValues.put(res.getString(R.string.tc_rsv_user_id),       cuId[6]);
             cValues.put(res.getString(R.string.tc_rsv_state),         res.getInteger(R.integer.APPOINTMENT_STATE_OK));
               
             cValues.put(res.getString(R.string.tc_rsv_title),         ""+res.getString(R.string.text_Title)+((cntr++)) );
             cValues.put(res.getString(R.string.tc_rsv_note),          res.getString(R.string.test_appointment8_note));
             cValues.put(res.getString(R.string.tc_rsv_grp_id),        grpId[12]      );
             db.insertOrThrow(tblName, null, cValues);
          } 
          // The sample rows give a start and a duration; their end time follows from the two.
          String endMins = "(" + res.getString(R.string.tc_rsv_hour) + "*60+" + res.getString(R.string.tc_rsv_minute) + "+" + res.getString(R.string.tc_rsv_duration) + ")";
          // The UPDATE has no WHERE clause, but the table was created just above, so it touches
          // only the 24 sample rows. Example: hour 10, minute 45 and duration 15 give 660 minutes,
          // so end_hour becomes 11 and end_minute becomes 0 through integer division and
          // remainder.
          db.execSQL("UPDATE " + tblName + " SET " + res.getString(R.string.tc_rsv_end_hour) + " = " + endMins + "/60, "
                  + res.getString(R.string.tc_rsv_end_minute) + " = " + endMins + "%60");
       }
       
      }         // 5. appointment table
       
      {  // 6. to do table
         boolean           objDoesExist   = false;
         SQLiteDatabase    db             = null;
         final String[]    cols           = new String[] { "_id" };
         final String      sel            = "";
         final String[]    selArgs        = new String[] {   };
         final String      groups         = "";
         final String      having         = "";
         final String      order          = "";
         final String      limit          = "1";
         tblName                          = context.getResources().getString(R.string.db_tbl_todotask);
          
         try {
           db = dbHelper.getWritableDatabase();
           cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
          
           objDoesExist = true;
         } catch(Exception ia) { objDoesExist=false; } 
           
         if( !objDoesExist )
         {  
            ddl =   "CREATE TABLE " + 
                    tblName + 
                    "(" + 
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                    res.getString(R.string.tc_todotask_due_ts) + " DATE DEFAULT -1" + "," +
                    res.getString(R.string.tc_todotask_rsv_id) + " INTEGER DEFAULT -1" + "," +
                    res.getString(R.string.tc_todotask_subitem_id) + " INTEGER DEFAULT -1" + "," +
                    res.getString(R.string.tc_todotask_subitem_type) + " INTEGER DEFAULT -1" + "," +
                    res.getString(R.string.tc_todotask_done) + " INTEGER DEFAULT 0" + "," +
                    res.getString(R.string.tc_todotask_done_ts) + " DATE DEFAULT -1" + "," +
                    res.getString(R.string.tc_todotask_title) + " TEXT DEFAULT ''" + "," +
                    res.getString(R.string.tc_todotask_desc) + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_todotask_progress) + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_create_ts) + " DATE DEFAULT -1" + ","        +
                    res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" + ", "        +
                    res.getString(R.string.tc_todotask_reminder_mode) + " INTEGER DEFAULT -1" +
                    " )";
                  
            try {
                  db = dbHelper.getWritableDatabase();
                  db.execSQL( ddl );
            } catch(Exception ia) { } 

            // The tasks are due today from 07:00 in 15-minute steps: 07:00, 07:15, 07:30, 07:45
            // and 08:00. Only the seconds are zeroed, so the milliseconds keep the current clock's
            // value.
            Calendar td   = Calendar.getInstance();
            td.set( Calendar.SECOND,      0);
            td.set( Calendar.HOUR_OF_DAY, 7);
            td.set( Calendar.MINUTE,      0);
            
            ContentValues cValues = new ContentValues();
            
            for(int nn = 0; nn< 5; nn++ )
            {  cValues.clear();
               // The due time is stored as epoch milliseconds in a DATE column; SQLite keeps the
               // number as it is.
               cValues.put( res.getString(R.string.tc_todotask_due_ts),  td.getTimeInMillis());
               // Only the fourth task, titled with "-4", starts out marked as done.
               if( nn == 3 )
               {  cValues.put( res.getString(R.string.tc_todotask_done),  intOne);
               }
               else
               {  cValues.put( res.getString(R.string.tc_todotask_done),  intZero);
               }
               // Titles are the text_Task resource, a dash and 1 to 5.
               cValues.put( res.getString(R.string.tc_todotask_title),  ""+res.getString(R.string.text_Task)+"-"+(nn+1));
               
               db.insertOrThrow(tblName, null, cValues);
               
               td.add( Calendar.MINUTE, 15 );
            }
         }
      }          // 6. to do table
       
      {  // 7. history table
         boolean           objDoesExist   = false;
         SQLiteDatabase    db             = null;
         final String[]    cols           = new String[] { "_id" };
         final String      sel            = "";
         final String[]    selArgs        = new String[] {   };
         final String      groups         = "";
         final String      having         = "";
         final String      order          = "";
         final String      limit          = "1";
         tblName                          = context.getResources().getString(R.string.db_tbl_history);
          
         try {
           db                 = dbHelper.getWritableDatabase();
           cursor             = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
          
           objDoesExist       = true;
         } catch(Exception ia) { objDoesExist=false; } 
           
         if( !objDoesExist )
         {  
            // The history table is created without any seed rows.
            ddl =   "CREATE TABLE " + 
                    tblName + 
                    "(" + 
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                    res.getString(R.string.tc_hist_complete_ts) + " DATE DEFAULT -1" + "," +
                    res.getString(R.string.tc_hist_title) + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_td_due_ts) + " DATE DEFAULT -1" + ","        +
                    res.getString(R.string.tc_hist_rsv_grp_name) + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_rsv_from_ts) + " DATE DEFAULT -1" + ","        +
                    res.getString(R.string.tc_hist_rsv_to_ts) + " DATE DEFAULT -1" + ","        +
                    res.getString(R.string.tc_hist_rsv_dur) + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_desc) + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_progress) + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_closing_comment)   + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_rsv_participants_text)   + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_rsv_services_text)   + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_rsv_paymentTotal)   + "  REAL DEFAULT 0.0" + "," +
                    res.getString(R.string.tc_hist_rsv_paymentDiscount)   + "  REAL DEFAULT 0.0" + "," +
                    res.getString(R.string.tc_hist_rsv_paymentAdvance)   + "  REAL DEFAULT 0.0" + "," +
                    res.getString(R.string.tc_hist_rsv_paymentDeposit)   + "  REAL DEFAULT 0.0" + "," +
                    res.getString(R.string.tc_hist_rsv_paymentUnit)   + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_rsv_employee_text)   + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_rsv_resource_text)   + " TEXT DEFAULT ''" + ","        +
                    res.getString(R.string.tc_hist_rsv_adults_cnt)   + " INTEGER DEFAULT 0" + ","        +
                    res.getString(R.string.tc_hist_rsv_children_cnt)   + " INTEGER DEFAULT 0" + ","        +
                    res.getString(R.string.tc_hist_rsv_loc_lat)       + " REAL DEFAULT -1.0" + ","        +
                    res.getString(R.string.tc_hist_rsv_loc_lon)       + " REAL DEFAULT -1.0" + ","        +
                    res.getString(R.string.tc_hist_rsv_id)+ " INTEGER DEFAULT 0" +
                    " )";
                  
            // Any CREATE failure is swallowed; the local assignments in the catch have no effect
            // outside this block.
            try {
                  db = dbHelper.getWritableDatabase();
                  db.execSQL( ddl );
            } catch(Exception ia) { objDoesExist=false; ia.toString(); } 

            ContentValues  cValues     = new ContentValues();
            Calendar       calendar    = Calendar.getInstance();
         }
      }          // 7. history table
          
      //  8. service history 
      tblName                          = res.getString(R.string.tbl_history_rsv_service);
      {     boolean           objDoesExist   = false;
            SQLiteDatabase    db             = null;
            final String[]    cols           = new String[] { "_id" };
            final String      sel            = "";
            final String[]    selArgs        = new String[] {   };
            final String      groups         = "";
            final String      having         = "";
            final String      order          = "";
            final String      limit          = "1";
            tblName                          = res.getString(R.string.tbl_history_rsv_service);
             
            try {
              db = dbHelper.getWritableDatabase();
              cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
             
              objDoesExist = true;
            } catch(Exception ia) { objDoesExist=false; } 
              
            if( !objDoesExist )
            {  
               // The service history table is created empty; its existence check and creation
               // follow the same pattern as the tables above.
               ddl =   "CREATE TABLE " + 
                       tblName + 
                       "( _id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                       res.getString(R.string.tc_hrs_hist_id) + "  INTEGER DEFAULT 0" + "," +
                       res.getString(R.string.tc_hrs_srvc_id) + "  INTEGER DEFAULT 0" + "," +
                       res.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT ''" + "," +
                       res.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0" + "," +
                       res.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0" + 
                       " )";
                     
               try {
                     db = dbHelper.getWritableDatabase();
                     db.execSQL( ddl );
               } catch(Exception ia) { objDoesExist=false; ia.toString(); } 
            }
      }                // 8. service history table

      //  9. cu history rsv
      tblName                          = res.getString(R.string.tbl_history_cu_rsv);
      {     boolean           objDoesExist   = false;
            SQLiteDatabase    db             = null;
            final String[]    cols           = new String[] { "_id" };
            final String      sel            = "";
            final String[]    selArgs        = new String[] {   };
            final String      groups         = "";
            final String      having         = "";
            final String      order          = "";
            final String      limit          = "1";
            tblName                          = res.getString(R.string.tbl_history_cu_rsv);
             
            try {
              db = dbHelper.getWritableDatabase();
              cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
             
              objDoesExist = true;
            } catch(Exception ia) { objDoesExist=false; } 
              
            if( !objDoesExist )
            {  
                   // The customer history table is also created empty, and a failed CREATE leaves
                   // no trace.
                   ddl =   "CREATE TABLE " + 
                           tblName + 
                           "( _id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                           res.getString(R.string.tc_hcur_hist_id) + "  INTEGER DEFAULT 0" + "," +
                           res.getString(R.string.tc_hcur_cu_id) + "  INTEGER DEFAULT 0" + "," +
                           res.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT ''" +
                           " )";
                     
                 try {
                       db = dbHelper.getWritableDatabase();
                       db.execSQL( ddl );
                 } catch(Exception ia) { objDoesExist=false; ia.toString(); } 
            }
      }                // 9. cu history table

      
      //  10. day periods 
      tblName                          = res.getString(R.string.tbl_cb_day_periods);
      {     boolean           objDoesExist   = false;
            SQLiteDatabase    db             = null;
            final String[]    cols           = new String[] { "_id" };
            final String      sel            = "";
            final String[]    selArgs        = new String[] {   };
            final String      groups         = "";
            final String      having         = "";
            final String      order          = "";
            final String      limit          = "1";
            tblName                          = res.getString(R.string.tbl_cb_day_periods);
             
            try {
              db = dbHelper.getWritableDatabase();
              cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
             
              objDoesExist = true;
            } catch(Exception ia) { objDoesExist=false; } 
              
            if( !objDoesExist )
            {  
                   // The DDL defaults of 10 and 18 hours apply only to rows inserted later without
                   // those columns; the seed rows below set the hours from the config.
                   ddl =   "CREATE TABLE " + 
                           tblName + 
                           "(" + 
                           "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                           res.getString(R.string.tc_dp_calendar_day) + " INTEGER DEFAULT  0" + "," +
                           res.getString(R.string.tc_dp_day_enabled) + " INTEGER DEFAULT  1" + "," +
                           res.getString(R.string.tc_dp_from_hour24) + " INTEGER DEFAULT  10" + "," +
                           res.getString(R.string.tc_dp_from_mins) + " INTEGER DEFAULT  0" + "," +
                           res.getString(R.string.tc_dp_to_hour24) + " INTEGER DEFAULT  18" + "," +
                           res.getString(R.string.tc_dp_to_mins) + " INTEGER DEFAULT  0" +
                           " )";
                 // Creation and seeding sit in one try block. An exception at any point, such as a
                 // missing show-days value or a non-numeric day, is swallowed and leaves the table
                 // with whatever rows were inserted before it.
                 try {
                       db = dbHelper.getWritableDatabase();
                       db.execSQL( ddl );
                       
                       db.setVersion(1);
                       db.setLocale(Locale.getDefault());
                       
                       int from_hour=0;
                       try {
                       // getValue opens its own helper, so this read works while the shared helper
                       // is still open. Example: "10:00" split on ':' gives "10", which parses to
                       // 10. An unparsable or missing value leaves from_hour at 0.
                       from_hour =Integer.parseInt( getValue(context.getResources().getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim() );
                       }catch(Exception ia){}  
                       
                       int to_hour=0;
                       try {
                       to_hour =Integer.parseInt( getValue(context.getResources().getString(R.string.app_cfg_param_show_to_hour)).split(":")[0].trim() );
                       }catch(Exception ia){}
                             
                       // getValue returns null for a missing key, and split then throws. The
                       // enclosing catch swallows that before any day row is inserted.
                       String[] showDays =getValue(context.getResources().getString(R.string.app_cfg_param_show_days)).split(",");

                       // The chained assignment sets all seven flags to false before the list is
                       // read.
                       boolean showMon,showTue,showWed,showThu,showFri,showSat,showSun=showMon=showTue=showWed=showThu=showFri =showSat  = false;
                       // configured days are numbered 1 (Monday) to 7 (Sunday)
                       for( String day :showDays )
                       {  switch( Integer.parseInt( day ) )
                          {
                            case 1: showMon    =true;
                                    break;
                            case 2: showTue    =true;
                                    break;
                            case 3: showWed    =true;
                                    break;
                            case 4: showThu    =true;
                                    break;
                            case 5: showFri    =true;
                                    break;
                            case 6: showSat    =true;
                                    break;
                            case 7: showSun    =true;
                                    break;
                            default:           
                          }
                       }
                       
                       ContentValues     cValues  = new ContentValues();

                       boolean enabled;
                       
                       // One row is written per Calendar weekday constant, Sunday first.
                       // calendar_day stores Java's numbering, which runs from SUNDAY as 1 to
                       // SATURDAY as 7. With the default list "1,2,3,4,5,6", the Monday through
                       // Saturday rows are enabled and the Sunday row is disabled.
                       for( int cday : new int[]{ Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY } )
                       {  enabled=false;
                          if( cday==Calendar.MONDAY )
                          {  if( showMon )
                             {  enabled=true;
                             }
                          }
                          if( cday==Calendar.TUESDAY )
                          {  if( showTue )
                             {  enabled=true;
                             }
                          }
                          if( cday==Calendar.WEDNESDAY )
                          {  if( showWed )
                             {  enabled=true;
                             }
                          }
                          
                          if( cday==Calendar.THURSDAY )
                          {  if( showThu )
                             {  enabled=true;
                             }
                          }
                          if( cday==Calendar.FRIDAY )
                          {  if( showFri )
                             {  enabled=true;
                             }
                          }
                          if( cday==Calendar.SATURDAY )
                          {  if( showSat )
                             {  enabled=true;
                             }
                          }
                          if( cday==Calendar.SUNDAY )
                          {  if( showSun )
                             {  enabled=true;
                             }
                          }
                          
                          cValues.clear();
                          cValues.put( res.getString(R.string.tc_dp_calendar_day),  cday);
                          cValues.put( res.getString(R.string.tc_dp_from_hour24),   from_hour);
                          // Minutes are always stored as 0, so only the whole hours from the
                          // config reach these rows.
                          cValues.put( res.getString(R.string.tc_dp_from_mins),     intZero);
                          cValues.put( res.getString(R.string.tc_dp_to_hour24),     to_hour);
                          cValues.put( res.getString(R.string.tc_dp_to_mins),       intZero);
                          cValues.put( res.getString(R.string.tc_dp_day_enabled),   (enabled?1:0));
                         
                          db.insertOrThrow( res.getString(R.string.tbl_cb_day_periods), null, cValues);
                       }
                 } catch(Exception ia) { objDoesExist=false; ia.toString(); } 
            }
      }                // 10. day periods table
    
      //  11. reminders
      tblName                          = res.getString(R.string.tbl_reminder);
      {     boolean          objDoesExist   = false;
            SQLiteDatabase   db             = null;
            final String[]   cols           = new String[] { "_id" };
            final String     sel            = "";
            final String[]   selArgs        = new String[] {   };
            final String     groups         = "";
            final String     having         = "";
            final String     order          = "";
            final String     limit          = "1";
            tblName                         = res.getString(R.string.tbl_reminder);
             
            try {
              db = dbHelper.getWritableDatabase();
              cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
             
              objDoesExist = true;
            } catch(Exception ia) { objDoesExist=false; } 
              
            if( !objDoesExist )
            {  
               // The reminder table is created without seed rows, and a failed CREATE is ignored.
               ddl =   "CREATE TABLE " + 
                       tblName + 
                       "(" + 
                       "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                       res.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1" + "," +
                       res.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1" + "," +
                       res.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0" + "," +
                       res.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0" +
                       " )";
                       
              try {
                    db = dbHelper.getWritableDatabase();
                    db.execSQL( ddl );
              } catch(Exception ia) { objDoesExist=false; } 
               
              Calendar.getInstance().set( Calendar.SECOND, 0);
            }
      }          // 11. reminders table

      //  12. timeline dataset
      tblName                          = res.getString(R.string.tbl_timeline);
      {     boolean           objDoesExist   = false;
            SQLiteDatabase    db             = null;
            final String[]    cols           = new String[] { "_id" };
            final String      sel            = "";
            final String[]    selArgs        = new String[] {   };
            final String      groups         = "";
            final String      having         = "";
            final String      order          = "";
            final String      limit          = "1";
            tblName                          = res.getString(R.string.tbl_timeline);

            Calendar          calendar       = null;
            
             
            try {
              db = dbHelper.getWritableDatabase();
              cursor = db.query(tblName, cols, sel, selArgs, groups, having, order, limit);
             
              objDoesExist = true;
            } catch(Exception ia) { objDoesExist=false; } 
              
            if( !objDoesExist )
            {  
               ddl =   "CREATE TABLE " + 
                       tblName + 
                       "(" + 
                       "_id INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                       res.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0" + "," +
                       res.getString(R.string.tc_tmln_ts) + " DATE DEFAULT 0" + "," +
                       res.getString(R.string.tc_tmln_title) + " TEXT DEFAULT ''" + "," +
                       res.getString(R.string.tc_tmln_note) + " TEXT DEFAULT ''" +
                       " )";
                       
              try {
                    db = dbHelper.getWritableDatabase();
                    db.execSQL( ddl );
              } catch(Exception ia) { objDoesExist=false; } 
              
              // Generate dataset of timeline events, one per day going back in time
              calendar = Calendar.getInstance();
              // The calendar starts from the current time; the loop below adjusts the day, hour,
              // minute and second of each entry.
              calendar.set( Calendar.MILLISECOND,0);
              
              ContentValues cValues = new ContentValues();
          
              // Each pass goes back a day, sets minute 15 and then adds 12 hours, so consecutive
              // entries end up 12 hours apart going backwards. Example: at 09:40 today, the first
              // entry is 21:15 yesterday, the next is 09:15 yesterday, then 21:15 two days ago,
              // and so on for eleven entries.
              for( int nn=0; nn< 11; nn++ )
              {  
                 calendar.add( Calendar.DAY_OF_YEAR, -1 );
                 calendar.set( Calendar.SECOND,0);
                 calendar.set( Calendar.MINUTE,15);
                 calendar.add( Calendar.HOUR_OF_DAY, 12);
              
                 calendar.set( Calendar.MILLISECOND,0);
                 
                 cValues.clear();
                 
                 // Every event is attached to the first sample user, cuId[0], which is 0 when the
                 // user table already existed.
                 cValues.put(context.getString(R.string.tc_tmln_parent_id),  cuId[0]);
                 cValues.put(context.getString(R.string.tc_tmln_ts),         calendar.getTimeInMillis());
                 cValues.put(context.getString(R.string.tc_tmln_title),      context.getString(R.string.text_Title)+"-"+(nn));
                 
                 boolean first =true;
                 StringBuilder txt =new StringBuilder();
                 for( int line=0; line<=nn; line++)
                 {  if( line >= 10 )
                    {  break;
                    }
                    
                    if( first ) 
                        first=false; 
                    else
                        txt.append("\n");
                    
                    txt.append(context.getString(R.string.text_Description)+" text "+(line));
                 }
                 cValues.put(context.getString(R.string.tc_tmln_note),    txt.toString());
                 db.insertOrThrow(tblName, null, cValues);
                 
              }  
            }
      }          // 12. time line dataset table

      // Each probe query assigned the same cursor variable; only the one left from the last
      // successful probe is closed here.
      if(cursor!=null)cursor.close();
      
      // Closing the shared helper ends its connection. The getValue calls made earlier used and
      // closed their own helpers.
      dbHelper.close();
      
      // The timestamp table and triggers are set up through TimestampDb with the context alone.
      // This runs on every call to createDatabase, whether or not any table was created.
      TimestampDb.createTimestampTable( context );
      TimestampDb.createTriggers(       context );      
      
      // true is returned whenever execution reaches this point, including when some CREATE
      // statements failed silently.
      return true;
   }   
}
