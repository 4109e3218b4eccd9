package cn.pelvavel.ymbvideoplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelvavel.ymbvideoplayer.R;
import cn.pelvavel.ymbvideoplayer.videofile.Video;

import java.util.List;

/**
 * Shows each video of the given list as a row: thumbnail, title, size and dimension. The list is
 * read on every call, so a notifyDataSetChanged after changing it redraws the rows.
 */
public class JieVideoListViewAdapter extends BaseAdapter {
	private Context context;
	private List<Video> videos;

	public JieVideoListViewAdapter(Context context, List<Video> videos) {
		this.context = context;
		this.videos = videos;
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
		}
		Video video = videos.get(position);
		((ImageView) convertView.findViewById(R.id.video_thumb)).setImageBitmap(video.getImage().getBitmap());
		((TextView) convertView.findViewById(R.id.video_title)).setText(video.getTitle());
		((TextView) convertView.findViewById(R.id.video_size)).setText(video.getSize());
		((TextView) convertView.findViewById(R.id.video_dimension)).setText(video.getDimension());
		return convertView;
	}
}
