/*
 * Keeps a background thread polling for messages through DmMessageApi, spacing polls by how
 * recently the app was in the foreground, how polls have been failing and whether the last one
 * found anything. onStartCommand creates the MessageWorker on the first start and later forwards
 * background, network and token signals to it. Each pass hands the poll to a single-thread
 * executor and waits on its Future with a timeout, then sleeps on the worker's monitor, which the
 * signal methods notify to cut the sleep short. The token and last foreground time live in the
 * "immsg" preferences.
 */
package com.brivanix.kuaiya.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.msg.DmMessageApi;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DmMessageService extends Service {

    /**
     * True from the first start until the worker loop ends; while false, the next start command
     * creates a new worker, and network and token signals are ignored.
     */
    private boolean running = false;
    private long nextDelayMillis = 0;
    private long failCount = 0;

    private static long MINUTE_MILLIS = 60 * 1000;
    private static long BACKOFF_1_MIN = MINUTE_MILLIS * 1;
    private static long BACKOFF_2_MIN = MINUTE_MILLIS * 2;
    private static long BACKOFF_3_MIN = MINUTE_MILLIS * 3;
    private static long BACKOFF_5_MIN = MINUTE_MILLIS * 5;
    private static long BACKOFF_10_MIN = MINUTE_MILLIS * 10;
    private static long BACKOFF_30_MIN = MINUTE_MILLIS * 30;
    private static long BACKOFF_60_MIN = MINUTE_MILLIS * 60;

    private MessageWorker worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (worker != null) {
            worker.active = false;
            worker.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppSettings.getInstance().putBoolean("dmmsg_enonline", true);
        if (intent.hasExtra("background")) {
            boolean background = intent.getBooleanExtra("background", false);
            if (worker != null) {
                worker.onBackgroundChanged(background);
            }
        }
        if (intent.hasExtra("networkAvailable")) {
            boolean networkAvailable = intent.getBooleanExtra("networkAvailable", false);
            if (worker != null && running) {
                if (networkAvailable) {
                    worker.wakeUp();
                }
            }
        }
        if (intent.hasExtra("tokenChanged")) {
            boolean tokenChanged = intent.getBooleanExtra("tokenChanged", false);
            if (worker != null && running) {
                if (tokenChanged) {
                    worker.onTokenChanged();
                }
            }
        }
        if (!running) {
            running = true;
            worker = new MessageWorker();
            worker.start();
        }
        return START_REDELIVER_INTENT;
    }

    private class MessageWorker extends Thread {
        private boolean active = true;
        private String token;
        private DmMessageApi api;
        /**
         * Consecutive failed polls, reset whenever a submitted poll completes; it sets the delay
         * floors near the end of each pass.
         */
        private long failures = 0;

        private long lastForegroundTime = 0;
        /**
         * True when the previous poll returned new messages, which marks the next poll as forced.
         */
        private boolean lastSyncOk;
        private boolean forceSync = false;
        private boolean tokenChanged = false;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * True only while the loop sits in wait(), so the signal methods notify only then.
         */
        private boolean waiting = false;
        private Future<Boolean> pendingRequest;

        @Override
        public void run() {
            setName("msgWorker");
            running = true;
            SharedPreferences preferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
            // Without a stored token, waits 5 s, asks DmMessageApi to sign in and reads again; if
            // still empty the thread ends with running cleared.
            if (TextUtils.isEmpty(preferences.getString("token", null))) {
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DmMessageApi.ensureSignedIn();
            }
            if (TextUtils.isEmpty(preferences.getString("token", null))) {
                running = false;
                return;
            }
            // Stored by onBackgroundChanged; 0 when never stored, which makes the time since
            // foreground huge and puts each pass on the 60 minute delay.
            lastForegroundTime = preferences.getLong("lastForeground", 0);
            Logger.logInfo("msg", "MsgWorkThread lastForegroundTime:" + new Date(lastForegroundTime));
            api = new DmMessageApi();
            long lastSyncTime = 0;
            boolean firstSync = true;
            while (active) {
                boolean hasNew = false;
                if (NetworkHelper.isConnected(getApplicationContext())) {
                    token = preferences.getString("token", null);
                    // A poll is forced on the first pass, after a poll that found messages, when
                    // MessageUtils.hasNoSession returns false, or when the app was in the
                    // foreground within the last 30 minutes.
                    forceSync = firstSync || lastSyncOk || !MessageUtils.hasNoSession(getApplicationContext()) || (lastForegroundTime != 0 && (System.currentTimeMillis() - lastForegroundTime) < 30 * 60 * 1000);
                    lastSyncOk = false;
                    pendingRequest = submitSync(forceSync, token);
                    try {
                        if (pendingRequest != null)
                            hasNew = pendingRequest.get(forceSync ? 4 * 60 + 25 : 55, TimeUnit.SECONDS);
                        lastSyncOk = hasNew;
                        // A null Future means nothing was submitted, so hasNew stays false and
                        // failures is not reset.
                        if (pendingRequest != null)
                            failures = 0;
                        // After a completed poll, a forced one asks for no delay and an unforced
                        // one for 1 minute, with failCount reset on new messages and raised
                        // otherwise.
                        if (forceSync) {
                            nextDelayMillis = 0;
                        } else {
                            if (hasNew) {
                                failCount = 0;
                                nextDelayMillis = BACKOFF_1_MIN;
                            } else {
                                failCount++;
                                nextDelayMillis = BACKOFF_1_MIN;
                            }
                        }
                    } catch (InterruptedException e) {
                        // For a forced poll an interrupted or timed-out wait is not a failure and
                        // asks for an immediate pass; for an unforced one it counts and leaves the
                        // previous delay. The timed-out task is not cancelled, so the next poll
                        // queues behind it.
                        if (forceSync) {
                            failures = 0;
                            nextDelayMillis = 0;
                        } else {
                            failures++;
                        }
                    } catch (TimeoutException e) {
                        if (forceSync) {
                            failures = 0;
                            nextDelayMillis = 0;
                        } else {
                            failures++;
                        }
                    } catch (ExecutionException ee) {
                        // Only network errors and server errors other than 401 count as failures;
                        // other causes change neither counter.
                        Throwable cause = ee.getCause();
                        if (cause != null) {
                            if (cause instanceof ConnectException || cause instanceof UnknownHostException || cause instanceof SocketException) {
                                failures++;
                            }
                            if (cause instanceof DmMessageApi.ServerException) {
                                DmMessageApi.ServerException serverException = (DmMessageApi.ServerException) cause;
                                // A 401 clears the stored token and signs in again, so the next
                                // pass reads the new token at the top of the loop.
                                if (serverException.code == 401) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("token", null);// 清除token
                                    editor.apply();
                                    DmMessageApi.ensureSignedIn();
                                } else {
                                    failures++;
                                }
                            }
                        }
                    } catch (Exception ee) {
                        failures++;
                    }
                    forceSync = false;
                    firstSync = false;
                } else {
                    // Offline passes wait at least 1 minute unless a delay is already set.
                    if (nextDelayMillis == 0) {
                        nextDelayMillis = BACKOFF_1_MIN;
                    }
                    failCount++;
                }
                // This ladder replaces whatever delay was chosen above, the zero of a forced poll
                // included: e.g. 45 minutes since foreground gives 3 minutes, 5 hours gives 60;
                // under 10 minutes the earlier value stands.
                long dura_fore = System.currentTimeMillis() - lastForegroundTime;
                if (dura_fore >= 4 * 3600 * 1000) {
                    nextDelayMillis = BACKOFF_60_MIN;
                } else if (dura_fore >= 3 * 3600 * 1000) {
                    nextDelayMillis = BACKOFF_30_MIN;
                } else if (dura_fore >= 2 * 3600 * 1000) {
                    nextDelayMillis = BACKOFF_10_MIN;
                } else if (dura_fore >= 1 * 3600 * 1000) {
                    nextDelayMillis = BACKOFF_5_MIN;
                } else if (dura_fore >= 30 * 60 * 1000) {
                    nextDelayMillis = BACKOFF_3_MIN;
                } else if (dura_fore >= 10 * 60 * 1000) {
                    nextDelayMillis = BACKOFF_2_MIN;
                }
                // lastSyncTime is set at the end of each pass, so an immediate pass under 5 s
                // after the previous one waits 5 s; it is 0 on the first pass.
                if (nextDelayMillis == 0 && (System.currentTimeMillis() - lastSyncTime) < 5000) {
                    nextDelayMillis = 5000;
                }
                if (forceSync)
                    forceSync = firstSync || lastSyncOk || !MessageUtils.hasNoSession(getApplicationContext()) || (lastForegroundTime != 0 && (System.currentTimeMillis() - lastForegroundTime) < 30 * 60 * 1000);
                if (forceSync)
                    nextDelayMillis = 0;

                // Failure floors: 4 failures set 2 minutes when the delay is under 5, 5 to 9 set 5
                // minutes when under 10, over 20 set 30 minutes when under 30; 1 to 3 and 10 to 20
                // add nothing.
                if (failures > 3 && failures < 5 && nextDelayMillis < BACKOFF_5_MIN) {
                    nextDelayMillis = BACKOFF_2_MIN;
                } else if (failures >= 5 && failures < 10 && nextDelayMillis < BACKOFF_10_MIN) {
                    nextDelayMillis = BACKOFF_5_MIN;
                } else if (failures > 20 && nextDelayMillis < BACKOFF_30_MIN) {
                    nextDelayMillis = BACKOFF_30_MIN;
                }
                // A zero delay that survived, 5 to 15 s after the previous pass and with no new
                // messages, becomes 15 s; e.g. 8 s since the previous pass gives a 15 s wait.
                if (nextDelayMillis == 0 && (System.currentTimeMillis() - lastSyncTime) < 15000 && !hasNew) {
                    nextDelayMillis = 15000;
                }
                lastSyncTime = System.currentTimeMillis();
                if (nextDelayMillis > 0 && active) {
                    // The signal methods notify this same monitor; onDestroy's interrupt also ends
                    // the wait, and the loop then exits because active is false.
                    synchronized (this) {
                        try {
                            waiting = true;
                            wait(nextDelayMillis);
                        } catch (InterruptedException e) {
                        }
                        waiting = false;
                    }
                }
            }
            running = false;
            executor.shutdown();
        }

        private Future submitSync(final boolean force, final String snapshot) {
            // Replaces a shut-down executor so the submit is not rejected.
            if (executor != null && executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            try {
                pendingRequest = executor.submit(new Callable() {
                    // The token as of submission; the stop check compares it with the token field,
                    // which onTokenChanged overwrites.
                    private String capturedToken = snapshot;

                    @Override
                    public Object call() throws Exception {
                        return doSync();
                    }

                    public Boolean doSync() throws IOException, DmMessageApi.ServerException {
                        // stop polling once the token differs from the one this request started with
                        return api.pollMessages(force, new DmMessageApi.PollStopCheck() {
                            @Override
                            public boolean shouldStop() {
                                return !TextUtils.equals(token, capturedToken);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // no request is pending for this pass
                pendingRequest = null;
            }
            return pendingRequest;
        }

        public void onBackgroundChanged(boolean background) {
            // Coming to the foreground records the time in memory and in preferences, where a new
            // worker reads it at startup.
            if (!background) {
                lastForegroundTime = System.currentTimeMillis();
                SharedPreferences preferences = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("lastForeground", lastForegroundTime);
                editor.apply();
            }
            if (waiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        public void wakeUp() {
            if (waiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        public void onTokenChanged() {
            tokenChanged = true;
            Logger.logVerbose("msg", "tokenChanged:" + waiting + "," + pendingRequest + "," + running);
            // Reloading the token makes it differ from the one captured by an in-flight poll, so
            // that poll's stop check fires.
            token = AppContext.getContext().getSharedPreferences("immsg", Context.MODE_PRIVATE).getString("token", null);
            // Between passes a notify is enough; during a poll the Future is cancelled with an
            // interrupt, which makes the loop's get throw, and a fresh executor takes the next
            // submit.
            if (waiting) {
                synchronized (this) {
                    notify();
                }
            } else {
                if (pendingRequest != null) {
                    pendingRequest.cancel(true);
                    executor.shutdownNow();
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
    }

}
