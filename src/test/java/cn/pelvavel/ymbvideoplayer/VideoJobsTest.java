/*
 * Robolectric tests that run the app end to end against a fake mounted volume in a temporary
 * folder. Each test writes files there, starts the launcher or sends broadcasts, then checks the
 * list rows, the video table, the dialog text, broadcasts and the player. AsyncTask work goes to a
 * paused executor, so a test chooses when background work runs and when the main looper delivers
 * its results; finishTasks does one full round. Files made decodable get shadow metadata and a
 * frame, so a scan can read their dimension and thumbnail.
 */
package cn.pelvavel.ymbvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import cn.pelvavel.ymbvideoplayer.db.DBManager;
import cn.pelvavel.ymbvideoplayer.service.backScannerService;
import cn.pelvavel.ymbvideoplayer.util.VideoNameUtil;
import cn.pelvavel.ymbvideoplayer.videofile.Video;
import cn.pelvavel.ymbvideoplayer.videofile.VideoProvider1;
import cn.pelvavel.ymbvideoplayer.videofile.VideoProvider2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Application whose services, preferences, database and broadcast log the tests inspect.
	 */
	private Application app;
	/**
	 * Holds every AsyncTask submitted after setUp; nothing runs until runAll is called.
	 */
	private PausedExecutorService executor;
	/**
	 * Root of the fake sdcard that file() writes below.
	 */
	private File volume;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		executor = new PausedExecutorService();
		// Overriding before any activity starts makes every later task wait for runAll instead of
		// running on its own.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		volume = tmp.newFolder("sdcard");
		// Registers the folder as a mounted storage volume, so a scan over the StorageManager's
		// volumes reaches it.
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
				"sdcard", volume, "sdcard", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
	}

	/** Writes a 1536-byte file; a decodable one gets a 320x240 frame in the middle of 2 s. */
	private File file(String name, boolean decodable) throws IOException {
		File f = new File(volume, name);
		// Creates subfolders such as movies/deep, so nested paths can be tested.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// 1536 zero bytes, which the size text renders as 1536 / 1024 = 1.50, giving "1.50KB".
			out.write(new byte[1536]);
		}
		// A non-decodable file gets no metadata, and firstLaunchScansVolumesIntoListAndTable
		// expects broken.mp4 to be left out.
		if (decodable) {
			String p = f.getAbsolutePath();
			ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
			ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
			ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
			// The frame time is in microseconds: 1,000,000 µs is 1 s, half of the 2000 ms
			// duration.
			ShadowMediaMetadataRetriever.addFrame(p, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		}
		return f;
	}

	private MainActivity launch() {
		return start().get();
	}

	private ActivityController<MainActivity> start() {
		// setup() runs create, start, resume and visible, so the work those callbacks queue is
		// waiting in the looper or the executor.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		finishTasks();
		return controller;
	}

	private void finishTasks() {
		// The first idle lets posted work submit its tasks, runAll runs them, and the second idle
		// delivers their results; without either idle, work or results stay pending.
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> paths(List<Video> videos) {
		List<String> paths = new ArrayList<String>();
		for (Video v : videos) {
			paths.add(v.getPath());
		}
		// Sorting makes the comparisons independent of row order.
		Collections.sort(paths);
		return paths;
	}

	private static List<Video> rows(ListView list) {
		List<Video> rows = new ArrayList<Video>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads through the adapter, so the rows are exactly what the list shows.
			rows.add((Video) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private static List<String> paths(File... files) {
		List<String> paths = new ArrayList<String>();
		for (File f : files) {
			paths.add(f.getAbsolutePath());
		}
		Collections.sort(paths);
		return paths;
	}

	private String dialogMessage() {
		// Takes the latest dialog to be a ProgressDialog; the cast fails if another dialog came
		// last.
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static void touch(View strip, int action, float y) {
		// x is fixed at 5 inside the strip; only y chooses the letter band.
		strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
	}

	@Test
	public void firstLaunchScansVolumesIntoListAndTable() throws IOException {
		File chinese = file("movies/视频.mp4", true);
		File longName = file("movies/deep/a_very_long_video_name_over_35_chars.mkv", true);
		File upper = file("Clip.MP4", true);
		// No metadata, so the scan should skip it.
		file("movies/broken.mp4", false);
		// Decodable but a .txt, so only the extension keeps it out.
		file("movies/notes.txt", true);

		// setup() is called without finishTasks, so the test can look at the state between the
		// steps.
		ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(R.id.jievideolistfile);
		shadowOf(Looper.getMainLooper()).idle();
		// The scan has now run on the executor, but its results still wait on the main looper.
		executor.runAll();
		// The scan's rows reach the adapter only on the main thread, together with the redraw.
		assertEquals(0, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();

		// On a first launch the table is empty, and the dialog shows the firstloading message.
		assertEquals(app.getString(R.string.firstloading), dialogMessage());
		assertEquals(paths(chinese, longName, upper), paths(rows(list)));
		assertEquals(paths(chinese, longName, upper), paths(new DBManager(app).query()));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes getView inflate a fresh row each time.
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.video_title)).getText().toString());
			assertEquals("1.50KB", ((TextView) row.findViewById(R.id.video_size)).getText().toString());
			assertEquals("320x240", ((TextView) row.findViewById(R.id.video_dimension)).getText().toString());
			Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.video_thumb)).getDrawable()).getBitmap();
			// The 320x240 frame is reduced to a 220x160 thumbnail.
			assertEquals(220, thumb.getWidth());
			assertEquals(160, thumb.getHeight());
		}
		Collections.sort(titles);
		// Sorting is by UTF-16 code, so "C" comes before "a" and the Chinese title comes last. The
		// 40-character file name is cut to its first 31 characters plus "...", while the extension
		// stays on the short titles.
		assertEquals(Arrays.asList("Clip.MP4", "a_very_long_video_name_over_35_...", "视频.mp4"), titles);
	}

	@Test
	public void laterLaunchReadsTableAndAddsOnlyNewFiles() throws IOException {
		File a = file("a.mp4", true);
		File b = file("dir/b.mp4", true);
		// The first launch scans the volume and fills the table with a and b.
		launch();
		// Created after the table is filled, so only the rescan on the next launch can find it.
		File c = file("dir/c.mp4", true);

		ListView list = (ListView) launch().findViewById(R.id.jievideolistfile);

		// A table that already has rows switches the dialog to the loading message.
		assertEquals(app.getString(R.string.loading), dialogMessage());
		assertEquals(paths(a, b, c), paths(rows(list)));
		assertEquals(paths(a, b, c), paths(new DBManager(app).query()));
		for (Video v : rows(list)) {
			// Stored rows carry their table id and a thumbnail decoded from the image column.
			assertEquals(!v.getPath().equals(c.getAbsolutePath()), v.getId() > 0);
			// A width of 220 shows the thumbnail was decoded from the Base64 image column.
			assertEquals(220, v.getImage().getBitmap().getWidth());
		}
	}

	@Test
	public void clickOnRowPlaysItsPath() throws IOException {
		File a = file("a.mp4", true);
		MainActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.jievideolistfile);

		// Only one file exists, so position 0 is a.mp4.
		list.performItemClick(list.getChildAt(0), 0, 0);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.pelvavel.player.selfopen", intent.getAction());
		assertEquals(YMBVideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals("a.mp4", intent.getStringExtra("title"));
		// Starts the player with the same intent the click produced, as the system would.
		YMBVideoPlayer player = Robolectric.buildActivity(YMBVideoPlayer.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		assertEquals(a.getAbsolutePath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals("a.mp4", ((TextView) player.findViewById(R.id.player_title)).getText().toString());
	}

	@Test
	public void letterStripSelectsFirstRowOfTouchedLetter() throws IOException {
		// Mixed case, two titles under K and a Chinese title check that the key matching ignores
		// case and uses pinyin.
		for (String name : new String[] { "Apple.mp4", "Kiwi.mp4", "kale.mp4", "视频.mp4", "zoo.mp4" }) {
			file(name, true);
		}
		MainActivity activity = launch();
		ListView list = (ListView) activity.findViewById(R.id.jievideolistfile);
		View strip = activity.findViewById(R.id.alphabet_scroller);
		TextView overlay = (TextView) activity.findViewById(R.id.first_letter_overlay);
		int firstK = -1, chinese = -1;
		List<Video> rows = rows(list);
		// Walking backwards leaves firstK at the lowest index with a K key. If no row matches, it
		// stays -1 and the asserts below fail.
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i).getTitle_key().toLowerCase().startsWith("k"))
				firstK = i;
			if (rows.get(i).getTitle().equals("视频.mp4"))
				chinese = i;
		}
		// The strip is split into 28 equal bands; y = band * n.5 aims at the middle of band n,
		// clear of the band edges.
		float band = strip.getHeight() / 28f;

		// Below the strip clamps to its bottom band, Z, which selects the last row.
		touch(strip, MotionEvent.ACTION_DOWN, strip.getHeight() + 10);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(strip.isPressed());
		assertEquals("Z", overlay.getText().toString());
		// All five files are listed, so the last row is position 4.
		assertEquals(4, list.getSelectedItemPosition());
		// Band 11 is K after the minus one: the first of the two K rows.
		touch(strip, MotionEvent.ACTION_MOVE, band * 11.5f);
		assertEquals("K", overlay.getText().toString());
		assertEquals(firstK, list.getSelectedItemPosition());
		// S finds the Chinese title through its pinyin key "shi".
		touch(strip, MotionEvent.ACTION_MOVE, band * 19.5f);
		assertEquals("S", overlay.getText().toString());
		assertEquals(chinese, list.getSelectedItemPosition());
		// No title starts with M: the selection stays.
		touch(strip, MotionEvent.ACTION_MOVE, band * 13.5f);
		assertEquals("M", overlay.getText().toString());
		assertEquals(chinese, list.getSelectedItemPosition());
		// Above the strip clamps to its top band, A, which selects the top row.
		touch(strip, MotionEvent.ACTION_MOVE, -10);
		assertEquals("A", overlay.getText().toString());
		assertEquals(0, list.getSelectedItemPosition());
		// Lifting the finger ends the touch, so the overlay hides and the strip is no longer
		// pressed.
		touch(strip, MotionEvent.ACTION_UP, 0);
		assertEquals(View.GONE, overlay.getVisibility());
		assertFalse(strip.isPressed());
	}

	private List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		// The log also holds the broadcasts the test sends itself.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void refreshBroadcastRescansVolumes() throws IOException {
		File kept = file("a.mp4", true);
		File deleted = file("dir/b.mp4", true);
		ActivityController<MainActivity> controller = start();
		ListView list = (ListView) controller.get().findViewById(R.id.jievideolistfile);
		// An array, so the anonymous observer can set the flag.
		final boolean[] redrawn = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0] = true;
			}
		});
		// One file disappears and one appears, so the rescan has both a removal and an addition to
		// make.
		deleted.delete();
		File added = file("dir/c.mp4", true);

		app.sendBroadcast(new Intent("cn.pelvavel.action.refreshvideo"));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver queued the refresh on the main looper, and the executor has now run it.
		executor.runAll();
		// The list the adapter reads changes only on the main thread.
		assertEquals(paths(kept, deleted), paths(rows(list)));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(paths(kept, added), paths(rows(list)));
		assertEquals(paths(kept, added), paths(new DBManager(app).query()));
		assertTrue(redrawn[0]);
		assertTrue(broadcastActions().contains("cn.pelvavel.action.refreshdone"));

		// A refresh still running when the screen closes finishes without its activity.
		app.sendBroadcast(new Intent("cn.pelvavel.action.refreshvideo"));
		shadowOf(Looper.getMainLooper()).idle();
		// The second refresh is still waiting in the executor while the activity is destroyed.
		controller.pause().stop().destroy();
		finishTasks();
		// Two refreshdone broadcasts, one per refresh, show the orphaned refresh still completed.
		assertEquals(2, Collections.frequency(broadcastActions(), "cn.pelvavel.action.refreshdone"));
		// The closed screen's receivers are gone, so a later refresh starts nothing.
		app.sendBroadcast(new Intent("cn.pelvavel.action.refreshvideo"));
		finishTasks();
		assertEquals(2, Collections.frequency(broadcastActions(), "cn.pelvavel.action.refreshdone"));
	}

	@Test
	public void cancelBroadcastStopsRunningRefresh() throws IOException {
		file("a.mp4", true);
		launch();

		app.sendBroadcast(new Intent("cn.pelvavel.action.refreshvideo"));
		shadowOf(Looper.getMainLooper()).idle();
		// Sent while the refresh still waits in the executor, before it has run.
		app.sendBroadcast(new Intent("cn.pelvavel.action.refreshvideocancel"));
		finishTasks();

		// The test sent this action itself, so this check alone passes anyway; the real check is
		// that refreshdone is missing.
		assertTrue(broadcastActions().contains("cn.pelvavel.action.refreshvideocancel"));
		assertFalse(broadcastActions().contains("cn.pelvavel.action.refreshdone"));
	}

	@Test
	public void bootAndScanBroadcastsStartBackgroundScan() throws Exception {
		File video = file("dir/a.mp4", true);
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, "cn.pelvavel.action.scanvideo" }) {
			DBManager dm = new DBManager(app);
			// A row whose file does not exist, inserted before each action so each round checks
			// that the scan removes it.
			dm.insert("video", new String[] { "title", "path" }, new String[] { "gone.mp4", "/gone.mp4" });
			dm.closeDB();

			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();

			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(backScannerService.class.getName(),
					app.getPackageManager().resolveService(started, 0).serviceInfo.name);
			backScannerService service = Robolectric.buildService(backScannerService.class, started).create().get();
			// The service scans on a thread whose class is named after it, so the test joins those
			// threads before reading the table.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().startsWith(backScannerService.class.getName()))
					t.join();
			}
			// Only the real file remains, so the scan replaced the stale row.
			assertEquals(paths(video), paths(new DBManager(app).query()));
			// Once done the service stops, so the next start creates it again and scans again.
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	@Test
	public void videoProvider2ScansOnceThenReadsTable() throws IOException {
		File first = file("a.mp4", true);
		// The first call finds no start count and scans the volume.
		assertEquals(paths(first), paths(new VideoProvider2(app).getVideolists()));
		assertEquals(paths(first), paths(new DBManager(app).query()));
		// After the first call the start counter in the "count" preferences is 1.
		assertEquals(1, app.getSharedPreferences("count", Context.MODE_PRIVATE).getInt("start_count", 0));

		file("b.mp4", true);
		List<Video> later = new VideoProvider2(app).getVideolists();
		// b.mp4 is missing because the second call reads the table instead of scanning.
		assertEquals(paths(first), paths(later));
		assertTrue(later.get(0).getId() > 0);
	}

	@Test
	public void scanKeepsVideoExtensionsAnyCaseOrWholeNameWithoutDot() throws IOException {
		File upper = file("a.MKV", true);
		// A file named just "mp4", with no dot, counts because the whole name is taken as its
		// extension.
		File noDot = file("dir/mp4", true);
		// Audio and text extensions are left out even when decodable.
		file("song.mp3", true);
		file("dir/x.txt", true);
		assertEquals(paths(upper, noDot), paths(new VideoProvider1(app).getVideolists()));
	}

	@Test
	public void videonameShortensPast35() {
		String name35 = "abcdefghijklmnopqrstuvwxyz012345678";
		assertEquals(name35, VideoNameUtil.Videoname(name35));
		// 36 characters go over the limit: the first 31 are kept and "..." is added, while exactly
		// 35 stay as they are.
		assertEquals("abcdefghijklmnopqrstuvwxyz01234...", VideoNameUtil.Videoname(name35 + "9"));
	}
}
