/*
 * Shared helpers: universal-image-loader option sets that cache in memory and on disk, a
 * network-error message shown on an activity through JKUtils.croutonError, and a file copy.
 */
package cz.garberix.jakub.sphereshare.utils;

import android.app.Activity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static DisplayImageOptions getDefaultImageLoaderOptions() {
		// No fail image and no reset, unlike the sphere-list options.
		return new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	/**
	 * List rows are recycled, so a row's old image is cleared before its new one loads.
	 */
	public static DisplayImageOptions getSphereListImageLoaderOptions() {
		return new DisplayImageOptions.Builder().showImageOnFail(R.drawable.ic_action_error_image)
				.resetViewBeforeLoading().cacheInMemory().cacheOnDisc().build();
	}

	public static void networkError(Activity activity) {
		JKUtils.croutonError(activity, R.string.network_error);
	}

	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// Overwrites dst, copying in 8 KB chunks until read returns -1; an empty src gives an
			// empty dst.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
