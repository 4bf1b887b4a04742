// Stand-in for Fetch (com.tonyodev.fetch2), which no registry serves: downloads each enqueued
// Request's URL to its file over HTTP, at most downloadConcurrentLimit at once (higher priority
// first), and reports each state change to the listeners. The worker threads are only created
// once something is enqueued; listener callbacks are made from the changing thread, one at a time.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class Fetch {
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final int limit;
    private final List<Download> downloads = new ArrayList<>();
    private final Set<FetchListener> listeners = new LinkedHashSet<>();
    private ThreadPoolExecutor pool;
    private long sequence;

    private Fetch(FetchConfiguration configuration) {
        limit = configuration.downloadConcurrentLimit;
    }

    public static Fetch getInstance(FetchConfiguration configuration) {
        return new Fetch(configuration);
    }

    public synchronized void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    /** Hands a snapshot of all downloads of this instance to func, on the calling thread. */
    public void getDownloads(Func<List<Download>> func) {
        List<Download> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(downloads);
        }
        func.call(snapshot);
    }

    /** Adds and queues the request; func gets the request once queued, func2 (if given) an Error if it cannot be. */
    public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        if (request.getUrl() == null || request.getFile() == null) {
            if (func2 != null) func2.call(Error.INVALID_REQUEST);
            return;
        }
        Download download = new Download(request);
        synchronized (this) {
            downloads.add(download);
            update(download, Status.ADDED, l -> l.onAdded(download));
            update(download, Status.QUEUED, l -> l.onQueued(download, false));
            if (pool == null) {
                pool = new ThreadPoolExecutor(limit, limit, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "fetch-download");
                    t.setDaemon(true);
                    return t;
                });
                pool.allowCoreThreadTimeOut(true);
            }
            pool.execute(new Task(download, sequence++));
        }
        if (func != null) func.call(request);
    }

    private synchronized void update(Download download, Status status, Consumer<FetchListener> callback) {
        if (status != null) download.status = status;
        for (FetchListener listener : new ArrayList<>(listeners)) {
            callback.accept(listener);
        }
    }

    private void run(Download download) {
        List<DownloadBlock> noBlocks = Collections.emptyList();
        update(download, Status.DOWNLOADING, l -> l.onStarted(download, noBlocks, 1));
        File file = new File(download.request.getFile());
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.request.getUrl()).openConnection();
            try {
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    IOException e = new IOException("HTTP " + code + " for " + download.request.getUrl());
                    update(download, Status.FAILED, l -> l.onError(download, Error.REQUEST_NOT_SUCCESSFUL, e));
                    return;
                }
                download.total = connection.getContentLengthLong();
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null) dir.mkdirs();
                long start = System.currentTimeMillis();
                long lastReport = start;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        download.downloaded += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            long speed = download.downloaded * 1000 / Math.max(1, now - start);
                            long eta = download.total > 0 && speed > 0 ? (download.total - download.downloaded) * 1000 / speed : -1;
                            update(download, null, l -> l.onProgress(download, eta, speed));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (!part.renameTo(file) && !(file.delete() && part.renameTo(file))) {
                throw new IOException("Cannot move " + part + " to " + file);
            }
            update(download, Status.COMPLETED, l -> l.onCompleted(download));
        } catch (IOException | RuntimeException e) {
            part.delete();
            update(download, Status.FAILED, l -> l.onError(download, Error.UNKNOWN_IO_ERROR, e));
        }
    }

    private class Task implements Runnable, Comparable<Task> {
        final Download download;
        final long order;

        Task(Download download, long order) {
            this.download = download;
            this.order = order;
        }

        @Override
        public void run() {
            Fetch.this.run(download);
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.download.request.getPriority().compareTo(download.request.getPriority());
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
