/*
 * Scans every storage volume for video files and replaces the video table with what it finds, all
 * inside the constructor on the calling thread. Volume roots come from StorageManager's
 * getVolumePaths through reflection. getvideolists walks each root recursively with getvideo,
 * which keeps files whose extension getMIMEType marks as video. For each it fills a Video with a
 * shortened title, extension, path, dimensions from getdimension, formatted size, a thumbnail from
 * getThumb and a pinyin key of the first character. The list is then written to the database with
 * each thumbnail turned into a string, the DBManager is closed, and getVideolists hands back the
 * in-memory list.
 */
package cn.pelvavel.ymbvideoplayer.videofile;

import android.content.Context;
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
 * 扫描手机中各存储卷上的视频文件
 * 并将这些视频信息存入数据库
 * @ClassName: VideoProvider1 
 * @Description: VideoProvider1
 */
public class VideoProvider1 implements Serializable{
	private List<Video> videolists= null;
	/**
	 * Root paths of the storage volumes; stays empty if the reflective lookup fails, and then
	 * nothing is scanned.
	 */
	private List<String> storagelists = null;
	private Context context;
	private FileSizeUtil fsu;
	/**
	 * Used once in the constructor and closed at its end.
	 */
	private DBManager dm;
	
	//视频文件由数据库来进行存储
	public VideoProvider1(Context context){
		this.context = context;
		storagelists = new ArrayList<String>();
		videolists = new ArrayList<Video>();
		fsu = new FileSizeUtil();
		dm = new DBManager(context);
		//StorageManager是用来管理android手机中的存储设备，里面存放了一些获取设备状态的函数
		StorageManager storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
		
		// Any reflection failure is only printed; with no roots, the table below is still cleared
		// and left empty.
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
		BitmapStringUtil bsu = new BitmapStringUtil();
		//这里column数目要与value数目对应
		String[] fields = new String[]{"title", "mimetype", "path",
				 						"dimension", "size", "image", "key"};
		// The delete and all inserts run in one transaction, so the previous rows are replaced by
		// the new scan as a unit.
		dm.beginTransaction();
		dm.execSQL("delete from video");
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
		dm.setTransactionSuccessful();
		dm.endTransaction();
		// After this the database handle is closed; the scanned list stays available through
		// getVideolists.
		dm.closeDB();
	}
	
	/**
	 * Skips roots that are unreadable, missing or not directories.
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
	 * Walks depth-first, entering subdirectories as they are met, so list order follows listFiles
	 * order at each level; a null listing from an unreadable directory or an I/O error ends that
	 * branch.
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
						// The extension is the text after the last dot, lower-cased: "Clip.MP4"
						// gives "mp4", and a name with no dot yields the whole name.
						String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
						// Stays "A" only when the pinyin conversion throws.
						String title_key = "A";
						if (fName != null && fName.length() > 0) {  
					        try {  
					             title_key =  
					            		 PinyinUtils.chineneToSpell(fName.charAt(0) + "");  
					        } catch (BadHanyuPinyinOutputFormatCombination e) {  
					            e.printStackTrace();  
					        }  
					     }  
						// A file whose frame or size metadata can't be read makes getdimension
						// throw, either from a null thumbnail or from a null metadata value
						// failing parseInt; the file is then logged and left out of the list.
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
	        // Classifies by extension only, and getvideo uses just the "video" result: "a.MKV" is
	        // video, while "notes" or "a.webm" fall to "*".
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
	 * Decodes a mini-kind frame and crops and scales it to 220 by 160 pixels; this is a second
	 * decode, separate from the one in getdimension.
	 */
	public LoadedImage getThumb(String path){
		final  Bitmap bitmap = ThumbnailUtils.extractThumbnail(  
	            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND),  
	            220, 160);
		LoadedImage thumb = new LoadedImage(bitmap);
		return thumb;
	}
	
	/**
	 * Throws for files that getvideo should skip; the bitmap's width and height are replaced by
	 * the metadata values below.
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
		// Example: a 320 by 240 video gives "320x240".
		String dimension = width + "x" + height;
		return dimension;
		
	}
	
	
	/**
	 * Returns the internal list itself, not a copy, after printing its size.
	 */
	public List<Video> getVideolists(){
		System.out.println("videolistsize:  " + videolists.size());
		return videolists;
	}
}
