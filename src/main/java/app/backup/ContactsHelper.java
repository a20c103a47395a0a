/*
 * Reads, searches, inserts, updates and deletes entries in the device's contacts provider,
 * handling one name, phone, email and street value per contact. Reads are ContentResolver queries
 * on the Contacts and Data tables. Writes are ContentProviderOperation batches applied under
 * ContactsContract.AUTHORITY. insertContact calls findContactId first, so an existing person with
 * the same display name and phone is reused. When it does create a contact, it maps the new raw
 * contact back to its aggregated contact id through findContactIdByRawId. updateContact uses
 * firstDataRowId to target the same first rows that getContactValues reads.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static helpers with no fields; each method takes the caller's Activity or Context for
 * its ContentResolver, so nothing carries over between calls.
 */
public class ContactsHelper {

	/**
	 * Deletes, in one batch, every raw contact whose CONTACT_ID is contactId. Errors are printed
	 * and not passed on, so the caller cannot tell whether anything was removed.
	 */
	public static void deleteContact (Activity activity, int contactId)
	{

		ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
		// The contact id is bound as a text selection argument, so the numeric id is turned into
		// its decimal string first.
		ops.add (ContentProviderOperation.newDelete (ContactsContract.RawContacts.CONTENT_URI)
				.withSelection (ContactsContract.RawContacts.CONTACT_ID + "=?",
								new String [] {""+contactId})
				.build ());
		try { activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops); } catch (Exception e) { e.printStackTrace(); }

	}

	/**
	 * Builds a ContentValues with keys fn, nm, tn, em and ad from four separate Data queries, one
	 * per MIME type. Each query reads only the first row the provider returns, and any kind the
	 * contact lacks stays an empty string. Only the display name is read, and it is split into a
	 * first word and the rest, so the stored structured given and family names play no part.
	 */
	public static ContentValues getContactValues  (Activity activity, int contactId)
	{
		ContentValues cvContact  = new ContentValues();
		String sContactId =  ""+contactId;

		// query - name
		String sName = "";
		String sFirstName = "";
		String sNameLast = "";
		String sPhone = "";
		String sEmail = "";
		String sAddress = "";
		Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME},
				ContactsContract.Data.CONTACT_ID + "=? AND " +ContactsContract.Data.MIMETYPE + "='" +
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
				new String[]{sContactId}, null);
		if (cursor != null) {
			// No sort order is given, so a contact with several rows of this kind yields whichever
			// row the provider returns first.
			if (cursor.moveToNext()) {
				sName =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
			}
		}
		if (cursor != null) cursor.close();

		cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.Data.CONTACT_ID + "=? AND " +ContactsContract.Data.MIMETYPE + "='" +
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
				new String[]{sContactId}, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				sPhone =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
		}
		if (cursor != null) cursor.close();

		cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Email.DATA},
				ContactsContract.Data.CONTACT_ID + "=? AND " +ContactsContract.Data.MIMETYPE + "='" +
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
				new String[]{sContactId}, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				sEmail =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			}
		}
		if (cursor != null) cursor.close();

		cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredPostal.STREET},
				ContactsContract.Data.CONTACT_ID + "=? AND " +ContactsContract.Data.MIMETYPE + "='" +
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'",
				new String[]{sContactId}, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				sAddress =  cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
			}
		}

		// Splits the display name on single spaces or tabs: "Anna Maria Lee" gives fn "Anna" and
		// nm "Maria Lee", a one-word name leaves nm empty, and an empty name gives two empty
		// strings because split returns one empty token.
		String [] sNames = sName.split("[ \t]");
		for (int i = 0; i < sNames.length; i ++)
		{
			if (i == 0) sFirstName = sNames [i];
			else
			{
				// A separator is added only once nm is non-empty, so nm never starts with a space,
				// even when doubled spaces produce empty tokens.
				if (sNameLast.length() > 0) sNameLast += " ";
				sNameLast += sNames [i];
			}
		}

		cvContact.put("fn", sFirstName);
		cvContact.put("nm",  sNameLast);
		cvContact.put("tn",  sPhone);
		cvContact.put("em",  sEmail);
		cvContact.put("ad",  sAddress);

		// Closes the address cursor, which stays open through the name split; the three earlier
		// cursors are closed right after their reads.
		if (cursor != null) cursor.close();

		return cvContact;
	}

	/**
	 * Lists every contact whose id is not among those returned by UserStore.getPhonebookIds, as
	 * strings of the form display name, " cxn:", contact id, for example "Bob cxn:12", sorted
	 * ascending.
	 */
	public static String [] getUnlinkedContacts (Activity activity, ReservationDbHelper mDbHelper)
	{
		ArrayList <String> aUnlinked = new ArrayList <String> ();
		// get already linked
		int [] mCurrentLinkedContactIds = UserStore.getPhonebookIds(activity, mDbHelper);

		boolean bAlreadyLinked = false;
        try {
            // A null projection and selection fetch all columns of every aggregated contact.
            Cursor phones = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (phones != null && phones.getCount() > 0) {
                while (phones.moveToNext()) {
                    String contactId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Reset for each contact so a match on an earlier contact does not hide this
                    // one.
                    bAlreadyLinked = false;

                    // already selected ?
                    for (int linkedId : mCurrentLinkedContactIds)
                    {
                        // Linear scan of the linked ids for each contact, so the work grows with
                        // the number of contacts times the number of linked ids.
                        if (Integer.parseInt(contactId) == linkedId)
                        {
                            bAlreadyLinked = true;
                            break;
                        }
                    }
                    if (!bAlreadyLinked) // don't show already linked
                        aUnlinked.add(name+ " cxn:"+contactId);
                }
            }
            if (phones != null) phones.close();
        } catch (Exception e) {}
		// Any exception in the listing is swallowed, so the result holds whatever was collected
		// before it; the list is then copied into an array for sorting.
		String [] sUnlinked = new String [aUnlinked.size()];
        for (int i=0; i<aUnlinked.size(); i++)
            sUnlinked[i] = aUnlinked.get(i);

        // String natural order is case-sensitive, so "Zoe" sorts before "anna". Equal names are
        // ordered by their id text, so "cxn:12" comes before "cxn:9".
        Arrays.sort(sUnlinked); // sort ascending

		return sUnlinked;
	}


    /**
     * Maps a raw contact id to its aggregated contact id by reading every Data row without a
     * selection, stopping at the first row with that raw_contact_id and a non-null contact_id.
     * Returns -1 when the query returns null or no row matches, so a raw contact with no data rows
     * also gives -1; the cost grows with the whole Data table.
     */
    private static int findContactIdByRawId(Activity activity, int rawId){
        Cursor cr = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
        if (cr == null){
            return -1;
        }
        int contactId = -1;
        // scan all data rows for the given raw contact
        while (cr.moveToNext()){
            if (cr.getString(cr.getColumnIndex("contact_id")) != null
                    && cr.getInt(cr.getColumnIndex("raw_contact_id")) == rawId){
                contactId = cr.getInt(cr.getColumnIndex("contact_id"));
                break;
            }
        }

        cr.close();
        return contactId;
    }



    /**
     * Returns the contact id for the given person, creating a contact only when findContactId
     * finds none with the same "first last" display name and a matching phone. A new contact is
     * one raw contact plus four data rows (name, mobile phone, email, street) written in a single
     * batch; the result is -1 when the batch fails.
     */
    public static int insertContact(Activity activity, String firstname, String lastname,
									String phone, String email, String address){

        int contactId = findContactId(firstname, lastname, phone, activity);
        if (contactId != -1){
            return contactId;
        }

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Index of the raw-contact insert in the batch, 0 here. The data inserts pass it as a back
        // reference, so the provider fills in the new raw contact's id when the batch runs.
        int rawContactID = operationList.size();
        // Null account type and name leave the raw contact tied to no account. Disabled
        // aggregation keeps the provider from joining it to another contact with a similar name.
        operationList.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .build());

        //------------------------------------------------------ Names
        operationList.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        firstname + " " + lastname).build());

        //------------------------------------------------------ Mobile Number
        operationList.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        ///------------------------------------------------------ Email
        operationList.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                        rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                .build());

        //------------------------------------------------------ Address
        operationList.add(ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                .build());

        // Asking the Contact provider to create a new contact
        int newId = -1;
        try {
             // res[0] is the result of the raw-contact insert. Its URI ends in the new raw contact
             // id, so a URI ending in "/57" gives 57.
             ContentProviderResult [] res = activity.getContentResolver().
                     applyBatch(ContactsContract.AUTHORITY, operationList);
             // raw contact id is the last path segment of the result URI
             String str = res[0].uri.toString();
             int lastSlash = str.lastIndexOf("/");
             int end = str.length();
             String sNum = res[0].uri.toString().
                     subSequence(lastSlash + 1, end).toString();
             newId = Integer.parseInt(sNum);

         } catch (Exception e) {}

        // Values of 0 or below, including the -1 left by a failed batch, are returned as they are.
        // Otherwise the raw id is mapped to the aggregated contact id, which can itself be -1.
        if (newId > 0)
           return findContactIdByRawId(activity, newId);
        else
            return newId;

    }

    /**
     * Scans every phone data row, ordered by display name, for the first row that passes both a
     * phone test and an exact display-name test against the trimmed "first last"; returns that
     * row's CONTACT_ID or -1. The query reads Phone.CONTENT_URI, so only contacts with at least
     * one phone row are seen.
     */
    public static int findContactId(String firstname, String lastname,
                                       String pPhoneNumber, Context context) {

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

        Cursor contactCursor =
                context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection, null, null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

        String fname = firstname.trim()+" "+lastname.trim();

        int found = -1;

        if (contactCursor != null && contactCursor.moveToFirst()) {
            do {
				int match = 0;
                if (contactCursor.getString(contactCursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) != null) {

                    // With no wanted number every row passes the phone test, so the name alone
                    // decides.
                    if ((pPhoneNumber == null) || (pPhoneNumber.isEmpty())) {
                        match++;
                    } else {
                        if (contactCursor.getString(contactCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER)) != null) {
                            // Both numbers are reduced with toCallerIDMinMatch before comparing,
                            // so spaces, dashes and similar formatting do not stop a match.
                            String wantedNumber = PhoneNumberUtils.toCallerIDMinMatch(pPhoneNumber);
                            String contactNumber = PhoneNumberUtils.toCallerIDMinMatch(
                                    contactCursor.getString(
                                    contactCursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            if (wantedNumber.equals(contactNumber)) {
                                match++;
                            }
                        } else {
                            // a contact without number counts as a phone match
                            match++;
                        }
                    }

                    // The comparison is exact and case-sensitive: firstname "Anna" and lastname
                    // "Lee" give "Anna Lee", which does not equal "anna lee" or "Anna  Lee".
                    if (contactCursor.getString(
                            contactCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                              .equals(fname)) { match++; }

					// A score of 2 means both tests passed. The first such row ends the scan, so
					// when several contacts match, the earliest in display-name order is returned.
					if (match == 2) {
                        // found match
                        found = contactCursor.getInt(
                                        contactCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        break;
                    }
                }
            } while (contactCursor.moveToNext());
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return found;
    }

    /**
     * Returns the id of the first data row of the given kind that the provider returns for the
     * contact, the row getContactValues reads, or "-1" when the contact has none.
     */
    private static String firstDataRowId(Activity activity, int contactId, String mimeType) {
        Cursor cr = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID},
                ContactsContract.Data.CONTACT_ID + "=? AND "+ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{""+contactId, mimeType}, null);
        // Column 0 is _ID, the only column projected. The id stays a string because updateContact
        // binds it straight into its selection.
        String id = (cr != null && cr.moveToFirst()) ? cr.getString(0) : "-1";
        if (cr != null) cr.close();
        return id;
    }

    /**
     * Rewrites the name, phone, email and street rows of an existing contact. Only rows that
     * already exist are changed: of the phones, emails and addresses only the first row, the one
     * getContactValues reads, so the contact's other numbers and addresses stay. A kind of data the
     * contact lacks is not created. The phone, email and address TYPE columns are set to 0.
     * Failures are printed and not passed to the caller.
     */
    public static void updateContact(Activity activity,
									 int contactId, String firstname, String lastname,
									 String phone, String email, String address) {

        // The name update selects by contact and MIME type, so it rewrites every name row of the
        // contact. The other three updates each target a single row id, and an id of "-1" matches
        // no row, so that update changes nothing.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        //------------------------------------------------------ Names
        operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                                new String[]{"" + contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                firstname + " " + lastname)
                        .build());

        //------------------------------------------------------ Mobile Number
        operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + "=?",
                               new String[]{firstDataRowId(activity, contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)})
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,0)
                .build());

        ///------------------------------------------------------ Email
        operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + "=?",
                               new String[]{firstDataRowId(activity, contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)})
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email).withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0)
                .build());

        //------------------------------------------------------ Address
        operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + "=?",
                                new String[]{firstDataRowId(activity, contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)})
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0)
                .build());

        try { activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList); } catch (Exception e) { e.printStackTrace(); }

		findContactIdByRawId(activity, contactId);

    }
}
