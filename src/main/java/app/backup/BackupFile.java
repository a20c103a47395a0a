/*
 * Saves the app's database content to an encrypted backup file and loads it back. createBackup
 * collects each store's rows as text lines, writes them after a header line through the cipher
 * from getCipher, then deletes the other .hrb files in the folder. restoreBackup opens a
 * transaction, clears the stores through importAll, decrypts the file line by line, and passes
 * each record's table name, id and values to dispatchRecord, which hands them to the matching
 * store. Any parse failure rolls back the clearing as well.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;

import gmin.app.reservations.hr.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.reminder.ReminderScheduler;

public class BackupFile {
	public static int 	MODE_ENCRYPT=1;
	public static int 	MODE_DECRYPT=2;
	
	private static final byte iv[]=new byte [] {0x2c,(byte) 0x8b,0x53,0x3f,(byte) 0x93,0x54,0x60,0x4c,0x2b,(byte) 0xe3,0x70, 0x68,0x3a,0x27, (byte) 0xdb,0x43};
	
	/**
	 * Builds an AES/CFB8 cipher, which works byte by byte, so no padding is needed and the file is
	 * as long as the text. When a backup password is saved in shared preferences, its UTF-8 bytes
	 * replace the start of the default key. For example, a 6-byte password changes key bytes 0 to
	 * 5, and a password longer than the key is cut to the key's length. Returns null if any step
	 * throws; the exception is only printed.
	 */
	private static Cipher getCipher(Context ctx, int mode){
		Cipher cipher=null;
		byte key[]="REPLACE_WITH_32_BYTE_BACKUP_KEY!".getBytes();
		try {
			SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
			String pass=prefs.getString(ctx.getString(R.string.appBackupPass_shPrefName), "");
			if (!pass.isEmpty()){
				// the user's backup password overrides the start of the default key
				byte[] uPass=pass.getBytes("UTF-8");
				System.arraycopy(uPass, 0, key, 0, uPass.length<key.length? uPass.length: key.length);
			}
			
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		    AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
		    
		    cipher = Cipher.getInstance("AES/CFB8/NoPadding");
	        cipher.init(mode, keySpec, ivSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipher;
	}
	
	/**
	 * The header line is the Base64 form of a fixed tag; restoreBackup reads past it without
	 * checking it.
	 */
	private static boolean writeHeader(CipherOutputStream ciout){
		try{
		String header=encodeBase64("hrflb")+"\n";
		ciout.write(header.getBytes());
		}catch(Exception e){return false;}
		return true;
	}
	/**
	 * Each line gets a newline so restoreBackup's readLine sees one record per line. A null list
	 * or null entries count as success, and the first failed write returns false.
	 */
	private static boolean writeLines(CipherOutputStream ciout, ArrayList<String> lines){
		if (lines==null) return true;
		for (String line: lines){
			if (line==null) continue;
			try{
				line+="\n";
				ciout.write((line).getBytes());
			}catch(Exception e){return false;}
		}
		return true;
	}
	/**
	 * NO_WRAP keeps the result on a single line, as the line-based backup file needs.
	 */
	public static String encodeBase64(String text){
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}
	public static String decodeBase64(String text){
		return new String(Base64.decode(text.getBytes(), Base64.NO_WRAP));
	}
	
	/**
	 * Returns the new file's path, or null when the streams can't be opened or any write, flush or
	 * close fails; the partial file is then deleted. Restore assigns untagged lines to the last
	 * <t> table it saw, so each store's lines are written together.
	 */
	public static String createBackup(String backupDirRootPath, Activity activity, ReservationDbHelper dbHelper){
		String arFilename="", filePath;
		// Create the date/time-based name for the backup file.
		Calendar c = Calendar.getInstance();
		Locale loc= Locale.getDefault();
		// Names have minute resolution, as bcp-YYYYMMDD-HHMM.hrb. The Calendar is passed five
		// times because each %t conversion takes its own argument.
		arFilename="bcp-"+String.format(loc, "%tY%tm%td-%tH%tM", c,c,c,c,c)+".hrb";
		// Create the database backup file name.
		filePath=backupDirRootPath + "/" + arFilename;
		
		File arFile = new File(filePath);
		// Two backups made in the same minute share a name, so the earlier one is replaced.
		if (arFile.exists()){
			arFile.delete();
		}
		// write out encrypted file
		CipherOutputStream ciout=null;
		try{
			Cipher enc=getCipher(activity, Cipher.ENCRYPT_MODE);
			FileOutputStream fout= new FileOutputStream(filePath, false);
			ciout = new CipherOutputStream(fout, enc);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		// Once false, written stays false; later sections are still written, but the file is
		// dropped below.
		boolean written=writeHeader(ciout);
		// app settings============================================================
		ArrayList<String> confData=ConfigStore.exportConfig(activity, dbHelper);
		written&=writeLines(ciout,confData);
		// workinghours ============================================================
		ArrayList<String> whData= DayPeriodDao.getDayPeriodStrings(activity, dbHelper);
		written&=writeLines(ciout,whData);
		// servants =============================================================
		ArrayList<String> servData=ServantDao.exportServants(activity, dbHelper);
		written&=writeLines(ciout,servData);
		// user data ============================================================
		ArrayList<String> userData=UserStore.serializeAllUsers(activity, dbHelper);
		written&=writeLines(ciout,userData);
		//appointments
		ArrayList<String> appData=AppointmentDao.exportAppointmentsAsText(activity, dbHelper);
		written&=writeLines(ciout,appData);
		// photos =============================================================
		ArrayList<String> photoData=CuPhotoDb.exportToText(activity, dbHelper);
		written&=writeLines(ciout,photoData);
		// todo lists =============================================================
		ArrayList<String> todoData=TodoTaskDao.exportTasksAsStrings(activity, dbHelper);
		written&=writeLines(ciout,todoData);
		ArrayList<String> repData=ServiceLookup.exportServices(activity, dbHelper);
		written&=writeLines(ciout,repData);
		ArrayList<String> histData=HistoryRepository.exportAll(activity, dbHelper);
		written&=writeLines(ciout,histData);
		// timeline =============================================================
		ArrayList<String> timelineData=TimelineDao.getTimelineLines(activity, dbHelper);
		written&=writeLines(ciout,timelineData);


		// service history =============================================================
		ArrayList<String> svcHistData= HistoryServiceDao.listHistoryServices(activity, dbHelper);
		written&=writeLines(ciout,svcHistData);
		// customer history =============================================================
		ArrayList<String> cuHistData=CustomerHistoryStore.getHistoryEntries(activity, dbHelper);
		written&=writeLines(ciout,cuHistData);

		try{
			ciout.flush();
			ciout.close();
		}catch(Exception e){written=false;}
		if (!written){
			// a write failed (the disk is full, say): the file is cut short, and the older backups stay
			arFile.delete();
			return null;
		}
		
		// delete other backup files
		try {
			// Only the new backup is kept. If the folder can't be listed, list() returns null and
			// the loop throws. The empty catch then leaves the old files in place, and the path is
			// still returned.
			File backupDir= new File(backupDirRootPath);
			String fileNames[]=backupDir.list();
			for (String fname : fileNames){
				if (fname.endsWith(".hrb")){
					if (!fname.endsWith(arFilename)){
						File oldBackup=new File(backupDirRootPath+"/"+fname);
						oldBackup.delete();
					}
				}
			}
		} catch (Exception e) {}
		return filePath;
	}
	
	/**
	 * Runs inside restoreBackup's transaction before any record is read, so a rolled-back restore
	 * also undoes these deletions.
	 */
	private static void importAll(Activity activity, ReservationDbHelper dbHelper, boolean deleteDbData){
		// delete all data from db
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
	 * Returns true only if the file is readable, every line parses and no exception reaches the
	 * outer catch. Reminders are rebuilt afterwards whether the data was committed or rolled back.
	 */
	public static boolean restoreBackup(boolean deleteDbData, int mode, String fromFilePath, Activity activity , ReservationDbHelper dbHelper){
		boolean canRead=true;
		try{
			File backupFile=new File(fromFilePath);
			canRead=backupFile.canRead();
			if (!canRead) return false;
		}catch(Exception e){}
		
		BufferedReader reader=null;
		boolean cancelTrans=false;
		FileInputStream fin=null;
		CipherInputStream cin=null;
		try {
			// endTransaction in the finally block rolls back everything, including importAll's
			// clearing, unless setTransactionSuccessful ran.
			dbHelper.getWritableDatabase().beginTransaction();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		try {
			Cipher decipher=getCipher(activity, Cipher.DECRYPT_MODE);
			
			fin= new FileInputStream(fromFilePath);
			cin = new CipherInputStream(fin, decipher);
			reader= new BufferedReader(new InputStreamReader (cin));
			importAll(activity, dbHelper, deleteDbData);
			String line="";
			// skip the header line
			reader.readLine();
			String currentElement=null;
			while ( (line=reader.readLine() )!=null){
					Long recordId=null;
					// A leading <t>NAME</t> switches the current table, and later lines without it
					// belong to that table. A name outside a0f to a49f cancels the whole restore.
					if (line.startsWith("<t>")){
						currentElement=line.substring(line.indexOf("<t>")+3, line.indexOf("</t>") );
						boolean validType=false;
						for (int i=0;i<50;i++){
							if (currentElement.equals("a"+i+"f")){
								validType=true;
								break;
							}
						}						
						if (!validType) {
							cancelTrans=true;
							break;
						}
					}
					// Example: in '<dr=17><f0>Ann</f0><f1>5</f1></dr>' the id runs from just after
					// '<dr=' to one character before '<f0>', giving 17. A line lacking either
					// marker makes substring throw, and the outer catch cancels the restore.
					String key=line.substring(line.indexOf("<dr=")+4,line.indexOf("<f0>")-1);
					line=line.substring(line.indexOf("<f0>"), line.length());
					try{
						recordId=Long.parseLong(key);
					}catch(Exception nfe){
					}
					// An id that isn't a whole number also cancels the restore.
					if (recordId==null){
						cancelTrans=true;
						break;
					}
					if (mode==MODE_DECRYPT){
						if (currentElement!=null && !currentElement.equals("")){
							// Continuing the example, '<f0>Ann</f0><f1>5</f1></dr>' splits into
							// '<f0>Ann' and '<f1>5'. split drops the trailing empty piece, and
							// each value keeps its opening <fN> tag.
							String values[]=line.split("</t>|</f[0-9]+>|</dr>");
							dispatchRecord(activity, dbHelper, currentElement, recordId, values, deleteDbData );								
						}
					}
			}
			if (!cancelTrans){
				dbHelper.getWritableDatabase().setTransactionSuccessful();
			}
		}catch(Exception e){
			cancelTrans=true;
			e.printStackTrace();
		} finally {
			dbHelper.getWritableDatabase().endTransaction();
		}
		
		// A failure here is only printed and leaves the result unchanged.
		try{
			ReminderScheduler remSched=new ReminderScheduler();
			remSched.resetAndReschedule(activity, dbHelper);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			ReminderScheduler refresher=new ReminderScheduler();
			refresher.reschedule(activity, System.currentTimeMillis(), 1);
			refresher.reschedule(activity, System.currentTimeMillis(), 2);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// cin stays null when the decrypting stream was never built, which counts as a failure.
		if (cin==null){
			cancelTrans=true;
		}
		try{
			if (cin!=null) cin.close();
			if (fin!=null) fin.close();
		}catch(Exception e){
			
		}
		return !cancelTrans;
	}
	
	/**
	 * Compares tablename with string resources in the order below. A name that passed the a0f to
	 * a49f check but matches none of them is skipped without error. The settings store gets no
	 * recordId, and the last four stores get no deleteDbData.
	 */
	private static void dispatchRecord(Activity activity, ReservationDbHelper dbHelper, String tablename, long recordId, String[] colValues, boolean deleteDbData ){
		Resources resources=activity.getResources();
		if (tablename.equals(resources.getString(R.string.a0f))){
			ConfigStore.importConfig(activity, dbHelper, colValues);
		}
		else if (tablename.equals(resources.getString(R.string.a2f))){
			ServantDao.importServant(activity, dbHelper, recordId, colValues, deleteDbData);
		}
		else if (tablename.equals(resources.getString(R.string.a3f))){
			UserStore.saveUserFromStrings(activity, dbHelper, recordId, colValues, deleteDbData);
		}
		else if (tablename.equals(resources.getString(R.string.a15f))){
			AppointmentDao.importAppointment(activity, dbHelper, recordId, colValues, deleteDbData);
		}
		else if (tablename.equals(resources.getString(R.string.a16f))){
			CuPhotoDb.importFromText(activity, dbHelper, recordId, colValues, deleteDbData);
		}
		else if (tablename.equals(resources.getString(R.string.a17f))){
			TodoTaskDao.restoreTask(activity, dbHelper, recordId, colValues, deleteDbData);
		}
		else if (tablename.equals(resources.getString(R.string.a21f))){
			ServiceLookup.importService(activity, dbHelper, recordId, colValues, deleteDbData);
		}
		else if (tablename.equals(resources.getString(R.string.a22f))){
			DayPeriodDao.saveDayPeriod(activity, dbHelper, recordId, colValues, deleteDbData);
		}
		else if (tablename.equals(resources.getString(R.string.a40f))){
			HistoryRepository.importFromStrings(activity, dbHelper, recordId, colValues);
		}
		else if (tablename.equals(resources.getString(R.string.a42f))){
			TimelineDao.importLines(activity, dbHelper, recordId, colValues);
		}

		else if (tablename.equals(resources.getString(R.string.a44f))){
			HistoryServiceDao.importHistoryService(activity, dbHelper, recordId, colValues);
		}
		else if (tablename.equals(resources.getString(R.string.a45f))){
			CustomerHistoryStore.saveHistoryEntries(activity, dbHelper, recordId, colValues);
		}
		
	}
}
