/*
 * Loads images from URLs into ImageViews or callbacks and keeps decoded bitmaps in one shared
 * in-memory LRU cache, keyed by the URL string the caller passed. A request first checks the
 * cache, then claims the URL in loadingUrls so only one download per URL is started. A view asking
 * for a URL already claimed is queued in waitingViews, while a callback asking for one gets null
 * at once. Downloads run as static AsyncTasks on the serial executor, so they run one after
 * another: each fetches bytes with OkHttp and decodes them downsampled in RGB_565. Back on the UI
 * thread, each task releases the URL, caches the result and hands it out. Views are tagged with
 * the URL's hash so that a reused view only shows the image it last asked for.
 */
package com.vellaren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.vellaren.api.SubsonicApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Bitmap 辅助类，用于加载和缓存网络图片
 */
public class BitmapHelper {

    private static final String TAG = "BitmapHelper";
    private static BitmapHelper instance;
    private LruCache<String, Bitmap> cache;
    private OkHttpClient client;
    /**
     * URLs with a download in flight; this set is also the lock that guards waitingViews.
     */
    private Set<String> loadingUrls = new HashSet<>();
    // Views that asked for a URL while its download was already running, keyed by that URL
    private Map<String, List<WeakReference<ImageView>>> waitingViews = new HashMap<>();
    /**
     * Raised when a download decodes a bitmap and lowered when the cache drops an entry;
     * safeDecodeByteArray clears the cache once it reaches 80.
     */
    private AtomicInteger activeBitmapCount = new AtomicInteger(0);
    private static final int MAX_BITMAP_COUNT = 10;

    private BitmapHelper() {
        client = new OkHttpClient.Builder().build();
        // Capacity counts bytes, not entries: 1 * 1024 * 1024 = 1,048,576. A 62x62 RGB_565 bitmap
        // costs 62*62*2 = 7,688 bytes, about 1/136 of it.
        cache = new LruCache<String, Bitmap>(1 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // newValue is null on eviction, remove or evictAll, so only those paths lower the
                // count; a put that replaces an entry leaves the count unchanged.
                if (newValue == null && oldValue != null) {
                    activeBitmapCount.decrementAndGet();
                }
            }
        };
    }

    /**
     * Synchronized, so concurrent first calls create one instance; the static tasks reach the
     * client, cache and sets through it.
     */
    public static synchronized BitmapHelper getInstance() {
        if (instance == null) {
            instance = new BitmapHelper();
        }
        return instance;
    }

    public void loadBitmap(String url, ImageView imageView) {
        // A null or empty URL leaves the view untouched, without even the placeholder.
        if (url == null || url.isEmpty()) {
            return;
        }

        // 从缓存中获取
        Bitmap bitmap = cache.get(url);
        // A recycled cached bitmap counts as a miss and is downloaded again.
        if (bitmap != null && !bitmap.isRecycled()) {
            // 设置tag用于验证
            imageView.setTag(url.hashCode());
            imageView.setImageBitmap(bitmap);
            return;
        }

        // 设置tag和默认图标
        imageView.setTag(url.hashCode());
        // The placeholder stays if the download fails.
        imageView.setImageResource(android.R.drawable.ic_menu_gallery);

        // 检查是否正在加载
        synchronized (loadingUrls) {
            // A download for this URL is already running. This view waits for that download's
            // image.
            if (loadingUrls.contains(url)) {
                List<WeakReference<ImageView>> views = waitingViews.get(url);
                if (views == null) {
                    views = new ArrayList<>();
                    waitingViews.put(url, views);
                }
                views.add(new WeakReference<>(imageView));
                return;
            }
            // Checking and claiming inside one lock stops two threads from both starting a
            // download for the same URL.
            loadingUrls.add(url);
        }

        // 如果需要代理URL
        String finalUrl = url;
        // A value not starting with "http" is passed to SubsonicApi.getProxyCoverUrl, and the raw
        // value is requested if that returns null; the cache key stays the original value either
        // way.
        if (!url.startsWith("http")) {
            String proxyUrl = SubsonicApi.getInstance().getProxyCoverUrl(url);
            if (proxyUrl != null) {
                finalUrl = proxyUrl;
            }
        }

        // 使用静态AsyncTask加载图片；任务以原始url作为缓存键，从finalUrl下载
        new BitmapLoadTask(imageView, url, url.hashCode()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, finalUrl);
    }

    /**
     * The view is held weakly so a pending download does not keep a discarded view in memory;
     * expectedHash is the tag the view was given when the request began.
     */
    private static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        private WeakReference<ImageView> imageViewRef;
        private String url;
        private final int expectedHash;

        BitmapLoadTask(ImageView imageView, String url, int expectedHash) {
            this.imageViewRef = new WeakReference<>(imageView);
            this.url = url;
            this.expectedHash = expectedHash;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the UI thread: a successful response's body is read whole and the response
            // closed before decoding; any other status or any thrown error yields null.
            try {
                Request request = new Request.Builder().url(params[0]).build();
                Response response = getInstance().client.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    byte[] data = response.body().bytes();
                    response.close();
                    Bitmap bitmap = getInstance().safeDecodeByteArray(data);
                    if (bitmap != null) {
                        getInstance().activeBitmapCount.incrementAndGet();
                    }
                    return bitmap;
                }
                response.close();
            } catch (Throwable e) {
                Log.e(TAG, "loadBitmap error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            List<WeakReference<ImageView>> waiting;
            // Releasing the URL and taking its waiters under one lock means a view that asks after
            // this point finds the URL free and starts its own download.
            synchronized (getInstance().loadingUrls) {
                getInstance().loadingUrls.remove(url);
                waiting = getInstance().waitingViews.remove(url);
            }
            // On failure the waiters are dropped and every view keeps its placeholder.
            if (bitmap != null) {
                getInstance().cache.put(url, bitmap);
                // Waiting views still tagged for this URL get the image too.
                if (waiting != null) {
                    for (WeakReference<ImageView> ref : waiting) {
                        ImageView view = ref.get();
                        // Waiters need an exact Integer tag match, so a view reused for another
                        // URL since it queued is skipped.
                        if (view != null && Integer.valueOf(expectedHash).equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                }
                ImageView iv = imageViewRef.get();
                if (iv != null) {
                    Object tag = null;
                    try {
                        tag = iv.getTag();
                    } catch (Throwable t) {
                        tag = null;
                    }
                    // Here only an Integer tag that differs blocks the update, so a null or
                    // non-Integer tag still gets the image. For example, tag 123 with expectedHash
                    // 123 sets the image, and tag 456 returns.
                    if (tag instanceof Integer && (Integer) tag != expectedHash) {
                        return;
                    }
                    iv.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * The URL is requested as given, with no proxy rewrite. The callback, if not null, is called
     * once on each path, with null when the URL is empty, already loading, or fails to download or
     * decode.
     */
    public void loadBitmap(String url, final BitmapCallback callback) {
        if (url == null || url.isEmpty()) {
            if (callback != null) {
                callback.onBitmapLoaded(null);
            }
            return;
        }

        // 从缓存中获取
        Bitmap bitmap = cache.get(url);
        if (bitmap != null && !bitmap.isRecycled()) {
            if (callback != null) {
                callback.onBitmapLoaded(bitmap);
            }
            return;
        }

        // 检查是否正在加载
        synchronized (loadingUrls) {
            // A URL already in flight from either variant answers null at once instead of queuing.
            if (loadingUrls.contains(url)) {
                if (callback != null) {
                    callback.onBitmapLoaded(null);
                }
                return;
            }
            loadingUrls.add(url);
        }

        // 使用静态AsyncTask加载图片
        new BitmapCallbackTask(url, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, url);
    }

    private static class BitmapCallbackTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        /**
         * Held strongly, so whatever the callback references stays alive until the task finishes.
         */
        private BitmapCallback callback;

        BitmapCallbackTask(String url, BitmapCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                Request request = new Request.Builder().url(params[0]).build();
                Response response = getInstance().client.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    byte[] data = response.body().bytes();
                    response.close();
                    Bitmap bitmap = getInstance().safeDecodeByteArray(data);
                    if (bitmap != null) {
                        getInstance().activeBitmapCount.incrementAndGet();
                    }
                    return bitmap;
                }
                response.close();
            } catch (Throwable e) {
                Log.e(TAG, "loadBitmap error", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The URL is released before the callback runs, so a callback that asks for the same
            // URL again hits the cache or starts a new download.
            synchronized (getInstance().loadingUrls) {
                getInstance().loadingUrls.remove(url);
            }
            if (bitmap != null) {
                getInstance().cache.put(url, bitmap);
            }
            if (callback != null) {
                callback.onBitmapLoaded(bitmap);
            }
        }
    }

    public Bitmap getCachedBitmap(String url) {
        // Returns the entry as stored, possibly recycled, or null; the lookup also marks the entry
        // as recently used.
        return cache.get(url);
    }

    public void clearCache() {
        // Each dropped entry passes through entryRemoved, which lowers activeBitmapCount.
        cache.evictAll();
    }

    /**
     * 安全地将字节数组解码为Bitmap
     */
    private Bitmap safeDecodeByteArray(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        // 检查位图数量，超过最大限制时清理缓存
        if (activeBitmapCount.get() >= MAX_BITMAP_COUNT * 8) {
            Log.w(TAG, "Too many bitmaps (" + activeBitmapCount.get() + "), clearing cache");
            cache.evictAll();
            System.gc();
        }

        // 先获取图片尺寸
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Throwable e) {
            Log.e(TAG, "Bounds decode error", e);
        }

        // 计算缩放比例，限制最大尺寸
        opts.inSampleSize = calculateInSampleSize(opts, 50, 50);
        opts.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel with no alpha, half of ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更低内存配置
        opts.inPurgeable = true;
        opts.inInputShareable = true;

        Bitmap bitmap = null;
        try {
            // Decode errors, out-of-memory included, are logged and give null.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Throwable e) {
            Log.e(TAG, "decodeByteArray error", e);
        }
        return bitmap;
    }

    /**
     * 计算缩放比例
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the sample size while both half-dimensions divided by it still reach the target.
        // For 500x500 with a 50x50 target the halves are 250: 250/1, 250/2 = 125 and 250/4 = 62
        // all reach 50, so the size grows to 8, and 250/8 = 31 stops the loop. The result is 8. A
        // 60x60 image returns 1, because 30 < 50.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Called on the UI thread when a task finishes, or directly on the caller's thread for
     * immediate answers.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
