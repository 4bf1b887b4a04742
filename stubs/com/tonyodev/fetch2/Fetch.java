// Stand-in for Fetch (com.tonyodev.fetch2), which no registry serves: downloads each enqueued
// Request's URL to its file over HTTP, at most downloadConcurrentLimit at once, and reports each
// state change to the listeners. The worker threads are only created once something is enqueued;
// listener callbacks are made from the changing thread, one at a time.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class Fetch {
    private final int limit;
    private final List<Download> downloads = new ArrayList<>();
    private final Set<FetchListener> listeners = new LinkedHashSet<>();
    private ExecutorService pool;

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

    /** Adds and queues the request; func gets the request once queued. A file already downloading is not fetched twice. */
    public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        synchronized (this) {
            if (downloads.stream().noneMatch(d -> d.request.getFile().equals(request.getFile())
                    && (d.status == Status.QUEUED || d.status == Status.DOWNLOADING))) {
                Download download = new Download(request);
                downloads.add(download);
                update(download, Status.ADDED, l -> l.onAdded(download));
                update(download, Status.QUEUED, l -> l.onQueued(download, false));
                if (pool == null) {
                    pool = Executors.newFixedThreadPool(limit, r -> {
                        Thread t = new Thread(r, "fetch-download");
                        t.setDaemon(true);
                        return t;
                    });
                }
                pool.execute(() -> run(download));
            }
        }
        if (func != null) func.call(request);
    }

    private synchronized void update(Download download, Status status, Consumer<FetchListener> callback) {
        download.status = status;
        for (FetchListener listener : new ArrayList<>(listeners)) {
            callback.accept(listener);
        }
    }

    private void run(Download download) {
        update(download, Status.DOWNLOADING, l -> l.onStarted(download, Collections.emptyList(), 1));
        File file = new File(download.request.getFile());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.request.getUrl()).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    IOException e = new IOException("HTTP " + code + " for " + download.request.getUrl());
                    update(download, Status.FAILED, l -> l.onError(download, Error.REQUEST_NOT_SUCCESSFUL, e));
                    return;
                }
                file.getAbsoluteFile().getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                connection.disconnect();
            }
            update(download, Status.COMPLETED, l -> l.onCompleted(download));
        } catch (IOException | RuntimeException e) {
            file.delete();
            update(download, Status.FAILED, l -> l.onError(download, Error.UNKNOWN_IO_ERROR, e));
        }
    }
}
