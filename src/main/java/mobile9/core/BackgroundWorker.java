/*
 * Runs keyed background jobs that survive activity recreation by keeping them in a retained,
 * UI-less fragment shared by every instance of one activity class. Callers pass a key, a Bundle
 * and Callbacks. doInBackground runs on a shared thread pool, and onResult is delivered on the
 * main thread unless the task was cancelled. Starting a key that is already running only swaps its
 * arguments and callbacks, so a recreated activity reconnects to the running job. The fragment
 * also stores results by key through put, get and remove.
 */
package mobile9.core;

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
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);
		
		@Override
		public final Thread newThread(Runnable r) {
			return new Thread(r, "BackgroundWorker #" + counter.getAndIncrement());
		}
	};
	private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(128);
	/**
	 * The pool keeps 9 core threads and adds threads, up to 17, only once the 128-slot queue is
	 * full. Extra threads end after 1 second idle. Beyond that, the default policy rejects a
	 * submission with RejectedExecutionException.
	 */
	private static final Executor executor = new ThreadPoolExecutor(9, 17, 1, TimeUnit.SECONDS, taskQueue, threadFactory);

	private HeadlessFragment fragment;

	/**
	 * The fragment is tagged with the activity's class name, so a recreated activity finds the
	 * same retained fragment and its tasks.
	 */
	public BackgroundWorker(FragmentActivity activity) {
		String tag = activity.getClass().getName();
		FragmentManager fm = activity.getSupportFragmentManager();
		HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new HeadlessFragment();
			fm.beginTransaction().add(fragment, tag).commit();
		}
		this.fragment = fragment;
	}
	public final void execute(String key, Bundle arguments, Callbacks callbacks) {
		fragment.start(key, arguments, callbacks);
	}
	/**
	 * Cancels and removes any task under key before starting, so the new arguments and callbacks
	 * always get a fresh run instead of joining the old one.
	 */
	public final void executeReplacing(String key, Bundle arguments, Callbacks callbacks) {
		HeadlessFragment fragment = this.fragment;
		BackgroundTask task = fragment.tasks.remove(key);
		if (task != null) {
			task.cancel(true);
		}
		fragment.start(key, arguments, callbacks);
	}
	public final void put(String key, Object value) {
		fragment.results.put(key, value);
	}
	public final void remove(String key) {
		fragment.results.remove(key);
	}
	public final Object get(String key) {
		return fragment.results.get(key);
	}
	/**
	 * The task is removed before it is cancelled, so its later detach finds no entry or a newer
	 * task and leaves the map alone.
	 */
	public final void cancel(String key) {
		BackgroundTask task = fragment.tasks.remove(key);
		if (task != null) {
			task.cancel(true);
		}
	}
	/**
	 * The fragment that holds all the background work.
	 */
	public static class HeadlessFragment extends Fragment {
		// results
		Map<String, Object> results = new HashMap<>();
		// current tasks
		Map<String, BackgroundTask> tasks = new HashMap<>();
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps this fragment, its tasks and its results across
			// configuration changes of the host activity.
			this.setRetainInstance(true);
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			for (Map.Entry<String, BackgroundTask> entry : tasks.entrySet()) {
				entry.getValue().cancel(true);
			}
			tasks.clear();
			results.clear();
		}
		/**
		 * A task already under key keeps running and reports to the new callbacks. Its arguments
		 * are replaced, but doInBackground may already have read the old ones.
		 */
		public final void start(String key, Bundle arguments, Callbacks callbacks) {
			BackgroundTask task = tasks.get(key);
			if (task != null) {
				task.arguments = arguments;
				task.callbacks = callbacks;
			} else {
				task = new BackgroundTask(this, key, arguments, callbacks);
				tasks.put(key, task);
				// Above API 10, tasks go to the shared pool; older platforms use the default
				// AsyncTask executor.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					task.executeOnExecutor(executor);
				} else {
					task.execute();
				}
			}
		}
	}
	public static class BackgroundTask extends AsyncTask {
		private HeadlessFragment fragment;
		private String key;
		Bundle arguments;
		Callbacks callbacks;

		public BackgroundTask(HeadlessFragment fragment, String key, Bundle arguments, Callbacks callbacks) {
			this.fragment = fragment;
			this.key = key;
			this.arguments = arguments;
			this.callbacks = callbacks;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a pool thread. The Result returned by the callbacks reaches onPostExecute on
			// the main thread.
			return callbacks.doInBackground(key, arguments);
		}
		@Override
		protected void onPostExecute(Object o) {
			// The cast holds because Callbacks.doInBackground returns a Result.
			Result result = (Result) o;
			// Cancelled tasks deliver no result. Either way, detach() removes the task unless it
			// was replaced, and drops its references.
			if (!isCancelled()) {
				if (callbacks != null) {
					callbacks.onResult(key, result);
				}
			}
			detach();
		}
		@Override
		protected void onCancelled() {
			detach();
		}
		/**
		 * Clearing fragment and callbacks drops this task's references to them, which may reach an
		 * activity, once it has finished.
		 */
		private void detach() {
			if (fragment != null) {
				// A task already replaced under its key leaves the newer task in place.
				if (fragment.tasks.get(key) == this) {
					fragment.tasks.remove(key);
				}
				fragment = null;
			}
			callbacks = null;
		}
	}
	/**
	 * doInBackground runs off the main thread; onResult runs on it, with the same key.
	 */
	public interface Callbacks {
		public Result doInBackground(String key, Bundle arguments);
		public void onResult(String key, Result result);
	}
}
