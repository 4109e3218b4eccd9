/*
 * Lists the video files on the device's storage volumes and opens a tapped one in the player
 * activity. On view creation UIVideoTask first publishes the videos already saved through
 * DBManager. It then walks each volume path found by reflection, building title key, size,
 * resolution and thumbnail for new video files, inserting each into the database and republishing
 * the grown list. Progress updates and refresh results both replace the shared listVideos on the
 * main thread and notify the adapter. A refresh broadcast runs UIVideoRefreshTask, which reloads
 * the list from VideoProvider1, and a cancel broadcast stops the latest such task.
 */
package cn.pelvavel.ymbvideoplayer;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pelvavel.ymbvideoplayer.adapter.JieVideoListViewAdapter;
import cn.pelvavel.ymbvideoplayer.component.LoadedImage;
import cn.pelvavel.ymbvideoplayer.db.DBManager;
import cn.pelvavel.ymbvideoplayer.util.BitmapStringUtil;
import cn.pelvavel.ymbvideoplayer.util.FileSizeUtil;
import cn.pelvavel.ymbvideoplayer.util.PinyinUtils;
import cn.pelvavel.ymbvideoplayer.util.VideoNameUtil;
import cn.pelvavel.ymbvideoplayer.videofile.Video;
import cn.pelvavel.ymbvideoplayer.videofile.VideoProvider1;

import com.yixia.zi.utils.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * The broadcast receivers are tied to onCreate and onDestroy, while the list, adapter, database
 * helper, preferences and volume paths are built in onCreateView, which must run before the scan
 * task reads them.
 */
public class LocalVideo extends Fragment {

	private View layout = null;// 本地视频的layout
	private Context context;
	private BitmapStringUtil bsu;
	private FileSizeUtil fsu;
	private DBManager dm;
	private static List<Video> listVideos;// 保存视频对象的list
	private String[] fields, values;
	private List<Video> listVideostemp;// 待存入数据库的视频list
	private List<String> listVideostemppaths;// 视频路径的list
	private SharedPreferences preferences;
	/**
	 * Launch counter from preferences: 0 until a scan has started once, then stored as 1; only the
	 * 0 case picks the longer first-load message.
	 */
	private int count;
	/**
	 * Root paths of the storage volumes; it stays empty when the reflective lookup fails, and then
	 * only database videos are shown.
	 */
	private List<String> storagelists = null;
	private TextView first_letter_overlay; // 字母可视化的textview
	private ImageView alphabet_scroller; // 手动定义的字母列表
	
	private ProgressDialog mPD;
	
	JieVideoListViewAdapter mJieVideoListViewAdapter;
	ListView mJieVideoListView;
	
	/**
	 * Holds only the most recent refresh task, so the cancel receiver can stop that one and no
	 * earlier one.
	 */
	private UIVideoRefreshTask reTask;
	private VideoReceiver vr;
	private VideoCancelReceiver vcr;
	
	int videoSize;

	private StorageManager storageManager; // SDCard处理类

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//添加广播过滤
		IntentFilter filter = new IntentFilter("cn.pelvavel.action.refreshvideo");
		// Both receivers are registered on the application context, and onDestroy unregisters them.
		vr = new VideoReceiver();
		//注册广播接收器,响应刷新视频的广播。
		getActivity().getApplicationContext().registerReceiver(vr, filter);
		//添加取消广播过滤
		IntentFilter cancelfilter = new IntentFilter("cn.pelvavel.action.refreshvideocancel");
		vcr = new VideoCancelReceiver();
		//注册广播接收器,响应取消视频刷新的广播。
		getActivity().getApplicationContext().registerReceiver(vcr, cancelfilter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters on the same application context the receivers were registered on in
		// onCreate.
		getActivity().getApplicationContext().unregisterReceiver(vr);
		getActivity().getApplicationContext().unregisterReceiver(vcr);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.lay1, null);

		context = getActivity().getApplicationContext();

		// Column names passed to dm.insert; their order matches the values array built for each
		// video: title, extension, path, resolution, formatted size, thumbnail string, title key.
		fields = new String[] { "title", "mimetype", "path", "dimension","size","image","key" };

		// A fresh list per view, shared with the adapter, the click handler and the scroller;
		// later code clears and refills this same list rather than reassigning it.
		listVideos = new ArrayList<Video>();

		// 获得视频显示的listview
		mJieVideoListViewAdapter = new JieVideoListViewAdapter(context,listVideos);
		mJieVideoListView = (ListView) layout.findViewById(R.id.jievideolistfile);
		mJieVideoListView.setAdapter(mJieVideoListViewAdapter);
		
		//点击事件
		mJieVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), YMBVideoPlayer.class);
				intent.setAction("cn.pelvavel.player.selfopen");
				
				Bundle bundle = new Bundle();
				// position indexes listVideos directly, which matches the rows because the adapter
				// was built on this same list.
				Video media = listVideos.get(position);
				String video_path = media.getPath();
				String video_title = media.getTitle();
				bundle.putString("path", video_path);
				bundle.putString("title", video_title);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 开辟内存
		storagelists = new ArrayList<String>();

		// 文件大小工具类
		fsu = new FileSizeUtil();

		// 数据库增删改差
		dm = new DBManager(context);

		// 首次进入程序
		preferences = context.getSharedPreferences("count", Context.MODE_PRIVATE);
		count = preferences.getInt("start_count", 0);

		// 通过反射获取手机存储所有路径
		storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
			// getVolumePaths is reached by reflection; if lookup or invocation throws, the trace
			// is printed and storagelists keeps whatever was added.
			Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
			getVolumePaths.setAccessible(true);
			Object invoke = getVolumePaths.invoke(storageManager);

			for (int i = 0; i < ((String[]) invoke).length; i++) {
				storagelists.add(((String[]) invoke)[i]);
			}

		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		// Started only after storagelists, dm and preferences are set, since its worker thread
		// reads them.
		UIVideoTask uivt = new UIVideoTask();
		uivt.execute();

		// 获得字母可视化需要的控件
		first_letter_overlay = (TextView) layout.findViewById(R.id.first_letter_overlay);
		alphabet_scroller = (ImageView) layout.findViewById(R.id.alphabet_scroller);
		// Being clickable makes the view's own touch handling consume ACTION_DOWN, so MOVE and UP
		// events keep arriving after asOnTouch returns false.
		alphabet_scroller.setClickable(true);
		alphabet_scroller.setOnTouchListener(asOnTouch);

		return layout;
	}

	/**
	 * Maps a touch height on the alphabet strip to a letter A to Z, shows it in the overlay and
	 * scrolls the list to match.
	 */
	private void mathScrollerPosition(float y) {
		int height = alphabet_scroller.getHeight();
		float section_height = height / 28f;
		if (y < 0)
			y = 0;
		else if (y > height)
			y = height;
		// The strip is split into 28 bands and the first band also maps to A. With height 560 each
		// band is 20: y=50 gives 2-1=1, letter B; y=10 gives -1, clamped to A; y=560 gives 27,
		// clamped to Z.
		int position = (int) (y / section_height) - 1;
		if (position < 0)
			position = 0;
		else if (position > 25)
			position = 25;

		String letter = String.valueOf((char) ('A' + position));

		first_letter_overlay.setText(letter);

		// A and Z jump straight to the first and last rows without looking at title keys.
		if (position == 0) {
			mJieVideoListView.setSelection(0);
		} else if (position == 25) {
			mJieVideoListView.setSelection(mJieVideoListViewAdapter.getCount() - 1);
		} else {
			// Selects the first video whose title_key starts with the letter, matched
			// case-insensitively. If no title matches, the selection is left unchanged.
			for (int i = 0, v = listVideos.size(); i < v; i++) {
				if (listVideos.get(i).getTitle_key().toLowerCase().startsWith(letter .toLowerCase())) {
					mJieVideoListView.setSelection(i);
					break;
				}
			}
		}
	}

	private View.OnTouchListener asOnTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				alphabet_scroller.setPressed(true);
				first_letter_overlay.setVisibility(View.VISIBLE);
				mathScrollerPosition(event.getY());
				break;
			case MotionEvent.ACTION_UP:
				alphabet_scroller.setPressed(false);
				first_letter_overlay.setVisibility(View.GONE);
				break;
			case MotionEvent.ACTION_MOVE:
				mathScrollerPosition(event.getY());
				break;
			default:
				break;
			}

			// Returning false lets the event continue to the view's own handling; the letter logic
			// above has already run.
			return false;
		}
	};

	// 递归获取目录下所有视频文件
	private void getvideo(File path1) {
		// listFiles gives null for a non-directory or an I/O error, so such a path is simply
		// skipped.
		File[] filelist = path1.listFiles();
		if (filelist == null) {
			return;
		}

		for (int i = 0; i < filelist.length; i++) {

			File newfile = filelist[i];

			// Unreadable entries are ignored entirely, including directories, so their contents
			// are never scanned.
			if (newfile.canRead()) {

				if (newfile.isDirectory()) {
					getvideo(newfile);
				} else {
					String type = getMIMEType(newfile);

					if (type.equals("video")) {
						String fName = newfile.getName();
						// Text after the last dot, lowercased; with no dot lastIndexOf is -1, so
						// the whole name is used.
						String end = fName.substring(fName.lastIndexOf(".") + 1,  fName.length()).toLowerCase();
						// Fallback sort key if the pinyin conversion of the first character
						// throws.
						String title_key = "A";

						if (fName != null && fName.length() > 0) {
							try {
								title_key =PinyinUtils.chineneToSpell(fName.charAt(0) + "");
							} catch (BadHanyuPinyinOutputFormatCombination e) {
								e.printStackTrace();
							}
						}

						// Paths already loaded from the database are skipped, so each file is
						// stored once per absolute path. A new path is added to listVideostemp and
						// the paths and then inserted; the list on screen takes it on the main thread.
						if (!listVideostemppaths.contains(newfile.getAbsolutePath())) {
							try {
								Video video = new Video();
								video.setTitle(VideoNameUtil.Videoname(newfile.getName()));
								video.setMimeType(end);
								video.setPath(newfile.getAbsolutePath());
								video.setDimension(getdimension(newfile .getAbsolutePath()));
								video.setSize(fsu.FormetFileSize(newfile .length()));
								video.setImage(getThumb(newfile.getAbsolutePath()));
								video.setTitle_key(title_key);

								listVideostemp.add(video);
								listVideostemppaths.add(newfile.getAbsolutePath());

								values = new String[] { video.getTitle(),
										video.getMimeType(), video.getPath(),
										video.getDimension(), video.getSize(),
										bsu.convertIconToString(video.getImage()
												.getBitmap()), video.getTitle_key() };

								dm.insert("video", fields, values);
							} catch (Exception e) {
								// A failed file is not added to listVideostemppaths or the
								// database, so a later scan tries it again.
								Log.e("videoerror", "非视频文件或视频文件损坏");
							}
						}
					} else {
						continue;
					}
				}
			}
		}
	}

	// 判断文件格式，未知文件返回"*"
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		// 取出文件后缀名并转成小写
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();

		// Classifies by extension only: "Clip.MP4" gives "mp4" and "video", while a name with no
		// dot such as "README" gives "readme" and "*". Only "video" is used by the scans.
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4") || end.equals("mkv") || end.equals("avi") || end.equals("rmvb")
				|| end.equals("mov")
				|| end.equals("flv") || end.equals("f4v")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else {
			type = "*";
		}

		return type;
	}

	// 文件缩略图
	public LoadedImage getThumb(String p) {
		// The mini frame is scaled and cropped to 220x160 for the list row.
		Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(p, MediaStore.Video.Thumbnails.MINI_KIND);
		// Crops and scales the frame to 220x160, the size stored in the database as a string.
		videoThumbnail = ThumbnailUtils.extractThumbnail(videoThumbnail, 220,
				160);
		LoadedImage thumb = new LoadedImage(videoThumbnail);
		return thumb;
	}

	// 取视频分辨率
	public String getdimension(String p) throws IOException {
		String dimension;
		// The thumbnail frame is scaled down, so once it decodes the size is read from the file
		// itself. A 640x360 video gives "640x360".
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(p, MediaStore.Video.Thumbnails.MINI_KIND);

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(p);
		// Any exception here, including parseInt rejecting a missing metadata value, reaches the
		// scan's catch, which skips the file.
		w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		retriever.release();

		dimension = w + "x" + h;

		return dimension;
	}
	
	//更新UI
	private void UIUpdate() {
		// Each broadcast starts a new task and overwrites reTask, so earlier refreshes keep
		// running independently.
		reTask = new UIVideoRefreshTask();
		reTask.execute();
	}
	
	//收到广播后更新本地视频列表
	private class UIVideoRefreshTask extends AsyncTask<Void, Integer, Integer> {
		private List<Video> templists = new ArrayList<Video>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Void... arg0) {
			// The application context, since the fragment may be detached by now.
			VideoProvider1 vp1 = new VideoProvider1(context);
			// Loads the full video list off the main thread; the shared listVideos is not touched
			// here.
			templists = vp1.getVideolists();
			
			
			return templists.size();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Integer result) {
	    	if(!isCancelled()){
				// Replaces the whole list with the provider's result instead of merging it, on the
				// main thread that the adapter reads it on.
				listVideos.clear();

				for (int i = 0; i < templists.size(); i++) {
					listVideos.add(templists.get(i));
				}

	    		// Announces completion only after listVideos has been replaced.
	    		Intent intent = new Intent();
				intent.setAction("cn.pelvavel.action.refreshdone");
				
				context.sendBroadcast(intent );
	    		
	    		mJieVideoListViewAdapter.notifyDataSetChanged();
	    	}
		}
	}
	
	
	
	private class UIVideoTask extends AsyncTask<Void, Video, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable by the user; it is closed by the timer below or by onPostExecute,
			// whichever comes first.
			mPD = new ProgressDialog(getActivity());
			mPD.setCancelable(false);
			
			String loadingstr = "loading";
			long time = 2000;
			if (count == 0) {
				loadingstr = "firstloading";
				time = 5000;
			}
			// The message string resource is looked up by name, "firstloading" on the first launch
			// and "loading" otherwise.
			mPD.setMessage(getActivity().getString(getResources().getIdentifier(loadingstr , "string", getActivity().getPackageName())));
			mPD.show();
			
			// Closes the dialog after 5 seconds on the first launch or 2 seconds otherwise, even
			// while the scan continues.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mPD.dismiss();
					timer.cancel();
				}
			} , time);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			System.out.println("count1:   " + count);
			
			// Stored before scanning, so the next launch uses the short message even if this scan
			// does not finish.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("start_count", 1);
			editor.commit();

			// 初始化bitmap与字符串转换类
			bsu = new BitmapStringUtil();

			// 获取数据库中所有视频
			listVideostemp = dm.query();

			// 获取数据库中视频的路径，用来比较哪些视频是新增加的
			listVideostemppaths = new ArrayList<String>();

			// Stored videos are shown first, and publishProgress refreshes the list before the
			// slower disk scan starts. Each publishProgress hands on a copy of listVideostemp.
			for (int i = 0; i < listVideostemp.size(); i++) {
				listVideostemppaths.add(listVideostemp.get(i).getPath());
			}
			publishProgress(listVideostemp.toArray(new Video[0]));
			
			// Files directly under each volume root are handled inline here; each subdirectory is
			// walked by getvideo, and its findings are published as one update when it returns.
			for (int i = 0; i < storagelists.size(); i++) {
				File path1 = new File(storagelists.get(i));

				if (path1.canRead() && path1.exists() && path1.isDirectory()) {
					File[] filelist = path1.listFiles();
					if (filelist == null) {
						continue;
					}
					for (int j = 0; j < filelist.length; j++) {
						File newfile = filelist[j];
						if (newfile.exists() && newfile.canRead()) {

							if (newfile.isDirectory()) {
								getvideo(newfile);
								// One list refresh per top-level directory, however many videos it
								// added.
								publishProgress(listVideostemp.toArray(new Video[0]));
							} else {
								String type = getMIMEType(newfile);

								if (type.equals("video")) {
									String fName = newfile.getName();
									String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
									String title_key = "A";

									if (fName != null && fName.length() > 0) {
										try {
											title_key = PinyinUtils.chineneToSpell(fName.charAt(0) + "");
										} catch (BadHanyuPinyinOutputFormatCombination e) {
											e.printStackTrace();
										}
									}

									if (!listVideostemppaths.contains(newfile.getAbsolutePath())) {
										try {
											Video video = new Video();
											video.setTitle(VideoNameUtil.Videoname(newfile.getName()));
											video.setMimeType(end);
											video.setPath(newfile.getAbsolutePath());
											video.setDimension(getdimension(newfile.getAbsolutePath()));
											video.setSize(fsu.FormetFileSize(newfile.length()));
											video.setImage(getThumb(newfile .getAbsolutePath()));
											video.setTitle_key(title_key);

											listVideostemp.add(video);
											listVideostemppaths.add(newfile.getAbsolutePath());

											values = new String[] {
													video.getTitle(),
													video.getMimeType(),
													video.getPath(),
													video.getDimension(),
													video.getSize(),
													bsu.convertIconToString(video .getImage().getBitmap()),video.getTitle_key() };

											dm.insert("video", fields, values);
											// Each top-level video found here refreshes the list
											// on its own.
											publishProgress(listVideostemp.toArray(new Video[0]));
											
										} catch (Exception e) {
											Log.e("videoerror", "非视频文件或视频文件损坏");
											continue;
										}
									}
								} else {
									continue;
								}
							}
						}
					}
				}
			}
			return listVideos.size();
		}
		@Override
		protected void onProgressUpdate(Video... values) {
			super.onProgressUpdate(values);
			// The adapter's list changes only here, on the main thread.
			listVideos.clear();
			Collections.addAll(listVideos, values);
			mJieVideoListViewAdapter.notifyDataSetChanged();

		}
		@Override
		protected void onPostExecute(Integer result) {
	    	if(!isCancelled()){
				// Closes the database only after every insert of the scan is done; dm is not
				// reopened in this class.
				mPD.dismiss();
				
				dm.closeDB();
		    	
		    	mJieVideoListViewAdapter.notifyDataSetChanged();
	    	}
		}
	}
	
	public class VideoReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, where starting an AsyncTask is allowed.
			UIUpdate();
		}
	}
	
	public class VideoCancelReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// cancel(true) may interrupt the provider query; once cancelled, the task does not
			// replace the list or send the done broadcast.
			if (reTask != null)
				reTask.cancel(true);
		}
	}
}
