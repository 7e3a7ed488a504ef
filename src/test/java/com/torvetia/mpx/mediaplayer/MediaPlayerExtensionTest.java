package com.torvetia.mpx.mediaplayer;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torvetia.mpx.constants.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerExtensionTest {

	private static final String LOCAL = "http://127.0.0.1:8080";

	/**
	 * Synchronized because the origin's handler reads it on the server's dispatcher thread while
	 * tests fill it.
	 */
	private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private com.sun.net.httpserver.HttpServer origin;
	private String originUrl;
	private Context context;
	private MediaPlayerExtension player;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 means the system default.
		origin = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			if (body == null) {
				// A length of -1 sends a 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// 0 asks for chunked transfer, with no Content-Length
				exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().contains("chunked") ? 0 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		origin.start();
		originUrl = "http://127.0.0.1:" + origin.getAddress().getPort();

		context = RuntimeEnvironment.getApplication();
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// The shadow player needs media info for every source it is given; here a 1000 ms duration
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL + "/prog_index.m3u8"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		player = new MediaPlayerExtension(context);
	}

	@After
	public void tearDown() {
		// Releasing frees the local port so the next test can bind it again.
		player.release();
		origin.stop(0);
	}

	@Test
	public void versionInfo() {
		assertEquals("mpx.1.2.1.4", player.getVersionInfo());
	}

	@Test
	public void hlsSourcePlaysThroughLocalServerWithAbsoluteUrlsCut() throws IOException {
		String segmentUrl = originUrl + "/media/seg0.ts";
		String key = "#EXT-X-KEY:METHOD=AES-128,URI=\"" + originUrl + "/keys/k1\"\n";
		files.put("/path/chunked.m3u8", ("#EXTM3U\n" + key + "#EXTINF:10,\n" + segmentUrl + "\n#EXT-X-ENDLIST\n").getBytes(US_ASCII));

		player.setDataSource(originUrl + "/path/chunked.m3u8");

		assertEquals(DataSource.toDataSource(LOCAL + "/prog_index.m3u8"), shadowOf(player).getDataSource());
		// The absolute segment URL becomes the bare name seg0.ts, while the key line keeps its
		// absolute URI unchanged.
		assertEquals("#EXTM3U\n" + key + "#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n", get("/prog_index.m3u8"));
		assertEquals(segmentUrl, player.getAbsoluteURLMap().get("seg0.ts"));
		assertTrue(player.isInAbsoluteURL());
	}

	@Test
	public void segmentsAreStreamedUnchangedFromRelativeThenAbsoluteUrls() throws IOException {
		byte[] relative = segment(0);
		byte[] absolute = segment(7);
		files.put("/path/chunked/seg1.ts", relative);
		files.put("/media/seg0.ts", absolute);
		files.put("/path/index.m3u8", ("#EXTM3U\n" + originUrl + "/media/seg0.ts\n").getBytes(US_ASCII));
		player.setDataSource(originUrl + "/path/index.m3u8");

		// Local /chunked/seg1.ts resolves against the source's directory /path, which gives origin
		// /path/chunked/seg1.ts.
		assertArrayEquals(relative, getBytes("/chunked/seg1.ts"));

		get("/prog_index.m3u8");
		assertArrayEquals(absolute, getBytes("/seg0.ts"));
	}

	@Test
	public void id3TagReachesListenerOnMainThread() throws Exception {
		String tag = "www.nielsen.com/" + "x".repeat(218) + "/123/abcdefghij";
		byte[] data = new byte[376];
		// The tag is split by a NUL after 100 characters and placed at offset 50; the expected
		// list holds it without the NUL.
		byte[] text = (tag.substring(0, 100) + "\0" + tag.substring(100)).getBytes(US_ASCII);
		System.arraycopy(text, 0, data, 50, text.length);
		files.put("/path/seg.ts", data);
		final List<ArrayList<String>> received = new ArrayList<ArrayList<String>>();
		final List<Boolean> onMain = new ArrayList<Boolean>();
		player.setID3TagListener(tags -> {
			received.add(tags);
			onMain.add(Looper.myLooper() == Looper.getMainLooper());
		});
		// No playlist is stored at /path/index.m3u8; only the segment is fetched below.
		player.setDataSource(originUrl + "/path/index.m3u8");

		getBytes("/seg.ts");
		// Up to 250 rounds of 20 ms, about five seconds, idling the main looper so that posted
		// listener calls run.
		for (int i = 0; i < 250 && received.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Collections.singletonList(tag), received.get(0));
		assertEquals(Collections.singletonList(true), onMain);

		// a listener cleared after tags are posted still gets them
		player.getID3TagData(received.get(0));
		player.setID3TagListener(null);
		shadowOf(Looper.getMainLooper()).idle();
		// The count goes from one to two only once the looper is idled after the listener was
		// cleared.
		assertEquals(2, received.size());
	}

	@Test
	public void resetAndReleaseFreeThePortForTheNextSource() throws IOException {
		byte[] a = segment(1);
		byte[] b = segment(2);
		files.put("/a/s.ts", a);
		files.put("/b/s.ts", b);
		player.setDataSource(originUrl + "/a/index.m3u8");
		assertArrayEquals(a, getBytes("/s.ts"));

		// After reset the same local path /s.ts must serve the new source's directory, /b instead
		// of /a.
		player.reset();
		player.setDataSource(originUrl + "/b/index.m3u8");
		assertArrayEquals(b, getBytes("/s.ts"));

		player.release();
		// A fresh instance after release must be able to bind the port again.
		player = new MediaPlayerExtension(context);
		player.setDataSource(originUrl + "/a/index.m3u8");
		assertArrayEquals(a, getBytes("/s.ts"));
	}

	@Test
	public void otherSourcesGoToThePlayerAsGiven() throws IOException {
		String clip = originUrl + "/clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));

		player.setDataSource(clip);

		assertEquals(DataSource.toDataSource(clip), shadowOf(player).getDataSource());
		// Binding Constants.PORT_NUMBER succeeds only if nothing holds it, which shows that an MP4
		// source started no local server.
		new ServerSocket(Constants.PORT_NUMBER).close();
	}

	@Test
	public void masterPlaylistWithOneVariantIsServedThenItsVariantAndSegments() throws IOException {
		String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\ngear1/prog_index.m3u8\n";
		String variant = "#EXTM3U\n#EXTINF:10,\nfileSequence0.ts\n#EXT-X-ENDLIST\n";
		byte[] data = segment(3);
		files.put("/path/master.m3u8", master.getBytes(US_ASCII));
		files.put("/path/gear1/prog_index.m3u8", variant.getBytes(US_ASCII));
		files.put("/path/gear1/fileSequence0.ts", data);
		player.setDataSource(originUrl + "/path/master.m3u8");

		assertEquals(master, get("/prog_index.m3u8"));
		// The variant's relative path gear1/prog_index.m3u8 resolves against /path, and so does
		// its segment.
		assertEquals(variant, get("/gear1/prog_index.m3u8"));
		assertArrayEquals(data, getBytes("/gear1/fileSequence0.ts"));
	}

	@Test
	public void masterPlaylistWithSeveralVariantsIsServedWhole() throws IOException {
		String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\ngear1/prog_index.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=400000\ngear2/prog_index.m3u8\n";
		files.put("/path/master.m3u8", master.getBytes(US_ASCII));
		player.setDataSource(originUrl + "/path/master.m3u8");

		assertEquals(master, get("/prog_index.m3u8"));
	}

	/* Two TS packets of every byte value, shifted by seed */
	private static byte[] segment(int seed) {
		// 376 bytes are exactly two 188-byte packets; the cast wraps each value modulo 256.
		byte[] data = new byte[376];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i + seed);
		}
		return data;
	}

	private static String get(String path) throws IOException {
		return new String(getBytes(path), US_ASCII);
	}

	private static byte[] getBytes(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(LOCAL + path).openConnection();
		// A stalled local server fails the read after five seconds instead of hanging the test.
		connection.setReadTimeout(5000);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
