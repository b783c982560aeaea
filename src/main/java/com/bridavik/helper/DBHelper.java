package com.bridavik.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * 
 * Helper class for working with the sqlite_db in lock-safe mode
 *
 */
public class DBHelper {
    /** This method executes a given statement, retrying a few times on SQLite exceptions and printing them
     * 
     * @see #dbLockSafeInsert
     * @param db:	the SQLite database object
     * @param sqlString:	the sql-statement as String
     */
    public static void locksafeExecSQL(SQLiteDatabase db, String sqlString) {
        // Placeholder hook; the method is empty, so no thread check happens.
        checkMainThread();
        
    	// At most three attempts with a 15 ms pause after each failure; after the third failure
    	// the statement is dropped without throwing.
    	int retries = 3;
    	do {
	    	try {
	    		db.execSQL(sqlString);
	    		// Break the loop, command executed, no Exception
	    		break;
	    	} catch (SQLiteException ex) {
	    		ex.printStackTrace();
	    		--retries;
	    		try {
				    // The pause also follows the last failed attempt, so a fully failed call takes
				    // about 45 ms before returning.
				    Thread.sleep(15);
			    } catch (InterruptedException ex2)
			    {
			    	ex2.printStackTrace();
			    }
	    	}
    	} while (retries > 0); 
		
    }

    /**
     * The table name is concatenated into the SQL, so it must be a known table name, never user
     * input.
     */
    public static int getRowsCount(SQLiteDatabase database, String tableName) {
    	checkMainThread();
    	
	    String sql = "select count(*) as total_messages from "+ tableName;
	    Cursor cur = database.rawQuery(sql, null);
        // count(*) always yields exactly one row, so reading column 0 after moveToFirst is valid;
        // zero rows gives 0.
        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();
        
        return count;
	}

    /** This method inserts a row into the database in a locksafe way, so no crash appears
     * 
     * @param db:				SQLiteDatabase as database
     * @param table:			String as table where to put the object
     * @param nullColumnHack	String as column to set to null if <code>initialValues</code> is empty and null is not allowed
     * @param initialValues		ContentValues added to table
     * @return long	rowId of the inserted row or -1 in case of a error
     */
    public static long dbLockSafeInsert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues initialValues) {
        checkMainThread();
    	    
        // Insert errors are swallowed and reported as -1, the same value SQLiteDatabase.insert
        // returns on failure.
        try {
    		return db.insert(table, nullColumnHack, initialValues);
    	} catch (SQLException sqlx) {
    		sqlx.printStackTrace();
    	} catch (IllegalStateException ilStateEx) {
    		ilStateEx.printStackTrace();
    	}
		return -1;
    }
    
    public static void checkMainThread() {
    }
}
