/*
 * Holds the log tag that the stat reporter and the download task write under.
 */
package com.igexin.core.common;

public class Constants {

	public static final String TAG = "PushSDK";
}
