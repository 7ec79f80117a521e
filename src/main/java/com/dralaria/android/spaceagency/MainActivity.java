/*
 * Hosts the game. Before the window is set up it starts a push SDK, registers itself to receive
 * push messages and restores saves, then goes fullscreen and installs a GlSurfaceView as its
 * content. Lifecycle, back and activity-result events go to that view, which hands them to the
 * renderer. A content or file URI in the launching or any new intent is copied to
 * sandbox_download.sasbx in the files directory. Push messages arrive via onNotificationReceive
 * and become system notifications.
 */
package com.dralaria.android.spaceagency;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.abc.abc.ClickReceiver;
import com.abc.abc.ListenerManager;
import com.abc.abc.PushDemoReceiver;
import com.abc.abc.PushModel;
import com.abc.abc.WindowView;
import com.abc.abc.util.Util;
import com.igexin.sdk.PushManager;
import com.savegame.SavesRestoring;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity implements
		PushDemoReceiver.NotificationListener {

	private GlSurfaceView mGLView;
	/**
	 * Static so other code can reach the WindowView made in setView; each onCreate replaces it.
	 */
	public static WindowView windowView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setView();
		registNotification();
		SavesRestoring.restore(this);
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView, which is why window setup comes before
		// the view is installed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		processAttachment();
		mGLView = new GlSurfaceView(this);
		setContentView(mGLView);
	}

	public void setView() {
		PushManager.getInstance().initialize(this.getApplicationContext());

		windowView = new WindowView(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent inside processAttachment return this new intent rather than
		// the launching one.
		setIntent(intent);
		processAttachment();
	}

	public void showNotification(String title, String content, String srcurl,
			String subtype, PushModel pushModel) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb = new Notification.Builder(this);

		// The click opens ClickReceiver with the URL and push ids; with request code 0 and
		// FLAG_UPDATE_CURRENT, a newer notification's extras replace those of an earlier pending
		// intent.
		Intent intent = new Intent(this, ClickReceiver.class);
		intent.putExtra("url", srcurl);
		intent.putExtra("getTaskid", pushModel.getTaskid());
		intent.putExtra("getMessageid", pushModel.getMessageid());

		// 获取PendingIntent
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 创建Notifcation
		nb.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_notification)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(title)// 设置标题
				.setContentText(content);// 设置内容

		// getNotification is the older name for build().
		Notification notify = nb.getNotification();
		notify.defaults = Notification.DEFAULT_SOUND;

		// If that package is installed and the subtype is "box", the notification is dropped and
		// no feedback is sent.
		if (Util.checkApkExist(this, "com.m4399.gamecenter")
				&& subtype.equals("box"))
			return;

		PushManager.getInstance().sendFeedbackMessage(this, pushModel.getTaskid(), pushModel.getMessageid(), 90002);

		// A fixed id means each new notification replaces the previous one instead of stacking.
		nm.notify(110, notify);
	}

	private void processAttachment() {
		// The old import file is deleted first, so a launch without a usable URI leaves no file
		// behind from an earlier run.
		File importFile = new File(getFilesDir(), "sandbox_download.sasbx");
		importFile.delete();
		Uri uri = getIntent().getData();
		if (uri != null) {
			String scheme = uri.getScheme();
			// Clearing the data means a later call on the same intent copies nothing.
			getIntent().setData(null);
			// Only content and file schemes are read; any other scheme is ignored.
			if ("content".equals(scheme) || "file".equals(scheme)) {
				ContentResolver resolver = getContentResolver();
				InputStream instream;
				try {
					instream = resolver.openInputStream(uri);
                    if ( instream == null )
                        return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				// Both streams are closed, whether or not the copy works.
				try (InputStream in = instream;
						OutputStream outstream = new FileOutputStream(
							importFile)) {
					// Copies in 1 KB chunks until read returns -1; an error mid-copy is only
					// logged and leaves a partial file.
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						outstream.write(buffer, 0, len);
					}
					outstream.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void registNotification() {
		// The contains check keeps the shared listener list free of duplicates; onDestroy removes
		// this entry.
		if (!ListenerManager.notificationListener.contains(this)) {
			ListenerManager.notificationListener.add(this);
		}
	}

	@Override
	public void onNotificationReceive(String title, String content,
			String scrurl, String subtype, PushModel pushModel) {
		showNotification(title, content, scrurl, subtype, pushModel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGLView != null) {
			mGLView.onPause();
		}
		// The screen is kept on only while the activity is in the foreground; onResume sets the
		// flag again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGLView != null) {
			mGLView.onResume();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Volume keys then adjust the music stream, not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGLView != null) {
			mGLView.onDestroy();
		}
		ListenerManager.notificationListener.remove(this);
	}

	@Override
	public void onBackPressed() {
		if (mGLView != null) {
			// The renderer sees Back first; only when it returns false does the default finish
			// run, and with no view Back does nothing.
			if (mGLView.onBackButton() == false) {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the renderer first; the default handler runs only if it returns false.
		if (mGLView.handleActivityResult(requestCode, resultCode, data) == false) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	static {
		// Runs when the class loads, before onCreate, so the native library is in place before any
		// renderer code; a missing library throws UnsatisfiedLinkError.
		System.loadLibrary("app");
	}
}
