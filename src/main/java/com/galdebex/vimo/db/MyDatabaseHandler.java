/*
 * Stores and reads the app's caller IDs, patch-line numbers, active extensions and a customer
 * support number in one local SQLite database, using the table and column names from
 * MyDatabaseInfo. A single shared handler is built when the class loads and is returned by
 * dbHandler(). Each method opens the database through SQLiteOpenHelper on every call. Add methods
 * insert one row per item without checking for existing rows, so repeated adds pile up duplicates
 * unless the matching clear method runs first. Read methods map cursor columns to model objects by
 * position, so each SELECT list must stay in step with the getter indexes that follow it.
 */
package com.galdebex.vimo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class MyDatabaseHandler extends SQLiteOpenHelper implements MyDatabaseInfo {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade rebuilds the extensions table.
	 */
	public static final int DATABASE_VERSION = 8;	
	public static final String DATABASE_NAME = "vimodb";
	
	public static final String TAG = "MyDatabaseHandler";
	
	/**
	 * Built eagerly from the application context that ViMoNetApplication returns, so that
	 * application object must exist before this class is first loaded; the constructor is public,
	 * so other instances can still be made.
	 */
	public static MyDatabaseHandler instanceHandler = new MyDatabaseHandler(ViMoNetApplication.getApplication());
	
	public static MyDatabaseHandler dbHandler() {
		return instanceHandler;
	}
	
	/**
	 * Nothing is opened here; SQLiteOpenHelper creates or upgrades the file lazily on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public MyDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Logger.message("Initialize MyDatabaseHandler Constructor");
	}

	/**
	 * SQLiteOpenHelper runs this only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.method(this, "onCreate");
		createTables(db);
		Logger.message("All tables are created");
	}
	
	/**
	 * The order of these statements does not matter because no table refers to another, and each
	 * statement uses IF NOT EXISTS.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL(CREATE_CALLER_ID_TABLE);
		db.execSQL(CREATE_PATCH_LINE_TABLE);
		db.execSQL(CREATE_EXTENSION_TABLE);
		db.execSQL(CREATE_CUSTOMER_SUPPORT_TABLE);
	}

	/**
	 * Runs for any version rise, whatever the old version was, so stored extension rows are lost
	 * while caller IDs and patch lines are kept. Re-running the customer support create does no
	 * harm if that table already exists, because of IF NOT EXISTS.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion > oldVersion) {
			Logger.message("Going to create customer support table");
			db.execSQL(CREATE_CUSTOMER_SUPPORT_TABLE);
			
			Logger.message("Going to drop extension table is exist");
			// The drop must come first, because CREATE ... IF NOT EXISTS alone would keep the old
			// column layout of an existing extensions table.
			db.execSQL("DROP TABLE IF EXISTS '" + TABLE_EXTENSIONS + "'");
			
			Logger.message("Going to create extension table");
			db.execSQL(CREATE_EXTENSION_TABLE);
		}
	}
	
	/**
	 * Inserts one caller ID row; a null info or a null number is logged and nothing is written.
	 * Optional text fields are put only when they are non-null and otherwise stay NULL. The
	 * active, type and IVR values are always written, so the ACTIVE column default never applies
	 * on this path.
	 */
	public void addCallerId(final CallerIdInfo callerIdInfo) {
		if(callerIdInfo == null || callerIdInfo.getNumber() == null) {
			Logger.error("No caller id information to put into table");
			return;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(CALLER_ID_NO, callerIdInfo.getNumber());
		
		if(callerIdInfo.getLabel() != null)
			values.put(CALLER_ID_LABEL, callerIdInfo.getLabel());
		
		if(callerIdInfo.getExtension() != null)
			values.put(CALLER_ID_EXT, callerIdInfo.getExtension());
		
		if(callerIdInfo.getActivatedOn() != null)
			values.put(CALLER_ID_DATE, callerIdInfo.getActivatedOn());
		
		if(callerIdInfo.getCountry() != null)
			values.put(CALLER_ID_COUNTRY, callerIdInfo.getCountry());
		
		if(callerIdInfo.getIsoCode() != null)
			values.put(CALLER_ID_ISO_CODE, callerIdInfo.getIsoCode());
		
		// SQLite stores Booleans as 1 or 0, which is why the readers compare these columns to 1.
		values.put(CALLER_ID_ACTIVE, callerIdInfo.isActive());
		values.put(CALLER_ID_TYPE, callerIdInfo.getCallerIdType());
		values.put(CALLER_ID_IVR_ENABLED, callerIdInfo.isIvrEnabled());
		
		// insert returns -1 on failure instead of throwing; CALLER_ID is not put, so SQLite
		// assigns the row id.
		long rowId = db.insert(TABLE_CALLER_ID, null, values);
		if(rowId  > 0)
			 Logger.message("addCallerId :: Caller Id has been updated");
		else
			Logger.message("addCallerId :: Unable to add caller id");
	}
	
	/**
	 * Adds a support number row without replacing earlier ones. getCustomerSupport returns only
	 * the first row its query yields, so an older row can shadow a new one unless
	 * clearCustomerSupport runs first.
	 */
	public void addCustomerSupport(final String customerSupportNumber) {
		if(customerSupportNumber == null || customerSupportNumber.length() <= 0) {
			Logger.error("No customer support numbers to update");
			return;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(CUSTOMER_SUPPORT_NUMBER, customerSupportNumber);
		
		long rowId = db.insert(TABLE_CUSTOMER_SUPPORT, null, values);
		if(rowId  > 0)
			Logger.message("addCustomerSupport :: customer support number is added");
		else
			Logger.error("addCustomerSupport :: Unable to add customer support number");
	}
	
	/**
	 * Each entry is inserted as its own row, so a failure partway through leaves the earlier rows
	 * in place; null entries are stored as NULL and duplicates are kept.
	 */
	public void addPatchline(final ArrayList<String> patchlineList) {
		if(patchlineList == null || patchlineList.size() <= 0) {
			Logger.error("No Patchline numbers to update");
			return;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		final Iterator<String> it = patchlineList.iterator();
		while (it.hasNext()) {
			String patchlineNumber = it.next();
			
			ContentValues values = new ContentValues();
			values.put(PATCHLINE_NUMBER, patchlineNumber);
			
			long rowId = db.insert(TABLE_PATCH_LINE, null, values);
			if(rowId  > 0)
				 Logger.message("addPatchline :: Patchline number is added");
			else
				Logger.error("addPatchline :: Unable to add patchline number");
		}
	}
	
	/**
	 * Writes one EXTENSIONS row per ActiveExtension; a null or empty list writes nothing.
	 * FULL_EXTENSION is the lookup key but is not unique, so adding the same extension twice gives
	 * two rows, and activeExtension then returns whichever one the query yields first.
	 */
	public void addDidNumber(final ArrayList<ActiveExtension> activeExtensions) {
		Logger.method(this, "addDidNumber");
		if(activeExtensions == null || activeExtensions.size() <= 0) {
			Logger.error("No active extensions to update");
			return;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		final Iterator<ActiveExtension> it = activeExtensions.iterator();
		while (it.hasNext()) {
			ActiveExtension activeExtension = it.next();
			
			ContentValues values = new ContentValues();
			values.put(EXT_FULL_EXTENSION, activeExtension.getExtension());
			
			// A null raw extension leaves the column NULL, and getActiveExtensions reads it back
			// as null.
			if(activeExtension.getRawExtension() != null)
				values.put(EXT_RAW_EXTENSION, activeExtension.getRawExtension());
			
			values.put(EXT_E164_NUMBER, activeExtension.getE164Number());
			values.put(EXT_ISO_COUNTRY_CODE, activeExtension.getIsoCountryCode());
			values.put(EXT_APPEND_EXTENSION, activeExtension.getAppendExtension());
			values.put(EXT_SERVER_TIMESTAMP, activeExtension.getTimestamp());
			values.put(EXT_SALE_DATE, activeExtension.getSaleDate());
			values.put(EXT_EXPIRY_DATE, activeExtension.getExpiryDate());			
			values.put(EXT_GRACE_DATE, activeExtension.getGraceDate());
			values.put(EXT_PRE_GRACE_PERIOD, activeExtension.getPreGracePeriod());
			values.put(EXT_FREE_RENEW_AMOUNT, activeExtension.getRenewAmount());
			values.put(EXT_TIME_TO_ACTIVATE, activeExtension.getFirstIncomingCall());
			values.put(EXT_STATUS, activeExtension.getStatus());
			
			// Verification columns are written only when verification is required, so for other
			// extensions they stay NULL.
			if(activeExtension.isVerificationRequired()) {
				values.put(EXT_VERIFICATION_NEEDED, activeExtension.isVerificationRequired());
				values.put(EXT_VERIFICATION_STATUS, activeExtension.getVerificationStatus());
				values.put(EXT_VERIFICATION_MESSAGE, activeExtension.getVerificationMsg());
			}
			
			long rowId = db.insert(TABLE_EXTENSIONS, null, values);
			if(rowId  > 0)
				 Logger.message("addDidNumber :: Active extension is added");
			else
				Logger.error("addDidNumber :: Unable to add active extension");
		}
	}
	
	/**
	 * Returns the number from the first row only, because the loop breaks after one step, or null
	 * when the table is empty.
	 */
	public String getCustomerSupport() {
		final String query = "SELECT " + CUSTOMER_SUPPORT_NUMBER + " FROM " + TABLE_CUSTOMER_SUPPORT;
		SQLiteDatabase db = this.getReadableDatabase();
		
		String supportNumber = null;
		Cursor cursor = db.rawQuery(query, null);
		while(cursor.moveToNext()) {
			supportNumber = cursor.getString(0);
			break;
		}
		cursor.close();
		return supportNumber;
	}
	
	/**
	 * Returns every stored patch-line number in query order; an empty table gives an empty list,
	 * never null.
	 */
	public ArrayList<String> getPatchlines() {
		ArrayList<String> patchlineList = new ArrayList<String>();
		
		final String query = "SELECT " + PATCHLINE_NUMBER + " FROM " + TABLE_PATCH_LINE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		while(cursor.moveToNext()) {
			patchlineList.add(cursor.getString(0));
		}
		cursor.close();
		return patchlineList;
	}
	
	/**
	 * Builds one ActiveExtension per row, with cursor indexes 0 to 12 following the SELECT order,
	 * so adding a column means shifting every later index. Verification columns are not selected
	 * here, so only activeExtension loads them.
	 */
	public ArrayList<ActiveExtension> getActiveExtensions() {
		Logger.method(this, "getActiveExtensions");
		ArrayList<ActiveExtension> extensionList = new ArrayList<ActiveExtension>();
		
		final String query = "SELECT " + EXT_RAW_EXTENSION + ", " + EXT_FULL_EXTENSION + ", " + EXT_E164_NUMBER + ", "+ EXT_ISO_COUNTRY_CODE + ", "  + EXT_APPEND_EXTENSION + ", " +
				EXT_SERVER_TIMESTAMP + ", " +EXT_SALE_DATE
				+ ", " + EXT_EXPIRY_DATE + ", " + EXT_GRACE_DATE + ", " + EXT_PRE_GRACE_PERIOD + ", " + EXT_FREE_RENEW_AMOUNT + ", " + EXT_TIME_TO_ACTIVATE + ", " + EXT_STATUS + " FROM " + TABLE_EXTENSIONS;
			
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(query, null);
		while(cursor.moveToNext()) {
			ActiveExtension activeExtension = new ActiveExtension();
			activeExtension.setRawExtension(cursor.getString(0));
			activeExtension.setExtension(cursor.getString(1));
			activeExtension.setE164Number(cursor.getString(2));
			activeExtension.setIsoCountryCode(cursor.getString(3));
			activeExtension.setAppendExtension(cursor.getString(4));			
			activeExtension.setTimestamp(cursor.getDouble(5));
			activeExtension.setSaleDate(cursor.getDouble(6));			
			activeExtension.setExpiryDate(cursor.getDouble(7));
			activeExtension.setGraceDate(cursor.getDouble(8));
			activeExtension.setPreGracePeriod(cursor.getInt(9));
			activeExtension.setRenewAmount(cursor.getFloat(10));
			activeExtension.setFirstIncomingCall(cursor.getInt(11));
			activeExtension.setStatus(cursor.getString(12));
			
			extensionList.add(activeExtension);
		}
		cursor.close();
		return extensionList;
	}
	
	/**
	 * Returns all caller IDs ordered by row id, each with a display string set through
	 * setIntNumber. The stored number is prefixed with "+" and formatted by ContactsManager, with
	 * the raw number used when formatting returns null. For the extension caller-ID type, the
	 * extension is appended after ", " when IVR is on and after a space otherwise. For example,
	 * number 15551234567 with extension 22 and IVR on gives the formatted +15551234567 followed by
	 * ", 22".
	 */
	public ArrayList<CallerIdInfo> getCallerIds() {
		ArrayList<CallerIdInfo> callerIdList = new ArrayList<CallerIdInfo>();
		
		final String query = "SELECT " + CALLER_ID + ", " + CALLER_ID_NO + ", " + CALLER_ID_LABEL + ", "+ CALLER_ID_EXT + ", "  + CALLER_ID_DATE + ", " + CALLER_ID_COUNTRY + ", " +CALLER_ID_ISO_CODE
						+ ", " + CALLER_ID_ACTIVE + ", " + CALLER_ID_TYPE + ", " + CALLER_ID_IVR_ENABLED + " FROM " + TABLE_CALLER_ID + " ORDER BY " + CALLER_ID;
			
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(query, null);
		while(cursor.moveToNext()) {
			CallerIdInfo callerIdInfo = new CallerIdInfo();
			callerIdInfo.setCallerId(cursor.getInt(0));
			callerIdInfo.setNumber(cursor.getString(1));
			callerIdInfo.setLabel(cursor.getString(2));
			callerIdInfo.setExtension(cursor.getString(3));
			callerIdInfo.setActivatedOn(cursor.getString(4));
			callerIdInfo.setCountry(cursor.getString(5));
			callerIdInfo.setIsoCode(cursor.getString(6));
			// These flags are set only when the column equals 1; any other value leaves the
			// object's value as constructed.
			int isActive = cursor.getInt(7);
			if(isActive == 1)
				callerIdInfo.setIsActive(true);
			callerIdInfo.setCallerIdType(cursor.getInt(8));			
			int ivrEnabled = cursor.getInt(9);
			if(ivrEnabled == 1)
				callerIdInfo.setIvrEnabled(true);
						
			String displayNumber = ContactsManager.getManager().getFormattedNumber("+" + callerIdInfo.getNumber());
			if(displayNumber == null)
				displayNumber = callerIdInfo.getNumber();
			
			if(callerIdInfo.getCallerIdType() == VimoDataManager.cTypeExtension) {
				if(callerIdInfo.isIvrEnabled())
					displayNumber += ", " + callerIdInfo.getExtension();
				else
					displayNumber += " " + callerIdInfo.getExtension();
			}
			
			callerIdInfo.setIntNumber(displayNumber);
			callerIdList.add(callerIdInfo);
		}
		cursor.close();
		return callerIdList;
	}
	
	/**
	 * Loads the first row whose ACTIVE flag is 1 and builds its display string the same way
	 * getCallerIds does. When no row matches, it returns a freshly constructed CallerIdInfo rather
	 * than null, so a null check cannot detect that no caller ID is active.
	 */
	public CallerIdInfo getCurrentCallerId() {
		CallerIdInfo callerIdInfo = new CallerIdInfo();
		
		final String query = "SELECT " + CALLER_ID + ", " + CALLER_ID_NO + ", " + CALLER_ID_LABEL + ", "+ CALLER_ID_EXT + ", "  + CALLER_ID_DATE + ", " + CALLER_ID_COUNTRY + ", " +CALLER_ID_ISO_CODE
				+ ", " + CALLER_ID_ACTIVE + ", " + CALLER_ID_TYPE + ", " + CALLER_ID_IVR_ENABLED + " FROM " + TABLE_CALLER_ID + " WHERE " + CALLER_ID_ACTIVE + "=1";

		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.moveToNext()) {
			Logger.message("Active caller id is available");
			callerIdInfo.setCallerId(cursor.getInt(0));
			callerIdInfo.setNumber(cursor.getString(1));
			callerIdInfo.setLabel(cursor.getString(2));
			callerIdInfo.setExtension(cursor.getString(3));
			callerIdInfo.setActivatedOn(cursor.getString(4));
			callerIdInfo.setCountry(cursor.getString(5));
			callerIdInfo.setIsoCode(cursor.getString(6));
			int isActive = cursor.getInt(7);
			if(isActive == 1)
				callerIdInfo.setIsActive(true);
			callerIdInfo.setCallerIdType(cursor.getInt(8));			
			int ivrEnabled = cursor.getInt(9);
			if(ivrEnabled == 1)
				callerIdInfo.setIvrEnabled(true);
			
			String displayNumber = ContactsManager.getManager().getFormattedNumber("+" + callerIdInfo.getNumber());
			if(displayNumber == null)
				displayNumber = callerIdInfo.getNumber();
			
			if(callerIdInfo.getCallerIdType() == VimoDataManager.cTypeExtension) {
				if(callerIdInfo.isIvrEnabled())
					displayNumber += ", " + callerIdInfo.getExtension();
				else
					displayNumber += " " + callerIdInfo.getExtension();
			}
			
			callerIdInfo.setIntNumber(displayNumber);
		} else {
			Logger.error("There is no active caller id");
		}
		cursor.close();
		
		return callerIdInfo;
	}
	
	/**
	 * Looks up one extension by FULL_EXTENSION with a bound argument and returns null when no row
	 * matches. String.valueOf turns a null argument into the text "null", so a null extension
	 * matches only a row stored with that literal text.
	 */
	public ActiveExtension activeExtension(final String extension) {
		Logger.method(this, "activeExtension");
		ActiveExtension activeExtension = null;
		
		final String query = "SELECT " + EXT_RAW_EXTENSION + ", " + EXT_E164_NUMBER + ", "+ EXT_ISO_COUNTRY_CODE + ", "  + EXT_APPEND_EXTENSION + ", " +
				EXT_SERVER_TIMESTAMP + ", " +EXT_SALE_DATE + ", " + EXT_EXPIRY_DATE + ", " + EXT_GRACE_DATE + ", " + EXT_PRE_GRACE_PERIOD + ", " + EXT_FREE_RENEW_AMOUNT + ", " 
				+ EXT_TIME_TO_ACTIVATE + ", " + EXT_STATUS + ", " + EXT_VERIFICATION_NEEDED + ", " + EXT_VERIFICATION_STATUS + ", " + EXT_VERIFICATION_MESSAGE + " FROM " + TABLE_EXTENSIONS + " WHERE " +
				EXT_FULL_EXTENSION + "=?";
		
		final SQLiteDatabase db = this.getReadableDatabase();
		final Cursor cursor = db.rawQuery(query, new String[]{ String.valueOf(extension) });
		if(cursor.moveToNext()) {
			activeExtension = new ActiveExtension();
			activeExtension.setExtension(extension);
			activeExtension.setRawExtension(cursor.getString(0));
			activeExtension.setE164Number(cursor.getString(1));
			activeExtension.setIsoCountryCode(cursor.getString(2));
			activeExtension.setAppendExtension(cursor.getString(3));			
			activeExtension.setTimestamp(cursor.getDouble(4));
			activeExtension.setSaleDate(cursor.getDouble(5));			
			activeExtension.setExpiryDate(cursor.getDouble(6));
			activeExtension.setGraceDate(cursor.getDouble(7));
			activeExtension.setPreGracePeriod(cursor.getInt(8));
			activeExtension.setRenewAmount(cursor.getFloat(9));
			activeExtension.setFirstIncomingCall(cursor.getInt(10));
			activeExtension.setStatus(cursor.getString(11));
			
			// Verification is treated as required only when the stored flag is exactly 1.
			int value = cursor.getInt(12);
			activeExtension.setVerificationRequired(value == 1);
			
			activeExtension.setVerificationStatus(cursor.getString(13));
			activeExtension.setVerificationMsg(cursor.getString(14));
		}
		cursor.close();
		return activeExtension;
	}
	
	/**
	 * Makes the given caller ID the only active one with two separate updates: first it sets that
	 * row to 1, then it sets every other row to 0. An id that matches no row leaves every caller
	 * ID inactive. Each logged status is the number of rows changed.
	 */
	public void updateActiveCallerId(final int callerId) {
		final SQLiteDatabase db = this.getReadableDatabase();
		
		final ContentValues activeValue = new ContentValues();
		activeValue.put(CALLER_ID_ACTIVE, true);		
		int status = db.update(TABLE_CALLER_ID, activeValue, CALLER_ID + "=" + callerId, null);
		Logger.message("Updated Caller ID " + status);
		
		final ContentValues deactiveValue = new ContentValues();
		deactiveValue.put(CALLER_ID_ACTIVE, false);
		status = db.update(TABLE_CALLER_ID, deactiveValue, CALLER_ID + "!=" + callerId, null);
		Logger.message("Updated Caller ID " + status);
	}
	
	/**
	 * Replaces only the label of the matching caller ID; a null label stores NULL, and an unknown
	 * id changes no rows.
	 */
	public void updateCallerId(final int callerId, final String label) {
		final SQLiteDatabase db = this.getReadableDatabase();
		
		final ContentValues values = new ContentValues();
		values.put(CALLER_ID_LABEL, label);
		int status = db.update(TABLE_CALLER_ID, values, CALLER_ID + "=" + callerId, null);
		Logger.message("Updated Caller ID " + status);
	}
	
	/**
	 * Sets TIME_TO_ACTIVATE to 0 on every row with this full extension; the logged status is the
	 * count of rows updated.
	 */
	public void updateDidNumber(final String extension) {
		Logger.method(this, "updateDidNumber");
		final SQLiteDatabase db = this.getReadableDatabase();
		final ContentValues values = new ContentValues();
		values.put(EXT_TIME_TO_ACTIVATE, 0);
		final int status = db.update(TABLE_EXTENSIONS, values, EXT_FULL_EXTENSION + "=?", new String[]{ String.valueOf(extension) });
		Logger.message("Updated extension time to activate status " + status);
	}
	
	/**
	 * If the deleted row was the active caller ID, no row is active until updateActiveCallerId
	 * runs again.
	 */
	public void removeCallerId(final int callerId) {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CALLER_ID, CALLER_ID + "=?", new String[]{ callerId + "" });
	}
	
	public void removeExtension(final String extension) {
		Logger.method(this, "removeExtension");
		final SQLiteDatabase db = this.getWritableDatabase();
		// extension + "" turns null into the text "null", which gives the same null handling as
		// the lookup in activeExtension.
		final int status = db.delete(TABLE_EXTENSIONS, EXT_FULL_EXTENSION + "=?", new String[]{ extension + "" });
		Logger.message("Extension removed status " + status);
	}
	
	/**
	 * Empties all four tables but keeps their schema, unlike deleteDatabase, which removes the
	 * file.
	 */
	public void clearTables() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_CALLER_ID);
		db.execSQL("DELETE FROM " + TABLE_PATCH_LINE);
		db.execSQL("DELETE FROM " + TABLE_EXTENSIONS);
		db.execSQL("DELETE FROM " + TABLE_CUSTOMER_SUPPORT);
	}
	
	/**
	 * addDidNumber only appends, so running this first is what keeps a re-stored extension list
	 * free of duplicates.
	 */
	public void clearActiveExtensions() {
		Logger.method(this, "clearActiveExtensions");
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + TABLE_EXTENSIONS);
	}
	
	public void clearPatchline() {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + TABLE_PATCH_LINE);
	}
	
	public void clearCustomerSupport() {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from " + TABLE_CUSTOMER_SUPPORT);
	}
	
	/**
	 * Removes the whole database file by name through the given context rather than through this
	 * helper.
	 */
	public void deleteDatabase(final Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}
}
