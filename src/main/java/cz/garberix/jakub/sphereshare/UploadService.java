/*
 * Started service that uploads a photo sphere file as a multipart POST, with its title, subtitle,
 * visibility and an optional token. It shows a progress notification and then a result
 * notification. Uploads run one at a time: onStart copies the intent extras into fields, sets
 * uploading and calls uploadSphere, which the generated subclass runs in the background. Starts
 * that arrive meanwhile wait in a queue. handleResponse runs on the UI thread; it posts the
 * result, clears the flag and either starts the next queued request or stops the service. Each
 * upload's notifications use its start id.
 */
package cz.garberix.jakub.sphereshare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Pair;

import com.google.gson.Gson;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EService;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.UiThread;

import cz.garberix.jakub.jkutils.ImageUtils;
import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.Response;
import cz.garberix.jakub.sphereshare.rest.UploadResponse;
import cz.garberix.jakub.sphereshare.utils.CustomMultipartEntity;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@EService
public class UploadService extends Service {
	@SystemService
	NotificationManager mNotificationManager;

	@Override
	public void onStart(Intent intent, int startId) {
		// The fields below belong to the running upload until handleResponse, so a later start
		// waits for it.
		if (uploading) {
			// The start id is kept with the intent so the queued upload later gets its own
			// notification id.
			waiting.add(Pair.create(intent, startId));
			return;
		}
		try {
			Bundle extras = intent.getExtras();
			title = extras.getString(EXTRA_TITLE);
			subtitle = extras.getString(EXTRA_SUBTITLE);
			isPublic = extras.getBoolean(EXTRA_PUBLIC);
			file = (File) extras.getSerializable(EXTRA_FILE);
			// An absent token gives null, and the token part is then left out of the request.
			try {
				token = extras.getString(EXTRA_TOKEN);
			} catch (Exception e) {
			}
			// Serves as the notification id and as the request code for the success notification's
			// pending intents.
			mStartId = startId;

			// Set before uploadSphere, which returns at once in the subclass; only handleResponse
			// clears it.
			uploading = true;
			uploadSphere();

		} catch (Exception e) {

			// If reading the extras throws before the flag is set, this start uploads nothing and
			// nothing is queued.
			e.printStackTrace();

		}

	}

	public static final String EXTRA_PUBLIC = "public";
	public static final String EXTRA_FILE = "file";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_SUBTITLE = "subtitle";
	public static final String EXTRA_TOKEN = "access_token";
	private int mStartId;
	private boolean uploading;
	/**
	 * FIFO queue of pending starts; handleResponse takes one each time.
	 */
	private final LinkedList<Pair<Intent, Integer>> waiting = new LinkedList<Pair<Intent, Integer>>();
	/**
	 * Decoded from the file in uploadSphere and reused by notifyResult.
	 */
	private Bitmap largeIcon;
	private Bitmap largeBitmap;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and works only when started.
		return null;
	}

	private NotificationCompat.Builder progressNotifBuilder;

	/**
	 * Reposting under mStartId replaces the current notification; progress is a percentage out of
	 * 100.
	 */
	private void notifyProgress(int progress) {
		progressNotifBuilder.setContentText(progress + "% " + getString(R.string.uploaded)).setTicker(getString(R.string.uploading_your_photo_sphere))
				.setProgress(100, progress, false).setOngoing(true);
		mNotificationManager.notify(mStartId, progressNotifBuilder.build());
	}

	private void notifyResult(boolean success, UploadResponse uploadResponse) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		mBuilder.setSmallIcon(R.drawable.ic_stat_example);
		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setAutoCancel(true);
		if (success) {
			mBuilder.setTicker(getString(R.string.upload_successful));
			mBuilder.setContentTitle(getString(R.string.upload_successful));
			mBuilder.setContentText(getString(R.string.photo_sphere_successfully_uploaded));

			// The expanded notification shows the larger preview decoded from the uploaded file.
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(largeBitmap);
			mBuilder.setStyle(style);

			// Tapping the notification or the view action opens SphereActivity for the new id
			// above its parent stack; sharing uses a separate pending intent.
			Intent resultIntent = SphereActivity_.intent(this).id(uploadResponse.data.id).uploaded(false).get();
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(SphereActivity_.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent pendingIntent = stackBuilder.getPendingIntent(mStartId, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.addAction(R.drawable.ic_action_play, getString(R.string.view), pendingIntent);
			TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(this);
			stackBuilder2.addNextIntent(SphereActivity.getShareIntent(this, uploadResponse.data.id));
			PendingIntent sharePendingIntent = stackBuilder2.getPendingIntent(mStartId, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.addAction(R.drawable.ic_share, getString(R.string.share), sharePendingIntent);
			mBuilder.setContentIntent(pendingIntent);

		} else {
			mBuilder.setTicker(getString(R.string.upload_failed));
			mBuilder.setContentTitle(getString(R.string.upload_failed));
			mBuilder.setContentText(getString(R.string.upload_failed_more));
			Intent resultIntent = MainActivity_.intent(this).get();
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity_.class);
			stackBuilder.addNextIntent(resultIntent);
			// A failure opens the main screen, using request code 0.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		// The same id as the progress notification, so the result replaces it.
		mNotificationManager.notify(mStartId, mBuilder.build());
	}

	private String token;
	File file;
	String title;
	String subtitle;
	boolean isPublic;

	/**
	 * Byte length of the whole multipart body; it is set before execute because the progress
	 * listener divides by it.
	 */
	private long totalSize;

	@Background
	public void uploadSphere() {
		// A 160×160 sample becomes the notification icon; the big picture is sampled at 500×256
		// dp.
		largeIcon = ImageUtils.decodeSampledBitmapFromFile(file, 160, 160);

		largeBitmap = ImageUtils.decodeSampledBitmapFromFile(file, JKUtils.dpToPx(this, 500), JKUtils.dpToPx(this, 256));
		// create the notification
		progressNotifBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_example).setLargeIcon(largeIcon)
				.setContentTitle(getString(R.string.uploading_your_photo_sphere))
				.setContentText("0% " + getString(R.string.uploaded)).setTicker(getString(R.string.uploading_your_photo_sphere)).setProgress(100, 0, false)
				.setOngoing(true);
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		HttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost("http://uploads.example/SphereShareServer/www/api-v2/addSphere");

		try {
			CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {

				private int lastProgress = 0;

				@Override
				public void transferred(long num) {
					// The float division avoids integer truncation; for example, 512000 of 2048000
					// bytes gives 25.
					int progress = (int) ((float) num / totalSize * 100);
					// only update the notification when the percentage grows
					if (progress > lastProgress) {
						lastProgress = progress;
						notifyProgress(progress);
					}
				}
			});
			entity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
			entity.addPart("subtitle", new StringBody(subtitle, Charset.forName("UTF-8")));
			entity.addPart("public", new StringBody(isPublic ? "true" : "false"));
			if (token != null)
				entity.addPart("access_token", new StringBody(token));
			entity.addPart("file", new FileBody(file));
			totalSize = entity.getContentLength();
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);

			// The "\A" delimiter reads the whole stream as one token. An empty body throws and is
			// reported as a failure.
			String strResponse = new Scanner(response.getEntity().getContent(), "UTF-8").useDelimiter("\\A").next();
			JKUtils.logError(strResponse);
			UploadResponse uploadResponse = new Gson().fromJson(strResponse, UploadResponse.class);
			handleResponse(uploadResponse);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a network or JSON error, is reported as a failed upload.
			handleResponse(null);

		} finally {
			// The connection manager is shut down after both success and failure.
			httpclient.getConnectionManager().shutdown();
		}
	}

	@UiThread
	public void handleResponse(UploadResponse uploadResponse) {
		// Success needs a parsed response with a result whose status is SUCCESS.
		if (uploadResponse != null && uploadResponse.result != null && uploadResponse.result.status.equals(Response.SUCCESS)) {
			notifyResult(true, uploadResponse);
		} else {
			notifyResult(false, null);
		}
		// Cleared before starting the next request; otherwise onStart would queue it again.
		uploading = false;
		Pair<Intent, Integer> next = waiting.poll();
		if (next != null) {
			onStart(next.first, next.second);
		} else {
			// The service stops only when no queued start remains.
			stopSelf();
		}
	}

}
