/*
 * Runs whole downloads against a local HTTP server under Robolectric and checks the saved file,
 * notifications, logs and stat lines. Setup initializes and starts all tasks, so stats are saved
 * and the download task's handler is registered. Each test builds a DownloadInfo, runs a
 * DownloadThread on its own thread and waits for it to end. The server sets a Content-Type from
 * the path, answers 404 for missing paths and sends only half the body for cut paths.
 */
package com.igexin.task.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.igexin.core.stat.bean.StatInfo;
import com.igexin.core.stat.report.StatReporter;
import com.igexin.core.task.modules.download.bean.DownloadInfo;
import com.igexin.core.task.modules.download.task.DownloadTask;
import com.igexin.core.task.modules.stat.task.StatTask;
import com.igexin.task.TaskManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

	private static final byte[] BODY = "0123456789".getBytes();
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Starts at -1 and is overwritten on every request, so it shows the count for the latest
	 * download.
	 */
	private final AtomicInteger postedDuringDownload = new AtomicInteger(-1);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TaskManager.getInstance().init(app);
		TaskManager.getInstance().startAll();
		// Port 0 takes a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Counts notifications when the request arrives, showing whether one was posted before
			// the transfer.
			postedDuringDownload.set(shadowOf(notificationManager()).size());
			String path = exchange.getRequestURI().getPath();
			// The pdf type is mixed case and carries a parameter, yet a .pdf name is still
			// expected.
			String type = path.contains("pdf") ? "Application/PDF; q=1" : path.contains("log") ? "text/x-log" : "application/x-unknown";
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length);
			OutputStream out = exchange.getResponseBody();
			// For cut paths only 5 of the declared 10 bytes are sent, so the body ends short.
			out.write(BODY, 0, path.contains("cut") ? 5 : BODY.length);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadWithNotificationSavesFileAndReportsStats() throws Exception {
		// Tasks are expected in order: the download task first, then the stat task.
		assertEquals(DownloadTask.class, TaskManager.getInstance().getTasks().get(0).getClass());
		assertEquals(StatTask.class, TaskManager.getInstance().getTasks().get(1).getClass());
		DownloadThread d = download(base + "x", "app.apk", true, "t1");
		assertEquals(new File(app.getFilesDir(), "app.apk").getCanonicalPath(), d.downloadedFile.getCanonicalPath());
		assertEquals("0123456789", new String(Files.readAllBytes(d.downloadedFile.toPath())));
		// One notification was shown while downloading, and none remains after the end.
		assertEquals(1, postedDuringDownload.get());
		assertEquals(0, shadowOf(notificationManager()).size());
		String stats = stats();
		// The refused test shows 10050 written even when the server is unreachable, while 10060
		// appears here only after success.
		assertTrue(stats, stats.contains("t1,m,10050,"));
		assertTrue(stats, stats.contains("t1,m,10060,"));
	}

	@Test
	public void silentDownloadToSdCardTellsDownloadTask() throws Exception {
		// With external storage mounted, a silent download goes under sdk/Downloads there instead
		// of the files dir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadThread d = download(base + "x", "silent.bin", false, "t2");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "sdk/Downloads/silent.bin"), d.downloadedFile);
		assertTrue(d.downloadedFile.exists());
		assertEquals(0, postedDuringDownload.get());
		// Runs pending main-looper messages so the download task's handler can log.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("download runs without a notification"));
	}

	@Test
	public void namesComeFromUrlAndContentType() throws Exception {
		// A null name takes report from the url and pdf from the type; names without an extension
		// get txt for text/x-log and bin for an unknown type.
		assertEquals("report.pdf", download(base + "pdf/report", null, false, "n1").downloadedFile.getName());
		assertEquals("notes.txt", download(base + "log", "notes", false, "n2").downloadedFile.getName());
		assertEquals("blob.bin", download(base + "x", "blob", false, "n3").downloadedFile.getName());
	}

	@Test
	public void refusedDownloadsFail() throws Exception {
		// Same port with no path prefix, used after the server stops so the connection is refused.
		String closed = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The name climbs out of the files dir, and the download must fail without writing there.
		DownloadThread escape = download(base + "x", "../../escape.txt", true, "r1");
		DownloadThread missing = download(base + "missing", "missing.txt", true, "r2");
		DownloadThread cut = download(base + "cut", "cut.txt", true, "r4");
		// Stopped before the last download so that only it finds no server.
		server.stop(0);
		DownloadThread unreachable = download(closed + "x", "gone.txt", true, "r3");
		for (DownloadThread d : new DownloadThread[] { escape, missing, cut, unreachable }) {
			assertNull(d.downloadedFile);
		}
		String stats = stats();
		assertTrue(stats, stats.contains("r3,m,10050,"));
		// (?s) lets .* cross line breaks, so no r-task line anywhere has action 10060.
		assertFalse(stats, stats.matches("(?s).*r\\d,m,10060.*"));
		assertFalse(new File(app.getFilesDir().getParentFile(), "escape.txt").exists());
		// Failed downloads leave no notification behind.
		assertEquals(0, shadowOf(notificationManager()).size());
	}

	private DownloadThread download(String url, String name, boolean show, String taskId) throws Exception {
		StatInfo statInfo = new StatInfo();
		statInfo.setTaskId(taskId);
		statInfo.setMessageId("m");
		DownloadInfo info = new DownloadInfo();
		info.setUrl(url);
		info.setName(name);
		info.setShowNotification(show);
		info.setStatInfo(statInfo);
		DownloadThread d = new DownloadThread(info, app);
		Thread t = new Thread(d);
		t.start();
		// A timed join returns without throwing if the thread hangs, so isAlive catches that case.
		t.join(10000);
		assertFalse("the download thread ends", t.isAlive());
		// Every download, failed or not, must log its end through the handler.
		assertTrue(logged(d.downloadedFile == null ? "download failed" : "download finished: " + d.downloadedFile.getPath()));
		return d;
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private boolean logged(String msg) {
		// ShadowLog keeps every Log call in the test, so messages from earlier downloads also
		// match.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(msg));
	}

	private String stats() throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), StatReporter.FILE_NAME).toPath()));
	}
}
