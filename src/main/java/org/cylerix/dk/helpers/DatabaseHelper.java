/*
 * Provides a prebuilt SQLite database that ships in the app's assets. ensureDatabase copies the
 * asset into the app's database path when no database there can be opened, and resetDatabase
 * deletes the file and copies it again. openDatabase opens the file with the given flags and also
 * stores the handle in AppUtils.database, which close clears. query runs its SQL against the
 * handle that openDatabase set, so openDatabase must succeed before any query.
 */
package org.cylerix.dk.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
	private final Context context;
	private SQLiteDatabase database;
	public static String databasePath ="/data/data/com.dk.alangoya.Diyanet.Core/databases/";
	/**
	 * One name serves three roles: the asset to copy, the SQLiteOpenHelper name and the file under
	 * getDatabasePath, so the asset must carry this exact name.
	 */
	public static String databaseName = "sqlite.mp3";	
	public DatabaseHelper(Context context){	
		// Version 1 with empty onCreate and onUpgrade: this helper never builds or migrates a
		// schema, and the copied asset supplies it.
		super(context, databaseName, null, 1);		
		this.context = context;	
	}	
	
	public synchronized void ensureDatabase() throws IOException{
	
		boolean dbExist = checkDatabase();

		if(!dbExist){
			try {
				// Creates the database directory and an empty file before the copy writes there;
				// errors are ignored because only that side effect is needed.
				getReadableDatabase();
			}
			catch (Exception e) {
			}
			try {
				copyDatabase();
			}
			catch (IOException e) {
				// An IOException becomes an Error, which callers catching Exception will not
				// catch.
				throw new Error("Error copying database");
			}
		}
	}

	public synchronized void resetDatabase() throws IOException
	{
		// Makes sure the database directory exists before the delete and the copy.
		getReadableDatabase();
		try{
			deleteDatabase();
			copyDatabase();
		}
		catch (IOException e){
			throw new Error("Error copying database");
		}
	}
	
	private boolean checkDatabase(){

		SQLiteDatabase checkDB = null;
		try{
			String myPath = context.getDatabasePath(databaseName).getAbsolutePath();
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException e){
			// database doesn't exist
		}

		if(checkDB != null){
			checkDB.close();
		}
		// True only when a read-only open succeeded; that handle is closed right away. Only
		// SQLiteException is caught, so other errors propagate.
		return (checkDB == null)? false : true;
	}

	private void deleteDatabase() throws IOException{
        final String DB_PATH = context.getDatabasePath(databaseName).getAbsolutePath();
        File file = new File(DB_PATH);  
        if(file.exists())  
        	file.delete();      
        
        try {
			// Blocks the caller, and through the synchronized resetDatabase the helper's lock, for
			// one second after the delete.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
 
	}
	
	/**
	 * Copies the database from the assets to the application database path.
	 * @throws IOException
	 */
	private synchronized void copyDatabase() throws IOException{
		InputStream myInput = context.getAssets().open(databaseName);
		String myPath = context.getDatabasePath(databaseName).getAbsolutePath();
		// FileOutputStream truncates an existing file, so the copy replaces whatever is at the
		// path.
		OutputStream myOutput = new FileOutputStream(myPath);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read reports end of stream.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		// close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * flags is passed as the flags argument of openDatabase, so it takes values such as
	 * SQLiteDatabase.OPEN_READONLY or OPEN_READWRITE.
	 */
	public synchronized void openDatabase(int flags) throws SQLException{
		String myPath = context.getDatabasePath(databaseName).getAbsolutePath();
		// The earlier shared handle is closed only when the current thread holds its lock;
		// otherwise it stays open and is just replaced below.
		if(AppUtils.database!=null)
			if(AppUtils.database.isDbLockedByCurrentThread()||AppUtils.database.isDbLockedByCurrentThread()){
				AppUtils.database.close();
			}
		try {
			database = SQLiteDatabase.openDatabase(myPath,null, flags);
			AppUtils.database=database;	

		}
		catch (Exception e){
			// On failure only a log line is written; database and AppUtils.database keep their
			// earlier values.
			Log.e("DatabaseHelper.java","Cannot open db");
		}
	}


	@Override
	public synchronized void close() {
		if(database!=null)
			database.close();	
			// AppUtils.database can be the same object as database, because openDatabase assigns
			// both together.
			if(AppUtils.database!=null){
				AppUtils.database.close();
				AppUtils.database=null;
			}
		// The superclass closes any database opened through getReadableDatabase.
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * With executeOnly, execSQL runs the statement, whereArgs is not used, and a placeholder
	 * cursor is returned. Otherwise rawQuery binds whereArgs to the "?" marks and the caller owns
	 * the returned cursor.
	 */
	public Cursor query(String sql, String[] whereArgs, boolean executeOnly){
		
		Cursor result = null;		

		if(executeOnly){			
			database.execSQL(sql);
			// Placeholder whose methods do nothing and report 0, false or null: getCount is 0 and
			// moveToNext is false, so a read loop over it ends at once.
			result = new Cursor(){

				@Override
				public void close() {
				}
				@Override
				public void copyStringToBuffer(int columnIndex,
						CharArrayBuffer buffer) {
				}
				@Override
				public void deactivate() {
				}
				@Override
				public byte[] getBlob(int columnIndex) {
					return null;
				}
				@Override
				public int getColumnCount() {
					return 0;
				}
				@Override
				public int getColumnIndex(String columnName) {
					return 0;
				}
				@Override
				public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
					return 0;
				}
				@Override
				public String getColumnName(int columnIndex) {
					return null;
				}
				@Override
				public String[] getColumnNames() {
					return null;
				}
				@Override
				public int getCount() {
					return 0;
				}
				@Override
				public double getDouble(int columnIndex) {
					return 0;
				}
				@Override
				public Bundle getExtras() {
					return null;
				}
				@Override
				public void setExtras(Bundle extras) {
				}
				@Override
				public float getFloat(int columnIndex) {
					return 0;
				}
				@Override
				public int getInt(int columnIndex) {
					return 0;
				}
				@Override
				public long getLong(int columnIndex) {
					return 0;
				}
				@Override
				public int getPosition() {
					return 0;
				}
				@Override
				public short getShort(int columnIndex) {
					return 0;
				}
				@Override
				public String getString(int columnIndex) {
					return null;
				}
				@Override
				public boolean getWantsAllOnMoveCalls() {
					return false;
				}
				@Override
				public boolean isAfterLast() {
					return false;
				}
				@Override
				public boolean isBeforeFirst() {
					return false;
				}
				@Override
				public boolean isClosed() {
					return false;
				}
				@Override
				public boolean isFirst() {
					return false;
				}
				@Override
				public boolean isLast() {
					return false;
				}
				@Override
				public boolean isNull(int columnIndex) {
					return false;
				}
				@Override
				public boolean move(int offset) {
					return false;
				}
				@Override
				public boolean moveToFirst() {
					return false;
				}
				@Override
				public boolean moveToLast() {
					return false;
				}
				@Override
				public boolean moveToNext() {
					return false;
				}
				@Override
				public boolean moveToPosition(int position) {
					return false;
				}
				@Override
				public boolean moveToPrevious() {
					return false;
				}
				@Override
				public void registerContentObserver(ContentObserver observer) {
				}
				@Override
				public void registerDataSetObserver(DataSetObserver observer) {
				}
				@Override
				public boolean requery() {
					return false;
				}
				@Override
				public Bundle respond(Bundle extras) {
					return null;
				}
				@Override
				public void setNotificationUri(ContentResolver cr, Uri uri) {
				}
				@Override
				public void unregisterContentObserver(ContentObserver observer) {
				}
				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {
				}
				@Override
				public int getType(int columnIndex) {
					return 0;
				}
				@Override
				public Uri getNotificationUri() {
					return null;
				}
				
				
			};
		}else{
			result= database.rawQuery(sql, whereArgs);
			
		}
		return result;	
		
	}
	
	public boolean moveToNextRow(Cursor cursor){
		// A new cursor sits before the first row, so the first call moves to row 0; it returns
		// false once the rows run out.
		return cursor.moveToNext();
	}
	
	public int getInt(Cursor cursor, int column){
		// Column indexes are zero-based, in the order of the query's select list.
		return cursor.getInt(column);
	}
	
	public long getLong(Cursor cursor, int column){
		return cursor.getLong(column);
	}

	public String getString(Cursor cursor, int column){
		return cursor.getString(column);
	}
	
	public byte[] getBlob(Cursor cursor, int column){
		return cursor.getBlob(column);
	}
	
	public double getDouble(Cursor cursor, int column){
		return cursor.getDouble(column);
	}
}
