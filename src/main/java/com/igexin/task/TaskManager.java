/*
 * Keeps one lazily created registry of background tasks: init builds a download task and a stat
 * task, initialises each with the given context and adds them in that order, and startAll then
 * starts every stored task in list order.
 */
package com.igexin.task;

import android.content.Context;

import com.igexin.core.common.Constants;
import com.igexin.core.task.base.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskManager {

	private static String TAG = Constants.TAG;
	private static TaskManager instance;
	private List tasks;

	public static TaskManager getInstance() {
		if (instance == null) {
			instance = new TaskManager();
		}
		return instance;
	}

	private TaskManager() {
		tasks = new ArrayList();
	}

	public boolean init(Context c) {
		Task download = new com.igexin.core.task.modules.download.task.DownloadTask();
		download.init(c);
		Task stat = new com.igexin.core.task.modules.stat.task.StatTask();
		stat.init(c);

		// 增加任务
		tasks.add(download);
		tasks.add(stat);

		return true;
	}

	/**
	 * Before init the list is empty, so nothing starts; each further init call appends another
	 * pair of tasks.
	 */
	public void startAll() {
		for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
			Task it = (Task) iterator.next();
			it.start();
		}
	}

	public List getTasks() {
		return tasks;
	}
}
