/*
 * Runs keyed background tasks whose results reach the current activity even across configuration
 * changes. Each activity class gets one retained headless fragment, found by tag, that owns a map
 * of running tasks and a map of stored objects. executeTask joins a running task with the same id
 * by swapping in new callbacks, while executeNewTask cancels it and starts over. A task removes
 * itself from the map when it finishes or is cancelled, and the fragment cancels everything when
 * it is truly destroyed.
 */
package com.torvito.sdk.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorker {


    private static final String TORVITO_POST_FIX = "_torvito";
    /**
     * Fixed at 8 rather than measured, giving 9 core threads and at most 17 threads.
     */
    private static final int CPU_COUNT = 8;
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Idle threads beyond the core ones exit after 1 second.
     */
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
        }
    };

    /**
     * The executor adds threads beyond the 9 core ones only once this queue is full. With 17
     * threads busy and 128 tasks queued, a further task is rejected with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);
    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);


    private HeadlessFragment mFragment;

    public BackgroundWorker(FragmentActivity activity) {
        HeadlessFragment fragment;
        // The tag is the activity class name plus a suffix, so a recreated activity of the same
        // class finds the retained fragment and its tasks.
        String tag = activity.getClass().getName() + TORVITO_POST_FIX;
        FragmentManager fm = activity.getSupportFragmentManager();
        fragment = (HeadlessFragment) fm.findFragmentByTag(tag);

        // Nothing is added to a finishing activity; mFragment is then null, and each call below
        // then does nothing.
        if (fragment == null && !activity.isFinishing()) {
            fragment = new HeadlessFragment();
            try {
                fm.beginTransaction().add(fragment, tag).commit();
            } catch (IllegalStateException e) {
                // just ignore
            }
        }
        mFragment = fragment;
    }

    public void executeTask(String id, Bundle args, Callbacks callbacks) {
        if (mFragment != null) {
            mFragment.executeTask(id, args, callbacks);
        }
    }

    public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
        if (mFragment != null) {
            mFragment.executeNewTask(id, args, callbacks);
        }
    }

    public void put(String key, Object object) {
        if (mFragment != null) {
            mFragment.put(key, object);
        }
    }

    public void remove(String key) {
        if (mFragment != null) {
            mFragment.remove(key);
        }
    }

    public Object get(String key) {
        if (mFragment != null) {
            return mFragment.get(key);
        } else {
            return null;
        }
    }

    public static class BackgroundTask extends AsyncTask<Void, Void, Result> {
        private HeadlessFragment mFragment;
        private String mId;
        private Bundle mArgs;
        private Callbacks mCallbacks;

        public BackgroundTask(HeadlessFragment fragment,
                              String id, Bundle args, Callbacks callbacks) {
            mFragment = fragment;
            mId = id;
            mArgs = args;
            mCallbacks = callbacks;
        }

        @Override
        protected Result doInBackground(Void... params) {
            // Runs on a pool thread with whatever args and callbacks are set when it starts.
            return mCallbacks.executeTaskInBackground(mId, mArgs);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the main thread and delivers to the callbacks current now, which update may
            // have replaced since the task started.
            if (mCallbacks != null) {
                mCallbacks.onBackgroundTaskCompleted(mId, result);
            }
            release();
        }

        @Override
        protected void onCancelled() {
            // Cancelled tasks skip onPostExecute, so they release here.
            release();
        }

        /**
         * Lets a recreated caller take over a running task. The new callbacks receive the result,
         * while new args matter only if doInBackground has not yet read them.
         */
        public void update(Bundle args, Callbacks callbacks) {
            mArgs = args;
            mCallbacks = callbacks;
        }

        private void release() {
            // Frees the id so the next executeTask starts a fresh task, unless a newer task
            // (executeNewTask) already holds it.
            if (mFragment.mTasks.get(mId) == this) {
                mFragment.taskCompleted(mId);
            }
            mFragment = null;
            mCallbacks = null;
        }
    }

    public static class HeadlessFragment extends Fragment {

        private Map<String, BackgroundTask> mTasks = new HashMap<>();
        private Map<String, Object> mObjects = new HashMap<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained so the task and object maps survive activity recreation.
            setRetainInstance(true);
        }

        /**
         * Runs only when the fragment is really destroyed; running tasks are cancelled with
         * interruption and both maps are emptied.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            for (Map.Entry<String, BackgroundTask> entry : mTasks.entrySet()) {
                entry.getValue().cancel(true);
            }
            mTasks.clear();
            mObjects.clear();
        }

        /**
         * In-memory store kept across recreation; it is not saved to a Bundle, so it does not
         * outlive the process.
         */
        public void put(String key, Object object) {
            mObjects.put(key, object);
        }

        public void remove(String key) {
            mObjects.remove(key);
        }

        public Object get(String key) {
            return mObjects.get(key);
        }

        /**
         * Example: calling executeTask with id load twice before the first run ends starts one
         * background run, whose result goes to the second callbacks. Above API 10, tasks run on
         * the shared pool rather than AsyncTask's default executor.
         */
        public void executeTask(String id, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.get(id);
            if (task != null) {
                task.update(args, callbacks);
            } else {
                task = new BackgroundTask(this, id, args, callbacks);
                mTasks.put(id, task);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }

        public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
            // Removing first means the old task's release finds no entry, or the new task's entry,
            // and leaves the new task mapped.
            BackgroundTask task = mTasks.remove(id);
            if (task != null) {
                task.cancel(true);
            }
            executeTask(id, args, callbacks);
        }

        public void taskCompleted(String id) {
            mTasks.remove(id);
        }
    }

    /**
     * executeTaskInBackground runs on a pool thread; onBackgroundTaskCompleted runs on the main
     * thread, and only for tasks that were not cancelled.
     */
    public interface Callbacks {
        Result executeTaskInBackground(String taskId, Bundle args);

        void onBackgroundTaskCompleted(String taskId, Result result);
    }
}
