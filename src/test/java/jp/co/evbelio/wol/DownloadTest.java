/*
 * Drives the game's file downloads through the page bridge under Robolectric and checks what lands
 * in the app's files directory. Each test goes through download. It blanks the WebView, calls
 * jsDownloadFiles with a JSON array built by entry, waits for the callback URL carrying Complete
 * and unescapes its argument into the final status. GameServer's request log and modes let tests
 * count GETs and make the server ignore ranges. One test instead drives FileDownloadTask straight
 * against a throwaway socket that cuts the body short, and md5 and file read back what was saved.
 */
package jp.co.evbelio.wol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gameserver.GameServer;
import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.download.DownloadListener;
import jp.co.evbelio.wol.download.FileDownloadTask;
import jp.co.evbelio.wol.jsinterface.BladeJavascriptInterface;
import jp.co.evbelio.wol.manager.DownloadManager;
import jp.co.evbelio.wol.resource.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** File downloads for the web game (job 16), started through the bridge as the page starts them. */
@RunWith(AppTestRunner.class)
public class DownloadTest {

	private BladeActivity activity;
	private WebView web;
	private BladeJavascriptInterface page;

	@Before
	public void openGame() throws Exception {
		activity = AppStartTest.openGame();
		web = activity.findViewById(R.id.game_browser);
		// The bridge object the page's script would call, fetched from the shadow by the name it
		// was registered under, so the tests call it just as the page does.
		page = (BladeJavascriptInterface) shadowOf(web).getJavascriptInterface("jsinterface");
		// Removes every file these tests save, so no test finds a saved file, .sum or .tmp left by
		// a test that ran before it.
		for (String name : new String[] {"swf/title_effect.swf", "swf/title_effect.sum", "swf/title_effect.tmp", "sounds/bgm_title.ogg", "sounds/bgm_title.sum"}) {
			new File(activity.getFilesDir(), name).delete();
		}
	}

	private static String entry(String file, String hash) {
		// One download entry as the page sends it: the file name is also the last part of its URL,
		// and a hash such as old that differs from the file's sum makes the file download.
		return "{\"url\":\"https://app.en.gameserver.example/en/files/" + file + "\",\"filename\":\"" + file
				+ "\",\"hash\":\"" + hash + "\",\"priority\":\"must-update\",\"date\":\"20260101000000\"}";
	}

	/** Starts the download as the page does and returns the status the page's callback gets last. */
	private JSONObject download(String... entries) throws Exception {
		// Blanking the WebView first keeps the wait below from being met by a callback URL left
		// over from an earlier download.
		web.loadUrl("about:blank");
		page.jsDownloadFiles("[" + String.join(",", entries) + "]", "onDownload");
		// The status reaches the page as a javascript: URL, and the wait ends on the one
		// containing Complete, the last the page gets.
		assertTrue(Screen.waitFor(() -> Screen.loadedUrl(web).contains("Complete")));
		// Keeps only the quoted argument of javascript:onDownload('...').
		String arg = Screen.loadedUrl(web).replaceFirst("^javascript:onDownload\\('(.*)'\\)$", "$1");
		StringBuilder json = new StringBuilder();
		for (int i = 0; i < arg.length(); i++) {
			json.append(arg.charAt(i) == '\\' ? (char) Integer.parseInt(arg.substring(i + 2, (i += 5) + 1), 16) : arg.charAt(i));
		}
		return new JSONObject(json.toString());
	}

	private File file(String name) {
		return new File(activity.getFilesDir(), name);
	}

	private static String md5(File file) throws Exception {
		// Signum 1 makes BigInteger read the digest as positive, and %032x puts back the leading
		// zeros it drops, so a digest starting with byte 0x0a still gives 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
	}

	@Test
	public void downloadsEachFileWhereItsKindBelongsMatchingItsSum() throws Exception {
		// The page's hash is still old at the second download, so the .sum is written again.
		download(entry("title_effect.swf", "old"), entry("bgm_title.ogg", "old"));
		JSONObject status = download(entry("title_effect.swf", "old"), entry("bgm_title.ogg", "old"));

		// Total counts the entries handed over, here two.
		assertEquals("2", status.getString("total"));
		assertEquals("Success", status.getString("download"));
		for (String name : new String[] {"swf/title_effect", "sounds/bgm_title"}) {
			// Swf files are saved under swf and ogg files under sounds. The .sum beside each must
			// hold the MD5 of the saved bytes, and no .tmp may remain.
			File saved = file(name + (name.startsWith("swf") ? ".swf" : ".ogg"));
			assertEquals(new String(Files.readAllBytes(file(name + ".sum").toPath()), StandardCharsets.UTF_8), md5(saved));
			assertFalse(file(name + ".tmp").exists());
		}
	}

	@Test
	public void resumesFromItsTmpFileAndSkipsAFileItAlreadyHas() throws Exception {
		download(entry("title_effect.swf", "old"));
		File swf = file("swf/title_effect.swf");
		byte[] whole = Files.readAllBytes(swf.toPath());
		// The real sum, so later entries match the saved file and an old hash doesn't force them
		// to download.
		String hash = md5(swf);
		swf.delete();
		// Leaves only the first 1000 bytes as a partial download with no finished file, so the
		// next download has to carry on from the .tmp.
		Files.write(file("swf/title_effect.tmp").toPath(), Arrays.copyOf(whole, 1000));

		assertEquals("Success", download(entry("title_effect.swf", hash)).getString("download"));
		assertArrayEquals(whole, Files.readAllBytes(swf.toPath()));

		// Counted before and after: with the file saved and its sum matching the entry, the second
		// download reports Success without another GET.
		int gets = fileGets();
		assertEquals("Success", download(entry("title_effect.swf", hash)).getString("download"));
		assertEquals(gets, fileGets());

		// A server that ignores the range sends the whole file with 200.
		swf.delete();
		Files.write(file("swf/title_effect.tmp").toPath(), Arrays.copyOf(whole, 1000));
		GameServer.setMode("norange");
		try {
			assertEquals("Success", download(entry("title_effect.swf", hash)).getString("download"));
		} finally {
			GameServer.setMode("normal");
		}
		assertArrayEquals(whole, Files.readAllBytes(swf.toPath()));
	}

	private static int fileGets() {
		// Splitting on the request line with limit -1 keeps trailing empty pieces, so the length
		// is the number of GETs of the swf plus one. Only differences of this count are compared.
		return GameServer.requests().toString().split("GET /en/files/title_effect.swf\\?", -1).length;
	}

	@Test
	public void aMissingFileFailsAndTheNextStillDownloads() throws Exception {
		assertEquals("Fail", download(entry("missing.swf", "old")).getString("download"));
		JSONObject status = download(entry("missing.swf", "old"), entry("title_effect.swf", "old"));
		assertEquals("Success", status.getString("download"));
		assertTrue(file("swf/title_effect.swf").exists());
	}

	@Test
	public void aDownloadCutOffPartwayFailsAndLeavesNoFile() throws Exception {
		// Port 0 takes any free loopback port; this server answers only the single request this
		// test's task makes.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					// Reads the request so the reply follows it. Leaving the try block closes the
					// socket in the middle of the chunk.
					client.getInputStream().read(new byte[4096]);
					// A chunk of 5000 bytes announced, the connection drops after 1000 of them.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1388\r\n".getBytes(StandardCharsets.US_ASCII));
					client.getOutputStream().write(new byte[1000]);
				} catch (IOException e) {
					// the client has gone: nothing more to send
				}
			}).start();
			// Records the listener callbacks in order; exactly one fail is expected.
			List<String> heard = new ArrayList<>();
			DownloadListener listener = new DownloadListener() {
				public void onDownloadSuccess(String url, Long result, String tag) { heard.add("success"); }
				public void onDownloadFail(String url, String tag) { heard.add("fail"); }
				public void onDownloadAlreadyUpdated(String url, String tag) { heard.add("updated"); }
			};
			String dir = activity.getFilesDir() + "/";
			new FileDownloadTask(activity, dir, "cut.swf", "no-cache", 0, "cut", activity, null, listener)
					.execute("http://127.0.0.1:" + server.getLocalPort() + "/cut.swf");
			assertTrue(Screen.waitFor(() -> !heard.isEmpty()));
			assertEquals("[fail]", heard.toString());
			// No file may be left under the name the cut-off download was saving to.
			assertFalse(file("cut.swf").exists());
		}
	}

	@Test
	public void pastFiftyMegabytesTheSavedFilesAreClearedBeforeTheNextDownload() throws Exception {
		download(entry("bgm_title.ogg", "old"));
		Files.write(file("swf/old_scene.swf").toPath(), new byte[10]);
		// Adds 50 MiB, 52,428,800 bytes, to the size the manager counts, so the next download
		// finds the limit passed.
		DownloadManager.getInstance().addFileSize(50 * 1024 * 1024);

		download(entry("title_effect.swf", "old"));
		assertFalse(file("sounds/bgm_title.ogg").exists());
		// The clear removes every saved file, even one written by hand and never downloaded, and
		// only then is the new file saved.
		assertFalse(file("swf/old_scene.swf").exists());
		assertTrue(file("swf/title_effect.swf").exists());
	}

	@Test
	public void listsSavedFilesOldestFirstEvenAMonthApart() throws Exception {
		File dir = file("sorted"), older = new File(dir, "older.swf"), newer = new File(dir, "newer.swf");
		dir.mkdir();
		Files.write(older.toPath(), new byte[1]);
		Files.write(newer.toPath(), new byte[1]);
		// 30L keeps the product in long. A month is 2,592,000,000 ms, above Integer.MAX_VALUE of
		// 2,147,483,647, so the two times differ by more than an int can hold, and sort must still
		// put the older file first.
		older.setLastModified(newer.lastModified() - 30L * 24 * 60 * 60 * 1000);
		assertEquals(Arrays.asList(older, newer), DownloadManager.getInstance().sort(dir));
	}
}
