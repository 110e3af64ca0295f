package cz.garberix.jakub.sphereshare.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Files kept by name in the app's cache folder.
 */
public class CacheManager {

	public interface OnProgressListener {
		void onProgress(int progress);
	}

	public static void cacheData(Context context, byte[] data, String name) throws IOException {
		OutputStream out = new FileOutputStream(new File(context.getCacheDir(), name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Returns the cached file, or null when nothing of that name is cached.
	 */
	public static File retrieveData(Context context, String name) {
		File file = new File(context.getCacheDir(), name);
		return file.exists() ? file : null;
	}

	/**
	 * Downloads into a temporary file that gets the name only when complete, so a failed download
	 * leaves nothing cached. Progress is in percent of the content length, e.g. 512 KB of 2 MB is
	 * 25; none is reported when the server sends no length.
	 */
	public static void cacheFileFromUrl(Context context, String url, String name, OnProgressListener listener) throws IOException {
		File temp = new File(context.getCacheDir(), name + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			long total = 0;
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					if (length > 0) {
						listener.onProgress((int) (total * 100 / length));
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if ((length > 0 && total != length) || !temp.renameTo(new File(context.getCacheDir(), name))) {
				throw new IOException("Incomplete download of " + url);
			}
		} finally {
			connection.disconnect();
			temp.delete();
		}
	}
}
