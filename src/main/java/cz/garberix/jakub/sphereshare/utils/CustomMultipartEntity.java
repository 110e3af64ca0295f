/*
 * Counts bytes on their way out: writeTo wraps the stream, so the listener gets the running total
 * after every write, on the writing thread.
 */
package cz.garberix.jakub.sphereshare.utils;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart entity that reports the bytes written so far, e.g. for an upload progress bar.
 */
public class CustomMultipartEntity extends MultipartEntity {

	public static interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// New for each writeTo call, so writing the entity again counts from zero.
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Forwards the whole slice at once instead of FilterOutputStream's byte-by-byte
				// default; writes of 4096 and then 100 bytes report 4096 and then 4196.
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++transferred);
			}
		});
	}
}
