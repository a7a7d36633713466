/*
 * Wraps one private SQLite database file with helpers that insert, replace, update, delete and
 * query rows. Each helper opens the file named by setDatabaseFile through the shared context, does
 * one operation, then passes the handle to dbFinalHandling to be closed. The context field is
 * static, so initialize on any instance serves all of them, but setDatabaseFile must run on each
 * instance before its helpers. Write helpers that start a transaction only mark it successful, so
 * whether it commits is decided when dbFinalHandling ends it. Queries return rows as ContentValues
 * arrays with every column read as a string, or as a cursor already on its first row.
 */
package com.teltatro.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import util.Logger;

public class BasicDataManager{
	private static final String TAG = "BasicDataManager";
	private String mDatabaseFileName;
	protected static Context mAppContext;
	
	protected final int MAX_REC_DEFAULT = 50;
	
	public BasicDataManager(){
		Logger.info(TAG, "Create New Instance");
	}
	
	public void initialize(Context ctx){
		this.mAppContext = ctx;
	}
	
	protected void setDatabaseFile(String dbFileName){
		mDatabaseFileName = dbFileName;
	}
	
	/**
	 * Wraps the text in double quotes with no escaping, so quote("abc") gives "abc" with the
	 * quotes included.
	 */
	protected String quote(String str){
		return "\"" + str + "\"";
	}
	
	/**
	 * Returns the new row id, or -1 when values is null or the insert throws. Any SQLException is
	 * logged as an existing record, including other constraint failures.
	 */
	protected long insertData(String tableName, ContentValues values){
		long idx = -1;
		
		// check values is NULL
		if(values==null){
			Logger.warn(TAG, "insert values is NULL, return");
			return idx;
		}
			
		// debug
		Logger.verbose(TAG, "insert data:" + values.toString());
		
		// insert
		SQLiteDatabase db = null;
		try {
			db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);
			db.beginTransaction();
			idx = db.insertOrThrow(tableName, null, values);
			// This is reached only if insertOrThrow did not throw, so the endTransaction in
			// dbFinalHandling commits the row; otherwise it rolls back.
			db.setTransactionSuccessful();	
		} catch (SQLException e) {
			Logger.error(TAG, tableName +" rec existed");
			Logger.error(TAG, e.getMessage());		
		}finally{
			dbFinalHandling(db);
		}
		return idx;
		
	}
	
	
	/**
	 * Runs without a transaction and returns the row id from replace, which conflicts on a unique
	 * key by replacing the row. It returns -1 when the table or values is null or an exception is
	 * caught.
	 */
	protected long replaceDataValues(String tableName, ContentValues values){
		long idx = -1;
		// valid values check
		if(tableName!=null && values!=null){
			Logger.debug(TAG, tableName+" replace for:" + values.toString());
			SQLiteDatabase db = null;
			try{
				db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);	
				idx = db.replace(tableName, null, values);
			}catch(Exception ex){
				Logger.debug(TAG, "replace error, " + ex.getMessage());
			}finally{
				dbFinalHandling(db);
			}
		}
		return idx;
	}
	
	/**
	 * Matches rows whose pkName column equals pkValue, passed as a bound argument, and copies only
	 * the listed columns of every match. It returns null when nothing matches.
	 */
	protected ContentValues[] queryDataById(String tableName, String pkName, String pkValue, String[] columnNames){
		// query string
		String sql = pkName + "=?";
		SQLiteDatabase db =null;
		ContentValues[] queryRes = null;
		try{
			db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);		
			Cursor mCursor= db.query(tableName, null, sql, new String[]{pkValue}, null, null, null);
		
			// moveToFirst is false for an empty result, which takes the branch that returns null.
			if(mCursor!=null && mCursor.moveToFirst()){
				int queryCnt = mCursor.getCount();
				queryRes = new ContentValues[queryCnt];
				for(int idx=0; queryCnt>idx; idx++){
					queryRes[idx] = new ContentValues();
					for(int key=0; columnNames.length>key; ++key){
						// Each value is read with getString whatever its stored type, so callers
						// get text for numbers too.
						queryRes[idx].put(columnNames[key], mCursor.getString(mCursor.getColumnIndex(columnNames[key])));
					}
					mCursor.moveToNext();
				}
				mCursor.close();
			}else{
				if(mCursor!=null)
					mCursor.close();
				db.close();
				return null;
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(db!=null){
				// The handle is left open while other threads hold the lock, which follows the
				// same rule as dbFinalHandling.
				if(!db.isDbLockedByOtherThreads())
					db.close();
			}
		}
		return queryRes;
	}

	/**
	 * Reads at most max records of the given columns.
	 */
	protected ContentValues[] queryDataSet(String table, String selection, String order, String[] colKeys, int max){
		SQLiteDatabase db = null;
		ContentValues[] cvArray = null;
		try {
		   db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);
			Cursor mCursor= db.query(table, null, selection, null, null, null, order);
			
			
			if(mCursor!=null && mCursor.moveToFirst()){
				
				Logger.verbose(TAG, " data record count:" + mCursor.getCount());
				
				// record count size
				if(mCursor.getCount()<max)
					max = mCursor.getCount();
				cvArray = new ContentValues[max];
				// loop read from DB
				for(int ii=0; ii<max; ++ii){
					cvArray[ii] = new ContentValues();
					for(int jj=0; jj<colKeys.length; ++jj){
						cvArray[ii].put(colKeys[jj], mCursor.getString(mCursor.getColumnIndex(colKeys[jj])));
					}
					mCursor.moveToNext();
				}
				mCursor.close();

			}else{
				if(mCursor!=null)
					mCursor.close();
				db.close();
				Logger.warn(TAG, "Queried data set doesn't existed");
				return null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			dbFinalHandling(db);
		}
		
		
		return cvArray;
		
	}
	
	 /**
     * Delete all elements in special table. 
     */
    protected void cleanTable(String tableName){
		SQLiteDatabase db = null;
    	try {
    		db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);
    		db.beginTransaction();
    		// A null where clause deletes every row, and the count is only logged.
    		long delRec = db.delete(tableName, null, null);
    		db.setTransactionSuccessful();
    		Logger.debug(TAG, " delete "+tableName+" for records:"+delRec);
		} catch (SQLException e) {
			Logger.error(TAG, tableName+" delete error!");
		}finally{
    		dbFinalHandling(db);
    	}
    	
    }
    
    
    /**
     * Returns the number of deleted rows, or 0 on SQLException or no match. The condition is raw
     * SQL without arguments, and null deletes every row.
     */
    protected int deleteDataByCondition(String tableName, String condition){
    	int delRec =0;
    	SQLiteDatabase db = null;
    	try {
    		db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);
    		db.beginTransaction();
    		delRec = db.delete(tableName, condition, null);
    		db.setTransactionSuccessful();
    		Logger.debug(TAG, " delete "+tableName+" for records:"+delRec);
		} catch (SQLException e) {
			Logger.error(TAG, tableName+" delete error!");
		}finally{
    		dbFinalHandling(db);
    	}
    	
    	return delRec;
    	
    }
    
    /**
     * Returns the number of rows changed, or -1 if an exception was caught. Runs without a
     * transaction.
     */
    protected long updateDataByID(String tableName, String pkName, String pkValue, ContentValues values){
		SQLiteDatabase db = null;
    	String condition = pkName + " = ?";
    	Logger.debug(TAG, "Update item for:"+pkName + " = " + pkValue);
    	long updCnt = -1;
    	try{
    		db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);	
    		updCnt = db.update(tableName, values, condition, new String[]{pkValue});
    	}catch(Exception ex){
    		Logger.debug(TAG, "+rec update error," + ex.getMessage());
    	}finally{
    		dbFinalHandling(db);
    	}
    	return updCnt;
    }


    /**
     * Returns a cursor on its first row, or null when there is no context, no match or an
     * exception before a cursor exists. The caller owns the returned cursor.
     */
    protected Cursor fetchReadOnlyDataCursor(String tableName, String[] columnsToReturn, 
    		String whereClause, String orderBy){
       
		SQLiteDatabase db = null;
    	Cursor mCursor = null; 
    	try {
    		if(mAppContext!=null){
    			db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE,  null);
    			mCursor = db.query( tableName, 
                        columnsToReturn, 
                        whereClause,
                        null, 
                        null, 
                        null, 
                        orderBy );
    		}
    		else
    			Logger.error(TAG, "appContext is NULL");
    		// Closing empty results here means callers only have to check for null, never for zero
    		// rows.
    		if (mCursor != null && ! mCursor.moveToFirst() ) {
    		    mCursor.close();
    		    mCursor = null;
    		} 
    	} catch (Exception ex) {
    		ex.printStackTrace();
        	if (mCursor==null)
    			return null;
    	} finally{
    		dbFinalHandling(db);
    	}
        return mCursor;
    }
    
    /**
     * Same as the four-argument form but returns every column.
     */
    protected Cursor fetchReadOnlyDataCursor(String tableName, 
    		String whereClause, String orderBy){
       
		SQLiteDatabase db = null;
    	Cursor mCursor = null; 
    	try {
    		if(mAppContext!=null){
    			db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE,  null);
    			mCursor = db.query( tableName, 
                        null, 
                        whereClause,
                        null, 
                        null, 
                        null, 
                        orderBy );
    		}
    		else
    			Logger.error(TAG, "appContext is NULL");
    		if (mCursor != null && ! mCursor.moveToFirst() ) {
    		    mCursor.close();
    		    mCursor = null;
    		} 
    	} catch (Exception ex) {
    		ex.printStackTrace();
        	if (mCursor==null)
    			return null;
    	} finally{
    		dbFinalHandling(db);
    	}
        return mCursor;
    }
    
    /**
     * Same as the four-argument form, with limit passed as the LIMIT clause text.
     */
    protected Cursor fetchReadOnlyDataCursor(String tableName, String[] columnsToReturn, 
    		String whereClause, String orderBy, String limit){
       
		SQLiteDatabase db = null;
    	Cursor mCursor = null; 
    	try {
    		if(mAppContext!=null){
    			db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE,  null);
    			mCursor = db.query( tableName, 
                        columnsToReturn, 
                        whereClause,
                        null, 
                        null, 
                        null, 
                        orderBy,
                        limit);
    		}
    		else
    			Logger.error(TAG, "appContext is NULL");
    		if (mCursor != null && ! mCursor.moveToFirst() ) {
    		    mCursor.close();
    		    mCursor = null;
    		} 
    	} catch (Exception ex) {
    		ex.printStackTrace();
        	if (mCursor==null)
    			return null;
    	} finally{
    		dbFinalHandling(db);
    	}
        return mCursor;
    }
    
  
    /**
     * pass-in sql string for customized update
     * @param sql
     */
    protected boolean updateDataByCondition(String sql){
    	boolean ret = false;
    	Logger.debug(TAG, "Update data for:" +sql);
		SQLiteDatabase db = null;
    	try{
    		db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);
    		db.beginTransaction();
    		db.execSQL(sql);
    		ret = true;
    		db.setTransactionSuccessful();
    	}catch(Exception ex){
    		ex.printStackTrace();
    		Logger.error(TAG, "customized update error," + ex.getMessage());
    	}finally{
			dbFinalHandling(db);
		}
    	return ret;
	}
    
    /**
     * Ends any open transaction before closing, which commits if setTransactionSuccessful was
     * called and rolls back otherwise. While another thread holds the lock it neither ends the
     * transaction nor closes the handle, and only logs.
     */
    protected void dbFinalHandling(SQLiteDatabase db){
		if(null!=db&&db.isOpen()){
			if(!db.isDbLockedByOtherThreads()){
				if(db.inTransaction())
					db.endTransaction();
				db.close();
			}
			else
				Logger.warn(TAG, "DB locked by other threads");
		}
    }
    
    
    /**
     * Bulk insert operation
     */
    protected long bulkInsertData(String tableName, ContentValues[] cv){
    	
    	long idx = -1;
    	
    	// check values is NULL
    	if(cv==null){
    		Logger.warn(TAG, "insert values is NULL, return");
    		return idx;
    	}
    	
		SQLiteDatabase db = null;
    	try{
    		db = mAppContext.openOrCreateDatabase(mDatabaseFileName, Context.MODE_PRIVATE, null);
    		db.beginTransaction();
    		
    		
    		for(ContentValues val : cv){
    			idx = db.insertOrThrow(tableName, null, val);

    			// Test if insert success, if not, throw exception
    			if(idx<=0){
    				throw new SQLException("Failed to insert row");
    			}
    		}
    		db.setTransactionSuccessful();
    		
    		
    	}catch(SQLException e){
    		Logger.error(TAG, e.getMessage());
    		// The transaction rolls back, so no row of the array is stored.
    		return -1;
    	}finally{
    		dbFinalHandling(db);
    	}
    	
    	// Returns the array length once the transaction committed.
    	return cv.length;
    	
    }
}
