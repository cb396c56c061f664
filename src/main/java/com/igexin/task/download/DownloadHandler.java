/*
 * Ends a download thread's message loop. On code 1 or 2 it cancels any shown notification, logs
 * success or failure, then quits the looper; other codes are ignored.
 */
package com.igexin.task.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.igexin.base.util.log.Logger;

public class DownloadHandler extends Handler {

	private DownloadThread thread;

	public DownloadHandler(DownloadThread thread) {
		// Must be created on a thread that has prepared a looper, because myLooper is that
		// thread's.
		super(Looper.myLooper());
		this.thread = thread;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != 1 && msg.what != 2) {
			return;
		}
		if (thread.notification != null) {
			thread.notificationManager.cancel(thread.notificationId);
		}
		if (msg.what == 1) { // 下载成功
			Logger.log("DOWN", "download finished: " + thread.downloadedFile.getPath());
		} else { // 下载失败
			Logger.log("DOWN", "download failed");
		}
		// Quitting makes the thread's loop return so its run can end.
		getLooper().quit();
	}
}
