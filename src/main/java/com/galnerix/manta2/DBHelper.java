package com.galnerix.manta2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;

/**
 * Database for recording locations.
 * Currently that's the only thing we put in here, but it could be used for any kind of locations.
 */
public class DBHelper extends SQLiteOpenHelper {
	static public final String TAG = "DBHelper";
	/**
	 * This is not opened here. An open database must be assigned to it before loadLocations or
	 * addLocation is called.
	 */
	public SQLiteDatabase thedb;
	/**
	 * Raising DBVER calls onUpgrade, which only logs, so the existing table is left unchanged.
	 */
	static public final int DBVER    = 1;
	// DB Detail:
	static public final String DBNAME = "manta.db";
	// Table: Locations
	static public final String LOCNAME = "locations";
	static public final String C_ID    = "_id";	// Integer
	static public final String C_LAT   = "lat";
	static public final String C_LON   = "long";
	static public final String C_ALT   = "alt";
	static public final String C_TAG   = "tag";

	// Private working vars.
	final private String[] all_cols = { C_ID, C_LAT, C_LON, C_ALT, C_TAG };

	// our primary data object
	public LinkedList<LocRecord> locations = new LinkedList<LocRecord>();

	/**
	 * Single Location record.
	 */
	static public class LocRecord {
		public int id;
		public double lat;
		public double lon;
		public double alt;
		public String tag;
	}

	
	public DBHelper(Context ctx) {
        super(ctx, DBNAME, null, DBVER);
    }

	@Override
	public void onCreate(SQLiteDatabase theDB) {
        // lat, lon and tag are NOT NULL, so inserting a record with a null tag fails. alt may be
        // NULL.
        theDB.execSQL("create table "+ LOCNAME +" ("+
                      C_ID    + " integer primary key autoincrement, "+
                      C_LAT   + " real not null, "+
                      C_LON   + " real not null, "+
                      C_ALT   + " real, "+
                      C_TAG   + " text not null)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		Log.w( TAG, "TODO: should upgrade database from ver " + oldV + " to ver " + newV );
	}
	
	public void loadLocations() {
		locations.clear();
		LocRecord location;

		Cursor c = thedb.query( LOCNAME, all_cols, null, null, null, null, null, null);

		while (c.moveToNext()) {
			location = new LocRecord();

			// Indexes follow the column order of all_cols. A NULL alt reads back as 0.
			location.id  = c.getInt( 0 );
			location.lat = c.getDouble( 1 );
			location.lon = c.getDouble( 2 );
			location.alt = c.getDouble( 3 );
			location.tag = c.getString( 4 );

			Log.d(TAG, "LocRecord: " + location.id + " lat=" + location.lat + " lon=" + location.lon + " alt=" + location.alt + " tag=" + location.tag);
			locations.add( location );
		}
		c.close();
	}

	public void addLocation(LocRecord rec) {
		Log.d(TAG, "addLocation called!");

		ContentValues values = new ContentValues();
		values.put( C_LAT, rec.lat );
		values.put( C_LON, rec.lon );
		values.put( C_ALT, rec.alt );
		values.put( C_TAG, rec.tag );
		// The record joins the list, with its new row id, only when the insert has stored it.
		long row = thedb.insert( LOCNAME, null, values );
		if (row != -1) {
			rec.id = (int) row;
			locations.add( rec );
		}
		Log.d( TAG, "inserting LocRecord: " + rec.lat + ", " + rec.lon );
	}

	public LocRecord findLocation( LocRecord rec ) {
		// Lookup not implemented yet.
		return null;
	}
}
