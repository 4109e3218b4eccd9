/*
 * Robolectric tests of DBManager on the video table. They insert rows with all seven text columns
 * and read them back as Video objects by id, by position and all at once. They also change rows
 * through update, delete, raw SQL and transactions. The image column holds a real Base64 PNG, so
 * each read is checked to decode a 220x160 thumbnail.
 */
package cn.pelvavel.ymbvideoplayer.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.graphics.Bitmap;

import cn.pelvavel.ymbvideoplayer.util.BitmapStringUtil;
import cn.pelvavel.ymbvideoplayer.videofile.Video;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
	/**
	 * The columns in the order insert() fills them; the value array in insert(String) must keep
	 * the same order.
	 */
	private static final String[] FIELDS = { "title", "mimetype", "path", "dimension", "size", "image", "key" };
	private DBManager dm;
	private String image;

	@Before
	public void setUp() {
		dm = new DBManager(RuntimeEnvironment.getApplication());
		image = new BitmapStringUtil().convertIconToString(Bitmap.createBitmap(220, 160, Bitmap.Config.ARGB_8888));
	}

	private int insert(String title) {
		// Each row's key equals its title, and its path is "/v/" plus the title.
		return (int) dm.insert("video", FIELDS, new String[] { title, "mp4", "/v/" + title, "320x240", "1.50KB", image, title });
	}

	private String titleOf(int id) {
		return dm.querybyid(id).getTitle();
	}

	@Test
	public void rowsRoundTripThroughVideoTable() {
		int a = insert("a.mp4");
		int b = insert("b.mp4");

		Video video = dm.querybyid(b);
		assertEquals(Arrays.asList("b.mp4", "mp4", "/v/b.mp4", "320x240", "1.50KB", "b.mp4"), Arrays.asList(video.getTitle(),
				video.getMimeType(), video.getPath(), video.getDimension(), video.getSize(), video.getTitle_key()));
		assertEquals(220, video.getImage().getBitmap().getWidth());
		assertEquals(160, video.getImage().getBitmap().getHeight());
		// An id past the last insert gives null, not an empty Video.
		assertNull(dm.querybyid(b + 1));
		assertEquals("b.mp4", dm.querybyposition(1).getTitle());
		// Position 0 is the row inserted first.
		assertEquals(a, dm.getVideoId(0));

		assertEquals(1, dm.update("video", new String[] { "title" }, new String[] { "c.mp4" }, "video_id=?",
				new String[] { String.valueOf(a) }));
		assertEquals("c.mp4", titleOf(a));
		Cursor c = dm.select("video", new String[] { "title" }, "path=?", new String[] { "/v/b.mp4" }, null, null, null);
		c.moveToFirst();
		assertEquals("b.mp4", c.getString(0));
		c.close();
		assertEquals(1, dm.delete("video", "video_id=?", new String[] { String.valueOf(b) }));
		dm.execSQL("delete from video");
		assertEquals(0, dm.query().size());
	}

	@Test
	public void transactionKeepsOnlySuccessfulWork() {
		dm.beginTransaction();
		insert("a.mp4");
		// Ending without setTransactionSuccessful rolls the insert back, leaving the table empty.
		dm.endTransaction();
		assertEquals(0, dm.query().size());

		dm.beginTransaction();
		insert("a.mp4");
		dm.setTransactionSuccessful();
		dm.endTransaction();
		assertEquals(1, dm.query().size());
	}

	@Test
	public void myupdateAndMydeleteTouchOnlyTheGivenIds() {
		int a = insert("a.mp4");
		int b = insert("b.mp4");
		int c = insert("c.mp4");

		dm.myupdate("video", new String[] { "title", "size" }, new String[] { "d.mp4", "2B" }, "video_id", b);
		assertEquals("a.mp4", titleOf(a));
		assertEquals("d.mp4", titleOf(b));
		assertEquals("2B", dm.querybyid(b).getSize());

		// Only ids a and c are deleted, so b is left as the single row at position 0.
		dm.mydelete("video", "video_id", new ArrayList<Integer>(Arrays.asList(a, c)));
		assertEquals(1, dm.query().size());
		assertEquals(b, dm.getVideoId(0));
	}
}
