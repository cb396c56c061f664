/*
 * Receives dispatcher messages on the main thread and logs when a download runs without a
 * notification. init builds the handler and start registers it, so calling start before init
 * registers null.
 */
package com.igexin.core.task.modules.download.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.igexin.base.util.log.Logger;
import com.igexin.core.common.Constants;
import com.igexin.core.task.base.Task;
import com.igexin.core.task.modules.download.message.MessageDispatcher;
import com.igexin.core.task.modules.download.message.MessageType;

public class DownloadTask implements Task {

	private Handler handler;

	public void init(Context c) {
		// Bound to the main looper, so messages are handled only when that looper runs; the test
		// idles it before checking the log.
		handler = new Handler(c.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MessageType.NO_NOTIFICATION) {
					Logger.log(Constants.TAG, "download runs without a notification");
				}
			}
		};
	}

	public void start() {
		MessageDispatcher.getInstance().register(handler);
	}
}
