package cn.pelvavel.ymbvideoplayer.util;

import java.text.DecimalFormat;

/**
 * Gives a file length as readable text, e.g. 1536 gives "1.50KB".
 */
public class FileSizeUtil {

	public String FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (fileS < 1024) {
			return fileS + "B";
		} else if (fileS < 1048576) {
			return df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			return df.format((double) fileS / 1048576) + "MB";
		}
		return df.format((double) fileS / 1073741824) + "GB";
	}
}
