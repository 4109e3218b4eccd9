package cn.pelvavel.ymbvideoplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates the video table that DBManager and the providers use.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "video.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists video (video_id integer primary key autoincrement, "
				+ "title text, mimetype text, path text, dimension text, size text, image text, key text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
