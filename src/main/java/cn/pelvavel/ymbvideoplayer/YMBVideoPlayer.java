package cn.pelvavel.ymbvideoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays the file that LocalVideo hands over in the extras "path" and "title".
 */
public class YMBVideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.player_title)).setText(bundle.getString("title"));
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setVideoPath(bundle.getString("path"));
		videoView.start();
	}
}
