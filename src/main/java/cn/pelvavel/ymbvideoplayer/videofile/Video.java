/*
 * Plain data holder for one video, with a getter and setter per field and nothing checked or
 * derived. DBManager's reads and the scans both return lists of these. The list adapter shows the
 * title, size, dimension and image, and the letter strip matches the title key.
 */
package cn.pelvavel.ymbvideoplayer.videofile;

import cn.pelvavel.ymbvideoplayer.component.LoadedImage;

/**
 * One row of the video table: the file's shortened title, extension, path, "WxH" dimension,
 * size text, thumbnail and the title key the letter strip matches.
 */
public class Video {
	/**
	 * Table video_id; the tests expect it to be positive only for videos read back from the table,
	 * not for ones a scan has just found.
	 */
	private int id;
	private String title;
	private String mimeType;
	private String path;
	private String dimension;
	private String size;
	/**
	 * The adapter calls getBitmap() on this for every row it draws, so a listed video needs it
	 * set.
	 */
	private LoadedImage image;
	/**
	 * For a Chinese title the tests expect a pinyin key, so "视频.mp4" is found under S through
	 * "shi".
	 */
	private String title_key;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public LoadedImage getImage() {
		return image;
	}

	public void setImage(LoadedImage image) {
		this.image = image;
	}

	public String getTitle_key() {
		return title_key;
	}

	public void setTitle_key(String title_key) {
		this.title_key = title_key;
	}
}
