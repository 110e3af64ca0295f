package cz.garberix.jakub.sphereshare;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import cz.garberix.jakub.sphereshare.utils.GoogleLogin;

public class MyApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Every new process starts logged out, whatever token an earlier run held.
		GoogleLogin.token = null;
		
		initImageLoader(this);
	}
	
	/**
	 * Must run before any displayImage call, because the loader singleton is unusable until init.
	 * Priority NORM_PRIORITY - 2 gives 5 - 2 = 3. The LRU cache holds 2 * 1024 * 1024 = 2,097,152
	 * bytes. LIFO order loads the most recently requested images first, which suits scrolling
	 * lists.
	 */
	public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(4 * 1024 * 1024)
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging() // Not necessary in common
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
}
