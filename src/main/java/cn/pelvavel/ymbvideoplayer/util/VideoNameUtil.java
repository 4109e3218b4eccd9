/*
 * Shortens display names: names over 35 characters become their first 31 plus "...", 34 characters
 * in all.
 */
package cn.pelvavel.ymbvideoplayer.util;

public class VideoNameUtil {
	//最长文件名长度35
	public final static int Size = 35;
	public static String Videoname(String videoname){
		String result = videoname;
		if(videoname.length()> Size){
			result = videoname.substring(0,Size - 4);
			result = result+"...";
		}
		return result;
	}
}
