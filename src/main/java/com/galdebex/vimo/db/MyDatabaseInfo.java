/*
 * Defines the table names, column names and CREATE TABLE statements that MyDatabaseHandler uses
 * for its SQLite schema. Each section pairs its column constants with a create string built from
 * them, so renaming a constant changes both the schema and every query that uses it. An existing
 * database keeps its old layout until the table is recreated, which onUpgrade does only for the
 * extensions table.
 */
package com.galdebex.vimo.db;

public interface MyDatabaseInfo {

	/**
	 * The IF NOT EXISTS prefix lets every create statement run again safely, which onUpgrade
	 * relies on for the customer support table.
	 */
	public static final String CREATE = "CREATE TABLE IF NOT EXISTS ";
	
	////////////////////////////////////////////////
	// TABLES
	////////////////////////////////////////////////
	public static final String TABLE_CALLER_ID = "CALLER_ID";
	public static final String TABLE_PATCH_LINE = "PATCH_LINE";
	public static final String TABLE_EXTENSIONS = "EXTENSIONS";
	public static final String TABLE_CUSTOMER_SUPPORT = "CUSTOMER_SUPPORT";
		
	////////////////////////////////////////////////
	// CALLER_ID
	////////////////////////////////////////////////
	public static final String CALLER_ID = "CALLER_ID";
	/**
	 * Stored without a leading "+"; the readers add one before asking ContactsManager to format
	 * the number.
	 */
	public static final String CALLER_ID_NO = "CALLER_ID_NO";
	public static final String CALLER_ID_LABEL = "CALLER_ID_LABEL";
	public static final String CALLER_ID_EXT = "CALLER_ID_EXT";
	public static final String CALLER_ID_DATE = "CALLER_ID_DATE";
	public static final String CALLER_ID_COUNTRY = "CALLER_ID_COUNTRY";
	public static final String CALLER_ID_ISO_CODE = "CALLER_ID_ISO_CODE";
	/**
	 * Holds 1 or 0. updateActiveCallerId keeps at most one row at 1, and getCurrentCallerId
	 * selects the row that is 1.
	 */
	public static final String CALLER_ID_ACTIVE = "CALLER_ID_ACTIVE";
	/**
	 * Compared with VimoDataManager.cTypeExtension to decide whether the extension is appended to
	 * the display string.
	 */
	public static final String CALLER_ID_TYPE = "CALLER_ID_TYPE";
	public static final String CALLER_ID_IVR_ENABLED = "CALLER_ID_IVR_ENABLED";
	
	/**
	 * CALLER_ID is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, and
	 * getCallerIds orders by it. The ACTIVE default of 1 applies only to inserts that omit that
	 * column.
	 */
	public static final String CREATE_CALLER_ID_TABLE = CREATE + TABLE_CALLER_ID + " ( " + CALLER_ID + " INTEGER PRIMARY KEY, " + CALLER_ID_NO + " TEXT, " + CALLER_ID_LABEL + " TEXT, "
														+ CALLER_ID_EXT + " TEXT, " + CALLER_ID_DATE + " INTEGER, " + CALLER_ID_COUNTRY + " TEXT, " + CALLER_ID_ISO_CODE + " TEXT, "
														+ CALLER_ID_ACTIVE + " INTEGER DEFAULT 1, " + CALLER_ID_TYPE + " INTEGER, " + CALLER_ID_IVR_ENABLED + " INTEGER)";
	
	
	////////////////////////////////////////////////////
	// PATCH_LINE
	////////////////////////////////////////////////////
	
	public static final String PATCHLINE_ID = "PATCHLINE_ID";
	public static final String PATCHLINE_NUMBER = "PATCHLINE_NUMBER";
	
	/**
	 * PATCHLINE_ID is assigned by SQLite, since addPatchline puts only the number.
	 */
	public static final String CREATE_PATCH_LINE_TABLE = CREATE + TABLE_PATCH_LINE + " ( " + PATCHLINE_ID + " INTEGER PRIMARY KEY, " + PATCHLINE_NUMBER + " TEXT)";
	
	////////////////////////////////////////////////////
	// EXTENSIONS
	////////////////////////////////////////////////////
	
	public static final String EXT_ID = "EXT_ID";
	/**
	 * Key for activeExtension, updateDidNumber and removeExtension; it carries no unique
	 * constraint.
	 */
	public static final String EXT_FULL_EXTENSION = "FULL_EXTENSION";
	public static final String EXT_RAW_EXTENSION = "RAW_EXTENSION";
	public static final String EXT_E164_NUMBER = "E164_NUMBER";
	public static final String EXT_ISO_COUNTRY_CODE = "ISO_COUNTRY_CODE";
	public static final String EXT_APPEND_EXTENSION = "APPEND_EXTENSION";
	public static final String EXT_SERVER_TIMESTAMP = "SERVER_TIMESTAMP";
	public static final String EXT_SALE_DATE = "SALE_DATE";
	public static final String EXT_EXPIRY_DATE = "EXPIRY_DATE";
	public static final String EXT_GRACE_DATE = "GRACE_DATE";
	public static final String EXT_PRE_GRACE_PERIOD = "PRE_GRACe_PERIOD";
	public static final String EXT_FREE_RENEW_AMOUNT = "FREE_RENEW_AMOUNT";
	/**
	 * updateDidNumber sets this to 0 for a given extension.
	 */
	public static final String EXT_TIME_TO_ACTIVATE = "TIME_TO_ACTIVATE";
	public static final String EXT_STATUS = "STATUS";
	/**
	 * Stays NULL unless addDidNumber saw verification as required; activeExtension treats only 1
	 * as true.
	 */
	public static final String EXT_VERIFICATION_NEEDED = "VERIFICATION_NEEDED";
	public static final String EXT_VERIFICATION_STATUS = "VERIFICATION_STATUS";
	public static final String EXT_VERIFICATION_MESSAGE = "VERIFICATION_MESSAGE";
	
	/**
	 * This table is dropped and recreated on every version upgrade, so any column added here
	 * reaches existing installs.
	 */
	public static final String CREATE_EXTENSION_TABLE = CREATE + TABLE_EXTENSIONS + " ( " + EXT_ID + " INTEGER PRIMARY KEY, " + EXT_FULL_EXTENSION + " TEXT, " + EXT_RAW_EXTENSION + " TEXT, "
				+ EXT_E164_NUMBER + " TEXT, " + EXT_ISO_COUNTRY_CODE + " TEXT, " + EXT_APPEND_EXTENSION + " TEXT, "
				+ EXT_SERVER_TIMESTAMP + " INTEGER, " + EXT_SALE_DATE + " INTEGER, " + EXT_EXPIRY_DATE + " INTEGER, " + EXT_GRACE_DATE + " INTEGER, " + EXT_PRE_GRACE_PERIOD + " INTEGER, " 
				+ EXT_FREE_RENEW_AMOUNT + " INTEGER, " + EXT_TIME_TO_ACTIVATE + " INTEGER, " + EXT_STATUS + " TEXT, " + EXT_VERIFICATION_NEEDED + " INTEGER, " + EXT_VERIFICATION_STATUS + " TEXT, " 
				+ EXT_VERIFICATION_MESSAGE + " TEXT)";
	
	////////////////////////////////////////////////////
	// CUSTOMER_SUPPORT
	////////////////////////////////////////////////////
	
	public static final String CUSTOMER_SUPPORT_ID = "CUSTOMER_SUPPORT_ID";
	public static final String CUSTOMER_SUPPORT_NUMBER = "CUSTOMER_SUPPORT_NUMBER";
	
	/**
	 * Only the first row returned is ever read, by getCustomerSupport.
	 */
	public static final String CREATE_CUSTOMER_SUPPORT_TABLE = CREATE + TABLE_CUSTOMER_SUPPORT + " ( " + CUSTOMER_SUPPORT_ID + " INTEGER PRIMARY KEY, " + CUSTOMER_SUPPORT_NUMBER + " TEXT)";
}
