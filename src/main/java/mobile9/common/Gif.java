package mobile9.common;

import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;

import mobile9.core.Http;
import okhttp3.Response;

/**
 * Fetches the bytes of a GIF off the main thread and hands them to the callback on the main
 * thread, since it touches views. The callback gets null when the fetch fails.
 */
public class Gif {

    public interface Callback {
        void onBytesReceived(byte[] bytes);
    }

    public static void load(String url, Callback callback) {
        LoadTask task = new LoadTask(url, callback);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private static class LoadTask extends AsyncTask<Void, Void, byte[]> {
        private final String url;
        private final Callback callback;

        LoadTask(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            try {
                Response response = Http.newRequest().setUrl(url).newCall().execute();
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        return response.body().bytes();
                    }
                } finally {
                    response.close();
                }
            } catch (IOException | IllegalArgumentException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            callback.onBytesReceived(bytes);
        }
    }
}
