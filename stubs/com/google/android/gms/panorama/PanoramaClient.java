// Stand-in for Google Play services' PanoramaClient: finds photo-sphere (GPano XMP) metadata in a file.
package com.google.android.gms.panorama;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PanoramaClient {

	public interface OnPanoramaInfoLoadedListener {
		void onPanoramaInfoLoaded(ConnectionResult result, Intent viewerIntent);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	public PanoramaClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
	}

	/** Reports onConnected(null) on the main thread; does nothing while connected. */
	public void connect() {
		if (connected)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	/** Drops the callbacks not yet delivered. */
	public void disconnect() {
		connected = false;
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Reads the file of the uri: a viewer intent if it holds GPano metadata, null if not, and a
	 * failed result if it can't be read. The answer comes on the main thread.
	 */
	public void loadPanoramaInfo(final OnPanoramaInfoLoadedListener listener, final Uri uri) {
		int code = ConnectionResult.SUCCESS;
		Intent intent = null;
		try {
			String content = new String(readAll(uri), StandardCharsets.ISO_8859_1);
			if (content.contains("http://ns.google.com/photos/1.0/panorama/") || content.contains("GPano:"))
				intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.google.panorama360+jpg");
		} catch (IOException e) {
			code = ConnectionResult.INTERNAL_ERROR;
		}
		final ConnectionResult result = new ConnectionResult(code, null);
		final Intent viewerIntent = intent;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPanoramaInfoLoaded(result, viewerIntent);
			}
		});
	}

	private static byte[] readAll(Uri uri) throws IOException {
		try (InputStream in = new FileInputStream(uri.getPath())) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
