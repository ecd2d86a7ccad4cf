// Stands in for com.pf.common.network.NetworkTaskManager of the vendor common library: runs network requests and
// downloads (java.net) on a pool that takes higher-priority tasks first.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Completable;

public class NetworkTaskManager {
    private static final String TAG = "NetworkTaskManager";
    private static final int THREADS = 4;
    private static final int TIMEOUT_MS = 30_000;
    private static volatile boolean printNetworkRequest;

    /** The order in which queued tasks start: HIGH first. */
    public enum TaskPriority {
        LOW, NORMAL, HIGH
    }

    /** Does the work that must finish before requests are made (e.g. fetching the server's domains). */
    public interface InitHandler {
        String init() throws Exception;
    }

    /** Told of the progress (0 to 1) of a download. */
    public interface ProgressReporter {
        void onProgress(double progress);
    }

    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(), r -> new Thread(r, "NetworkTask"));
    private final Set<Future<?>> running = ConcurrentHashMap.newKeySet();
    private final ListenableFuture<String> initFuture;

    public NetworkTaskManager(InitHandler initHandler) {
        executor.allowCoreThreadTimeOut(true);
        initFuture = submit(initHandler::init, TaskPriority.HIGH);
    }

    public static void setPrintNetworkRequest(boolean print) {
        printNetworkRequest = print;
    }

    public static boolean isPrintNetworkRequest() {
        return printNetworkRequest;
    }

    /** Completes when the init handler has run. */
    public ListenableFuture<String> getInitFuture() {
        return initFuture;
    }

    private final class PrioritizedTask<T> implements Runnable, Comparable<PrioritizedTask<?>> {
        final ListenableFutureTask<T> task;
        final TaskPriority priority;
        final long order = sequence.incrementAndGet();

        PrioritizedTask(ListenableFutureTask<T> task, TaskPriority priority) {
            this.task = task;
            this.priority = priority;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(PrioritizedTask<?> o) {
            int c = o.priority.compareTo(priority);
            return c != 0 ? c : Long.compare(order, o.order);
        }
    }

    /** Runs the work on the pool, in priority order. */
    public <T> ListenableFuture<T> submit(Callable<T> work, TaskPriority priority) {
        final ListenableFutureTask<T> task = ListenableFutureTask.create(work);
        running.add(task);
        task.addListener(() -> running.remove(task), Runnable::run);
        executor.execute(new PrioritizedTask<>(task, priority));
        return task;
    }

    /** Starts the download. */
    public ListenableFuture<File> submit(NetworkDownload download) {
        return download.start(this);
    }

    /** Cancels every queued and running task. */
    public void cancelAllTask() {
        for (Future<?> f : running) {
            f.cancel(true);
        }
    }

    public Completable cancelAllTaskAsync() {
        return Completable.fromAction(this::cancelAllTask);
    }

    /** Performs the HTTP request and returns the response body. */
    public String request(UrlBuilder url, RequestTask.RequestMethod method, RequestTask.Option option) throws IOException {
        boolean get = method == RequestTask.RequestMethod.GET;
        HttpURLConnection c = (HttpURLConnection) new URL(get ? url.build() : url.getUrl()).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod(get ? "GET" : "POST");
            if (option != null) {
                option.apply(c);
            }
            if (!get) {
                c.setDoOutput(true);
                byte[] body;
                if (!url.getFiles().isEmpty() || "multipart/form-data".equals(url.getContentType())) {
                    String boundary = UUID.randomUUID().toString();
                    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipart(url, boundary);
                } else {
                    c.setRequestProperty("Content-Type", url.getContentType() != null ? url.getContentType()
                            : "application/x-www-form-urlencoded; charset=UTF-8");
                    body = url.getQuery().getBytes(StandardCharsets.UTF_8);
                }
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url.getUrl());
            }
            String response;
            try (InputStream in = c.getInputStream()) {
                response = new String(readAll(in, null, -1), StandardCharsets.UTF_8);
            }
            if (printNetworkRequest) {
                Log.d(TAG, method + " " + url.build() + "\n" + response);
            }
            return response;
        } finally {
            c.disconnect();
        }
    }

    /** Downloads the url into the file, telling the reporter (if any) of the progress. */
    File download(String url, File target, ProgressReporter reporter) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                readAll(in, out, c.getContentLengthLong(), reporter);
            }
            if (printNetworkRequest) {
                Log.d(TAG, "downloaded " + url + " to " + target);
            }
            return target;
        } finally {
            c.disconnect();
        }
    }

    private static byte[] multipart(UrlBuilder url, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] p : url.getParameters()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (UrlBuilder.FilePart f : url.getFiles()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.name + "\"; filename=\""
                    + f.fileName + "\"\r\nContent-Type: " + f.contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(f.data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in, OutputStream sink, long length) throws IOException {
        return readAll(in, sink, length, null);
    }

    private static byte[] readAll(InputStream in, OutputStream sink, long length, ProgressReporter reporter)
            throws IOException {
        ByteArrayOutputStream buffer = sink == null ? new ByteArrayOutputStream() : null;
        OutputStream out = sink != null ? sink : buffer;
        byte[] chunk = new byte[16 * 1024];
        long done = 0;
        int n;
        while ((n = in.read(chunk)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("cancelled");
            }
            out.write(chunk, 0, n);
            done += n;
            if (reporter != null && length > 0) {
                reporter.onProgress((double) done / length);
            }
        }
        if (reporter != null) {
            reporter.onProgress(1.0);
        }
        return buffer != null ? buffer.toByteArray() : null;
    }

    /** A settable future for downloads that finish on the pool. */
    static <T> SettableFuture<T> settable() {
        return SettableFuture.create();
    }
}
