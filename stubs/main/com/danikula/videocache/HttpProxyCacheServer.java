// Stand-in for the videocache library (served by no registry here): caches each URL's file in the app's cache folder.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

public class HttpProxyCacheServer {

    private final File dir;
    private final int maxCount;

    private HttpProxyCacheServer(Builder builder) {
        dir = new File(builder.context.getCacheDir(), "video-cache");
        dir.mkdirs();
        maxCount = builder.maxCount;
    }

    // The cached file's path where that URL is stored, else the URL itself while the file is fetched.
    public String getProxyUrl(final String url) {
        final File file;
        try {
            file = new File(dir, URLEncoder.encode(url, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (file.isFile()) {
            return file.getAbsolutePath();
        }
        new Thread(new Runnable() {
            public void run() {
                fetch(url, file);
            }
        }).start();
        return url;
    }

    // Each fetch runs on its own thread and writes its own part file, so two fetches of one URL never mix.
    private void fetch(String url, File file) {
        File part = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".part");
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            part.delete();
            return;
        }
        // Every server of the app shares the folder.
        synchronized (HttpProxyCacheServer.class) {
            part.renameTo(file);
            File[] files = dir.listFiles((d, name) -> !name.endsWith(".part"));
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length - maxCount; i++) {
                files[i].delete();
            }
        }
    }

    // Nothing to release: this stand-in runs no server, only a thread per fetch that ends with it.
    public void shutdown() {
    }

    public static class Builder {
        private final Context context;
        private int maxCount = Integer.MAX_VALUE;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder maxCacheFilesCount(int count) {
            maxCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
