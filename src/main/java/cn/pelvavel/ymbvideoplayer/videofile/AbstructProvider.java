/*
 * Contract for any source that can return a list of Video objects.
 */
package cn.pelvavel.ymbvideoplayer.videofile;

import java.util.List;

public interface AbstructProvider {
	List<Video> getList();
}
