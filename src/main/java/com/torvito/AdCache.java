package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AdCache extends AsyncTask<String, Void, String> {
	private final static String TAG = "[TorviTo]AdCache";
	private Context mContext;

	/**
	 * Set at the start of doInBackground, and AsyncTask makes it visible to onPostExecute, so
	 * getLocation only means something once the task has run.
	 */
	private String mLocation;
	public AdCache(Context context){
		this.mContext = context;
	}

	public String getLocation(){
		return this.mLocation;
	}

	private String generateTempFileName(String location){
		return location.replaceAll("\\(?\\b(http[s]://)[-A-Za-z0-9+&@#%?=~_()|!:,.;]*", "").substring(1).replaceAll("/", ".");
	}

	private String generateNativePath(String location){
		return "file://" + location;
	}

	@Override
	protected String doInBackground(String... inputs) {
		this.mLocation = inputs[0];

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		// Stays the input URL unless a download completes, so callers always receive a usable
		// location.
		String filePath = mLocation;

		try{
			String name = generateTempFileName(mLocation);
			File tempFile = new File(mContext.getCacheDir(), name);
			// A missing file has length 0, so only a file that already holds bytes counts as a
			// cache hit.
			if(tempFile.length() > 0){
				return generateNativePath(tempFile.getAbsolutePath());
			} else {
				URL url = new URL(mLocation);
				connection = (HttpURLConnection) url.openConnection();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					connection.setUseCaches(false);
				}

				connection.setConnectTimeout(10000);
				connection.connect();

				int status = connection.getResponseCode();
				if(status == HttpURLConnection.HTTP_OK){
					input = connection.getInputStream();
					output = new FileOutputStream(tempFile.getAbsolutePath());

					byte[] buffer = new byte[4 * 1024];
					int count;
					while ((count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
					filePath = generateNativePath(tempFile.getAbsolutePath());
				}
			}
		} catch(Exception e){
			Log.d(TAG, e.toString());
			// a download cut short leaves no partial file to be taken as cached later
			if (output != null) new File(mContext.getCacheDir(), generateTempFileName(mLocation)).delete();
		} finally {
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (Exception e) {
				// close failures are ignored
			}
			if (connection != null)
				connection.disconnect();
		}
		return filePath;
	}
}
