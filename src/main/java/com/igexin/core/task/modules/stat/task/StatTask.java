/*
 * Keeps the context from init and, on start, gives it to the shared stat reporter, which turns on
 * saving stats.
 */
package com.igexin.core.task.modules.stat.task;

import android.content.Context;

import com.igexin.core.stat.report.StatReporter;
import com.igexin.core.task.base.Task;

public class StatTask implements Task {

	private Context context;

	public void init(Context c) {
		context = c;
	}

	public void start() {
		StatReporter.getInstance().setContext(context);
	}
}
