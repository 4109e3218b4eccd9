/*
 * Wraps the writable database opened through DBHelper, which every method shares until closeDB.
 * Generic insert, update, delete and query helpers sit beside raw-SQL builders. A reader turns
 * each video-table row into a Video, decoding its thumbnail from the stored string. Transaction
 * pass-throughs are called in the order begin, mark successful, end.
 */
package cn.pelvavel.ymbvideoplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.pelvavel.ymbvideoplayer.component.LoadedImage;
import cn.pelvavel.ymbvideoplayer.util.BitmapStringUtil;
import cn.pelvavel.ymbvideoplayer.videofile.Video;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;
	private BitmapStringUtil bsu; 
	
	public DBManager(Context context){
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
		bsu = new BitmapStringUtil();
	}

	/**
	 * Passes straight through to SQLiteDatabase.query; the caller owns the returned cursor and
	 * must close it.
	 */
	public Cursor select(String table,String[] columns,String selection,
    		String[] selectionArgs, String groupBy,String having,String orderBy){
    	Cursor cursor =  db.query(table, columns, selection, 
    			selectionArgs, groupBy, having, orderBy);
    	return cursor;
    	}
	
	/**
	 * Puts each field and value pair into ContentValues as a string, so updateValues needs at
	 * least as many entries as updateFields; returns the number of rows changed.
	 */
	public int update(String table,String[] updateFields,String[]updateValues,
			String where,String[] whereValue){
		ContentValues cv = new ContentValues();
		for(int i = 0;i < updateFields.length;i++){ 
			cv.put(updateFields[i], updateValues[i]);
		}
		return db.update(table, cv, where, whereValue);
	}
	
	/**
	 * Builds one placeholder per field and inlines the id, e.g. fields {"title","size"}, where
	 * "video_id" and id 5 give "update video set title=?,size=? where video_id=5".
	 */
	public void myupdate(String table,String[] updateFields,String[] updateValues, String where,int id){
		String str = "update " + table + " set ";
		for(int i = 0;i < updateFields.length;i++){ 
			str = str + updateFields[i] + "=" + "?" + ",";
		}
		str = str.substring(0, str.length()-1);
		str = str + " where " + where + "=" + id;
		// 值通过参数绑定传入
		db.execSQL(str, updateValues);
		
	}
	
	/**
	 * Builds an IN list from the ids, e.g. [3, 7] gives "delete from video where video_id
	 * in(3,7)"; at least one id is needed for the trailing-comma trim to leave a list.
	 */
	public void mydelete(String table, String where,ArrayList<Integer> ids){
		String wherevalues = "(";
		for(int i = 0; i < ids.size(); i++){
			int tempid = ids.get(i);
			wherevalues = wherevalues + tempid + ",";
		}
		wherevalues = wherevalues.substring(0, wherevalues.length()-1);
		wherevalues = wherevalues + ")";
		String str = "delete from " + table + " where " + where + " in" + wherevalues;
		db.execSQL(str);
		
	}
	
	public void deletetest(){
		String str = "delete from video where video_id in(3 , 4)";
		db.execSQL(str);
	}
	
	public int delete(String table,String where,String[]whereValue){
		return db.delete(table, where, whereValue);
	}
	/**
	 * Returns the new row id, or -1 when SQLite rejects the row.
	 */
	public long insert(String table,String[] fields,String[]values){
		ContentValues cv = new ContentValues();
		for(int i = 0;i < fields.length;i++){
			cv.put(fields[i], values[i]);
		}
		return  db.insert(table, null, cv);
	}
	
	/**
	 * Reads every row of the video table in cursor order, turns each stored image string back into
	 * a Bitmap, and closes the cursor before returning.
	 */
	public List<Video> query() {
		ArrayList<Video> videos = new ArrayList<Video>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			Video video = new Video();
			video.setId(c.getInt(c.getColumnIndex("video_id")));
			video.setTitle(c.getString(c.getColumnIndex("title")));
			video.setMimeType(c.getString(c.getColumnIndex("mimetype")));
			video.setPath(c.getString(c.getColumnIndex("path")));
			video.setDimension(c.getString(c.getColumnIndex("dimension")));
			video.setSize(c.getString(c.getColumnIndex("size")));
			video.setImage(new LoadedImage(bsu.convertStringToIcon(c.getString(c.getColumnIndex("image")))));
			video.setTitle_key(c.getString(c.getColumnIndex("key")));
			videos.add(video);
		}
		c.close();
		return videos;
	}
	
	/**
	 * Re-reads the whole table on each call; a position outside 0 to size-1 throws
	 * IndexOutOfBoundsException.
	 */
	public Video querybyposition(int position) {
		return query().get(position);
	}
	
	/**
	 * Searches a fresh full read in a linear pass; returns null when no row has this id.
	 */
	public Video querybyid(int id) {
		List<Video> aList = query();
		Video video = null;
		for(int i = 0;i < aList.size();i++){
			if(aList.get(i).getId() == id){
				video = aList.get(i);
				break;
			}
		}
		return video;
	}
	
	
	
	public int getVideoId(int position) {
		return querybyposition(position).getId();
	}
	/**
	 * query all videos, return cursor
	 * @return  Cursor
	 */
	public Cursor queryTheCursor() {
		Cursor c = db.rawQuery("SELECT * FROM video", null);
		return c;
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}
	
	
	/**
	 * endTransaction commits only if setTransactionSuccessful ran after beginTransaction;
	 * otherwise the changes are rolled back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		db.endTransaction();
	}
	
	/**
	 * close database
	 */
	public void closeDB() {
		db.close();
	}

}
