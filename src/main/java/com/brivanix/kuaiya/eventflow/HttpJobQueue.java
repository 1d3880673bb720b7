/*
 * Stores outgoing HTTP jobs in a SQLite table and tries to send each one right after storing it.
 * saveJob hands work to a background executor, where insertJob stamps the body, writes an encoded
 * row and calls sendJob. sendJob posts through Volley and waits for the status, then deletes the
 * row on success or records the failure time and a lowered count. Methods that touch the database
 * synchronize on the instance, and insertJob holds that lock for the whole send.
 */
package com.brivanix.kuaiya.eventflow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;
import android.text.TextUtils;

import com.android.volley.ServerError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.brivanix.kuaiya.remote.api.ApiUrls;
import com.brivanix.kuaiya.remote.api.BytePostRequest;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.RequestQueues;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.log.Logger;
import com.brivanix.library.util.DataCodec;
import com.brivanix.library.util.Md5Util;
import com.brivanix.library.util.NetworkUtil;
import com.brivanix.library.util.SafeJsonObject;
import com.brivanix.library.util.TimeUtils;
import com.brivanix.library.util.ZipUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpJobQueue {

    private static HttpJobQueue instance;
    private JobDbHelper dbHelper;
    public static final JobThreadFactory threadFactory = new JobThreadFactory();
    private ExecutorService executor = null;
    /**
     * Counts usbusage app-action reports since this instance was created.
     */
    private int usageCount = 0;
    /**
     * Incremented once per job the executor runs and read by insertJob to trim on each 100th.
     */
    private int savedCount = 0;
    private long lastTrimTime = 0;

    private HttpJobQueue(Context context) {
        dbHelper = new JobDbHelper(context);
        // With an unbounded queue, ThreadPoolExecutor never grows past its core size, so one
        // thread runs the jobs in submission order.
        executor = new ThreadPoolExecutor(1, 2, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    /**
     * Synchronized so only one instance is built; AppContext.context must be set before the first
     * call.
     */
    public synchronized static HttpJobQueue getInstance() {
        if (instance == null) {
            instance = new HttpJobQueue(AppContext.context);
        }
        return instance;
    }

    /**
     * Mode 0 gives every call a unique key, so repeated jobs for the same uri are all kept.
     */
    public void submit(JobRequest jobRequest) {
        saveJob(0, jobRequest);
    }

    /**
     * Any non-zero insertMode keys the row by uri hash alone and replaces an earlier row with that
     * key. Exceptions from storing or sending are logged, not thrown.
     */
    public void saveJob(final int insertMode, final JobRequest jobRequest) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Counted under the instance lock, which insertJob also holds when it reads the
                // count.
                synchronized (HttpJobQueue.this) {
                    savedCount++;
                }
                try {
                    insertJob(insertMode, jobRequest);
                } catch (Exception e) {
                    Logger.logWarnWithException("HttpJob","saveJob error:", e);
                }
            }
        });
    }

    /**
     * Errors are ignored, so a failed delete leaves the row in place.
     */
    private synchronized void deleteJob(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("job", "_id=?", new String[] {
                String.valueOf(id)
            });
        } catch (Exception e) {
        }
    }

    /**
     * Writes retryCount - 1 and the current time; a new job has retryCount 10, so a first failure
     * stores 9. The in-memory retryCount stays unchanged.
     */
    private synchronized void updateRetryCount(long id, int retryCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("count", retryCount - 1);
        try {
            db.update("job", values, "_id=?", new String[] {
                String.valueOf(id)
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns the _id of the first row with this key, or -1 when none matches or the query fails.
     */
    private synchronized long findJobId(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.query("job", new String[]{"_id"}, "key=?", new String[]{key}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {

        }
        return -1;
    }

    private synchronized void insertJob(int mode, JobRequest jobRequest) {
        // Only actions 0 and 2 are stored; other actions and a null uri return silently and are
        // never sent.
        if (jobRequest.action == 0 || jobRequest.action == 2) {
            if (jobRequest.uri == null) {
                return;
            }
            jobRequest.retryCount = 10;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("mode", jobRequest.mode);
            try {
                // Adds the version code and generation time to the body, and sendJob reads them
                // back for headers. A body that is not a JSON object is kept as is, and those
                // headers are then empty strings.
                JSONObject j = new JSONObject(jobRequest.body);
                j.put("vcode", String.valueOf(NetworkHelper.getVersionCode(AppContext.context)));
                j.put("gent", String.valueOf(System.currentTimeMillis()));
                jobRequest.body = j.toString();
            } catch (JSONException e) {
            }
            // The row holds the encoded JSON of the whole request, including the stamped body.
            values.put("job", DataCodec.encode(jobRequest.toString()));
            values.put("count", jobRequest.retryCount);
            String key;
            // A mode 0 key is md5 plus the current millis, unique per call; other modes use md5
            // alone and first delete any earlier row with that key, keeping one such row per uri.
            if (mode == 0) {
                key = Md5Util.md5(jobRequest.uri) + System.currentTimeMillis();
            } else {
                key = Md5Util.md5(jobRequest.uri);
                long id = findJobId(key);
                if (id >= 0) {
                    deleteJob(id);
                }
            }
            values.put("key", key);
            jobRequest.rowId = db.insert("job", null, values);
            // Sends while still holding the lock, so other synchronized methods wait for the
            // network call, up to about 30 s.
            sendJob(jobRequest);
            // Trims on every 100th saved job, counted when the executor starts running it.
            if (savedCount % 100 == 0) {
                trimJobs();
            }
        }
    }
    
    /**
     * Caps the table at 1500 rows: with 1620 rows, the first 120 returned by the unordered query
     * are deleted. Errors are ignored.
     */
    private synchronized void trimJobs() {
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            c = db.query("job", new String[] {
                    "_id"
            }, null, null, null, null, null);
            if (c == null) {
                return;
            }
            int size = c.getCount();
            if (size > 500 && !TimeUtils.isSameDay(lastTrimTime, System.currentTimeMillis())) {
                lastTrimTime = System.currentTimeMillis();
            }
            if (size < 1500) {
                return;
            }
            int index = c.getColumnIndex("_id");
            int count = size - 1500;
            while (c.moveToNext()) {
                // Post-decrement: with count 2, two rows are deleted and the third pass breaks.
                if (count-- > 0) {
                    db.delete("job", "_id = ?", new String[] {String.valueOf(c.getLong(index))});
                } else {
                    break;
                }
            }

        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e2) {
            }
        }
    }
    
    /**
     * A skipped send leaves the row and its count unchanged; mode 0 jobs are only sent over Wi-Fi.
     */
    private void sendJob(JobRequest jobRequest) {
        if (jobRequest == null || jobRequest.uri == null) {
            return;
        }
        if (!NetworkHelper.isConnected(AppContext.context)) {
            return;
        }
        if (jobRequest.mode == 0 && !NetworkUtil.isWifiConnected()) {
            return;
        }
        int status = 404;
        try {
            String vcode = "";
            String gent = "";
            boolean stop = false;
            // limit 10 count per session
            boolean isAppAction = ("/v3/appaction".equals(jobRequest.uri));
            try {
                JSONObject j = new JSONObject(jobRequest.body);
                String type = j.optString("pkg");
                if (isAppAction && "com.android.system.op.usbusage".equals(type)) {
                    usageCount++;
                    if (usageCount > 10) {
                        stop = true;
                    }
                }

                vcode = j.optString("vcode");
                gent = j.optString("gent");
            } catch (Exception e) {
            }
            // The 11th and later usbusage app actions are not posted but reported as 200, so their
            // rows are deleted.
            if (stop) {
                status = HttpURLConnection.HTTP_OK;
            } else {
                // Action 2 sends the raw body bytes with PUT; action 0 goes through postJson,
                // which compresses the JSON.
                status = (jobRequest.action == 2) ? postBytes(jobRequest.uri, jobRequest.body.getBytes(),
                        jobRequest.xnetToken, vcode, gent) : postJson(
                                jobRequest.uri, jobRequest.body, jobRequest.xnetToken, vcode, gent);
            }

        } catch (IOException e) {
            // An IOException counts as 404 and an ExecutionException uses the ServerError's
            // response status, else 413; each of these keeps the row unless mapped to success
            // below.
            status = 404;
        } catch (ExecutionException e1) {
            Throwable cause = e1.getCause();
            if (cause != null && cause instanceof ServerError) {
                ServerError se = (ServerError) cause;
                status = se.networkResponse != null ? se.networkResponse.statusCode : 413;
            } else {
                status = 413;
            }
        } catch (Exception e1) {
            status = 413;
        }

        // 2xx and 400 both count as delivered: 204 or 400 delete the row, while 500 or a 413 from
        // a timeout update its count.
        if (status >= 200 && status < 300 || status == 400) {
            status = 200;
        }

        if (status == 200) {
            deleteJob(jobRequest.rowId);
        } else {
            updateRetryCount(jobRequest.rowId, jobRequest.retryCount);
        }
    }

    /**
     * Blocks up to 30 s on the future; a timeout or interruption reaches sendJob's generic catch
     * and becomes 413. The Integer the request delivers is used as the HTTP status.
     */
    private int postBytes(String uri, byte bytes[], String xnetToken, String vcode, String gent)
            throws InterruptedException, ExecutionException, TimeoutException {
        String url = buildUrl(uri);
        RequestQueue queue = RequestQueues.get(AppContext.context);
        RequestFuture<Integer> future = RequestFuture.newFuture();
        BytePostRequest request = new BytePostRequest(Request.Method.PUT,
                url, bytes, future, future);
        HashMap<String, String> map = NetworkHelper.getRequestHeaders(AppContext.context);
        // vcode and gent come from the stamped body; NT is sent only with a non-empty token.
        map.put("X-VC2", vcode);
        map.put("X-GEN", gent);
        if (!TextUtils.isEmpty(xnetToken)) {
            map.put("NT", xnetToken);
        }
        request.setHeaders(map);
        queue.add(request);
        Integer res = future.get(30, TimeUnit.SECONDS);
        return res.intValue();
    }

    /**
     * Adds productId and rstime to the JSON, then compresses its bytes with ZipUtil before
     * posting.
     */
    private int postJson(String uri, String json, String xnetToken, String vcode, String gent)
            throws Exception {
        JSONObject j = null;
        try {
            j = new SafeJsonObject(json);
            j.put("productId", 50000);
            j.put("rstime", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.logError("gq","http post Zip error: " + e);
        }
        return postBytesDefault(uri, ZipUtil.compress(j.toString().getBytes()), xnetToken, vcode, gent);
    }
    
    /**
     * Same as postBytes, except the request is built without an explicit method.
     */
    private int postBytesDefault(String uri, byte bytes[], String xnetToken, String vcode, String gent)
            throws Exception {
        String url = buildUrl(uri);
        RequestQueue queue = RequestQueues.get(AppContext.context);
        RequestFuture<Integer> future = RequestFuture.newFuture();
        BytePostRequest request = new BytePostRequest(url, bytes, future, future);
        HashMap<String, String> map = NetworkHelper.getRequestHeaders(AppContext.context);
        map.put("X-VC2", vcode);
        map.put("X-GEN", gent);
        if (!TextUtils.isEmpty(xnetToken)) {
            map.put("NT", xnetToken);
        }
        request.setHeaders(map);
        queue.add(request);
        Integer res = future.get(30, TimeUnit.SECONDS);
        return res.intValue();
    }

    private String buildUrl(String uri) {
        return ApiUrls.buildUrl(uri);
    }

    /**
     * Schema version 2; onUpgrade drops the table, so stored jobs are lost on an upgrade.
     */
    private class JobDbHelper extends SQLiteOpenHelper {

        public JobDbHelper(Context context) {
            super(context, "job.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // count holds the remaining tries, time the last failed send (null until then, since
            // insertJob does not set it), key the dedupe key and job the encoded request.
            db.execSQL("create table job (_id integer primary key autoincrement, count integer, " +
                    "mode integer, time integer, key text, job blob)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists job");
            db.execSQL("create table job (_id integer primary key autoincrement, count integer, " +
                    "mode integer, time integer, key text, job blob)");
        }
    }

    public static class JobThreadFactory implements ThreadFactory {

        /**
         * Numbers the threads HttpJob-1, HttpJob-2 and so on.
         */
        AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "HttpJob-" + threadCount.getAndIncrement()) {
                @Override
                public void run() {
                    // setThreadPriority affects the calling thread, so it is set here, inside the
                    // new thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
        }
    }

    /**
     * Closes the database and stops the executor if this instance is ever collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        } catch (Exception e) {
        }
    }

}
