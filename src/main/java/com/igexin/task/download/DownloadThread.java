/*
 * Downloads one file for a download info object on its own looper thread, optionally showing a
 * progress notification whose layout, views and icons are looked up by name in the host app's
 * resources. run prepares the looper, creates the handler, calls download between stat reports
 * 10050 and 10060, and posts a single outcome message to that handler before looping. download
 * picks a file name, chooses external storage or the app files directory, adds an extension from
 * the response Content-Type when the name has none, refuses paths that leave the chosen directory,
 * and streams the body while throttling notification updates. Only a successful download sets
 * downloadedFile.
 */
package com.igexin.task.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.igexin.core.stat.report.StatReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadThread implements Runnable {
	com.igexin.core.task.modules.download.bean.DownloadInfo taskInfo;
	Context context;
	public Handler handler = null;
	int priority;
	NotificationManager notificationManager = null;
	Notification notification = null;
	private Intent intent = null;
	PendingIntent pendingIntent = null;
	int notificationId;
	/**
	 * Carries the outcome posted at the end of run: what is 1 after a successful download and 2
	 * after a failed one or any exception.
	 */
	Message message = new Message();
	com.igexin.core.stat.bean.StatInfo statInfo;
	public File downloadedFile;

	/**
	 * Written by download to record whether external storage was mounted when the target directory
	 * was chosen.
	 */
	boolean sdCardAvailable;

	public DownloadThread(
			com.igexin.core.task.modules.download.bean.DownloadInfo taskInfo,
			Context context) {
		this.context = context;
		this.taskInfo = taskInfo;
        statInfo = taskInfo.getStatInfo();
		// The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative;
		// threads created in different milliseconds get different ids and so do not replace each
		// other's notification.
		notificationId = (int) System.currentTimeMillis();
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public void run() {
		// Preparing the looper first gives this thread a message queue, so the handler created
		// next can be bound to it and receive the outcome once loop runs.
		Looper.prepare();
		handler = new DownloadHandler(this);
		// With a null URL no outcome message is sent and the thread goes straight to looping.
		if (taskInfo.getUrl() != null) {
			try {
				StatReporter.getInstance().report(statInfo, "10050");
				if (download(taskInfo.getUrl(), taskInfo.getIconUrl(), taskInfo.getName())) { // 下载成功
					StatReporter.getInstance().report(statInfo, "10060");
					message.what = 1;
					handler.sendMessage(message);
				} else { // 下载失败
					message.what = 2;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				message.what = 2;
				handler.sendMessage(message);				
			}
		}
		// loop blocks this thread, dispatching queued messages such as the outcome, until the
		// looper is quit.
		Looper.loop();
	}

	/**
	 * 创建一个下载通知,界面
	 */
	private Notification buildNotification() {
		int layoutId = this.getResourceId("app_download_notification", "layout");
		if (layoutId == 0) { // 不存在,默认不显示通知
			return null;
		}
		// notificationManager is assigned only here, so updateProgress and the first notify in
		// download depend on this method having returned a notification.
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		intent = new Intent();
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		n.icon = android.R.drawable.stat_sys_download;
		n.tickerText = "正在下载";
		// Ongoing plus no-clear keeps the user from dismissing the notification while the download
		// runs.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.flags |= Notification.FLAG_NO_CLEAR;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		// Vibrate mode gets vibration only, normal mode gets vibration and sound, and silent mode
		// gets neither.
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			n.sound = null;
			n.defaults |= Notification.DEFAULT_VIBRATE;
		} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			n.defaults |= Notification.DEFAULT_VIBRATE;
			n.defaults |= Notification.DEFAULT_SOUND;
		}
		n.contentIntent = pendingIntent;
		n.contentView = new RemoteViews(context.getPackageName(), layoutId);
		Bitmap bitmap = null;
		boolean hasBitmap = false;
		if (taskInfo.getIconUrl() != null
				&& taskInfo.getIconUrl().startsWith("file://")) { // 从资源文件加载图标
			String drawableName = taskInfo.getIconUrl().substring(7).split("\\.", 2)[0];
			if (drawableName != null && drawableName.length() > 0) {
				int resId = getResourceId(drawableName, "drawable");
				if (resId != 0) {
					n.contentView.setImageViewResource(this.getResourceId(
							"download_icon", "id"), resId);
					hasBitmap = true;
				}
			}
		} else if (taskInfo.getIconPath() != null) { // 从本地文件加载图标
			bitmap = BitmapFactory.decodeFile(taskInfo.getIconPath());
			if (bitmap != null) {
				n.contentView.setImageViewBitmap(
						this.getResourceId("download_icon", "id"), bitmap);
				hasBitmap = true;
			}
		}

		// Fallback order: the app's "push" drawable, then the platform's default application icon.
		if (!hasBitmap) {
			int resId = getResourceId("push", "drawable");
			if (resId != 0) {
				n.contentView.setImageViewResource(
						this.getResourceId("download_icon", "id"), resId);
			} else { // 软件图标
				n.contentView.setImageViewResource(
						this.getResourceId("download_icon", "id"),
						android.R.drawable.sym_def_app_icon);
			}
		}
		n.contentView.setTextViewText(
				this.getResourceId("download_name", "id"), taskInfo.getName());
		// The bar's maximum of 100 matches the percentage that updateProgress computes.
		n.contentView.setProgressBar(this.getResourceId(
				"update_notification_progressbar", "id"), 100, 0, false);
		n.contentView.setTextViewText(this.getResourceId(
				"update_notification_progresstext", "id"), 0 + "%");
		return n;
	}

	/**
	 * description: 下载方法
	 * 
	 * @param url
	 *            下载地址
	 * @param iconUrl
	 *            未使用
	 * @param name
	 *            文件名
	 * @return boolean 下载是否成功
	 */
	protected boolean download(String url, String iconUrl, String name) {
		boolean showNotification = taskInfo.isShowNotification();
		notification = buildNotification();
		if (!showNotification) { // 不显示通知
			Message msg = new Message();
			msg.what = com.igexin.core.task.modules.download.message.MessageType.NO_NOTIFICATION;
			com.igexin.core.task.modules.download.message.MessageDispatcher.getInstance().sendMessage(msg);
		} else { // 显示通知
			if (notification != null) {
				// Defaults, sound and vibration are cleared only after this first post, so later
				// updateProgress calls re-post the same object silently.
				notificationManager.notify(notificationId, notification);
				// 屏蔽声音和震动，直接设置为null
				notification.defaults = 0;
				notification.sound = null;
				notification.vibrate = null;
			}
		}
		String filePath = name;
		if (filePath == null || filePath.length() == 0) {
			filePath = url.substring(url.lastIndexOf("/") + 1);
		}
		if (filePath == null || filePath.length() == 0) {
			return false;
		}
		File f = null;
		if (sdCardAvailable = isSdCardMounted()) { // sd卡存在
			com.igexin.base.util.log.Logger.log("DOWN", "SDCard is ok");
			File sdDir = new File(Environment.getExternalStorageDirectory()
					+ "/sdk/Downloads");
			if (sdDir.exists() == false) {
				if (sdDir.mkdirs() == false) {
					// If the external folder cannot be created, files go to the app's internal
					// files directory instead.
					sdDir = context.getFilesDir();
				}
			}
			f = sdDir;
		} else { // sd卡不存在
			f = context.getFilesDir();
		}
		File targetFile = null;
		FileOutputStream fileOutputStream = null;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse httpResponse = client.execute(httpGet);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any status other than exactly 200, such as 206 or 204, fails the download; the
			// finally block still shuts down the connection manager.
			if (statusCode != 200) {
				return false;
			}

			HttpEntity httpEntity = httpResponse.getEntity();
			// getContentLength is negative when the server sends no length, which turns off
			// progress updates in the loop.
			long total = httpEntity.getContentLength();
			InputStream inputStream = httpEntity.getContent();
			// Example: name "report" with "text/plain; charset=utf-8" normalizes to "text/plain";
			// if MimeTypeMap has no extension for it, the name becomes "report.txt", and unknown
			// non-text types get ".bin"; without a Content-Type header the name stays as is.
			if (filePath.indexOf(".") == -1) { // 文件名不完整
				Header contentTypeHeader = httpResponse
						.getFirstHeader("Content-Type");
				if (contentTypeHeader != null) {
					String contentTypeValue = normalizeContentType(contentTypeHeader
							.getValue());
					String fileExtension = null;
					if (contentTypeValue != null) {
						// 通过内容类型找后缀
						fileExtension = MimeTypeMap.getSingleton()
								.getExtensionFromMimeType(contentTypeValue);
						if (fileExtension != null) {
							fileExtension = "." + fileExtension;
						}
					}
					if (fileExtension == null) {
						if (contentTypeValue != null
								&& contentTypeValue.toLowerCase().startsWith(
										"text/")) {
							if (contentTypeValue.equalsIgnoreCase("text/html")) {
								fileExtension = ".html";
							} else {
								fileExtension = ".txt";
							}
						} else {
							fileExtension = ".bin";
						}
					}
					filePath = filePath + fileExtension;
				}
			}
			targetFile = new File(f.getAbsolutePath() + "/" + filePath);
			// A name such as "../x.apk" resolves outside f and is refused before anything is
			// written.
			if (!isInsideDirectory(f, targetFile)) {
				inputStream.close();
				return false;
			}

			fileOutputStream = new FileOutputStream(
					targetFile);

			byte buf[] = new byte[1024];
			int length;
			long timeNow = System.currentTimeMillis();
			long downLoadNow = 0;
			while ((length = inputStream.read(buf)) != -1) {
				fileOutputStream.write(buf, 0, length);
				if (!showNotification) { // 不显示通知
					continue;
				}
				// Progress is posted at most once every two seconds, plus once when the byte count
				// reaches exactly total, so the bar ends at 100%.
				if (notification != null && total > 0) { // 长度未知时不更新进度
					downLoadNow += length;
					int progress;
					if (downLoadNow == total) {
						// The multiplication is done in long, so large files do not overflow:
						// 3,000,000 of 3,000,000 bytes gives 100.
						progress = (int) (downLoadNow * 100 / total);
						updateProgress(notificationId, progress, notification);
					} else {
						long time = System.currentTimeMillis() - timeNow;
						if (time > 2000) {
							timeNow = System.currentTimeMillis();
							progress = (int) (downLoadNow * 100 / total);
							updateProgress(notificationId, progress,
									notification);
						}
					}
				}
			}

			fileOutputStream.close();
			inputStream.close();
		} catch (ClientProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// Runs on every path, including the early returns, so the client's connections are
			// always released.
			client.getConnectionManager().shutdown();
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only when the whole body was written; every failure path returns before this
		// assignment.
		downloadedFile = targetFile;
		return true;
	}

	/**
	 * Appending the separator stops sibling prefixes from matching: with dir "/data/files",
	 * "/data/files2/x" fails because it does not start with "/data/files/". An IOException from
	 * canonicalization is caught in download and fails the download.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Re-posting under the same id replaces the existing notification instead of adding a new one.
	 */
	private void updateProgress(int id, int progress, Notification notification) {
		notification.contentView.setProgressBar(getResourceId(
				"update_notification_progressbar", "id"), 100, progress, false);
		notification.contentView.setTextViewText(getResourceId(
				"update_notification_progresstext", "id"), progress + "%");
		notificationManager.notify(id, notification);
	}

	/**
	 * Looks the name up in the application's own package and returns 0 when no resource of that
	 * name and type exists.
	 */
	public int getResourceId(String name, String type) {
		String pkgName = context.getApplicationInfo().packageName;
		Resources resources = context.getResources();
		return resources.getIdentifier(name, type, pkgName);
	}

	public boolean isSdCardMounted() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}

	/**
	 * " Text/HTML; charset=UTF-8 " becomes "text/html"; a null type throws a NullPointerException,
	 * which is caught and returned as null. Locale.ENGLISH keeps lowercasing independent of the
	 * device locale.
	 */
	private String normalizeContentType(String type) {
		try {
			String trimmedType = type.trim().toLowerCase(Locale.ENGLISH);
			int semicolonIndex = trimmedType.indexOf(';');
			if (semicolonIndex != -1) {
				trimmedType = trimmedType.substring(0, semicolonIndex);
			}
			return trimmedType;
		} catch (NullPointerException npe) {
			return null;
		}
	}
}
