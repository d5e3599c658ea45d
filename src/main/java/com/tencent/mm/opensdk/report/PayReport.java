/*
 * Tracks one payment attempt as report events. onSendReq starts a per-thread PayState for pay and
 * jointpay requests and sends a final pay_start event. The launch hooks then add pay_launch events
 * until onLaunchSuccess or reportLaunch drops the state. onPayResp links the later result only
 * through prepayId, handing a PayRespTask to PayRecords.take; buildAndEmitPayResp rebuilds the
 * trace from the optional saved record. The state lives in a ThreadLocal, so the launch hooks see
 * it only on the thread that ran onSendReq. Every event goes to a sink created on first use, and
 * only pay_start is sent as final.
 */
package com.tencent.mm.opensdk.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class PayReport {

    private static final String TAG = "MicroMsg.SDK.PayReport";

    private static final String PLATFORM = "android";
    private static final String SOURCE = "opensdk";

    /**
     * Read by onSendReq, onPayResp and getSink. While it is false, getSink returns null, so emit
     * and flushSink send nothing even from hooks that don't check it.
     */
    private static volatile boolean enabled = true;

    /**
     * Created on first use by getSink under sinkLock; volatile so other threads see the fully set
     * reference.
     */
    private static volatile PayReportSink sink;
    private static final Object sinkLock = new Object();

    private static volatile String sdkVersion;
    private static volatile String appVersion;

    /**
     * Per-thread context set by onSendReq. It is removed by clear, by the launch-ending hooks or
     * by a request that is not a payment; hooks on any other thread find null and return.
     */
    private static final ThreadLocal<PayState> currentState = new ThreadLocal<PayState>();

    /**
     * startTime is wall-clock and is saved with the record for end-to-end cost, while startElapsed
     * is monotonic and used only for launch cost. launchStarted lets emitLaunchEvent add its start
     * event once per attempt.
     */
    private static final class PayState {
        String traceId;
        String appId;
        String prepayId;
        String partnerId;
        String payType;
        long startTime;
        long startElapsed;
        boolean launchStarted;
    }

    private static long elapsedMs(PayState s) {
        // elapsedRealtime keeps launch cost independent of wall-clock changes; a negative
        // difference is clamped to 0.
        long d = SystemClock.elapsedRealtime() - s.startElapsed;
        return d >= 0 ? d : 0L;
    }

    /**
     * Copies the attempt's identifiers and the cached device fields into a fresh event; the caller
     * sets name, step and status.
     */
    private static PayEvent newEvent(PayState s) {
        PayEvent e = new PayEvent();
        e.platform = PLATFORM;
        e.source = SOURCE;
        e.traceId = s.traceId;
        e.appId = s.appId;
        e.prepayId = s.prepayId;
        e.partnerId = s.partnerId;
        e.payType = s.payType;
        e.timestamp = System.currentTimeMillis();
        e.sdkVersion = getSdkVersion();
        e.appVersion = appVersion;
        e.osVersion = getOsVersion();
        e.sdkInt = getSdkInt();
        return e;
    }

    /**
     * Same fields as newEvent but from explicit arguments, for responses that have no PayState;
     * partnerId is left to the caller.
     */
    static PayEvent buildEvent(String appId, String payType, String prepayId, String traceId) {
        PayEvent e = new PayEvent();
        e.platform = PLATFORM;
        e.source = SOURCE;
        e.traceId = traceId;
        e.appId = appId;
        e.prepayId = prepayId;
        e.payType = payType;
        e.timestamp = System.currentTimeMillis();
        e.sdkVersion = getSdkVersion();
        e.appVersion = appVersion;
        e.osVersion = getOsVersion();
        e.sdkInt = getSdkInt();
        return e;
    }

    /**
     * hook: sendReq 入口, 支付请求时上报 pay_start 事件. */
    public static void onSendReq(Context context, String appId, BaseReq req) {
        try {
            if (!enabled) return;
            if (req == null) return;
            int type = req.getType();
            String payType;
            // Only request types 5 (pay) and 27 (jointpay) are tracked. Any other type drops a
            // leftover state on this thread, so later launch hooks don't report against an older
            // payment.
            if (type == 5) {
                payType = "pay";
            } else if (type == 27) {
                payType = "jointpay";
            } else {
                payType = null;
            }
            if (payType == null) {
                currentState.remove();
                return;
            }
            // version 只拷贝一次
            cacheAppVersion(context);
            // Each request gets a new random trace id; a second pay request on the same thread
            // replaces the first state rather than reusing its trace.
            PayState ps = new PayState();
            ps.traceId = UUID.randomUUID().toString();
            ps.appId = appId;
            ps.payType = payType;
            ps.startTime = System.currentTimeMillis();
            ps.startElapsed = SystemClock.elapsedRealtime();
            // prepayId and partnerId are read only from a PayReq. For other requests they stay
            // null, so beforePayLaunch saves no record and reportLaunch removes none.
            if (req instanceof PayReq) {
                PayReq payReq = (PayReq) req;
                ps.prepayId = payReq.prepayId;
                ps.partnerId = payReq.partnerId;
            }
            currentState.set(ps);
            // start 事件立即异步发送
            PayEvent startEvent = newEvent(ps);
            startEvent.eventName = "pay_start";
            startEvent.step = "start";
            startEvent.status = "start";
            List<PayEvent> startBatch = new ArrayList<PayEvent>(1);
            startBatch.add(startEvent);
            // pay_start is the only event sent with isFinal true, so the sink dispatches it at
            // once instead of buffering it.
            emit(startBatch, true);
        } catch (Throwable ex) {
            // Each hook catches Throwable and only logs it, so reporting errors don't propagate
            // into the payment call.
            Log.w(TAG, "onSendReqEnter ex: " + ex.getMessage());
        }
    }

    /**
     * hook: 支付结果回调入口. */
    public static void onPayResp(Context context, String appId, String payType,
            String prepayId, int errCode, String errStr) {
        try {
            if (!enabled) return;
            // Ignores the thread-local state; the response is tied to its start only through
            // prepayId, which is passed to PayRecords.take together with the task.
            PayRespTask task = new PayRespTask(context, appId, payType, prepayId, errCode, errStr);
            PayRecords.take(context, prepayId, task);
        } catch (Throwable ex) {
            Log.w(TAG, "onPayResp ex: " + ex.getMessage());
        }
    }

    /** 根据支付结果与本地支付记录组装 pay_resp 事件并上报. */
    static void buildAndEmitPayResp(Context context, String appId, String payType, String prepayId,
            int errCode, String errStr, PayRecords.Record record) {
        try {
            cacheAppVersion(context);
            // A null record leaves traceId null and startTime 0, so a fresh random trace is made
            // and no cost is set.
            String traceId = record != null ? record.traceId : null;
            long startTime = record != null ? record.startTime : 0L;
            if (traceId == null || traceId.length() <= 0) {
                traceId = UUID.randomUUID().toString();
            }
            // A pay_resp start event goes ahead of the result event in the same batch, and both
            // share one trace id.
            PayEvent startEvent = buildEvent(appId, payType, prepayId, traceId);
            startEvent.partnerId = record != null ? record.partnerId : null;
            startEvent.eventName = "pay_resp";
            startEvent.step = "start";
            startEvent.status = "start";
            PayEvent respEvent = buildEvent(appId, payType, prepayId, traceId);
            respEvent.partnerId = record != null ? record.partnerId : null;
            respEvent.eventName = "pay_resp";
            respEvent.step = "resp_received";
            respEvent.errCode = errCode;
            // errCode 0 maps to success, -2 to a cancel with code user_cancel, and any other value
            // to a fail with resp_fail and callback_rejected.
            if (errCode == 0) {
                respEvent.status = "success";
                respEvent.result = "success";
            } else if (errCode == -2) {
                respEvent.status = "cancel";
                respEvent.result = "cancel";
                respEvent.code = "user_cancel";
            } else {
                respEvent.status = "fail";
                respEvent.result = "fail";
                respEvent.code = "resp_fail";
                respEvent.reason = "callback_rejected";
            }
            // Cost is end-to-end from the saved wall-clock start, e.g. start 1000 and response
            // timestamp 4500 give costMs 3500 with costType e2e. A zero start, or a negative
            // difference after the clock moves back, leaves cost unset.
            if (startTime > 0L) {
                long cost = respEvent.timestamp - startTime;
                if (cost >= 0L) {
                    respEvent.costMs = cost;
                    respEvent.costType = "e2e";
                }
            }
            if (errStr != null && errStr.length() > 0) {
                JSONObject extra = new JSONObject();
                // Keeps at most the first 128 characters, e.g. a 300-character errStr is sent as
                // its first 128.
                extra.putOpt("err_str", errStr.length() > 128 ? errStr.substring(0, 128) : errStr);
                respEvent.extra = extra;
            }
            List<PayEvent> batch = new ArrayList<PayEvent>(2);
            batch.add(startEvent);
            batch.add(respEvent);
            // Both events are buffered rather than sent as final; flushSink then asks the sink to
            // send its buffer.
            emit(batch, false);
            flushSink();
        } catch (Throwable ex) {
            Log.w(TAG, "buildAndEmitPayResp ex: " + ex.getMessage());
        }
    }

    /**
     * Emits one pay_launch event for an intermediate step, with any status other than fail or
     * degrade reported as info. It does nothing without a state on this thread and leaves the
     * state in place.
     */
    public static void onStep(String step, String status, JSONObject extra) {
        try {
            PayState s = currentState.get();
            if (s == null) return;
            PayEvent e = newEvent(s);
            e.eventName = "pay_launch";
            e.step = step;
            e.status = toStatus(status);
            if (extra != null) e.extra = extra;
            emitLaunchEvent(s, e);
        } catch (Throwable ex) {
            Log.w(TAG, "onStep ex: " + ex.getMessage());
        }
    }

    /** step 通过: 以 status=info 上报. */
    public static void onPass(String step) {
        onStep(step, "pass", null);
    }

    /**
     * 拉起过程失败: 带 code/reason 上报. 上报后清除本地上下文与支付记录.
     */
    public static void reportLaunchFail(Context context, String step, String detail, String errCode, String errReason) {
        reportLaunch(context, step, detail, errCode, errReason, true);
    }

    /**
     * Shared failure path that sets launch cost from startElapsed and flushes. It deletes the
     * saved record only when clearRecord is set and prepayId is non-empty. The finally block drops
     * the thread state even if reporting threw; reportLaunchError passes a null context with
     * clearRecord false.
     */
    private static void reportLaunch(Context context, String step, String detail,
            String errCode, String errReason, boolean clearRecord) {
        try {
            PayState s = currentState.get();
            if (s == null) return;
            PayEvent e = newEvent(s);
            e.eventName = "pay_launch";
            e.step = step;
            e.status = "fail";
            e.detail = detail;
            e.code = errCode;
            e.reason = errReason;
            e.costMs = elapsedMs(s);
            e.costType = "launch";
            emitLaunchEvent(s, e);
            flushSink();
            if (clearRecord && s.prepayId != null && s.prepayId.length() > 0) {
                PayRecords.remove(context, s.prepayId, s.traceId);
            }
        } catch (Throwable ex) {
            Log.w(TAG, "onLaunchFail ex: " + ex.getMessage());
        } finally {
            currentState.remove();
        }
    }

    /** 拉起成功: status=success, costType=launch. */
    public static void onLaunchSuccess(String step, String detail) {
        // Ends the attempt with success and launch cost, like reportLaunch, but never removes the
        // saved record.
        try {
            PayState s = currentState.get();
            if (s == null) return;
            PayEvent e = newEvent(s);
            e.eventName = "pay_launch";
            e.step = step;
            e.status = "success";
            e.detail = detail;
            e.costMs = elapsedMs(s);
            e.costType = "launch";
            emitLaunchEvent(s, e);
            flushSink();
        } catch (Throwable ex) {
            Log.w(TAG, "onLaunchSuccess ex: " + ex.getMessage());
        } finally {
            currentState.remove();
        }
    }

    /**
     * 拉起失败上报, 不清除本地支付记录.
     */
    public static void reportLaunchError(String step, String errCode, String errReason) {
        reportLaunch(null, step, null, errCode, errReason, false);
    }

    public static void clear() {
        // Drops this thread's state without reporting anything.
        currentState.remove();
    }

    /**
     * Saves traceId, wall-clock start and partnerId under prepayId, matching the Record fields
     * that buildAndEmitPayResp reads. It needs a prior onSendReq on the same thread, keeps the
     * state, and flushes buffered events.
     */
    public static void beforePayLaunch(Context context) {
        try {
            PayState s = currentState.get();
            if (s == null) return;
            if (s.prepayId != null && s.prepayId.length() > 0) {
                PayRecords.save(context, s.prepayId, s.traceId, s.startTime, s.partnerId);
            }
            flushSink();
        } catch (Throwable ex) {
            Log.w(TAG, "onBeforePayLaunch ex: " + ex.getMessage());
        }
    }

    /**
     * Returns silently when the sink is missing or the list is empty; sink exceptions are logged,
     * not rethrown.
     */
    static void emit(List<PayEvent> events, boolean isFinal) {
        PayReportSink s = getSink();
        if (s == null || events.isEmpty()) return;
        try {
            s.report(events, isFinal);
        } catch (Throwable ex) {
            Log.w(TAG, "emit ex: " + ex.getMessage());
        }
    }

    static void flushSink() {
        PayReportSink s = getSink();
        if (s == null) return;
        try {
            s.flush();
        } catch (Throwable ex) {
            Log.w(TAG, "flush ex: " + ex.getMessage());
        }
    }

    /**
     * The volatile read outside the lock skips locking once the sink exists, and the second check
     * inside the lock stops two threads from each creating a PayReporter.
     */
    private static PayReportSink getSink() {
        if (!enabled) return null;
        PayReportSink s = sink;
        if (s == null) {
            synchronized (sinkLock) {
                if (sink == null) {
                    sink = new PayReporter();
                }
                s = sink;
            }
        }
        return s;
    }

    /**
     * Puts a pay_launch start event before the first launch event of a state, e.g. onPass then
     * onLaunchSuccess sends [start, step] and then [success]. A new onSendReq makes a new
     * PayState, so the start event appears again.
     */
    private static void emitLaunchEvent(PayState s, PayEvent launchEvent) {
        List<PayEvent> batch = new ArrayList<PayEvent>(2);
        if (!s.launchStarted) {
            s.launchStarted = true;
            PayEvent start = newEvent(s);
            start.eventName = "pay_launch";
            start.step = "start";
            start.status = "start";
            batch.add(start);
        }
        batch.add(launchEvent);
        emit(batch, false);
    }

    private static String toStatus(String status) {
        if ("fail".equals(status)) return "fail";
        if ("degrade".equals(status)) return "degrade";
        return "info";
    }

    private static void cacheAppVersion(Context context) {
        // Looks up the version name of a fixed package only once. A failed lookup caches an empty
        // string and is never retried, while a null context leaves it unset for a later call.
        if (appVersion != null || context == null) return;
        String v = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo("com.tencent.mm", 0);
                if (pi != null && pi.versionName != null) {
                    v = pi.versionName;
                }
            }
        } catch (Throwable ignored) {
        }
        appVersion = v;
    }

    /**
     * Caches a fixed version string on first use.
     */
    private static String getSdkVersion() {
        String v = sdkVersion;
        if (v == null) {
            v = "android 6.8.40";
            sdkVersion = v;
        }
        return v;
    }

    private static String getOsVersion() {
        // Caches Build.VERSION.RELEASE on first use, or an empty string if it cannot be read.
        String v = osVersion;
        if (v == null) {
            v = "";
            try { v = Build.VERSION.RELEASE; } catch (Throwable ignored) { }
            osVersion = v;
        }
        return v;
    }

    private static volatile String osVersion;
    private static volatile int sdkInt;

    private static int getSdkInt() {
        // 0 means not read yet; a failed read is cached as -1 so it is not retried.
        int i = sdkInt;
        if (i == 0) {
            try { i = Build.VERSION.SDK_INT; } catch (Throwable ignored) { i = -1; }
            sdkInt = i;
        }
        return i;
    }
}
