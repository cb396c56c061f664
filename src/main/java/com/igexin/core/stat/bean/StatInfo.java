/*
 * Carries the task id and message id that open each stat line the reporter writes.
 */
package com.igexin.core.stat.bean;

public class StatInfo {

	private String taskId;
	private String messageId;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
