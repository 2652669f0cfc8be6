/*
 * One shared instance runs a Timer that, every 10 seconds, starts CommunicateService with a state
 * query, for at most six ticks, and then stops itself. QUERY_STATUS_END works as a gate: a tick
 * sends a request only while it is true and then closes it. Ticks therefore send nothing until
 * something sets it back to true. Setting INTERRUPT_TIMER ends the run at the next tick. stopTimer
 * clears the singleton, so the next getInstance builds a fresh one with its count at zero.
 */
package cn.com.zenvania.cmat.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.zenvania.cmat.service.CommunicateService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时向服务器请求业务是否开通状态或者已发送是否注册状态
 */

public class QueryStatusTimer {
    public static final String QUERY_STATE_REGISTER = "0";
    public static final String QUERY_STATE_BUSINESS = "1";
    public static final String QUERY_STATE_TYPE = "query_state_type";
    private static final int MAX_QUERY_TIMERS = 6; // 最多查询6次
    private Timer timer;
    private static final int PERIOD = 1000 * 10; // 10s
    private static QueryStatusTimer instance = null;
    private int queryCount;
    private Context context;
    private String queryType = "-1";
    public static boolean QUERY_STATUS_END = false;
    public static boolean INTERRUPT_TIMER = false;

    /**
     * Opens the gate and clears the interrupt flag, so the first tick after startTimer sends a
     * request straight away.
     */
    private QueryStatusTimer(Context context, String type) {
        this.context = context;
        QUERY_STATUS_END = true;
        INTERRUPT_TIMER = false;
        queryType = type;
    }

    /**
     * If an instance already exists, the context and type passed here are ignored and the earlier
     * ones are kept.
     */
    public static QueryStatusTimer getInstance(Context context, String type) {
        if (instance == null) {
            instance = new QueryStatusTimer(context, type);
        }
        return instance;
    }

    public void startTimer() {
        timer = new Timer();
        // A delay of 0 runs the first tick immediately, then every PERIOD milliseconds.
        timer.schedule(new StateQueryTask(context), 0, PERIOD);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
        instance = null;
    }

    class StateQueryTask extends TimerTask {
        Context context;

        public StateQueryTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // queryCount rises on every tick, even while the gate is closed. Example: ticks at 0,
            // 10, ..., 50 s use up the six counts, and the tick at 60 s calls stopTimer.
            if ((queryCount != MAX_QUERY_TIMERS) && !INTERRUPT_TIMER) {
                queryCount++;
                CLog.i("QUERY", "" + queryCount);
                CLog.i("QUERY", "QUERY_STATUS_END" + QUERY_STATUS_END);
                if (QUERY_STATUS_END) {
                    CLog.i("QUERY", "QUERY_STATUS_END" + QUERY_STATUS_END);
                    QUERY_STATUS_END = false;
                    Intent service = new Intent();
                    service.setClass(context, CommunicateService.class);
                    Bundle data = new Bundle();
                    data.putString("Bussiness-Type", QUERY_STATE_BUSINESS);
                    data.putString(QUERY_STATE_TYPE, queryType);
                    data.putString("Operation-Type",
                            "1");
                    service.putExtras(data);
                    service.setAction("stateQuery_action");
                    service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startService(service);
                }
            } else {
                stopTimer();
            }
        }

    }
}
