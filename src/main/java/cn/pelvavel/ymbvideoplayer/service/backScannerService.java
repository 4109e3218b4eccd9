package cn.pelvavel.ymbvideoplayer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.pelvavel.ymbvideoplayer.db.DBManager;
import cn.pelvavel.ymbvideoplayer.util.BitmapStringUtil;
import cn.pelvavel.ymbvideoplayer.videofile.Video;
import cn.pelvavel.ymbvideoplayer.videofile.VideoProvider1;

import java.util.List;

/**
 * 该service主要是将在本地上存储的所有的视频信息提取出来 
 * 然后在数据库中进行存储
 * @ClassName: backScannerService 
 * @Description: backScannerService
 */
public class backScannerService extends Service{
	private VideoProvider1 provider;
	private List<Video> videolists;
	private DBManager dm;
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The scan does file and thumbnail work, so it runs off the main thread. onCreate runs
		// once per service instance, so a repeated start while running adds no scan; the service
		// stops itself when the scan is done, so a later start scans again.
		mThread myThread = new mThread();
		myThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("Service end");
	}
	
	private class mThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Building the provider already scans every volume and rewrites the video table before
			// returning.
			provider = new VideoProvider1(getApplicationContext());
			videolists = provider.getVideolists();
			dm = new DBManager(getApplicationContext());
			BitmapStringUtil bsu = new BitmapStringUtil();
			//这里column数目要与value数目对应
			String[] fields = new String[]{"title", "mimetype", "path",
					 						"dimension", "size", "image", "key"};
			// The delete and all inserts commit together.
			dm.beginTransaction();
			dm.execSQL("delete from video");
			for(int i = 0; i < videolists.size(); i++){
				Video video = videolists.get(i);
				String title = video.getTitle();
				String mimetype = video.getMimeType();
				String path = video.getPath();
				String dimension = video.getDimension();
				String size = video.getSize();
				// Stored as text so DBManager.query can rebuild the bitmap from the same column.
				String image = bsu.convertIconToString(video.getImage().getBitmap());
				String key = video.getTitle_key();
				String[] values = new String[]{title, mimetype, path, 
						 dimension, size, image, key};
				dm.insert("video", fields, values);
			}
			dm.setTransactionSuccessful();
			dm.endTransaction();
			dm.closeDB();
			stopSelf();
		}
		
	}

}
