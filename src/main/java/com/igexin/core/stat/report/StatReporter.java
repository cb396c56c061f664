/*
 * Logs one comma-separated stat line per report and appends it to a private app file. A single
 * shared instance is used. Lines reach the file only after a context is set, which StatTask.start
 * does; reports made before that are logged but not saved.
 */
package com.igexin.core.stat.report;

import android.content.Context;

import com.igexin.base.util.log.Logger;
import com.igexin.core.common.Constants;
import com.igexin.core.stat.bean.StatInfo;

import java.io.FileOutputStream;
import java.io.IOException;

public class StatReporter {

	public static final String FILE_NAME = "stat_report.log";
	private static StatReporter instance;
	private Context context;

	public static synchronized StatReporter getInstance() {
		if (instance == null) {
			instance = new StatReporter();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	// 每次上报一行: taskId,messageId,actionId,time
	public synchronized void report(StatInfo statInfo, String actionId) {
		// With task t1, message m and action 10050, the line is t1,m,10050, followed by the
		// current time in milliseconds.
		String line = statInfo.getTaskId() + "," + statInfo.getMessageId() + ","
				+ actionId + "," + System.currentTimeMillis();
		Logger.log(Constants.TAG, "stat " + line);
		if (context == null) { // 统计任务未启动
			return;
		}
		try {
			// MODE_APPEND keeps earlier lines, and the file is opened and closed on each report.
			FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND);
			out.write((line + "\n").getBytes());
			out.close();
		} catch (IOException e) {
			Logger.log(Constants.TAG, "stat not saved: " + e);
		}
	}
}
