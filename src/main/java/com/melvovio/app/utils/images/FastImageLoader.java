package com.melvovio.app.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.melvovio.app.utils.Converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs on worker threads, keeping them in a memory cache and in files under the
 * app's cache dir. Listeners and ImageViews are served on the UI thread.
 */
public class FastImageLoader {

    public interface LoadBitmapListener {
        void bitmapLoaded(Bitmap bitmap);
    }

    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8192)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };
    // the url each ImageView should show last, so recycled list rows don't get an older image
    private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final File cacheDir;

    public FastImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public void DisplayImage(String url, ImageView imageView) {
        DisplayImage(url, imageView, 0, 0);
    }

    public void DisplayImage(final String url, final ImageView imageView, int maxHeight, int maxWidth) {
        if (url == null || url.isEmpty())
            return;
        views.put(imageView, url);
        getBitmap(url, new LoadBitmapListener() {
            @Override
            public void bitmapLoaded(Bitmap bitmap) {
                if (bitmap != null && url.equals(views.get(imageView)))
                    imageView.setImageBitmap(bitmap);
            }
        }, maxHeight, maxWidth, null);
    }

    public void getBitmap(String url, LoadBitmapListener listener, Context context) {
        getBitmap(url, listener, 0, 0, context);
    }

    /** Loads the bitmap, scaled down by powers of two while it stays at least maxHeight x maxWidth (0 = full size). */
    public void getBitmap(final String url, final LoadBitmapListener listener, final int maxHeight, final int maxWidth, Context context) {
        if (url == null || url.isEmpty()) {
            deliver(listener, null);
            return;
        }
        Bitmap cached = memoryCache.get(url + maxHeight + "x" + maxWidth);
        if (cached != null) {
            deliver(listener, cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(listener, load(url, maxHeight, maxWidth));
            }
        });
    }

    /** The url's bitmap, downloaded first if needed, or null; blocks, so call it off the UI thread. */
    public Bitmap getBitmap(String url) {
        return url == null || url.isEmpty() ? null : load(url, 0, 0);
    }

    /** Downloads the url into the file cache when it isn't there yet; blocks, so call it off the UI thread. */
    public void downloadIfNotExists(String url) {
        if (url != null && !url.isEmpty())
            download(url);
    }

    /** The cache file of the url (it exists once the url was downloaded). */
    public String getPath(String url) {
        return new File(cacheDir, Converter.md5(url)).getPath();
    }

    private void deliver(final LoadBitmapListener listener, final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.bitmapLoaded(bitmap);
            }
        });
    }

    private Bitmap load(String url, int maxHeight, int maxWidth) {
        File file = download(url);
        if (file == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int scale = 1;
        if (maxHeight > 0 && maxWidth > 0)
            while (options.outHeight / (scale * 2) >= maxHeight && options.outWidth / (scale * 2) >= maxWidth)
                scale *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap != null)
            memoryCache.put(url + maxHeight + "x" + maxWidth, bitmap);
        return bitmap;
    }

    /** Returns the cache file of the url, downloading it first if needed; null when the download fails. */
    private File download(String url) {
        File file = new File(getPath(url));
        if (file.exists())
            return file;
        // download to a temp file so a partly written file is never taken for a cached image
        File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            out.close();
            in.close();
            con.disconnect();
            return tmp.renameTo(file) || file.exists() ? file : null;
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return null;
        }
    }
}
