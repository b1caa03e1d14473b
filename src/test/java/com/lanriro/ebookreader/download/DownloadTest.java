/*
 * Tests the download code against a local StubServer that serves a.txt, b.txt and a 100000-byte
 * big.bin from one temporary folder, while downloads write into a second one. Each test hands an
 * Events listener to DownloadManager, or to a DownloadService created and bound by calling onBind,
 * and compares the recorded callbacks in order. Threaded downloads are awaited through the
 * listener's latch. A JDK HttpServer adds a chunked reply and a 203 reply, and the last test sets
 * the shadowed active network for isOnline.
 */
package com.lanriro.ebookreader.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.sun.net.httpserver.HttpServer;
import host.StubServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** DownloadManager and the bound DownloadService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule public TemporaryFolder folders = new TemporaryFolder();
	private StubServer server;
	private HttpServer odd;
	private File served, local;
	private String base;
	private final Events events = new Events();

	/** Records the callbacks in order; a stop can be asked for on the first progress. */
	static class Events implements DownloadListener {
		final List<String> seen = new ArrayList<>();
		/**
		 * Counted down by the first of failed, cancelled or finished. A latch works only once, so
		 * each download needs its own Events.
		 */
		final CountDownLatch ended = new CountDownLatch(1);
		/**
		 * Does nothing unless a test sets it, e.g. to a stop call, which then lands while the
		 * transfer is under way.
		 */
		Runnable onProgress = () -> {};

		/**
		 * Synchronized because threaded downloads call back from their own thread.
		 */
		private synchronized void add(String event) {
			seen.add(event);
		}

		public void setDownloadType(int type) {}
		public void setStatusMessage(int status, String filename) {}
		public void setFailMessage(int errorType, String message) { add("error " + errorType); }
		public void setDownloadPercentage(int percentage) { add(percentage + "%"); onProgress.run(); }
		public void setDownloadPercentage(int file, int totalFile) { add(file + "/" + totalFile); onProgress.run(); }
		public void downloadStarted() { add("started"); }
		public void downloadStarted(int fileCount) { add("started " + fileCount); }
		public void downloadFailed() { add("failed"); ended.countDown(); }
		public void downloadCancelled() { add("cancelled"); ended.countDown(); }
		public void downloadFinished() { add("finished"); ended.countDown(); }

		String last() throws InterruptedException {
			// Fails if no ending callback arrives within 10 seconds; otherwise returns the last
			// recorded event.
			assertTrue(ended.await(10, TimeUnit.SECONDS));
			return seen.get(seen.size() - 1);
		}
	}

	@Before
	public void serve() throws IOException {
		served = folders.newFolder("served");
		local = folders.newFolder("local");
		Files.write(new File(served, "a.txt").toPath(), "first file".getBytes());
		Files.write(new File(served, "b.txt").toPath(), "second".getBytes());
		// Large enough that a stop asked for at the first progress report leaves the copy short of
		// 100000 bytes.
		Files.write(new File(served, "big.bin").toPath(), new byte[100000]);
		server = new StubServer(served, "key", 0);
		base = "http://127.0.0.1:" + server.port() + "/";
	}

	@After
	public void stop() {
		server.stop();
		if (odd != null)
			odd.stop(0);
	}

	/** A host with replies the stand-in never gives: no Content-Length (chunked), and status 203. */
	private String oddHost() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below; backlog 0 takes the
		// system default.
		odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		odd.createContext("/chunked", exchange -> {
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("x".getBytes());
			exchange.close();
		});
		odd.createContext("/other", exchange -> {
			// Sends a fixed length of 1 with status 203, a success code other than 200.
			exchange.sendResponseHeaders(203, 1);
			exchange.getResponseBody().write("y".getBytes());
			exchange.close();
		});
		odd.start();
		return "http://127.0.0.1:" + odd.getAddress().getPort() + "/";
	}

	private DownloadService boundService(DownloadListener listener) {
		// The service is created through Robolectric and bound by calling onBind directly, and the
		// listener is set before it is returned.
		DownloadService.LocalBinder binder = (DownloadService.LocalBinder) Robolectric.buildService(DownloadService.class)
				.create().get().onBind(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class));
		binder.getService().setDownloadListener(listener);
		return binder.getService();
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(local, name).toPath()));
	}

	@Test
	public void downloadManagerFetchesOneFileOrAListWithProgress() throws Exception {
		// downloadFile runs on the calling thread, so its events are complete when it returns; the
		// missing one/ folder is created on the way.
		new DownloadManager().downloadFile(events, base + "a.txt", local + "/one/a.txt");
		assertEquals(Arrays.asList("started", "100%", "finished"), events.seen);
		assertEquals("first file", read("one/a.txt"));

		Events list = new Events();
		new DownloadManager().downloadAllFilesWithThread(list,
				new ArrayList<>(Arrays.asList("a.txt", "", "../outside.txt", "b.txt")), base, local + "/all/");
		assertEquals("finished", list.last());
		assertEquals(Arrays.asList("started 4", "1/4", "2/4", "finished"), list.seen);
		assertEquals("second", read("all/b.txt"));
		assertFalse(new File(local, "outside.txt").exists());
	}

	@Test
	public void threadedDownloadsReportMissingFilesBadAddressesAndStops() throws Exception {
		DownloadManager manager = new DownloadManager();
		// downloadFileWithThread returns at once, so last() waits for the ending event.
		manager.downloadFileWithThread(events, base + "b.txt", local + "/b.txt");
		assertEquals("finished", events.last());
		assertEquals("second", read("b.txt"));

		Events missing = new Events();
		manager.downloadFileWithThread(missing, base + "none.txt", local + "/none.txt");
		missing.last();
		assertEquals(Arrays.asList("started", "error 1", "failed"), missing.seen);

		Events bad = new Events();
		// downloadFiles reports on the calling thread, so seen is checked without waiting; an
		// unknown scheme gives error 2.
		manager.downloadFiles(bad, new ArrayList<>(Arrays.asList("a.txt")), "nowhere://x/", local + "/bad/");
		assertEquals(Arrays.asList("started 1", "error 2", "failed"), bad.seen);

		Events stopped = new Events();
		// The stop is asked for from inside the first progress callback, on the downloading
		// thread.
		stopped.onProgress = manager::setStoppedByUserTrue;
		manager.downloadFile(stopped, base + "big.bin", local + "/big.bin");
		assertEquals("cancelled", stopped.last());
		assertTrue(new File(local, "big.bin").length() < 100000);
	}

	@Test
	public void theBoundServiceDownloadsReportsSizesAndStops() throws Exception {
		DownloadService service = boundService(events);

		// a.txt holds "first file", which is 10 bytes; a missing file gives -1.
		assertEquals(10, service.getDownloadFileSize(base + "a.txt"));
		assertEquals(-1, service.getDownloadFileSize(base + "none.txt"));
		// The service's downloadFile returns true once the file is written, as the read right
		// after shows.
		assertTrue(service.downloadFile(base + "a.txt", local + "/s/a.txt"));
		assertEquals("first file", read("s/a.txt"));
		assertFalse(service.isDownloading());
		service.downloadAll(new ArrayList<>(Arrays.asList("a.txt", "b.txt")), base, local + "/s/all/");
		assertEquals("second", read("s/all/b.txt"));
		// Both downloads report to the same listener, so the single file's three events come
		// before the list's four.
		assertEquals(Arrays.asList("started", "100%", "finished", "started 2", "1/2", "2/2", "finished"), events.seen);

		Events stopped = new Events();
		service.setDownloadListener(stopped);
		stopped.onProgress = service::stop;
		// A download stopped by the user still returns true; only a failure, as below, gives
		// false.
		assertTrue(service.downloadFile(base + "big.bin", local + "/s/big.bin"));
		assertEquals("cancelled", stopped.last());
		Events failed = new Events();
		service.setDownloadListener(failed);
		assertFalse(service.downloadFile(base + "none.txt", local + "/s/none.txt"));
		assertEquals("failed", failed.last());
	}

	@Test
	public void aMissingContentLengthOrAnotherStatusFailsTheDownloadAndEndsIt() throws Exception {
		String host = oddHost();
		// A reply without Content-Length ends like a bad address, with error 2.
		new DownloadManager().downloadFiles(events, new ArrayList<>(Arrays.asList("chunked")), host, local + "/m/");
		assertEquals(Arrays.asList("started 1", "error 2", "failed"), events.seen);

		for (String name : new String[] { "chunked", "other" }) {
			Events one = new Events(), all = new Events();
			DownloadService service = boundService(one);
			assertFalse(service.downloadFile(host + name, local + "/s/" + name));
			assertFalse(service.isDownloading());
			service.setDownloadListener(all);
			service.downloadAll(new ArrayList<>(Arrays.asList(name)), host, local + "/all/");
			assertFalse(service.isDownloading());
			// The chunked reply gives error 2 and the 203 reply gives error 3, in both the
			// single-file and the list download, and neither leaves the service downloading.
			String error = name.equals("chunked") ? "error 2" : "error 3";
			assertEquals(Arrays.asList("started", error, "failed"), one.seen);
			assertEquals(Arrays.asList("started 1", error, "failed"), all.seen);
		}
	}

	@Test
	public void isOnlineAnswersFromTheNetworkState() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected active network counts as online; a disconnected one, or none at all, does
		// not.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(DownloadService.isOnline(app));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(DownloadService.isOnline(app));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(DownloadService.isOnline(app));
	}
}
