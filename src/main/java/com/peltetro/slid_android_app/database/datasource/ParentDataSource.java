package com.peltetro.slid_android_app.database.datasource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the data sources. They all share one database connection, opened by one helper for the
 * application, so a data source opened inside another, or one shared between threads, never finds
 * the database closed under it.
 */
public class ParentDataSource {

	private static final String DATABASE_NAME = "slid.db";
	private static final int DATABASE_VERSION = 1;

	/** One helper for each application instance; Android runs one in each process. */
	private static final Map<Context, DatabaseHelper> helpers = new HashMap<Context, DatabaseHelper>();

	protected SQLiteDatabase database;
	private Context context;

	public ParentDataSource(Context context) {
		this.context = context.getApplicationContext();
	}

	public void open() {
		database = getHelper(context).getWritableDatabase();
	}

	/**
	 * Ends this data source's use of the database. The connection itself stays open, because other
	 * data sources may be using it.
	 */
	public void close() {
	}

	private static synchronized DatabaseHelper getHelper(Context context) {
		DatabaseHelper helper = helpers.get(context);
		if (helper == null) {
			helper = new DatabaseHelper(context);
			helpers.put(context, helper);
		}
		return helper;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE Contacts ("
					+ "id_user INTEGER, id_user_him INTEGER, t_fullname TEXT, t_email TEXT, "
					+ "t_mobilephone TEXT, t_homephone TEXT, t_website TEXT, t_address TEXT, "
					+ "t_company TEXT, t_job TEXT, t_city TEXT, t_notes TEXT, t_facebook TEXT, "
					+ "t_twitter TEXT, t_linkedin TEXT, t_instagram TEXT, t_dribble TEXT, "
					+ "t_order TEXT, i_type INTEGER, i_agendaref INTEGER, t_note TEXT, "
					+ "b_slid INTEGER, b_private INTEGER, b_selected INTEGER, b_hasLogo INTEGER, "
					+ "b_hasBg INTEGER, t_skype TEXT, t_video TEXT, i_linkedin_status INTEGER, "
					+ "d_latitude REAL, d_longitude REAL, dt_location_date INTEGER, "
					+ "t_image_cache TEXT, ti_favorite INTEGER, o_avatar BLOB, o_logo BLOB)");
			db.execSQL("CREATE TABLE Notifications ("
					+ "id_notification INTEGER, id_user INTEGER, id_user_from INTEGER, "
					+ "id_user_who INTEGER, i_type INTEGER, d_date INTEGER, d_new INTEGER, "
					+ "t_job TEXT, t_city TEXT, t_comments TEXT)");
			db.execSQL("CREATE TABLE QueueCard (id_user INTEGER, operation INTEGER, params TEXT)");
			db.execSQL("CREATE TABLE QueueAgenda (id_user INTEGER, operation INTEGER, "
					+ "id_user_him INTEGER, params TEXT, code INTEGER)");
			db.execSQL("CREATE TABLE QueueNotifications (id_user INTEGER, operation INTEGER, "
					+ "id_notification INTEGER, params TEXT)");
			db.execSQL("CREATE TABLE QueueSlid (id_user INTEGER, operation INTEGER, "
					+ "id_user_him INTEGER, params TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
