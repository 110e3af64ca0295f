/*
 * Subclass of UploadService that supplies the annotation wiring. In onCreate it fetches the
 * NotificationManager. It runs uploadSphere on BackgroundExecutor and posts handleResponse to a
 * handler on the thread that created the service. It also builds start intents that target itself,
 * so this wiring is what actually runs.
 */
package cz.garberix.jakub.sphereshare;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.UploadResponse;

public final class UploadService_ extends UploadService {
	/**
	 * Created during construction, so it posts to the thread that constructed the service, which
	 * is normally the main thread.
	 */
	private Handler handler_ = new Handler();

	private void init_() {
		// Fetched before super.onCreate, so the notification manager is ready before any start
		// arrives.
		mNotificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
	}

	public void onCreate() {
		init_();
		super.onCreate();
	}

	public static cz.garberix.jakub.sphereshare.UploadService_.IntentBuilder_ intent(Context context) {
		return new cz.garberix.jakub.sphereshare.UploadService_.IntentBuilder_(context);
	}

	/**
	 * Posted to the handler, so the base class's queue handling runs on that one thread.
	 */
	public void handleResponse(final UploadResponse uploadResponse) {
		handler_.post(new Runnable() {

			public void run() {
				try {
					// Runtime exceptions are logged and not rethrown.
					UploadService_.super.handleResponse(uploadResponse);
				} catch (RuntimeException e) {
					Log.e("UploadService_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
	}

	/**
	 * Returns at once; the upload runs on the executor's thread.
	 */
	public void uploadSphere() {
		BackgroundExecutor.execute(new Runnable() {

			public void run() {
				try {
					UploadService_.super.uploadSphere();
				} catch (RuntimeException e) {
					Log.e("UploadService_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});
	}

	public static class IntentBuilder_ {
		private final Intent intent_;
		private Context context_;

		/**
		 * The builder sets no extras, so callers add the upload extras to the intent returned by
		 * get() before starting it.
		 */
		public IntentBuilder_(Context context) {
			context_ = context;
			intent_ = new Intent(context, UploadService_.class);
		}

		public Intent get() {
			return intent_;
		}

		public cz.garberix.jakub.sphereshare.UploadService_.IntentBuilder_ flags(int flags) {
			intent_.setFlags(flags);
			return this;
		}

		public void start() {
			context_.startService(intent_);
		}
	}
}
