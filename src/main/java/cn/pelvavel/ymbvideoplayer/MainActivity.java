/*
 * Shows the LocalVideo fragment as the whole screen of the launcher.
 */
package cn.pelvavel.ymbvideoplayer;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: shows the LocalVideo list.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment comes back from saved state, so adding again would show
		// two lists.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new LocalVideo()).commit();
		}
	}
}
