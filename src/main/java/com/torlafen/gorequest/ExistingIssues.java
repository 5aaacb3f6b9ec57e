/*
 * Stores the requests the user is tracking in an SQLite table named issues inside gorequest.db,
 * and flags the ones whose status has changed. insert adds a row with statuschanged at "0".
 * updateStatus sets it to "1" when a new status differs, statusChangedCount counts flagged rows,
 * and clearStatus resets one row. getAll returns every row, newest first, and the positional
 * getters read the current row of that cursor by column index, so callers must move the cursor
 * onto a row first and close it when done.
 */
package com.torlafen.gorequest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExistingIssues extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "gorequest.db";
	private static final int    SCHEME_VERSION = 1;

	public ExistingIssues(Context context) {
		super(context, DATABASE_NAME, null, SCHEME_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column besides _id is TEXT, including statuschanged, which holds "0" or "1" as
		// text.
		db.execSQL("create table issues " +
		           "(_id INTEGER PRIMARY KEY AUTOINCREMENT, displayid TEXT, url TEXT, site TEXT, " +
				   "status TEXT, statuschanged TEXT, topic TEXT, issuedate TEXT, location TEXT, thumbnail TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String displayId, String url, String site, String status, String topic, String issueDate, String location, String thumbnail) {
		ContentValues cv = new ContentValues();
		cv.put("displayid", displayId);
		cv.put("url", url);
		cv.put("site", site);
		cv.put("status", status);
		cv.put("statuschanged", "0");
		cv.put("topic", topic);
		cv.put("issuedate", issueDate);
		cv.put("location", location);
		cv.put("thumbnail", thumbnail);
		
		getWritableDatabase().insert("issues", "displayid", cv);
	}
	
	public void delete(long rowId) {
	    String [] args = {String.valueOf(rowId)};
	    // SQLite column names are case-insensitive, so "_ID" matches the _id column.
	    getWritableDatabase().delete("issues", "_ID=?", args);
	}
	
	public boolean updateStatus(String site, String displayId, String status) {
	    String [] col = {"status"};
	    String [] args = {site, displayId};
	    boolean didChange = false;
	    
	    // Only the first matching row is compared. With a stored status of "Open" and a new one of
	    // "Closed", didChange is true and the flag becomes "1". With the same status, only the
	    // status column is written, so a flag already at "1" stays set until clearStatus.
	    Cursor c = getReadableDatabase().query("issues", col, "site=? and displayid=?", args, "", "", "");
	    if (c.moveToFirst()) {
	       String oldStatus = c.getString(0);
	       if (!oldStatus.contentEquals(status))
	    	   didChange = true;
	    }
	    c.close();
	    
	    ContentValues cv;
	    if (didChange) {
	        cv = new ContentValues(2);
	        cv.put("status", status);
	        cv.put("statuschanged", "1");
	    } else {
	    	cv = new ContentValues(1);
	        cv.put("status", status);
	    }
	    
		try {
			// The update covers every row with this site and displayid. Any exception is ignored,
			// so the return value reflects only the comparison above.
			getWritableDatabase().update("issues", cv, "site=? and displayid=?", args);
		} catch (Exception e) {
		}
		
		
		return (didChange);
	}
	
	public void clearStatus(long rowId) {
		String [] args = {String.valueOf(rowId)};
		ContentValues cv = new ContentValues(1);
		cv.put("statuschanged", "0");
		getWritableDatabase().update("issues", cv, "_ID=?", args);
	}
	
	public int statusChangedCount() {
		// statuschanged is stored as text, so rows are matched against the value "1".
		Cursor c = getReadableDatabase().rawQuery("SELECT _id from issues where statuschanged=\"1\"", null);
		int retval = c.getCount();
		c.close();
		return (retval);
	}
	
	public Cursor getRecord(String site, String displayid) {
	    String [] args = {site, displayid};
	    // A null column list returns all ten columns in the order the table defines them.
	    Cursor c = getReadableDatabase().query("issues", null, "site=? and displayid=?", args, "", "", "");
	    return c;
	}
	
	public Cursor getAll() {
		// The column order here fixes the indexes the getters below use, from 0 for _id through 9
		// for statuschanged.
		Cursor c = getReadableDatabase().rawQuery("SELECT _id, displayid, url, site, status, topic, issuedate, location, thumbnail, statuschanged from issues ORDER BY _id DESC", null);
		return c;
	}

	public long getId(Cursor c) {
		return (c.getLong(0));
	}
	
	public String getDisplayId(Cursor c) {
		return (c.getString(1));
	}
	
	public String getURL(Cursor c) {
		return (c.getString(2));
	}
	
	public String getSite(Cursor c) {
		return (c.getString(3));
	}
	
	public String getStatus(Cursor c) {
		return (c.getString(4));
	}
	
	public String getTopic(Cursor c) {
		return (c.getString(5));
	}
	
	public String getIssueDate(Cursor c) {
		return (c.getString(6));
	}
	
	public String getLocation(Cursor c) {
		return (c.getString(7));
	}
	
	public String getThumbnailLocation(Cursor c) {
		return (c.getString(8));
	}
	
	public int getStatusChanged(Cursor c) {
		// getInt turns the stored text "0" or "1" into a number.
		return (c.getInt(9));
	}
}
