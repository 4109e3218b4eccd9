/*
 * Supplies the list of videos, scanning storage only while a start counter in SharedPreferences is
 * zero and otherwise loading the list from the video table. The scan matches VideoProvider1's:
 * reflective volume lookup, a recursive walk through getvideolists and getvideo, the extension
 * filter in getMIMEType, and getdimension and getThumb for each kept file. Scanned videos are
 * inserted one by one with thumbnails encoded as strings, and then the counter is committed; later
 * constructions call DBManager.query instead. All work happens in the constructor on the calling
 * thread, and getVideolists returns the result.
 */
package cn.pelvavel.ymbvideoplayer.videofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import cn.pelvavel.ymbvideoplayer.component.LoadedImage;
import cn.pelvavel.ymbvideoplayer.db.DBManager;
import cn.pelvavel.ymbvideoplayer.util.BitmapStringUtil;
import cn.pelvavel.ymbvideoplayer.util.FileSizeUtil;
import cn.pelvavel.ymbvideoplayer.util.PinyinUtils;
import cn.pelvavel.ymbvideoplayer.util.VideoNameUtil;

import com.yixia.zi.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * @ClassName: VideoProvider2 
 * @Description: VideoProvider2
 */
public class VideoProvider2 implements Serializable{
	private List<Video> videolists= null;
	private List<String> storagelists = null;
	private Context context;
	private FileSizeUtil fsu;
	private DBManager dm;
	/**
	 * Stores start_count; a value of zero, or no value, means no scan has completed yet.
	 */
	private SharedPreferences preferences;
	
	//首次启动时扫描存储卷并写入数据库，之后直接从数据库读取
	public VideoProvider2(Context context){
		this.context = context;
		storagelists = new ArrayList<String>();
		videolists = new ArrayList<Video>();
		fsu = new FileSizeUtil();
		dm = new DBManager(context);
		preferences = context.getSharedPreferences("count",
				Context.MODE_PRIVATE);
		int count = preferences.getInt("start_count", 0);
		// Only the first construction, or any after a scan that didn't reach the commit, walks the
		// storage volumes.
		if(count == 0){
			System.out.println("count:   " + count);
			//StorageManager是用来管理android手机中的存储设备，里面存放了一些获取设备状态的函数  
			StorageManager storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
			// If the lookup fails, storagelists stays empty, no rows are inserted and the counter
			// is still raised, so later constructions read whatever the table holds.
			try {
				//获取StorageManager里面隐藏的方法，用来获取手机中所有存储卷的路径
				Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
				getVolumePathsMethod.setAccessible(true);
				Object invoke = getVolumePathsMethod.invoke(storageManager);
				for(int i = 0;i < ((String[]) invoke).length;i++){
					storagelists.add(((String[]) invoke)[i]);

				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			getvideolists();
			final BitmapStringUtil bsu = new BitmapStringUtil();
			//这里column数目要与value数目对应
			final String[] fields = new String[]{"title", "mimetype", "path",
					 						"dimension", "size", "image", "key"};
			// There is no delete and no transaction here: each insert commits alone, so rows
			// already in the table, such as those from an earlier unfinished run, are kept beside
			// the new ones.
			for(int i = 0; i < videolists.size(); i++){
				Video video = videolists.get(i);
				String title = video.getTitle();
				String mimetype = video.getMimeType();
				String path = video.getPath();
				String dimension = video.getDimension();
				String size = video.getSize();
				String image = bsu.convertIconToString(video.getImage().getBitmap());
				String key = video.getTitle_key();
				String[] values = new String[]{title, mimetype, path, 
						 dimension, size, image, key};
				dm.insert("video", fields, values);
			}
			// The counter is committed only after every video is stored, so a scan that did not
			// finish is run again by the next construction.
			SharedPreferences.Editor editor = preferences.edit();
			//存入数据
			editor.putInt("start_count",  ++count);
			//提交修改 
			editor.commit();
		}else{
			System.out.println("count:   " + count);
			// Rebuilds the list from the video table through DBManager.query, with thumbnails
			// decoded from their stored strings; this class never closes dm in either branch.
			videolists = dm.query();
		}
		
	}
	
	/**
	 * Walks only roots that exist, are readable and are directories.
	 */
	private void getvideolists(){
		for(int i = 0;i < storagelists.size(); i++){
			File basefile = new File(storagelists.get(i));
			if(basefile.canRead() && basefile.exists() && basefile.isDirectory()){
				getvideo(basefile);
			}
		}
	}
	/**
	 * Walks recursively; unreadable entries are skipped, and a null listFiles result ends that
	 * directory.
	 */
	private void getvideo(File file){
		
		File[] filelist = file.listFiles();
		if(filelist == null){
			return;
		}
		
		for(int i = 0;i < filelist.length;i++){
			
			File newfile = filelist[i];
			if(newfile.canRead()){
				if(newfile.isDirectory()){
					getvideo(newfile);
				}else{
					String filetype = getMIMEType(newfile);
					if(filetype.equals("video")){
						//应该根据首字母进行排序
						String fName = newfile.getName();
						// Uses the same extension rule as getMIMEType: "movie.Mp4" gives "mp4".
						String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
						String title_key = "A";
						if (fName != null && fName.length() > 0) {  
					        try {  
					             title_key =  
					            		 PinyinUtils.chineneToSpell(fName.charAt(0) + "");  
					        } catch (BadHanyuPinyinOutputFormatCombination e) {  
					            e.printStackTrace();  
					        }  
					     }  
						// getdimension throws when no frame or size metadata can be read; the file
						// is then logged and dropped rather than stored with partial fields.
						try{
							Video video = new Video();
							video.setTitle(VideoNameUtil.Videoname(newfile.getName()));
							video.setMimeType(end);
							video.setPath(newfile.getAbsolutePath());
							video.setDimension(getdimension(newfile.getAbsolutePath()));
							video.setSize(fsu.FormetFileSize(newfile.length()));
							video.setImage(getThumb(newfile.getAbsolutePath()));
							video.setTitle_key(title_key);
							videolists.add(video);
						}catch(Exception e){
							Log.e("videoerror", "非视频文件或视频文件损坏");
						}	
					}
				}
			}
		}
	}
	
	
	//根据扩展名获取文件类型
		private String getMIMEType(File f) {
	        // Only the "video" class matters to getvideo: 3gp, mp4, mkv, avi, rmvb, mov, flv and
	        // f4v, compared lower-cased.
	        String fName = f.getName();
	        String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 
	        String type = "*";
	        if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||
	            end.equals("xmf")||end.equals("ogg")||end.equals("wav")){
	            type = "audio";
	        }else if(end.equals("3gp")||end.equals("mp4")||end.equals("mkv")||end.equals("avi")||
	        		end.equals("rmvb")||end.equals("mov")||end.equals("flv")||end.equals("f4v")){
	            type = "video";
	        }else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||
	            end.equals("jpeg")||end.equals("bmp")){
	            type = "image";
	        }else{
	        	type = "*";
	        }
	        return type;
	    }
	
	/**
	 * Scales the decoded frame to 220 by 160 for the list thumbnail.
	 */
	public LoadedImage getThumb(String path){
		final  Bitmap bitmap = ThumbnailUtils.extractThumbnail(  
	            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND),  
	            220, 160);
		LoadedImage thumb = new LoadedImage(bitmap);
		return thumb;
	}
	
	/**
	 * The thumbnail decode serves as a readability check; only the metadata width and height reach
	 * the result.
	 */
	public String getdimension(String path) throws IOException{
		final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The mini thumbnail is scaled down, so once a frame decodes the size is read from the
		// file itself.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(path);
		width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		retriever.release();
		// Example: a 1920 by 1080 video gives "1920x1080".
		String dimension = width + "x" + height;
		return dimension;
		
	}
	
	
	/**
	 * Returns either the scanned list or the one read from the database, without copying.
	 */
	public List<Video> getVideolists(){
		System.out.println("videolistsize:  " + videolists.size());
		return videolists;
	}
	
}
