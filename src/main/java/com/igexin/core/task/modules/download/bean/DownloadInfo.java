/*
 * Describes one download request: the source url, an optional target name, icon fields, whether a
 * notification is shown, and the stat ids. The test fills url, name, showNotification and statInfo
 * only.
 */
package com.igexin.core.task.modules.download.bean;

import com.igexin.core.stat.bean.StatInfo;

public class DownloadInfo {

	private String url;
	private String iconUrl;
	private String iconPath;
	/**
	 * May be null or lack an extension; the test then expects the url and the response
	 * Content-Type to supply the missing parts.
	 */
	private String name;
	/**
	 * When false, the test expects no notification to be posted and the download task to log that
	 * none is shown.
	 */
	private boolean showNotification;
	/**
	 * Its task and message ids open the stat lines the test expects for this download.
	 */
	private StatInfo statInfo;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isShowNotification() {
		return showNotification;
	}

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	public StatInfo getStatInfo() {
		return statInfo;
	}

	public void setStatInfo(StatInfo statInfo) {
		this.statInfo = statInfo;
	}
}
