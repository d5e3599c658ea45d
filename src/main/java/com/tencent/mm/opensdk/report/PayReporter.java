/*
 * Default sink that sends non-final events in batches. Final batches are copied and sent on a
 * two-thread pool, while non-final events wait in a buffer capped at 200 until flush queues a
 * FlushTask on the same pool. flushPending drains that buffer under its lock, and postEvents turns
 * a batch into a JSON array wrapped with a key id in a URL-encoded form. Each batch gets a single
 * POST; on failure it is logged and the events are not re-queued.
 */
package com.tencent.mm.opensdk.report;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 默认上报实现: 线程池异步发送 + 本地缓冲.
 * 无任何第三方库依赖，仅标准库。
 */
public final class PayReporter implements PayReportSink {

    private static final String TAG = "MicroMsg.SDK.PayReport";

    private static final String REPORT_URL = "https://log.pay.example/mmpayendpointreport/opensdkreport";

    private static final String KEY_ID = "YOUR_REPORT_KEY_ID";

    private static final int CONNECT_TIMEOUT_MS = 5000;

    /** 事件缓冲池 */
    final List<PayEvent> pending = new ArrayList<PayEvent>();

    /**
     * 上报线程池. Two worker threads; Executors.newFixedThreadPool queues any further tasks without
     * limit.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(2, new ReportThreadFactory(this));

    /** 取出缓冲区全部事件并发送. */
    static void flushPending(PayReporter reporter) {
        List<PayEvent> toSend;
        // Copies and clears under the lock, then posts outside it, so report callers are not
        // blocked by the network; events taken here are lost if the post fails.
        synchronized (reporter.pending) {
            if (reporter.pending.isEmpty()) {
                return;
            }
            toSend = new ArrayList<PayEvent>(reporter.pending);
            reporter.pending.clear();
        }
        postEvents(toSend);
    }

    static void sendBatch(List<PayEvent> events) {
        // Posts the given list as is, without touching the buffer.
        postEvents(events);
    }

    @Override
    public final void report(List<PayEvent> events, boolean isFinal) {
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            // A final batch is copied before queuing, so later changes to the caller's list don't
            // alter what is sent. If the pool rejects the task, the catch below logs it and the
            // batch is dropped.
            if (isFinal) {
                executor.execute(new ReportTask(this, new ArrayList<PayEvent>(events)));
            } else {
                // 仅入本地缓冲; 队列上限保护
                synchronized (pending) {
                    pending.addAll(events);
                    // Trims from the oldest end, e.g. 199 pending plus 3 new gives 202, so the two
                    // oldest events are removed.
                    while (pending.size() > 200) {
                        pending.remove(0);
                    }
                }
            }
        } catch (Throwable ex) {
            Log.w(TAG, "report drop: " + ex.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            // Only queues a task; nothing is sent on the caller's thread.
            executor.execute(new FlushTask(this));
        } catch (Throwable ex) {
            Log.w(TAG, "flush drop: " + ex.getMessage());
        }
    }

    private static void postEvents(List<PayEvent> events) {
        // Returns without making a request when no event serializes or the form cannot be encoded.
        String eventsJson = buildEventsJson(events);
        if (eventsJson == null) {
            return;
        }
        String body = buildForm(eventsJson);
        if (body == null) {
            return;
        }
        postReport(body);
    }

    private static String buildForm(String eventsJson) {
        try {
            StringBuilder b = new StringBuilder();
            // Both values are URL-encoded as UTF-8 to match the form content type that postReport
            // sets.
            b.append("keyid=").append(URLEncoder.encode(KEY_ID, "UTF-8"));
            b.append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));
            return b.toString();
        } catch (Throwable ex) {
            Log.w(TAG, "buildBody fail: " + ex.getMessage());
            return null;
        }
    }

    private static String buildEventsJson(List<PayEvent> events) {
        try {
            JSONArray arr = new JSONArray();
            // Null events and null toJson results are skipped, and an empty array returns null, so
            // no empty report is posted.
            for (int i = 0; i < events.size(); i++) {
                PayEvent e = events.get(i);
                if (e == null) {
                    continue;
                }
                JSONObject obj = e.toJson();
                if (obj != null) {
                    arr.put(obj);
                }
            }
            if (arr.length() == 0) {
                return null;
            }
            return arr.toString();
        } catch (Throwable ex) {
            Log.w(TAG, "buildEventsJson fail: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Makes one POST with 5-second connect and read timeouts and returns true only for a 2xx
     * response code.
     */
    private static boolean postReport(String body) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        boolean ok;
        try {
            URL url = new URL(REPORT_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(CONNECT_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is encoded once, so Content-Length matches the bytes written.
            byte[] data = body.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            os = conn.getOutputStream();
            os.write(data);
            os.flush();

            int code = conn.getResponseCode();
            ok = code >= 200 && code < 300;
            // 排空并关闭响应流
            drainStream(ok ? conn.getInputStream() : conn.getErrorStream());
            if (!ok) {
                Log.w(TAG, "report http code=" + code);
            }
        } catch (IOException ex) {
            Log.w(TAG, "report io ex: " + ex.getMessage());
            ok = false;
        } catch (Throwable ex) {
            Log.w(TAG, "report ex: " + ex.getMessage());
            ok = false;
        } finally {
            if (os != null) {
                try { os.close(); } catch (Throwable ignored) { }
            }
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { }
            }
        }
        return ok;
    }

    /**
     * Discards the response in 512-byte chunks, ignores read errors and closes the stream in every
     * case.
     */
    private static void drainStream(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            byte[] buf = new byte[512];
            while (in.read(buf) != -1) {
                // discard
            }
        } catch (Throwable ignored) {
            // ignore
        } finally {
            try { in.close(); } catch (Throwable ignored) { }
        }
    }
}
