/*
 * Two-step module lifecycle: init receives a context and start activates the module, so init must
 * come first.
 */
package com.igexin.core.task.base;

import android.content.Context;

public interface Task {

	void init(Context c);

	void start();
}
