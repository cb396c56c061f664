/*
 * Routes messages to the one handler last registered, through a single shared instance.
 * Registering again replaces the earlier handler.
 */
package com.igexin.core.task.modules.download.message;

import android.os.Handler;
import android.os.Message;

public class MessageDispatcher {

	private static MessageDispatcher instance;
	private Handler handler;

	public static synchronized MessageDispatcher getInstance() {
		if (instance == null) {
			instance = new MessageDispatcher();
		}
		return instance;
	}

	public void register(Handler handler) {
		this.handler = handler;
	}

	// 没有注册的接收者时丢弃消息
	public void sendMessage(Message msg) {
		if (handler != null) {
			// The message is handled later on the handler's own looper, not on the caller's
			// thread.
			handler.sendMessage(msg);
		}
	}
}
