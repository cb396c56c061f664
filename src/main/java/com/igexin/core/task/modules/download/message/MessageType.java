/*
 * Message codes sent through the dispatcher to the download task.
 */
package com.igexin.core.task.modules.download.message;

public class MessageType {

	public static final int NO_NOTIFICATION = 1;
}
