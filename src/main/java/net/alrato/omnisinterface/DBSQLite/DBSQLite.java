package net.alrato.omnisinterface.DBSQLite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrato.omnisinterface.HTTPHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBSQLite
{
	private static final short dpFcharacter = 0;
	private static final short dpFnational = 1;
	private static final short dpFdate = 1;
	private static final short dpFtime = 6;
	private static final short dpFdateTimeDefaultFormat = 4;
	/**
	 * Added to a date subtype to mark a combined date-and-time column. getDataType gives such
	 * columns 1000 + 4 = 1004, dateStringToDate reads both parts for any subtype of 1000 or more,
	 * and getResultSet subtracts 1000 again before it reports the subtype.
	 */
	private static final short dpFDateAndTime = 1000;

	private static final short dpFloat = 24;
	private static final short dpFsinteger = 32;
	private static final short dpFsnumber = 32;
	
	/**
	 * Bit flags for sync(). The default syncType of 3 has both bits set, so upload runs first and
	 * download second.
	 */
	private static final int kSyncUpload = 1;
	private static final int kSyncDownload = 2;

	/**
	 * These match the codes returned by Cursor.getType, so values read from cursors are compared
	 * directly against them.
	 */
	private static final int SQLITE_INTEGER = 1;
	private static final int SQLITE_TEXT = 3;
	private static final int SQLITE_FLOAT = 2;
	private static final int SQLITE_NULL = 0;
	private static final int SQLITE_BLOB = 4;
	
	/**
	 * Success always sets code 0 with text "OK". Failures use -1, except an unresolved bind name
	 * in prepareBindVars, which sets 1.
	 */
	private String		mErrorText;
	private int			mErrorCode;
	/**
	 * One entry per ? in statement order. A value of 1..256 is a 1-based index into the first
	 * definition and value arrays. A value above 256 selects the second arrays: subtracting 1 and
	 * masking the low byte gives the 0-based index. A value of 0 means the name was not resolved.
	 */
	private int[]		mBindIndexes;
	private int			mNumBinds;
	/**
	 * Tables named after FROM in the last selectFetch statement; getResultSet searches them for
	 * each result column's declared type.
	 */
	private String[]	mSelectTableNames;
	/**
	 * Set by selectColumns and selectIndexes, then read by the matching getResultSet builder.
	 */
	private String		mTableName;
	/**
	 * Maximum number of rows a single getResultSet call returns for an open select.
	 */
	private long		mFetchCap;
	private scResultType	mResultType;
	/**
	 * Non-null while a select result is still open. fetch refuses to run without it, and
	 * getResultSet clears it once the cursor is exhausted. The schema listings also clear it.
	 */
	private String 			mStatement;
	/**
	 * Kept positioned on the next row to return, so successive getResultSet calls page through the
	 * result.
	 */
	private Cursor 			mCursor;
	private Object[]		mBindArgs;
	/**
	 * Compiled statement for the insert, update and delete paths. cacheRequest reuses the same
	 * field for its sync_cache inserts.
	 */
	private SQLiteStatement mSqlStatement;

	/**
	 * Set when logon finds a sync_tables table or when syncInit finishes. While false, no local
	 * change is recorded for upload.
	 */
	private boolean				mSyncInitialised;
	private String				mSyncUrl;
	private String				mSyncUser;
	private String				mSyncPassword;
	private JSONObject			mExtraSyncParams;
	/**
	 * Milliseconds; syncInit multiplies the Timeout parameter, given in seconds, by 1000.
	 */
	private int 				mSyncTimeout;
	private String				mDeviceId;
	/**
	 * sync_cache ids acknowledged by the server during an upload. syncRemove deletes them after
	 * all uploads succeed; a failed upload clears the list so every cached row is kept.
	 */
	private ArrayList<Long>		mIDs;
	/**
	 * True only while sendSyncRequest hands a server response to the callback. Nested insert,
	 * update and delete calls then treat SqlText as Base64, bind by position and do not cache
	 * themselves.
	 */
	private boolean				mIsSyncResponse;
	private int					mLastDateSubType;
	private DBInterface			mDBinterface;
	private HTTPHandler			mHttpHandler;
	private CallbackInterface	mCallbackInterface;
	
	private static ResponseHandler mResponseHandler = new ResponseHandler();
	
	// In order to determine the type of a field returned in a result set,
	// we need to interrogate the schema, which we do by selecting data from "pragma table_info".
	
	private SQLiteDatabase		mConnection;
	
	public String getErrorText()
	{
		return mErrorText;
	}
	
	public int getErrorCode()
	{
		return mErrorCode;
	}
	
	public void setError(int pErrorCode, String pErrorText)
	{
		mErrorCode = pErrorCode;
		mErrorText = pErrorText;
	}
	
	public void appendError(String pErrorText)
	{
		mErrorText = mErrorText + ": " + pErrorText;
	}
	
	/**
	 * pClass must be non-null, because its mDBInterface supplies the context for the shared HTTP
	 * handler. pParentClass may be null, in which case mDBinterface stays null.
	 */
	public DBSQLite(DBInterface.DBRequestThread pClass, String pDeviceId, DBInterface.DBRequestThread pParentClass)
	{
		mErrorText = null;
		mErrorCode = 0;
		// Placeholder array; prepareBindVars and the sync-response paths replace it with one sized
		// to the statement.
		mBindIndexes = new int[8]; 
		mConnection = null;
		mSyncInitialised = false;
		mResultType = scResultType.scNoResults;
		mStatement = null;
		mCursor = null;
		mIsSyncResponse = false;
		mBindArgs = null;
		mSqlStatement = null;
		mSyncUrl = null;
		mSyncUser = null;
		mSyncPassword = null;
		mExtraSyncParams = null;
		// Default in milliseconds, used until syncInit supplies a Timeout.
		mSyncTimeout = 10000;
		mLastDateSubType = 0;
		mDeviceId = pDeviceId;
		mCallbackInterface = pClass;
		mDBinterface = ( pParentClass != null ? pParentClass.mDBInterface : null);
		mIDs = new ArrayList<Long>();
		mHttpHandler = HTTPHandler.getOrCreateInstance(pClass.mDBInterface.mContext);
	}

	/**
	 * An SQLiteException is swallowed here and leaves mConnection null, which logon then reports
	 * as a logon failure. CREATE_IF_NECESSARY lets a missing database file be created.
	 */
	private void openDatabase(String pArg)
	{
		try
		{		
			mConnection = SQLiteDatabase.openDatabase(pArg, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
		}
		catch (SQLiteException e)
		{
		}
	}
	
	/**
	 * Opens or creates the database file at pArg, then detects an earlier syncInit by checking
	 * whether sync_tables exists.
	 */
	public void logon(String pArg)
	{
		File fileToCheck = new File(pArg);
		// SQLite will create the file but not its missing parent directories, so those are made
		// first.
		if(!fileToCheck.exists())
		{
			String absolutePath = fileToCheck.getAbsolutePath();
			String filePath = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
			File directories = new File(filePath);	
			
			directories.mkdirs();
		}		
		try
		{
			openDatabase(pArg);
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","logon exception = " + e.getMessage());
		}
		if(mConnection == null)
		{
			setError(-1, "Failed to logon to local database");
		}		
		else
		{
			Cursor cursor = mConnection.rawQuery("pragma table_info(sync_tables)", null);
			if (cursor.moveToFirst())
			{
				mSyncInitialised = true;
			}			
			cursor.close();
		}		
	}
	
	/**
	 * Requires a successful logon; every later call that needs the connection then reports "Not
	 * connected" or returns null.
	 */
	public void logoff()
	{
		mConnection.close();
		mConnection = null;
	}
	/**
	 * Maps a Cursor.getType code to a SQLite type name. It returns null for NULL and for any
	 * unknown code.
	 */
	public String getAndroidSqlType(int type) {
		String typeStr;		
		typeStr = null;
		switch (type) {
			case SQLITE_NULL: typeStr = null; break;
			case SQLITE_INTEGER: typeStr = "INTEGER"; break;
			case SQLITE_FLOAT: typeStr = "FLOAT"; break;
			case SQLITE_TEXT: typeStr = "TEXT"; break;
			case SQLITE_BLOB: typeStr = "BLOB"; break;
		}

		return typeStr;
	}
	/**
	 * Type codes exchanged with the client. They appear in bind definitions at position 1, in
	 * result column definitions, and in sync_bind.type.
	 */
	public class ffttype
	{
		public static final int fftNull = 0;
		public static final int fftCharacter = 21;
		public static final int fftBoolean = 22;
		public static final int fftDate = 23;
		public static final int fftSequence = 24;
		public static final int fftNumber = 25;
		public static final int fftInteger = 26;
		public static final int fftPicture = 27;
		public static final int fftBinary = 28;
		public static final int fftList = 29;
	
		public static final int fftObjref = 38;	
		public static final int fftObject = 37;
		public static final int fftRow = 36;
		public static final int fftConstant = 35;
	}
	/**
	 * Result holder that getDataType fills in. getResultSet copies its values into one instance
	 * per column.
	 */
	public class sColumnInfo
	{
		int			omnisType;
		int			omnisSubType;
		int			precision;
		int			scale;
		/**
		 * Set when a declared type matched no rule. getResultSet then reads that column's non-blob
		 * values as text instead of Base64 binary.
		 */
		boolean		isUsingFallbackDatatype = false;
	}

	/**
	 * Classifies a declared SQL type by ordered, case-insensitive substring tests, so the first
	 * matching rule wins. "DATETIME" contains DATE and TIME and becomes fftDate with subtype 1004,
	 * whereas a plain "TIME" becomes subtype 6. "BIGINT" reaches the INT rule, and a type matching
	 * nothing becomes flagged binary. It returns false only when an argument is null.
	 */
	public boolean getDataType(String pType, sColumnInfo pColInfo)
	{
		if(pType == null || pColInfo == null)
			return false;
			
		pColInfo.omnisType = ffttype.fftBinary;
		pColInfo.omnisSubType = 0;
		pColInfo.precision = 0;
		pColInfo.scale = 0;

		String sqlText = pType.toUpperCase();
		int open = sqlText.indexOf("(");
		int close = sqlText.indexOf(")");

		// Precision and scale come from the first parenthesised part, split on comma or dot.
		// "DECIMAL(10,2)" gives precision 10 and scale 2. A parse error is ignored and leaves
		// whatever was parsed before it.
		if (open > -1 && close > -1 && close > open+1) 
		{
			try	{
				String[] values = sqlText.substring(open+1, close).split("[,.]");
				if (values[0] != null) pColInfo.precision = Integer.parseInt(values[0]);
				if (values.length > 1 && values[1] != null) pColInfo.scale = Integer.parseInt(values[1]);				
			} catch( Exception e) {
			}
		}
		
		if (sqlText.compareTo("BIT") == 0 || sqlText.contains("BOOL")) {
			pColInfo.omnisType = ffttype.fftBoolean;
		} else if (sqlText.contains("NCHAR") || sqlText.contains("NATIONAL")) {
			pColInfo.omnisType = ffttype.fftCharacter;
			// Character types with no explicit length get this fixed precision. TEXT and CLOB
			// always get it.
			if (pColInfo.precision == 0) pColInfo.precision = 100000000;
		} else if (sqlText.contains("CHAR")) {
			pColInfo.omnisType = ffttype.fftCharacter;
			if (pColInfo.precision == 0) pColInfo.precision = 100000000;
		} else if (sqlText.compareTo("CLOB") == 0 || sqlText.compareTo("TEXT") == 0) {
			pColInfo.omnisType = ffttype.fftCharacter;
			pColInfo.precision = 100000000;
		
		} else if (sqlText.contains("DATE")) {
			pColInfo.omnisType = ffttype.fftDate;
			pColInfo.omnisSubType = sqlText.contains("TIME") ? dpFDateAndTime + dpFdateTimeDefaultFormat : dpFdate;
		} else if (sqlText.compareTo("TIME") == 0) {
			pColInfo.omnisType = ffttype.fftDate;
			pColInfo.omnisSubType = dpFtime;
		} else if (sqlText.compareTo("TIMESTAMP") == 0) {
			pColInfo.omnisType = ffttype.fftDate;
			pColInfo.omnisSubType = dpFDateAndTime + dpFdateTimeDefaultFormat;
		} 
		else if (sqlText.compareTo("TINYINT") == 0) {
			pColInfo.omnisType = ffttype.fftInteger;

		} else if (sqlText.compareTo("SEQUENCE") == 0) {
			pColInfo.omnisType = ffttype.fftSequence;
		} else if (sqlText.contains("INT")) {
			pColInfo.omnisType = ffttype.fftInteger;
		} else if (sqlText.contains("NUMERIC") || sqlText.contains("DEC")) {
			pColInfo.omnisType = ffttype.fftNumber;
		} else if (sqlText.contains("FLOAT") || sqlText.compareTo("REAL") == 0  || sqlText.compareTo("DOUBLE") == 0) {
			pColInfo.omnisType = ffttype.fftNumber;
		} else if (sqlText.contains("BINARY") || sqlText.contains("BLOB") || sqlText.contains("IMAGE")) {
			pColInfo.omnisType = ffttype.fftBinary;
		} else {
			pColInfo.omnisType = ffttype.fftBinary;
			pColInfo.isUsingFallbackDatatype = true;	
		} 

		return true;
	}
	
// Uses "select name,type from sqlite_master" to get names of all tables in a DB
	public JSONObject getResultSet_tables() throws JSONException
	{
		if (mConnection == null)
			return null;
		
		Cursor cursor;
		JSONObject rtnObject;
		JSONArray bufferColArray;
		JSONArray bufferValArray;
		JSONArray rowArray;
			
		bufferValArray = new JSONArray();
		// Clearing mStatement ends any open select, so a later fetch reports "No result set".
		mStatement = null;

		String sql = "select name,type from sqlite_master where type = 'table'";
		cursor = mConnection.rawQuery(sql, null);

		if( cursor != null && cursor.moveToFirst() )
		{
			do {
				rowArray = new JSONArray();
				
				rowArray.put(cursor.getString(0));
		
				bufferValArray.put(rowArray);		
			}
			while (cursor.moveToNext());
		} //if cursor
		if (cursor != null) cursor.close();

  		rtnObject = new JSONObject();
  		
		bufferColArray = new JSONArray();
		bufferColArray.put(createJSONColumnDef("TableName", ffttype.fftCharacter, dpFcharacter, 256));
		rtnObject.put("ColumnNames", bufferColArray);
		rtnObject.put("Values", bufferValArray);

		return rtnObject;
	}

	/**
	 * Builds the object form of a column definition. A JSONException is only logged, so the caller
	 * may receive a partly filled object.
	 */
	private JSONObject createJSONColumnDef(String pColumnName, int omnisType, int omnisSubType, int length) {
		JSONObject tableDef;

		tableDef = new JSONObject();
		try {
			tableDef.put("ColumnName", pColumnName);
			tableDef.put("DataType", omnisType);
			tableDef.put("DataSubType", omnisSubType);
			tableDef.put("Length", length);
		} 	
		catch (JSONException e)
		{
			Log.e("OMNIS_INTERFACE", "CreateColumnDef: " + e.getMessage());
		}
		return tableDef;
	
	}
	
// Uses statement - PRAGMA table_info(tblname) 
	
	public JSONObject getResultSet_columns() throws JSONException
	{
		if (mConnection == null)
			return null;
		
		Cursor cursor;
		JSONArray bufferValArray;
		JSONArray bufferColumnArray;
		JSONObject queryDef;
				
		queryDef = new JSONObject();
		// COLUMN DEFINITIONS
		bufferColumnArray = new JSONArray();		
		bufferColumnArray.put(createJSONColumnDef("ColumnName", ffttype.fftCharacter, dpFcharacter, 256));
		bufferColumnArray.put(createJSONColumnDef("SqlType", ffttype.fftCharacter, dpFcharacter, 256));
		bufferColumnArray.put(createJSONColumnDef("Precision", ffttype.fftInteger, 0, 0));
		bufferColumnArray.put(createJSONColumnDef("Scale", ffttype.fftInteger, 0, 0));
		bufferColumnArray.put(createJSONColumnDef("NotNull", ffttype.fftBoolean, 0, 0));
		bufferColumnArray.put(createJSONColumnDef("Default", ffttype.fftCharacter, dpFcharacter, 256));
		bufferColumnArray.put(createJSONColumnDef("PrimaryKey", ffttype.fftInteger, 0, 0));
		queryDef.put("ColumnNames", bufferColumnArray);

		// "pragma table_info(TABLENAME)"
		// cid, name, type, notnull, dflt_value, pk	
		bufferValArray = new JSONArray();
		mStatement = null;
		
		String sql = "PRAGMA table_info(" + mTableName + ")";
		cursor = mConnection.rawQuery(sql, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					JSONArray rowData = new JSONArray();

					String colName = cursor.getString(1);
					rowData.put(colName);

					String dataType = cursor.getString(2);
					rowData.put(dataType);
					int prec = 0, scale = 0;

					boolean hasBracket = dataType.contains("(");
					if (hasBracket) {

						// Splitting on brackets and commas turns "DECIMAL(10,2)" into DECIMAL, 10
						// and 2. "DECIMAL(10, 2)" leaves " 2", which fails to parse, is logged,
						// and leaves scale at 0.
						String[] bits = dataType.split("[(),]");
						if (bits.length > 1) {
							try {
								prec = Integer.parseInt(bits[1]);
							} catch (NumberFormatException e) {
								Log.w("OMNIS_INTERFACE", "Error parsing precision for column: " + colName);
							}
						}
						if (bits.length > 2) {
							try {
								scale = Integer.parseInt(bits[2]);
							} catch (NumberFormatException e) {
								Log.w("OMNIS_INTERFACE", "Error parsing scale for column: " + colName);
							}
						}
					}
					rowData.put(prec);
					rowData.put(scale);

					int notNull = cursor.getInt(3);
					rowData.put(notNull);

					String defaultVal = cursor.getString(4);
					rowData.put(defaultVal);

					int primKey = cursor.getInt(5);
					rowData.put(primKey);

					bufferValArray.put(rowData);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		queryDef.put("Values", bufferValArray);	
		return queryDef;
	}

	/**
	 * Builds a synthetic index row named PRIMARY from the columns whose pk value is above 0. The
	 * row holds those column names joined by commas, in table order, with PrimaryKey true and
	 * Unique false. It is empty when the table has no primary key, so the caller skips it.
	 */
	private JSONArray getPrimaryKeyIndex(String tableName) {

		JSONArray rowsArray = new JSONArray();
		String statement = "pragma table_info ('" + tableName +"')";
		Cursor cursor = mConnection.rawQuery(statement, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ArrayList<String> primaryKeys = new ArrayList<String>();
				do {
					int primaryKey = cursor.getInt(5);
					if (primaryKey > 0) {
						primaryKeys.add(cursor.getString(1));
					}
				} while (cursor.moveToNext());
				if (!primaryKeys.isEmpty()) {
					String commaSeparated = TextUtils.join(",", primaryKeys);
					rowsArray.put("PRIMARY");
					rowsArray.put(commaSeparated);
					rowsArray.put(true);
					rowsArray.put(false);
				}
			}
			cursor.close();
		}
		return rowsArray;
	}

	/**
	 * Returns the primary-key row first, then one row per index that sqlite_master records for
	 * mTableName. Unlike the other listings, its column definitions are plain names rather than
	 * definition objects.
	 */
	public JSONObject getResultSet_indexes() throws JSONException
	{
		if (mConnection == null)
			return null;
		
		JSONObject queryDef;
		JSONArray bufferValArray;
		JSONArray rowArray;
				
		queryDef = new JSONObject();
		
		// COLUMN DEFINITIONS
		JSONArray colDefArray = new JSONArray();
		colDefArray.put("IndexName");
		colDefArray.put("ColumnNames");
		colDefArray.put("PrimaryKey");
		colDefArray.put("Unique");
		queryDef.put("ColumnNames", colDefArray);

		bufferValArray = new JSONArray();

		JSONArray primaryKeyIndex = getPrimaryKeyIndex(mTableName);
		if (primaryKeyIndex.length() > 0) {
			bufferValArray.put(primaryKeyIndex);
		}

		String statement = "select name, sql from sqlite_master where type = 'index' and tbl_name = ?";
		Cursor indexes = mConnection.rawQuery(statement, new String[]{mTableName});

		if( indexes != null && indexes.moveToFirst() ) {
			do {
				rowArray = new JSONArray();

				String indname = indexes.getString(0);
				rowArray.put(indname);

				String sqlCol = indexes.getString(1);
				String colNames = "";
				if(sqlCol != null)
				{
					// Column names are the text between the first ( and the next ). For "CREATE
					// UNIQUE INDEX ix ON t(a,b)" the split gives "a,b", and the " UNIQUE " test
					// yields true.
					if(sqlCol.contains("("))
					{
						String[] sqlBits = sqlCol.split("[()]");
						if(sqlBits.length > 1)
						{
							colNames = sqlBits[1];
						}
					}
					rowArray.put(colNames);
					rowArray.put(false);
					rowArray.put(sqlCol.contains(" UNIQUE "));
				}
				else
				{
					rowArray.put("");
					rowArray.put(false);
					rowArray.put(false);
				}
				bufferValArray.put(rowArray);
			}
			while (indexes.moveToNext());
		}
		if (indexes != null) indexes.close();

		queryDef.put("Values", bufferValArray);
		return queryDef;
	}
	
	/**
	 * Collects each word that immediately follows FROM and one whitespace character, keeping it
	 * only if sqlite_master has a table by that name, without duplicates. For "select * from
	 * orders o join items i" only orders is found, and only if it exists. Lookup errors are
	 * swallowed.
	 */
	private String[] getTableNamesFromSQLStatement(String pStatement)
	{		
		// Determine if we have mentioned more than one table, e.g. .. from TableA Inner Join TableB...
		Pattern pattern = Pattern.compile("(?<=\\bFROM\\s)(\\w+)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(pStatement);
        ArrayList<String> tables = new ArrayList<String>();

        while (matcher.find())
        {
        	String tableName = matcher.group();
			if(tableName.contains("."))
			{
				tableName = tableName.substring(tableName.indexOf(".") + 1);
			}
        	try
        	{
        		Cursor cursor = mConnection.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        		if(cursor != null)
        		{
					if(cursor.getCount() > 0)
					{
						if(!tables.contains(tableName))
						{
							tables.add(tableName);
						}
					}
				cursor.close();
        		}
        	}
		  catch (Exception sqlEx)
		  {
		  }
      }
		return tables.toArray(new String[0]);
	}

	/**
	 * Searches the tables in order for a case-insensitive column-name match and returns that
	 * column's declared type. When no table has the column, such as an alias "total", the name
	 * itself comes back, upper-cased after any table was searched. getDataType then classifies it:
	 * "TOTAL" matches no rule and becomes flagged binary, which is read as text.
	 */
	private String getColumnType(String columnName, String[] tableNames) {

		String colType = null;
		// Check each table mentioned in the statement for the column
		for (String tableName : tableNames) {
			Cursor columns = mConnection.rawQuery("PRAGMA table_info(" + tableName + ")", null);

			if (columns != null) {
				int nameIdx = columns.getColumnIndex("name");
				int typeIdx = columns.getColumnIndex("type");
				columnName = columnName.toUpperCase();
				while (columns.moveToNext()) {
					final String name = columns.getString(nameIdx);
					if (name.toUpperCase().equals(columnName)) {
						colType = columns.getString(typeIdx);
						break;
					}
				}
				columns.close();
				if (colType != null) {
					break;
				}
			}
		}

		if (colType == null) {
			colType = columnName;
		}
		return colType;
	}
	/**
	 * Builds the JSON for the last request according to mResultType. Schema requests are rebuilt
	 * from the database each time. For an open select, it returns at most mFetchCap rows from the
	 * cursor's current position, together with column definitions. No result type gives an empty
	 * object.
	 */
	public JSONObject getResultSet() throws JSONException
	{
		JSONObject rtnObject = null;
		if (mResultType == scResultType.scSelectTables) {
			rtnObject = getResultSet_tables();
		} else if (mResultType == scResultType.scSelectColumns) {
			rtnObject = getResultSet_columns();
		}else if (mResultType == scResultType.scSelectIndexes) {
			rtnObject = getResultSet_indexes();
		} else if (mResultType == scResultType.scSelectFetch) {
			if (mStatement == null)
				return null;
			if (mCursor == null)
				return null;

			int cols = mCursor.getColumnCount();
			if (cols == 0) {
				return null;
			}

			// Column types are worked out once per call from the declared schema rather than from
			// each value's storage class, so every row of a column is read the same way.
			sColumnInfo[] resultTypes = new sColumnInfo[cols];
			sColumnInfo colInfoData = new sColumnInfo();
			String[] columnNames = new String[cols];

			for (int a = 0; a < cols; a++) {
				String colName = null;
				try {
					colName = mCursor.getColumnName(a);
				} catch (android.database.SQLException e) {
					Log.d("Omnis Chrome Client", "getResultSet SQLException = " + e.getMessage());
				}

				if (colName == null) {
					colName = "col" + (a + 1);
				}

				// If the column name is periodic, e.g. TABLE.ColumnName the DB will return ColumnName, make sure we save it how we intend
				String[] potentialTableNames = mSelectTableNames;

				// A name such as "t.col" is reported as col, and its type is looked up only in
				// table t.
				if (colName.contains(".")) {
					final String[] splitName = colName.split("\\.");
					colName = splitName[splitName.length - 1];
					potentialTableNames = new String[]{splitName[splitName.length - 2]};
				}
				columnNames[a] = colName;

				String type = getColumnType(colName, potentialTableNames);
				// colInfoData is reused for every column, so its values are copied into a fresh
				// sColumnInfo each time. Scale is not copied.
				getDataType(type, colInfoData);

				resultTypes[a] = new sColumnInfo();
				resultTypes[a].omnisType = colInfoData.omnisType;
				resultTypes[a].omnisSubType = colInfoData.omnisSubType;
				resultTypes[a].precision = colInfoData.precision;
				resultTypes[a].isUsingFallbackDatatype = colInfoData.isUsingFallbackDatatype;
			}

			rtnObject = new JSONObject();
			JSONArray bufferValArray = new JSONArray();
			int a;
			long count = mFetchCap;
			boolean finished = false;

			// With mFetchCap 2 and five rows, the first call returns rows 1 and 2 and leaves the
			// cursor on row 3. The next call returns rows 3 and 4, and the third returns row 5 and
			// closes the result.
			while ((count-- > 0) && !mCursor.isAfterLast()) {
				JSONArray valueData = new JSONArray();

				for (a = 0; a < cols; a++) {
					int type = mCursor.getType(a);
					sColumnInfo colInfoResultType = resultTypes[a];
					if (type == SQLITE_NULL) {
						try {
							valueData.put(JSONObject.NULL);
						} catch (Exception e) {
							throw new JSONException("Unable to parse results for column '" + columnNames[a] + "'");
						}
					} else {
						try {
							int omnisType = colInfoResultType.omnisType;
							if (omnisType == ffttype.fftInteger || omnisType == ffttype.fftBoolean || omnisType == ffttype.fftSequence) {
								int nthColumn = mCursor.getInt(a);
								valueData.put(nthColumn);
							} else if (omnisType == ffttype.fftNumber) {
								double nthColumn = mCursor.getDouble(a);
								valueData.put(nthColumn);
							} else if (omnisType == ffttype.fftCharacter) {
								String nthColumn = mCursor.getString(a);
								valueData.put(nthColumn);
							} else if (omnisType == ffttype.fftDate) {
								// Date text is turned into a dtY/dtM/dtD/dtH/dtN/dtS/dtG object
								// according to the column subtype. Text that cannot be parsed, or
								// that has neither - nor :, is sent as an empty string.
								String nthColumn = mCursor.getString(a);

								JSONObject date = null;
								try {
									date = dateStringToDate(nthColumn, colInfoResultType.omnisSubType);

								} catch (Exception e) {
									Log.e("OMNIS_INTERFACE", "Unable to parse a date string from local DB");
								}
								//Empty string if date null
								if (date == null)
									valueData.put("");
								else
									valueData.put(date);
							} else {
								// A fallback-typed column is switched to character in resultTypes,
								// and a is decremented so the continue re-reads the same column as
								// text. The switch also applies to later rows and to the column
								// definitions reported below. Real blob values stay binary.
								if (colInfoResultType.isUsingFallbackDatatype && type != SQLITE_BLOB) {
									// Fall back to character if that is how we want to read it out
									// Must change omnistype in array, cannot get in, use it to parse, then continue (but not increment a)
									resultTypes[a].omnisType = ffttype.fftCharacter;
									a--;
									continue;
								} else {
									// Binary values travel as Base64 text without line breaks.
									byte[] b64Blob = android.util.Base64.encode(mCursor.getBlob(a), android.util.Base64.NO_WRAP);
									String sValue = new String(b64Blob, StandardCharsets.UTF_8);
									valueData.put(sValue);
								}

							}
						} catch (Exception e) {
							throw new JSONException("Unable to parse results for column '" + columnNames[a] + "'");
						}
					}
				}
				bufferValArray.put(valueData);

				// finished is set only when the cursor steps past the last row, which triggers
				// closing the cursor and clearing mStatement below.
				if (!mCursor.moveToNext()) {
					finished = true;
					break;
				}
			}
			JSONArray bufferColArray = new JSONArray();
			for (a = 0; a < cols; a++) {
				// array structure is: colname, type, subtype, prec, 0, 0
				JSONArray columnData = new JSONArray();
				columnData.put(columnNames[a]);
				columnData.put(resultTypes[a].omnisType);
				// The +1000 marker is stripped before reporting, so a DATETIME column is described
				// with subtype 4.
				if (resultTypes[a].omnisType == ffttype.fftDate && resultTypes[a].omnisSubType >= dpFDateAndTime) {
					resultTypes[a].omnisSubType -= dpFDateAndTime;
				}
				columnData.put(resultTypes[a].omnisSubType);
				columnData.put(resultTypes[a].precision);
				columnData.put(0);
				columnData.put(0);
				bufferColArray.put(columnData);
			} //for
			rtnObject.put("ColumnDefs", bufferColArray);
			rtnObject.put("Values", bufferValArray);
			if (finished) {
				mCursor.close();
				mStatement = null;
			}
		} else {
			rtnObject = new JSONObject();
		}
		// Bind indexes belong to the statement just finished; the next request's preparation
		// rebuilds them.
		mBindIndexes = null;
		return rtnObject;
	} 
		
	/**
	 * Runs a single SqlText statement with no binds and no result set. It is never recorded for
	 * sync, and the error code is -1 until execSQL succeeds.
	 */
	public void execute(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (mConnection == null) return;
		if (pParams == null) return;
		
		JSONObject obj = new JSONObject(pParams);
		String sql = obj.getString("SqlText");

		mErrorCode = -1;
		try
		{
			mConnection.execSQL(sql);
			setError(0, "OK");
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","execute SQLException = " + e.getMessage());
			setError(-1, e.getMessage());
		}
	}
	
	/**
	 * Binds every ? of mSqlStatement in order, reading each definition ([name, type, subtype,
	 * ...]) and value from the arrays selected through mBindIndexes. It stops at the first failure
	 * with an error that names the variable, its 1-based position and its type. Errors outside the
	 * per-variable try are only logged and return false, leaving the previous error state
	 * unchanged.
	 */
	private boolean sendBindVars(JSONArray pBindVars1, JSONArray pBindDefs1,JSONArray pBindVars2, JSONArray pBindDefs2) throws JSONException
	{
		int a;
		String errStr;
		
		if (mStatement == null) {
			setError(-1, "No statement instance");
			return false;
		}
		int omnisType = 0, omnisSubType = 0;
		String bindName;
		
		try
		{
			mBindArgs = new String[mNumBinds];
			for (a=0; a < mNumBinds; a++) {
				bindName = "<UNKNOWN>";
				int nthColumn = mBindIndexes[a] - 1;
				if(nthColumn < 0)
				{
					errStr = "Cannot bind unknown variable (" + (a+1) + ")";
					setError(-1, errStr);
					return false;
				}
				try
				{
					JSONArray bindDef = null;
					// Below 256 the first arrays are used. Otherwise the low byte indexes the
					// second arrays, so a stored index of 258 reaches position 1 of the second
					// arrays.
					if(nthColumn < 256) 
					{
						bindDef = pBindDefs1.getJSONArray(nthColumn);
					}
					else 
					{
						bindDef = pBindDefs2.getJSONArray(nthColumn & 0xff);
					}

					bindName = bindDef.getString(0);
					// Get values to bind
					JSONArray bindVal = null;
					if(nthColumn < 256) bindVal = pBindVars1; else bindVal = pBindVars2;
					int nthColumn2 = (nthColumn < 256) ? nthColumn : nthColumn & 0xff;
					
					omnisType = bindDef.getInt(1);
					// JSONArray.get throws for a missing entry, so a definition without a subtype
					// ends in the bind failure below.
					if (bindDef.get(2) != null) {
						omnisSubType = bindDef.getInt(2);}
					

					// isNull is also true for a position past the end of the value array, so a
					// missing value binds as NULL.
					if(bindVal.isNull(nthColumn2)) {
							mSqlStatement.bindNull(a+1);
					} else if (omnisType == ffttype.fftInteger || omnisType == ffttype.fftSequence || omnisType == ffttype.fftBoolean) {						
						long val;
						// Booleans may arrive as JSON true or false, or as an integer such as 0 or
						// 1.
						if(omnisType == ffttype.fftBoolean) {
							try {boolean boolVal = bindVal.getBoolean(nthColumn2); 
								val = (boolVal ? 1 : 0);
							} catch (JSONException e) {
							try {val = bindVal.getInt(nthColumn2);} catch (JSONException f) {throw new Exception("DBSQLite sendBindVars unable to read value as Bool or Int. " + f.getMessage() );}
							} 
						} else
							val = bindVal.getLong(nthColumn2);
						mSqlStatement.bindLong(a + 1, val);								

					} else if (omnisType == ffttype.fftNumber) {
						double double_val = bindVal.getDouble(nthColumn2);
						mSqlStatement.bindDouble(a+1, double_val);
					} else if (omnisType == ffttype.fftDate) {
						String dateToStore;
						try {
							JSONObject dateObject = bindVal.getJSONObject(nthColumn2);
							dateToStore = JSONDateToString(dateObject, omnisSubType);
							mSqlStatement.bindString(a + 1, dateToStore);

						} catch (Exception e) {
							if (!bindVal.getString(nthColumn2).equals(""))
							{
								throw new Exception(e.getMessage());
							}
							// An empty string binds as an empty date
							mSqlStatement.bindString(a + 1, "");
						}
					} else if (omnisType == ffttype.fftCharacter) {
						String textVal = bindVal.getString(nthColumn2);
						// Text in a server response is Base64-encoded UTF-8 and is decoded before
						// it is stored.
						if(mIsSyncResponse) {
							try {
								byte[] data = android.util.Base64.decode(textVal, android.util.Base64.NO_WRAP);
								textVal = new String(data, "UTF-8");
							} catch (Exception e) {
								throw new Exception("Could not read base64-decoded string. " + e.getMessage());
							}
						}

						if(textVal == null) {
							mSqlStatement.bindNull(a + 1);
						} else {
							// put in database
							mSqlStatement.bindString(a + 1, textVal);
						}
					} else {
						// Other types, binary included, arrive as Base64 and are bound as blobs.
						byte[] b64Bytes = bindVal.getString(nthColumn2).getBytes();
						byte[] b64data = android.util.Base64.decode(b64Bytes, android.util.Base64.NO_WRAP);
						mSqlStatement.bindBlob(a + 1, b64data);
						
					}
				} catch (Exception e) { 
					setError(-1, "Failed to bind variable '" + bindName + "' (index: " + (a + 1) + ", type: " + omnisType + "): " + e.getMessage());					
					return false;
				}
			}
		} catch (Exception e) {
			Log.e("OMNIS_INTERFACE", "DBSQLite sendBindVars: " + e.getMessage());
			e.printStackTrace();
			return false;
			
		}
		return true;
	}

	/**
	 * Converts a JSON representation of a date object to a bindable string
	 * @param object JSON date object with dtY, dtM, dtD, dtH, dtN, dtS and dtG keys
	 * @return the date formatted as yyyy-MM-dd HH:mm:ss.gg
	 * @throws JSONException
	 */
	private static String JSONDateToString(JSONObject object, int omnisSubType) throws JSONException {
		// Missing keys stay 0. Each field is zero-padded, so dtH 9 and dtN 5 give "09:05". dtG is
		// padded to two digits but not cut, so 123 prints as "123". getInt throws if any key,
		// including an unrecognised one, holds a value that is not numeric.
		int dty = 0; // Year
		int dtm = 0; // Month
		int dtd = 0; // Day of Month
		int dth = 0; // Hours
		int dtn = 0; // Minutes
		int dts = 0; // Seconds
		int dtg = 0; // Fraction of a second

		String expression;
		final Iterator<?> iter = object.keys();
		while (iter.hasNext()) {
			expression = (String) iter.next();
			int value = object.getInt(expression);

			switch (expression) {
				case "dtY": dty = value; break;
				case "dtM": dtm = value; break;
				case "dtD": dtd = value; break;
				case "dtH": dth = value; break;
				case "dtN": dtn = value; break;
				case "dtS": dts = value; break;
				case "dtG": dtg = value; break;
			}
		}

		return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d.%02d", dty,dtm,dtd,dth,dtn,dts,dtg);
	}

	/**
	 * Builds mBindArgs for a select in placeholder order. A null becomes null, numbers and dates
	 * become strings, text stays a string, and binary becomes decoded bytes. Most JSON errors
	 * propagate to the caller; only a date that fails to format clears the result, and then the
	 * first failing position is reported.
	 */
	private boolean sendQueryBindVars(JSONArray pBindVars1, JSONArray pBindDefs1,JSONArray pBindVars2, JSONArray pBindDefs2) throws JSONException
	{
		int a, nthColumn, nthColumn1;
		String errStr;
		
		if (mStatement == null) {
			setError(-1, "No statement instance");
			return false;
		}
		int failIndex = 0;
		boolean rtnVal = true;
		int omnisType = 0, omnisSubType = 0;
		
		mBindArgs = new Object[mNumBinds];
		for (a=0; a < mNumBinds; a++) {
			nthColumn = mBindIndexes[a] - 1;
			if(nthColumn < 0)
			{
				errStr = "Cannot bind unknown variable (" + (a+1) + ")";
				setError(-1, errStr);
				return false;
			}
			JSONArray bindDef = null;
			if(nthColumn < 256) 
			{
				bindDef = pBindDefs1.getJSONArray(nthColumn);
			}
			else 
			{
				bindDef = pBindDefs2.getJSONArray(nthColumn & 0xff);
			}
			
			JSONArray bindVal = null;
			if(nthColumn < 256) bindVal = pBindVars1; else bindVal = pBindVars2;
			nthColumn1 = (nthColumn < 256) ? nthColumn : nthColumn & 0xff;
			
			omnisType = bindDef.getInt(1);
			if (bindDef.get(2) != null) {
				omnisSubType = bindDef.getInt(2);}
	
			if (bindVal.isNull(nthColumn1)) {
				mBindArgs[a] = null;
			} else
			if (omnisType == ffttype.fftInteger || omnisType == ffttype.fftSequence || omnisType == ffttype.fftBoolean) {
				// getInt is used even for booleans, so a boolean bind must arrive as a number or a
				// numeric string.
				int integer_val = bindVal.getInt(nthColumn1);
				mBindArgs[a] = Integer.toString(integer_val);
			} else if (omnisType == ffttype.fftNumber) {
				double double_val = bindVal.getDouble(nthColumn1);
				mBindArgs[a] = Double.toString(double_val);
			} else if (omnisType == ffttype.fftDate) {
				{
					// A non-object date value throws here, outside the try, and reaches
					// selectFetch's caller.
					JSONObject dateObject = bindVal.getJSONObject(nthColumn1);
					try 
					{						
						mBindArgs[a] = JSONDateToString(dateObject, omnisSubType);
					} catch (JSONException e) {	
						rtnVal = false;
						Log.e("OMNIS_INTERFACE", "Unable to parse date object: " + e);
					}
				}
			} else if (omnisType == ffttype.fftCharacter) {
				String text_val = bindVal.getString(nthColumn1);
				mBindArgs[a] = text_val;
			} else {
				mBindArgs[a] = android.util.Base64.decode(bindVal.getString(nthColumn1), android.util.Base64.NO_WRAP);
			}

			if(!rtnVal && failIndex == 0) 
			{
				failIndex = a + 1;
			}
		}
		if (failIndex > 0) {
			errStr = "Failed to bind variable " + failIndex + " (type " + omnisType + ")";
			setError(-1, errStr);
		}
		return rtnVal;
	}
			
	/**
	 * Starts a paged select. It reads SqlText, the optional BindVars and BindDefs, and the
	 * required FetchCap, rewrites the @[name] placeholders, binds, opens the cursor and records
	 * the tables involved. mResultType becomes scSelectFetch only on success, so a failed select
	 * yields an empty getResultSet.
	 */
	public void selectFetch(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (mConnection == null) {
			setError(-1, "Not connected to local database");
			return;
		}
		if (pParams == null) {
			setError(-1, "Badly formed selectfetch request (missing Params)");
			return;
		}
				
		// Get the parameters out of the params Structure
		JSONObject obj = new JSONObject(pParams);
		String sql = obj.getString("SqlText");
		
		JSONArray bindVars = null;
		JSONArray bindDefs = null;

		try {
			if (!obj.isNull("BindVars"))	bindVars = obj.getJSONArray("BindVars");
		} catch (JSONException e) {
			Log.d("Omnis Chrome Client","selectFetch JSONException = " + e.getMessage());
		}
		try {
			if (!obj.isNull("BindDefs")) bindDefs = obj.getJSONArray("BindDefs");
		} catch (JSONException e) {
			Log.d("Omnis Chrome Client","selectFetch JSONException = " + e.getMessage());
		}
			
		mFetchCap = obj.getLong("FetchCap");
			
		// Bind variables
		char[] sqlChar = sql.toCharArray();
		// Without BindDefs, any @[name] in the text fails to resolve and the request stops with
		// error code 1.
		if (!prepareBindVars(sqlChar, bindDefs, null))
			return;
		// Remove nulls
		mStatement = String.valueOf(sqlChar).trim();

		// Bind variables
		if (!sendQueryBindVars(bindVars, bindDefs, null, null))
			return;

		// Execute SQL
		try {
			// Only one select is open at a time; starting another discards the rest of the
			// previous result.
			if (mCursor != null) mCursor.close();
			// Each argument binds by its type: a null as NULL, binary data as a blob, the rest as text
			if(mBindArgs.length > 0) mCursor = mConnection.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
					for (int a = 0; a < mBindArgs.length; a++) DatabaseUtils.bindObjectToProgram(query, a + 1, mBindArgs[a]);
					return new SQLiteCursor(masterQuery, editTable, query);
				}
			}, mStatement, null, null);
			else mCursor = mConnection.rawQuery(mStatement, null);

			mSelectTableNames = getTableNamesFromSQLStatement(mStatement);

			// Positions the cursor on the first row so getResultSet can read straight away. An
			// empty result is then already after the last row.
			mCursor.moveToFirst();
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","selectFetch SQLException = " + e.getMessage());
			setError(-1, e.getMessage());
			return;
		}

		mResultType = scResultType.scSelectFetch;
		setError(0, "OK");
	}
	
	/**
	 * Continues the open select with a new FetchCap; the next getResultSet returns the following
	 * rows.
	 */
	public void fetch(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (pParams == null) {
			setError(-1, "Missing fetchcap parameter");
			return;
		}
		
		if (mStatement == null) {
			setError(-1, "No result set");
			return;
		}
				
		// Get the parameters out of the params Structure
		JSONObject obj = new JSONObject(pParams);
		
		mFetchCap = obj.getLong("FetchCap");
		mResultType = scResultType.scSelectFetch;
		setError(0, "OK");
	}
	
	/**
	 * Needs no parameters; getResultSet lists the tables on the next call.
	 */
	public void selectTables(String pParams)
	{ 
		mResultType = scResultType.scSelectTables;
		setError(0, "OK");
	}
	
	/**
	 * TableName is required, and getString throws a JSONException when the key is absent.
	 */
	public void selectColumns(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		JSONObject obj = new JSONObject(pParams);
		mTableName = obj.getString("TableName");
		if (mTableName == null) {
			setError(-1, "Missing TableName parameter");
			return;
		}
		
		mResultType = scResultType.scSelectColumns;
		setError(0, "OK");
	}
	
	public void selectIndexes(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		JSONObject obj = new JSONObject(pParams);
		mTableName = obj.getString("TableName");
		if (mTableName == null) {
			setError(-1, "Missing TableName parameter");
			return;
		}
		
		mResultType = scResultType.scSelectIndexes;
		setError(0, "OK");
	}
	

	/**
	 * Compiles, binds and runs one insert row. When sync is set up and this is not a server
	 * response, it also records the change for upload. If the table has a key column in
	 * sync_tables, the new row is given the next generated key and the whole row is cached;
	 * otherwise the statement and its binds are cached as they are.
	 */
	public boolean executeInsert(String pSQLText, JSONArray pBindVars1, JSONArray pBindDefs1)
	throws JSONException
	{
		mStatement = pSQLText;
		try
		{
		mSqlStatement = mConnection.compileStatement(pSQLText);
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","executeInsert 1 SQLException = " + e.getMessage());
			setError(-1, e.getMessage());
			return false;
		}
		// A bind failure releases the compiled statement before returning, so none is left behind.
		if (!sendBindVars(pBindVars1, pBindDefs1, null, null)) {
			mSqlStatement.releaseReference();
			mSqlStatement = null;
			return false;
		}

		boolean rtnStatus = true;
		
		try
		{
			mSqlStatement.execute();
			mSqlStatement.releaseReference();
			mSqlStatement = null;
			setError(0, "OK");

		} catch (android.database.SQLException e) {
				Log.d("Omnis Chrome Client","executeInsert 2 SQLException = " + e.getMessage());
				setError(-1, e.getMessage());
			mSqlStatement.releaseReference();
			mSqlStatement = null;
			rtnStatus = false;
		}
		// Store insert if we are not in a sync and we have a PK

		
		if(pSQLText != null && rtnStatus && !mIsSyncResponse && mSyncInitialised)
		{
			// last_insert_rowid on this connection identifies the row just inserted, so the
			// generated key can be written into that row.
			Cursor cursor = mConnection.rawQuery("SELECT last_insert_rowid()", null);
			cursor.moveToFirst();
			int newRowId= cursor.getInt(0);
			cursor.close();
			
			String[] toks = pSQLText.split("[ .\"'(]");
			int cnt = -1;
			String sqlBuf;
			int tableId = 0, keyVal = 0;
			String primCol = null;
			boolean tableFound = false;
			boolean passed;
			
			while(++cnt < toks.length)
			{
				sqlBuf = "pragma table_info(" + toks[cnt] + ")";
				try
				{
					cursor = mConnection.rawQuery(sqlBuf, null);
					cursor.moveToFirst();
					tableFound = true;
					break;
				} catch (android.database.SQLException e) {
					Log.d("Omnis Chrome Client","executeInsert 3 SQLException = " + e.getMessage());
				}
			}
			if(tableFound == false)
				return false;
			cursor.close();
				
			// Find this in table
			cursor = mConnection.rawQuery("select id, name, keyname, keyval from sync_tables", null);

			// Matches the table name without regard to case, taking its sync_tables id, key column
			// and current key value.
			while(cursor.moveToNext())
			{
				String tableName;
				tableName = cursor.getString(1);
				if(tableName.equalsIgnoreCase(toks[cnt]))
				{
					tableId = cursor.getInt(0);
					primCol = cursor.getString(2);
					keyVal = cursor.getInt(3);
					break;
				}
			}
			cursor.close();
			
			// A table with no key column is cached with its original statement and bind values.
			if(primCol == null || primCol.length() == 0)
			{
				cacheRequest(pSQLText, pBindVars1, pBindDefs1, null, null);
				return rtnStatus;
			}

			/* Update row with new key */
			sqlBuf = "update " + toks[cnt] + " set " + primCol + " = " + keyVal + " where ROWID = " + newRowId;

			// Breaking out of this labelled block skips cachePkInsert, when no key is reserved or
			// the key update failed, and falls through to return rtnStatus with nothing cached.
			updateStatement:
			{
				passed = true;
				try
				{
					mConnection.execSQL(sqlBuf);
				} catch (android.database.SQLException e) {
					Log.d("Omnis Chrome Client","executeInsert 4 SQLException = " + e.getMessage());
					passed = false;
				}
				
				if(keyVal > 0 && passed)
				{
					// Keep the upper bits and increment the key within the low 22 bits
					int newKey = (keyVal & ~0x3fffff) + ((keyVal + 1) & 0x3fffff);
					sqlBuf = "update sync_tables set keyval=" + newKey + " where id=" + tableId;

					try
					{
						mConnection.execSQL(sqlBuf);
					} catch (android.database.SQLException e) {
						Log.d("Omnis Chrome Client","executeInsert 5 SQLException = " + e.getMessage());
					}
				}
				else
					break updateStatement;

				// Caches the stored row as a plain insert under the key it received, which is the
				// value read before the increment.
				return cachePkInsert(toks[cnt], primCol, keyVal);
			}
		}
		return rtnStatus;
	}
	
	/**
	 * Inserts one row, or several when BindVars is an array of row arrays. Rows are inserted in
	 * order and the first failure stops the rest. In a server response the SQL is Base64, and
	 * binds are numbered 1..n by position instead of being parsed from @[name].
	 */
	public void insert(String pParams) throws JSONException
	{
		mResultType = scResultType.scNoResults;
		
		if (mConnection == null) {
			setError(-1, "Not connected to local database");
			return;
		}
		if (pParams == null) {
			setError(-1, "Badly formed insert request (missing Params)");
			return;
		}
		
		JSONObject obj = new JSONObject(pParams);
		String	sql = obj.getString("SqlText");
		
		char sqlChar[] = sql.toCharArray();
		JSONArray bindVars = null;
		JSONArray bindDefs = null;
		if(mIsSyncResponse) {
			byte[] data = android.util.Base64.decode(sql, android.util.Base64.NO_WRAP);
			try {
				sql = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sqlChar = sql.toCharArray();	
		}
		if( obj.has( "BindVars" ) )
		{
			if(obj.get("BindVars") != null)
			{
				bindVars = obj.getJSONArray("BindVars");
			}
		}
		if( obj.has( "BindDefs" ) )
		{
			if(obj.get("BindDefs") != null)
			{
				bindDefs = obj.getJSONArray("BindDefs");
			}
		}
		
		if(mIsSyncResponse)
		{
			int a;
			mNumBinds = (bindDefs == null) ? 0 : bindDefs.length();
			mBindIndexes = new int[mNumBinds];
			for (a=0; a < mNumBinds; a++) {
				mBindIndexes[a] = a + 1;
			}
		} else {
			if (!prepareBindVars(sqlChar, bindDefs, null))
				return;
		}
		
		// Remove nulls
		sql = String.valueOf(sqlChar).trim();
		
		boolean rtnStatus = true;

		// The batch form is detected by whether the first element of BindVars is itself an array.
		JSONArray bindRow = bindVars != null ? bindVars.optJSONArray(0) : null;
		if(bindRow != null)
		{
			final int rowCount = bindVars.length();
			for (int a=0; a< rowCount && rtnStatus; a++)
			{
				bindRow = bindVars.getJSONArray(a);
				rtnStatus = executeInsert(sql, bindRow, bindDefs);
			}
		}
		else
		{
			rtnStatus =  executeInsert(sql, bindVars, bindDefs);
		}

		if(!rtnStatus)
		{
			Log.e("OMNIS_INTERFACE", "DBSQLite: Insert failed. " + getErrorText());
			// A specific error set by executeInsert is kept; a generic message is used only when
			// none was set.
			if(getErrorCode() == 0)
			{
				setError(-1, "Insert Failed");
			}
		} else
		{
			setError(0, "OK");
		}
	}
	
	/**
	 * Runs an update whose placeholders before WHERE resolve against NewDefs and NewRow, and those
	 * after it against OldDefs and OldRow. All four arrays are required, since getJSONArray throws
	 * when a key is missing. In a server response the binds are positional: the new values first,
	 * then the old ones offset by 0x100.
	 */
	public void update(String pParams) throws JSONException
	{		
		mResultType = scResultType.scNoResults;
		
		if (mConnection == null) {
			setError(-1, "Not connected to local database");
			return;
		}
		if (pParams == null) {
			setError(-1, "Badly formed update request (missing Params)");
			return;
		}
		
		JSONObject obj = new JSONObject(pParams);
		String	sql = obj.getString("SqlText");
		if(mIsSyncResponse) {
			byte[] data = android.util.Base64.decode(sql, android.util.Base64.NO_WRAP);
			sql = new String(data);
			
		}
		char sqlChar[] = sql.toCharArray();
		JSONArray newVars = obj.getJSONArray("NewRow");
		if(newVars == null) {
			setError(-1, "No bind variables were supplied");
			return;
		}
		JSONArray whereVars = obj.getJSONArray("OldRow");
		JSONArray newDefs = obj.getJSONArray("NewDefs");
		JSONArray whereDefs = obj.getJSONArray("OldDefs");
		
		if(mIsSyncResponse) {
			int numOfNewBinds = (newDefs == null) ? 0 : newDefs.length();
			int numOfWhereBinds = (whereDefs == null) ? 0 : whereDefs.length();

			mNumBinds = numOfNewBinds + numOfWhereBinds;
			mBindIndexes = new int[mNumBinds];
			int offset = 0;
			for(int a = 1; a <= numOfNewBinds; ++a) {
				mBindIndexes[offset++] = a;
			}

			for(int a = 1; a <= numOfWhereBinds; ++a) {
				// The 0x100 offset sends these binds to the second definition and value arrays in
				// sendBindVars.
				mBindIndexes[offset++] = 0x100 + a;
			}
			
		} else {
			if (!prepareBindVars(sqlChar, newDefs, whereDefs))
				return;
		}
		
		// Remove nulls
		sql = String.valueOf(sqlChar).trim();
	
		mStatement = sql;
		// Unlike _delete, a compile error here is not caught, so it propagates to the caller as an
		// SQLException.
		mSqlStatement = mConnection.compileStatement(sql);

		if (!sendBindVars(newVars, newDefs, whereVars, whereDefs))
			return;

		// Execute SQL
		
		try {
				mSqlStatement.execute();
				mSqlStatement.releaseReference();
				mSqlStatement = null;
				setError(0, "OK");
				
				// Only an update that succeeded is cached, with both row arrays, so the upload can
				// rebuild both halves of its binds.
				if(!mIsSyncResponse && mSyncInitialised)
				{
					cacheRequest(sql, newVars, newDefs, whereVars, whereDefs);
				}
		    } catch (android.database.SQLException e) {
	    	  Log.d("Omnis Chrome Client","update SQLException = " + e.getMessage());
	    	  setError(-1, e.getMessage());
		    }
	}
	
	/**
	 * Runs a delete with optional BindVars and BindDefs. It takes the same sync-response and
	 * caching steps as update, but uses only one set of arrays.
	 */
	public void _delete(String pParams) throws JSONException
	{		
		mResultType = scResultType.scNoResults;
		
		if (mConnection == null) {
			setError(-1, "Not connected to local database");
			return;
		}
		if (pParams == null) {
			setError(-1, "Badly formed delete request (missing Params)");
			return;
		}
		
		JSONObject obj = new JSONObject(pParams);
		String	sql = obj.getString("SqlText");
		if(mIsSyncResponse) {
			byte[] data = android.util.Base64.decode(sql, android.util.Base64.NO_WRAP);
			sql = new String(data);
			
		}
		char sqlChar[] = sql.toCharArray();
		JSONArray bindVars, bindDefs;
		
		// Bind arrays are optional
		try
		{
			bindVars = obj.getJSONArray("BindVars");
		}
		catch(JSONException e)
		{
			bindVars = null;
		}
		try
		{
			bindDefs = obj.getJSONArray("BindDefs");
		}
		catch(JSONException e)
		{
			bindDefs = null;
		}		
		if(mIsSyncResponse) {
			mNumBinds = (bindDefs == null) ? 0 : bindDefs.length();
			mBindIndexes = new int[mNumBinds];
			for(int a = 0; a < mNumBinds; ++a) {
				mBindIndexes[a] = a+1;
			}
		} else {
			if (!prepareBindVars(sqlChar, bindDefs, null))
				return;
		}
		
		// Remove nulls
		sql = String.valueOf(sqlChar).trim();
	
		mStatement = sql;
		
		try {
			mSqlStatement = mConnection.compileStatement(sql);
		} catch (Exception e) {
			setError(-1, e.getLocalizedMessage());
			return;
		}

		if (!sendBindVars(bindVars, bindDefs, null, null))
			return;

		// Execute SQL
		
		try	{
			mSqlStatement.execute();			
			mSqlStatement.releaseReference();
			mSqlStatement = null;
			
			setError(0, "OK");
			if(!mIsSyncResponse && mSyncInitialised)
			{
				cacheRequest(sql, bindVars, bindDefs, null, null);
			}
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","_delete SQLException = " + e.getMessage());
			setError(-1, e.getMessage());
		}
	}
	
	/**
	 * Parses "date time" text such as "2020-01-31 12:30:45.50" into a date object. The subtype
	 * chooses the parts: 1 reads only the date, 6 only the time, and 1000 or above both. Any other
	 * subtype gives an empty object. It returns null when the text has neither - nor :.
	 */
	private JSONObject dateStringToDate(String str, int omnisSubtype) throws Exception {
		JSONObject date = new JSONObject();

		boolean hasDate, hasTime;
		hasDate = str.contains("-");
		hasTime = str.contains(":");

		// Return null if nothing was present
		if(!(hasDate || hasTime))
			return null;

		String dateString = "";
		String timeString = null;
		String[] parts = str.split("[ ]");
		if(hasDate)
		{
			dateString = parts[0];
			if( parts.length > 1)
			{
				timeString = parts[1];
			}
		} else
		{
			// has only a time
			timeString = parts[0];
		}
		// A date with fewer than three dash-separated parts throws, which callers turn into an
		// empty value or a failure.
		if(hasDate && (omnisSubtype == dpFdate || omnisSubtype >= 1000))
		{
			String[] toks = dateString.split("[\\-]");
			if(toks.length > 2)
			{
				date.put("dtY", Integer.valueOf(toks[0]));
				date.put("dtM", Integer.valueOf(toks[1]));
				date.put("dtD", Integer.valueOf(toks[2]));
			} else
			{
				throw new Exception("Invalid date format");
			}
		}
		if(hasTime && (omnisSubtype == dpFtime || omnisSubtype >= 1000))
		{
			// The time needs hours, minutes and seconds; "12:30" throws. A fraction such as ".50"
			// sets dtG to 50.
			String[] toks = timeString.split("[:.]");
			date.put("dtH", Integer.valueOf(toks[0]));
			date.put("dtN", Integer.valueOf(toks[1]));
			date.put("dtS", Integer.valueOf(toks[2]));
			if(toks.length > 3)
			{
				date.put("dtG", Integer.valueOf(toks[3]));
			}
		}
		return date;
	}
	
	/**
	 * Turns the just-keyed row into a plain "insert into T values (?, ..., ?)" covering every
	 * column. Bind definitions come from the declared types and values from re-reading the row by
	 * its new key. It then caches that insert. A key of 0, or a row that cannot be found, caches
	 * nothing and returns false.
	 */
	private boolean cachePkInsert(String pTableName, String pPrimCol, int pRowId) throws JSONException
	{
		boolean rtnStatus = false;

		Log.d("Omnis Chrome Client","cachePkInsert : pTableName = " + pTableName);

		if(pTableName == null || pRowId == 0)
			return false;

		String sqlBuf = "pragma table_info(" + pTableName + ")";
		int a = 0, nthColumn = 0;
		Cursor cursor;
		JSONObject bindGen = new JSONObject();
		JSONArray bindArray = new JSONArray();
		
		String insert = "insert into " + pTableName + " values (";
		cursor = mConnection.rawQuery(sqlBuf, null);
		JSONArray bindDefs = null;
		
		while(cursor.moveToNext())
		{
			if(a++ > 0)
				insert += ", ";
				
			insert += "?";
			nthColumn = a;
			String sqlType = cursor.getString(2);
			
			sColumnInfo colInfo = new sColumnInfo();
			getDataType(sqlType, colInfo);

			JSONArray bindEntry = new JSONArray();
			// These definitions hold the column ordinal at position 0 instead of a name;
			// cacheBindVars reads only the type and subtype.
			bindEntry.put((long) nthColumn);
			bindEntry.put((long) colInfo.omnisType);
			bindEntry.put((long) colInfo.omnisSubType);
			bindEntry.put((long) colInfo.precision);
			bindEntry.put((long) 0);
			bindEntry.put((long) 0);
			bindArray.put(bindEntry);
		}
		cursor.close();
		bindGen.put("BindDefs", bindArray);
		bindDefs = bindArray;

		// Now get values - for anticipated primary key
		JSONArray bindArray1 = new JSONArray();		
		insert = insert + ")";
		
		sqlBuf = "select * from " + pTableName + " where " + pPrimCol + " = " + pRowId;
		cursor = mConnection.rawQuery(sqlBuf, null);
		JSONArray bindVars = null;
		if(!cursor.moveToNext())
		{
			Log.d("Omnis Chrome Client","cachePkInsert : rawQuery Cursor failed");
			cursor.close();
		}
		else
		{
			//
			// Get values of this specific insert
			//
			mNumBinds = nthColumn;
			mBindIndexes = new int[nthColumn];
			for(a = 0; a < nthColumn; a++)
			{
				
				mBindIndexes[a] = a + 1;
				
				int type = cursor.getType(a);
				if(type == SQLITE_NULL) {
					bindArray1.put(JSONObject.NULL);
				} else if(type == SQLITE_INTEGER) {
					bindArray1.put(cursor.getLong(a));
				} else if (type == SQLITE_FLOAT) {
					bindArray1.put(cursor.getDouble(a));
				} else if (type == SQLITE_TEXT) {
					String value = cursor.getString(a); // Pretty much every type can be a string
					JSONArray bindDef = bindDefs.getJSONArray(a);


					// Text stored in a date column is turned into a date object using the
					// date-and-time subtype, so both parts are kept. Unparsable text aborts the
					// caching.
					if (bindDef.getInt(1) == ffttype.fftDate) {
						try {

							JSONObject date = dateStringToDate(value, dpFDateAndTime);
							if (date == null)
								bindArray1.put("");
							else
								bindArray1.put(date);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("OMNIS_INTERFACE", "Invalid date string for Date bind var");
							cursor.close();
							return false;

						}
					} else {
						bindArray1.put(value);
					}
				} else {
					String sValue = null;
					byte[] b64Blob = android.util.Base64.encode(cursor.getBlob(a), android.util.Base64.NO_WRAP);
					try {
						sValue = new String(b64Blob, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.d("Omnis Chrome Client","cachePkInsert : exception : " + e.getMessage());
					}
					bindArray1.put(sValue);
				}
			}			
			cursor.close();
			bindGen.put("BindVars", bindArray1);
			bindVars = bindArray1;
			rtnStatus = cacheRequest(insert, bindVars, bindDefs, null, null);
		}
		return rtnStatus;
	}

	/**
	 * Writes one sync_bind row per placeholder: the sync_cache id, the 1-based ordinal, the
	 * ffttype code and the value as text. Integers and booleans become decimal text, numbers use
	 * the double form, dates are reformatted from their object, nulls are stored as NULL with type
	 * fftNull, and anything else stays as received, binary as Base64. It relies on mNumBinds and
	 * mBindIndexes from the statement's own bind preparation.
	 */
	private boolean cacheBindVars(long pStmtId, JSONArray pBindVars1, JSONArray pBindDefs1,JSONArray pBindVars2, JSONArray pBindDefs2) throws JSONException
	{
		Log.d("Omnis Chrome Client","cacheBindVars - pStmtId = " + pStmtId);
		
		SQLiteStatement statement = mConnection.compileStatement("insert into sync_bind values(?, ?, ?, ?)");
		if(statement == null) {
			Log.d("Omnis Chrome Client","cacheBindVars error : statement is null");
			return false;
		}
		
		for (int a=0; a < mNumBinds; a++) 
		{
			int nthColumn = mBindIndexes[a] - 1;
			if(nthColumn < 0)
			{
				return false;
			}
			JSONArray bindDef = null;
			if(nthColumn < 256) 
			{
				bindDef = pBindDefs1.getJSONArray(nthColumn);
			}
			else 
			{
				bindDef = pBindDefs2.getJSONArray(nthColumn & 0xff);
			}
			
			JSONArray bindVal = null;
			if(nthColumn < 256) bindVal = pBindVars1; else bindVal = pBindVars2;
			int nthColumn2 = (nthColumn < 256) ? nthColumn : nthColumn & 0xff;
			
			int omnisType = bindDef.getInt(1);
			// For a JSON null, getString yields text that is then replaced by the null check just
			// below.
			String text_val = bindVal.getString(nthColumn2);

			if(bindVal.isNull(nthColumn2))
			{
				text_val = null;
				omnisType = ffttype.fftNull;
			}
			if (omnisType == ffttype.fftInteger || omnisType == ffttype.fftBoolean||omnisType == ffttype.fftSequence) {
            		long value = 0;
            		if(omnisType == ffttype.fftBoolean) {
											try {boolean boolVal = bindVal.getBoolean(nthColumn2); 
												value = (boolVal ? 1 : 0);
											} catch (JSONException e) {
												Log.d("Omnis Chrome Client","cacheBindVars exception = " + e.getMessage());
												try {value = bindVal.getInt(nthColumn2);} catch (JSONException f) 
												{Log.d("Omnis Chrome Client","cacheBindVars exception = " + e.getMessage());}
											} 
											
									} else
									value = bindVal.getLong(nthColumn2);
									text_val = "" + value;
			} else if (omnisType == ffttype.fftNumber) {
            		double double_val = bindVal.getDouble(nthColumn2);
            		text_val = "" + double_val;
			} else if (omnisType == ffttype.fftDate) {
            		try
            		{
									// A date value arrives here as the text of its JSON object and
									// is parsed back before formatting.
									JSONObject dateObject = new JSONObject(text_val);
									text_val = JSONDateToString(dateObject, bindDef.getInt(2));
								} catch (JSONException e) {
									Log.e("OMNIS_INTERFACE", "Unable to parse JSON date object: " + e.getLocalizedMessage());
									text_val = "";
								}
			}
            
            
            statement.bindLong(1, pStmtId);
            
            statement.bindLong(2, a+1);
           
            statement.bindLong(3, omnisType); 
            
            if (text_val == null) statement.bindNull(4);
            else
           
            	statement.bindString(4, text_val);
            	
            // A failed row insert is only logged, and the remaining binds are still written.
            try
            {
            	statement.execute();
            } catch (android.database.SQLException e) {
				Log.d("Omnis Chrome Client","cacheBindVars - execute error = " + e.getMessage());
			}
            // Clearing the bindings lets the one compiled statement be reused for every ordinal.
            statement.clearBindings();
		}
		statement.releaseReference();
		return true;
	}
	
	/**
	 * Records a statement for upload only if it names a table whose synctype is X, U or R. The
	 * text is split on spaces and dots and each token is compared to the table names without
	 * regard to case, so "update orders set ..." matches orders. A statement that matches no such
	 * table returns true with nothing cached, since that is not an error.
	 */
	private boolean cacheRequest(String pSQLText, JSONArray pBindVars1, JSONArray pBindDefs1,JSONArray pBindVars2, JSONArray pBindDefs2)
	{

		Log.d("Omnis Chrome Client","cacheRequest - pSQLText = " + pSQLText);
		
		boolean rtnStatus=true;		
		if(pSQLText == null)
		{
			Log.d("Omnis Chrome Client","cacheRequest pSQLtext is null");
			return false;
		}
			
		Cursor cursor;
		boolean found = false;
		
		Log.d("Omnis Chrome Client","cacheRequest - perform rawQuery select name, synctype from sync_tables ");
		cursor = mConnection.rawQuery("select name, synctype from sync_tables", null);
		
		while(cursor.moveToNext() && !found)
		{
			String tableName;
			String syncType;
			tableName = cursor.getString(0);
			syncType = cursor.getString(1);

			boolean canUpload = (syncType.equalsIgnoreCase("X") || syncType.equalsIgnoreCase("U") || syncType.equalsIgnoreCase("R"));
			
			String[] tok = pSQLText.split(" |\\.");
			
			for(int tokCnt = 0; tokCnt < tok.length; tokCnt++)
			{
				if(tok[tokCnt].equalsIgnoreCase(tableName))
				{
					found = true;
					break;
				}
			}
			// Only a table that may be uploaded counts as a match
			found = found && canUpload;
		}
		cursor.close();
		if(!found) {
			Log.d("Omnis Chrome Client","cacheRequest - !found after rawQuery");
			return true;
		}
		JSONArray bindRow;
		
		bindRow = (pBindVars1 != null) ? pBindVars1.optJSONArray(0) : null;
		
		// When the first bind element is itself an array, a separate sync_cache entry with its own
		// bind rows is written for each row taken from pBindVars1.
		if(bindRow != null)
		{
			Log.d("Omnis Chrome Client","cacheRequest - category != null");
			int rowCount;
			rowCount = pBindDefs1.length();
			for(int a = 0; a < rowCount && rtnStatus; ++a)
			{
				 	// The NULL id lets SQLite assign the integer primary key, which
				 	// last_insert_rowid then reads back to link the sync_bind rows.
				 	mSqlStatement = mConnection.compileStatement("insert into sync_cache values(NULL, ?)");
				 	mSqlStatement.bindString(1, pSQLText);
					mSqlStatement.execute();
					mSqlStatement.releaseReference();
					
					cursor = mConnection.rawQuery("SELECT last_insert_rowid()", null);
					cursor.moveToFirst();
					int stmtId = cursor.getInt(0);
					cursor.close();

					try
					{
						bindRow = pBindVars1.getJSONArray(a);
						rtnStatus = cacheBindVars(stmtId, bindRow, pBindDefs1, null, null);
					} catch (JSONException e) {
						Log.d("Omnis Chrome Client","cacheRequest exception = " + e.getMessage());
					}
			}
		}
		else 
		{
			Log.d("Omnis Chrome Client","cacheRequest - category is null");
			mSqlStatement = mConnection.compileStatement("insert into sync_cache values(NULL, ?)");
			mSqlStatement.bindString(1, pSQLText);
			mSqlStatement.execute();
			mSqlStatement.releaseReference();
			
			cursor = mConnection.rawQuery("SELECT last_insert_rowid()", null);
			cursor.moveToFirst();
			int stmtId = cursor.getInt(0);
			cursor.close();
		
			try
			{
				rtnStatus = cacheBindVars(stmtId, pBindVars1, pBindDefs1, pBindVars2, pBindDefs2);
			} catch (JSONException e) {
				Log.d("Omnis Chrome Client","cacheRequest exception = " + e.getMessage());
			}
		}
		
		
		return rtnStatus;
	}
	
	/**
	 * Handles a server message passed in through the callback. A non-zero Ack is queued for
	 * deletion from the cache. A message without Ack has each Data object fed back through the
	 * callback as its own request, then another Download is requested. This repeats until a reply
	 * carries no Data array.
	 */
	public void syncResponse(String pParams) throws JSONException {
		JSONArray dataArray;

		JSONObject obj = new JSONObject(pParams);

		try {
			long stmtID = obj.getLong("Ack");
			if (0 != stmtID) {
				mIDs.add(stmtID);
			}
		} catch (JSONException e) {
			Log.e("OMNIS_INTERFACE", "Sync Respose error reading Ack: " + e.getMessage());
			try {
				dataArray = obj.getJSONArray("Data");
				int numDataArrays = dataArray.length();
				for (int a = 0; a < numDataArrays; ++a) {
					JSONObject object = dataArray.getJSONObject(a);
					String request = object.toString();

					mCallbackInterface.callback(request, false);
				}

				// Continue downloading
				sendSyncRequest("Download");
			} catch (JSONException f) {
				Log.e("OMNIS_INTERFACE", "Sync Respose error reading Data: " + f.getMessage());
			}
		}
	}

	public boolean sendSyncRequest(String pRequest) {
		return sendSyncRequest(pRequest,null);
	}
	/**
	 * Posts one sync request carrying credentials, device id, request name, the extraData entries
	 * and the stored extra parameters; stored parameters are written last and win on equal keys. A
	 * reply that contains "Request": is handed to the callback, and its result is returned. No
	 * reply records the handler's error or a timeout and sets mInTimeout to 100; any other reply
	 * becomes the error text.
	 */
	public boolean sendSyncRequest(String pRequest, JSONObject extraData)
	{
		boolean rtnStatus;
		
		JSONObject requestObj = new JSONObject();
		
		try {
			requestObj.put("User", mSyncUser);
			requestObj.put("Password", mSyncPassword);

			requestObj.put("HWID", mDeviceId);
			requestObj.put("Request", pRequest);
			
			if (extraData != null) {
				Iterator<String> keys = extraData.keys();
				while (keys.hasNext()) {
	
					String key = keys.next();
					
					requestObj.put(key, extraData.get(key));
				}
			}
			
			if (mExtraSyncParams != null)
			{
				Iterator<String> keys = mExtraSyncParams.keys();
				while (keys.hasNext()) {
	
					String key = keys.next();
					
					requestObj.put(key, mExtraSyncParams.get(key));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String response = mHttpHandler.sendPostRequest(mSyncUrl+"/api/syncserver/syncapi/syncRequest", requestObj.toString());

		if (response == null) {
			String errorText = mHttpHandler.getError();
			if (errorText != null && errorText.length() != 0)
				setError(-1, errorText);
			else
				setError(-1, "Timeout was reached");
			mDBinterface.mInTimeout = 100;
			return false;
		}
		if(!response.contains("\"Request\":")) {
			setError(-1, response);
			return false;
		}
		
		// Marks the callback's nested requests as coming from the server, so they decode Base64
		// and are not cached again; the flag is cleared once the callback returns.
		mIsSyncResponse = true;
		rtnStatus = mCallbackInterface.callback(response, false);

		mIsSyncResponse = false;
		return rtnStatus;
		
	}
	/**
	 * Deletes every acknowledged statement from sync_cache and its binds from sync_bind, where
	 * sync_bind.id holds the sync_cache id, then empties the list.
	 */
	private void syncRemove() {
		if (mIDs.size() == 0) {
			return;
		}
		SQLiteStatement statement = mConnection.compileStatement("delete from sync_cache where id = ?");
		if (statement != null) {
			for (int a = 0; a < mIDs.size(); ++a) {
			     statement.bindLong(1, mIDs.get(a));
			     statement.execute();
			}
			statement.close();
		}
		statement = mConnection.compileStatement("delete from sync_bind where id = ?");
		if (statement != null) {
			for (int a = 0; a < mIDs.size(); ++a) {
			     statement.bindLong(1, mIDs.get(a));
			     statement.execute();
			}
			statement.close();
		}
		mIDs.clear();
	}
	/**
	 * Sets up sync with the server. It stores the credentials and extra parameters, pings,
	 * rebuilds sync_tables from the server's SyncTables reply and makes sure sync_cache and
	 * sync_bind exist. Each listed table is then created, and a Reload is requested for every
	 * table that is new. For a table that already exists, the stored key is moved past the keys
	 * already used locally.
	 */
	public void syncInit(String pParams) throws JSONException
	{
		if(mConnection == null)
		{
			setError(-1, "Not connected to local database");
			return;
		}

		mSyncUrl = null;
		mSyncUser = null;
		mSyncPassword = null;
		
		JSONObject paramsObj = new JSONObject(pParams);
		
        mExtraSyncParams = new JSONObject();

		JSONArray paramNames = paramsObj.names();
		for (int i = 0; i < paramNames.length(); ++i) {
		   String paramName = paramNames.getString(i);

		   // Every parameter other than these four is kept and sent with each later sync request.
		   if (!paramName.equals("Username") && !paramName.equals("Password") && !paramName.equals("HostString") && !paramName.equals("Timeout")) {
			  try {
				  mExtraSyncParams.put(paramName, paramsObj.get(paramName));
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
		   }
		}
		
		mSyncUser = paramsObj.optString("Username", null);
		mSyncPassword = paramsObj.optString("Password", null);
		mSyncUrl = paramsObj.optString("HostString", null);
		// Timeout is required and given in seconds. A value of 0 keeps the handler's current
		// timeout.
		mSyncTimeout = paramsObj.getInt("Timeout") * 1000;
		
		if(mSyncUrl == null) {
			setError(-1, "Missing HostString parameter");
			return;
		}
		
		if(mSyncUser == null) {
			setError(-1, "Missing Username parameter");
			return;
		}
		if(mSyncPassword == null) {
			setError(-1, "Missing Password parameter");
			return;
		}
		if (mSyncTimeout != 0) {
			mHttpHandler.setTimeout(mSyncTimeout);
		}
		
		if( !sendSyncRequest("Ping"))
		{
			if (mErrorText.length() == 0) {
				setError(-1, "No connection to synchronization server");
			}
			mDBinterface.mInTimeout = 100;
			return;
		}

		try
		{
			// Dropping sync_tables makes the server's list replace the local one. sync_cache and
			// sync_bind are only created when missing, so pending changes survive.
			mConnection.execSQL("drop table sync_tables");
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","syncInit SQLException = " + e.getMessage());
		}
		try
		{	
			mConnection.execSQL("create table sync_tables(id integer primary key, name varchar(255), sqltext clob, synctype char(1), keyname varchar(255), keyval unsigned int)");
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","syncInit SQLException = " + e.getMessage());
		}
		
		// Local table for update
		try
		{	
			mConnection.execSQL("create table sync_cache(id integer primary key, sqltext clob)");
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","syncInit SQLException = " + e.getMessage());
		}
	
		// BindVars/Defs
		try
		{
			mConnection.execSQL("create table sync_bind(id integer, ordinal integer, type integer, value clob)");
		} catch (android.database.SQLException e) {
			Log.d("Omnis Chrome Client","syncInit SQLException = " + e.getMessage());
		}
		
		// Fill the mapping table that matches names to tables. We keep a "keyvalue" for local processing when generating primary key values.
		
		if(!sendSyncRequest("SyncTables"))
		{
			appendError("Failed to initialize sync_tables");
			return;
		}

		Cursor cursor;
		String sqlText;
		int count=0;
		
		cursor = mConnection.rawQuery("select count(*) from sync_tables", null);
		if(cursor.moveToFirst())
		{
			count = cursor.getInt(0);
		}
		cursor.close();
		
		// Arrays are sized for every sync table but filled only for tables that already existed;
		// count is reused as the fill position.
		int[] tempIDs = new int[count];
		long[] tempKeyVals = new long[count];
		int tableId = 0;
		String keyName; 
		count = 0;
		
		mSqlStatement = mConnection.compileStatement("select id, name, sqltext from sync_tables");
		if(mSqlStatement == null)
			return;
		
		cursor = mConnection.rawQuery("select id, name, sqltext, keyname, keyval from sync_tables", null);

		while (cursor.moveToNext()) {
			sqlText = cursor.getString(2);
			tableId = cursor.getInt(0);

			try {
				// sqltext is the table's create statement. If it succeeds the table is new and its
				// data is reloaded; if it fails the table already exists.
				mConnection.execSQL(sqlText);
				String request;
				JSONObject extraData;

				request = "Reload";
				extraData = new JSONObject();
				extraData.put("TableId", tableId);
				sendSyncRequest(request, extraData);
			} catch (android.database.SQLException e) {
				// Table already exists: move the key past the highest local key in this device's key range
				long syncKey = cursor.getLong(4);
				long minKey, maxKey, keyTo = 0;
				// The key's high part selects a range of 4194304 keys, the same 22-bit split used
				// in executeInsert. For a key of 3*4194304+5 the range runs from 12582912 up to
				// 16777216. A local maximum of 12582930 gives 12582931, which replaces the stored
				// key.
				long deviceId = syncKey / 4194304;
				minKey = deviceId * 4194304;
				maxKey = minKey + 4194304;
				String sql;
				String tblName = cursor.getString(1);
				keyName = cursor.getString(3);

				sql="select max(" + keyName + ") from " + tblName + " WHERE " + keyName + " >= " + minKey + " AND " + keyName + " < " + maxKey;
				try
				{

					Cursor crsr = mConnection.rawQuery(sql, null);
					if (crsr.moveToFirst()) {
						keyTo = crsr.getLong(0) + 1;
					}
					crsr.close();
				} catch (Exception e2) {
					// If the range query fails, the key value from the server is kept.
					keyTo = 0;
					}
				if(keyTo > syncKey)
					syncKey = keyTo;

				tempIDs[count] = cursor.getInt(0);
				tempKeyVals[count++] = syncKey;
			}
			
		}
		cursor.close();
		
		// The key updates are applied only after the cursor over sync_tables has closed.
		mSyncInitialised = true;

		
		// Set keyval
		for(int u = 0; u < count; u++)
		{
			ContentValues vals = new ContentValues();
			vals.put("keyval", tempKeyVals[u]);			
			mConnection.update("sync_tables", vals, "id = ?", new String[]{String.valueOf(tempIDs[u])});
		} 
	}
	/**
	 * Counts ? characters outside single- and double-quoted text. Each quote character toggles its
	 * state, so a doubled '' inside a literal leaves the state unchanged. "a = ? and b = '?'"
	 * counts 1.
	 */
	private int countBinds(char[] pSQLText)
	{
		int bindCount = 0;
		boolean inQuote1 = false;
		boolean inQuote2 = false;
		
		for(int pos = 0; pos < pSQLText.length; pos++)
		{
			if (pSQLText[pos] == '\'') inQuote1 = !inQuote1;
			else
			if (pSQLText[pos] == '"') inQuote2 = !inQuote2;
			else
			if (!(inQuote1 || inQuote2) && pSQLText[pos] == '?') bindCount++;
		}
		return bindCount;
	}
	
	/**
	 * SyncType "upload" or "download", matched without regard to case, limits the run to one
	 * direction; anything else, or no SyncType, does both. Upload sends every sync_cache statement
	 * with its binds. Only the statements the server acknowledges are deleted, and only after all
	 * uploads succeed. Download sends SyncReset and then Download, whose replies keep fetching
	 * through syncResponse.
	 */
	public void sync(String pParams)
	{
		if(mConnection == null)
		{
			setError(-1, "Not connected to local database");
			return;
		}
		
		Cursor cursor;
		String syncstr=null;
		int syncType = 3;
		
		try
		{
			JSONObject object = new JSONObject(pParams);
			syncstr = object.getString("SyncType");
		}
		catch(JSONException e)
		{
			// SyncType is optional; default is upload and download
		}
		if(syncstr != null && syncstr.compareToIgnoreCase("upload") == 0)
			syncType = kSyncUpload;
		else
			if(syncstr != null && syncstr.compareToIgnoreCase("download") == 0)
				syncType = kSyncDownload;
		
		if((syncType & kSyncUpload) > 0)
		{
			SQLiteStatement statement = mConnection.compileStatement("select * from sync_cache");
			if(statement == null)
				return;
			cursor = mConnection.rawQuery("select * from sync_cache", null);
			
			if(cursor == null)
			{
				setError(-1, "Failed selection from sync_cache");				
				return;
			}
			
			while(cursor.moveToNext())
			{
				int id, omnisType;
				String sqlText;
				String value;

				id = cursor.getInt(0);
				sqlText = cursor.getString(1);				
				// SQL text and text-like bind values are sent Base64-encoded, each value tagged by
				// type: I, F or B followed by the stored text, T or D followed by Base64, Null for
				// nulls, and X followed by the stored text for other types such as sequences and
				// binary.
				String sql64 = Base64.encodeToString(sqlText.getBytes(), Base64.NO_WRAP);
				String str = Integer.toString(id);

				Cursor bindsCursor = mConnection.rawQuery("select * from sync_bind where id = ? order by ordinal", new String[]{str});
				
				String request;
				JSONObject extraData;

				request = "Upload";
				extraData = new JSONObject();
				try
				{
					extraData.put("SqlText", sql64);
					int a = 0;
					while( bindsCursor.moveToNext())
					{
						a++;
						omnisType = bindsCursor.getInt(2);
						value = bindsCursor.getString(3);
						
						if(omnisType == ffttype.fftInteger) 
						{
							value = "I" + value;
						}
						else
							if (omnisType == ffttype.fftNumber)
							{
								value = "F" + value;
							}
							else
								if(omnisType == ffttype.fftBoolean)
								{
									value = "B" + value;
								}
								else
									if(omnisType == ffttype.fftCharacter)
									{
										value = "T"  + Base64.encodeToString( value.getBytes(), Base64.NO_WRAP);
									}
									else
										if(omnisType == ffttype.fftDate)
										{
											value = "D"  + Base64.encodeToString( value.getBytes(), Base64.NO_WRAP);
										}
										else
											if (omnisType == ffttype.fftNull)
											{
												value = "Null";
											}
											else
											{
												value = "X" + value; //	Other types
											}						

						// Binds are sent as Bind1, Bind2, ... in ordinal order, and ID carries the
						// sync_cache id that the server sends back as its Ack.
						extraData.put("Bind" + a, value);
					}
					extraData.put("ID", id);
					
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				
				if(!sendSyncRequest(request, extraData))
				{
					appendError("Connection lost during upload");
					// Remove IDs
					if(mIDs.size() > 0)
						mIDs.clear();
					bindsCursor.close();
					cursor.close();
					statement.close();
					return;
				}				
				bindsCursor.close();
			}
			cursor.close();
			statement.close();
			// Remove
			syncRemove();
		}
		if((syncType & kSyncDownload) > 0)
		{
			if(!sendSyncRequest("SyncReset"))
				return;
			
			if(!sendSyncRequest("Download"))
			{
				appendError("Connection lost during download");
				return;
			}
		}
		setError(0, "OK");
	}
	/**
	 * Returns a copy of list in an array twice as long, with the extra slots left at 0.
	 */
	private static int[] doubleCapacity(int[] list)
	{
		int [] newList = new int[list.length * 2];
		System.arraycopy(list, 0, newList, 0, list.length);
		return newList;
	}

	/**
	 * Rewrites each @[name] in pSqlText to ? in place, pads the freed tail with '\0', and sets
	 * mNumBinds and mBindIndexes. Only the part of a name after its last dot is matched, exactly
	 * and with case, against position 0 of the definitions. Definitions are searched from the last
	 * one back, so with duplicate names the last wins. An unresolved name sets error 1 but the
	 * rest are still resolved.
	 */
	private boolean prepareBindVars(char pSqlText[], JSONArray pDefs1, JSONArray pDefs2) throws JSONException
	{
		boolean rtnVal = true;
		mNumBinds = String.valueOf(pSqlText).split("@\\[").length-1;
		// At most 256 placeholder names fit.
		String varNames[] = new String[256];
		mBindIndexes = new int[mNumBinds];

		boolean inQuote1 = false, inQuote2 = false, inBindVar = false;
		int tmpCount, a, b, len, dstCount, srcCount, whereStart = 256;
		char[] whereBuffer=new char[6];
		
		mNumBinds = 0;
		char[] srcPtr = pSqlText, dstPtr = pSqlText;
                
		// Replace each @[name] with ? and collect the names
		for(srcCount = dstCount=tmpCount=0; srcCount < srcPtr.length; ) {
			len = 6;
			if (srcPtr.length - srcCount < 6) len = srcPtr.length - srcCount;
			System.arraycopy(srcPtr, srcCount, whereBuffer, 0, len);
			
			// A six-character window is compared with "where " to find where the WHERE clause
			// begins. Outside quotes, and only when second definitions are given, whereStart
			// records how many binds came before it.
			final String whereStr = String.valueOf(whereBuffer).toLowerCase();

			if (srcPtr[srcCount] == '\'') inQuote1 = !inQuote1;
                        else 
                        if (srcPtr[srcCount] == '"') inQuote2 = !inQuote2;
                        else 
                        if(pDefs2 != null && 
                           !inQuote1 && 
                           !inQuote2 &&
                           whereStr.compareTo("where ") == 0) whereStart = mNumBinds;
                       
                        if (srcPtr[srcCount] == '@' && srcPtr[srcCount+1] == '[') {   
					inBindVar = true;
					dstPtr[dstCount++] = '?';
					// Skips the '[' and marks tmpCount as the first character of the name; the
					// name's characters are not copied to the output.
					tmpCount = ++srcCount + 1;
				} else 
				if (inBindVar) {
					if (srcPtr[srcCount] == ']') {
						inBindVar = false;
						len = srcCount - tmpCount;
						char[] tmpBuffer = new char[len];
						System.arraycopy(srcPtr, tmpCount, tmpBuffer, 0, len);
						varNames[mNumBinds] = String.valueOf(tmpBuffer);
						mNumBinds++;
					}
					srcCount++;
				} else {
					dstPtr[dstCount++] = srcPtr[srcCount++];
				}
		}
		// For "update t set a=@[a] where id=@[id]" the text becomes "update t set a=? where id=?"
		// followed by NULs, whereStart is 1 and the indexes become 1 and 257.
		for (; dstCount < dstPtr.length; dstCount++) dstPtr[dstCount] = 0;

		mBindIndexes = new int[mNumBinds];
                for (a=0; a < mNumBinds; a++) {
			boolean found = false;
			String tabColumnName = varNames[a];
			String columnName;
			int offset = tabColumnName.lastIndexOf(".");
			if(-1 == offset)
				columnName = varNames[a];
			else 
				columnName = varNames[a].substring(offset+1);

			mBindIndexes[a] = 0;
                        
                    // Binds after WHERE resolve against pDefs2 and are stored as b + 256, so
                    // sendBindVars reads them from the second arrays.
                    if (a >= whereStart)
                    {  
			for (b = (pDefs2 != null) ? pDefs2.length() : 0; b > 0 && !found; b--) {
				JSONArray thisDef = pDefs2.getJSONArray(b - 1);
				String value = thisDef.getString(0);
                                  if(columnName.compareTo(value) == 0) 
                                  {
					found = true;
					mBindIndexes[a] = b + 256;
				}
			}
                    }
                    else
                    {
			for (b = (pDefs1 != null) ? pDefs1.length() : 0; b > 0 && !found; b--) {
				JSONArray thisDef = pDefs1.getJSONArray(b - 1);
				Object thing = thisDef.get(0);
                                  String value=null;
                                  if(!(thing instanceof Integer)) value = thisDef.getString(0);
                                  
                                  if(columnName.compareTo(value) == 0) 
                                  {                                      
					mBindIndexes[a] = b;
					found = true;
				}
			}
                    }   
			if (!found && rtnVal) {

				String errText = "Bind variable " + (a + 1) + " not found in supplied row data (" + columnName + ")";
				setError(1, errText);
	
				rtnVal = false;
			}
			varNames[a] = null;
		}
		return rtnVal;
	}
	
	/**
	 * Selects which result getResultSet builds; every request method resets it to scNoResults
	 * before doing any work.
	 */
	private enum scResultType
	{
		scNoResults,
		scSelectFetch,
		scSelectTables,
		scSelectColumns,
		scSelectIndexes
	}
	/**
	 * Collects the callbacks of an asynchronous HTTP request. getResponse blocks the calling
	 * thread until onFinish has run, then returns the body captured by onSuccess or onFailure and
	 * resets both fields for the next request.
	 */
	public static class ResponseHandler extends AsyncHttpResponseHandler {
		private String mResponse = null;
		private boolean mFinished = false;

		@Override
		public void onSuccess(String response) {
			mResponse = response;
		}
		
		@Override
		public void onStart() {
			mResponse = null;
		}

		@Override
		public void onFailure(Throwable e, String response) {

			mResponse = response;
			
			Log.d("Omnis Chrome Client","ResponseHandler : onFailure " + response);
		}

		@Override
		public void onFinish() {
			mFinished = true;
		}

	    public String getResponse() {
			while (!mFinished);
			String response = mResponse;
			mResponse = null;
			mFinished = false;
			return response;
		}		
	}
}
