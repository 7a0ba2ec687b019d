/*
 * A bound service that downloads gallery files with one AsyncTask per file id, tracks the running
 * ones in the downloads map, records each in a DownloadTable row and reports to a single listener.
 * download() adds the map entry and starts a DownloadTask on the private pool. The task streams
 * the response into the family directory; finishDownload then runs a media scan or an unzip and
 * rename, stores the final row status and returns a code that onPostExecute passes to the
 * listener. cancel() runs a CancelTask that removes the map entry, cancels the task under the
 * downloads lock and deletes the file and the row. The service stops itself when a finishing task
 * leaves the map empty.
 */
package mobile9.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobile9.backend.LinksBackend;
import mobile9.backend.model.GalleryFile;
import mobile9.common.Downloader;
import mobile9.common.Family;
import mobile9.common.FileManager;
import mobile9.common.MediaScanner;
import mobile9.common.Unzip;
import mobile9.common.Update;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.util.Utils;

import okhttp3.Call;

public class DownloadService extends Service {
	/**
	 * Only one receiver at a time; while it is null every event is skipped.
	 */
	public Listener listener;

	/**
	 * Keyed by file id. An entry lives from download() until onPostExecute or CancelTask removes
	 * it, and its presence turns a second download() of the same id into a no-op. The map object
	 * is also the lock shared by finishDownload and CancelTask.
	 */
	public Map<String, DownloadInfo> downloads = new HashMap<String, DownloadInfo>();

	private IBinder binder = new DownloadBinder(this);



	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * A file already in the map is not started again; the listener instead gets
	 * onStatusChanged(file, false, 0). The DownloadTask constructor runs on the caller's thread,
	 * so the table row is saved before the task is queued.
	 */
	public final void download(GalleryFile file) {
		if (downloads.containsKey(file.getFileId())) {
			if (listener != null) {
				listener.onStatusChanged(file, false, 0);
			}
			return;
		}

		DownloadTask task = new DownloadTask(file);
		downloads.put(file.getFileId(), new DownloadInfo(task));

		// On newer releases the task runs on the private pool below, so up to 21 downloads run at
		// once; older releases use plain execute().
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(executor);
		} else {
			task.execute();
		}
	}

	public final void cancel(String fileId) {
		CancelTask task = new CancelTask(fileId);

		// Cancels use the shared AsyncTask pool, so they do not queue behind downloads waiting in
		// the private pool.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * onProgress and the onDownloadEnded call made from onPostExecute arrive on the main thread.
	 * onDownloadFinished, the onStatusChanged calls made while connecting, and the cancel's
	 * onDownloadEnded arrive on background threads.
	 */
	public interface Listener {
		void onStatusChanged(GalleryFile file, boolean started, int size);
		void onProgress(GalleryFile file, int progress, int size);
		void onDownloadFinished(GalleryFile file, boolean success);
		void onDownloadEnded(GalleryFile file, boolean success, boolean canceled, int status);
	}

	public static class CurrentProgress {
		public int percent;
		public int progress;
		public int totalBytes;
	}

	/**
	 * progress is overwritten on every chunk read; totalBytes is set once the response arrives and
	 * is -1 when the server sends no length. Both are cast to int.
	 */
	public static class DownloadInfo {
		public DownloadTask task;
		public int progress;
		public int totalBytes;

		public DownloadInfo(DownloadTask task) {
			this.task = task;

			this.progress = 0;
			this.totalBytes = 0;
		}
	}

	/**
	 * Result codes: 1 success, 2 failure (including a size mismatch or an unzip failure), 4 no
	 * download link, 5 server answered 404. A cancelled AsyncTask never reaches onPostExecute, so
	 * CancelTask does its own clean-up.
	 */
	public class DownloadTask extends AsyncTask<Void, Long, Integer> {

		public GalleryFile file;

		private DownloadTable table;
		private boolean reporting;
		private long lastReportedBytes;

		public DownloadTask(GalleryFile file) {
			this.file = file;

			// An existing row for this id is reused with its stored JSON and timestamp; only a new
			// row gets those fields filled in.
			this.table = Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(this.file.getFileId())).first();
			if (table == null) {
				table = new DownloadTable();

				table.setFileId(this.file.getFileId());
				table.setFamilyId(this.file.family);
				table.setFamilyCategoryId(this.file.getFamilyCategoryId());
				table.setJsonData(App.getGson().toJson(this.file, GalleryFile.class));
				table.setTimestamp(Utils.getCurrentTimestamp());
			}

			// 1 = download running
			table.setStatus(1);
			table.save();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return downloadFile();
		}

		@Override
		protected void onPostExecute(Integer status) {
			super.onPostExecute(status);

			// The entry is removed before the callback, so the listener can start the same file
			// again from it.
			downloads.remove(file.getFileId());
			if (listener != null) {
				listener.onDownloadEnded(file, status == 1, false, status);
			}

			boolean success = status == 1;
			if (success) {
				Update.notifyState(getApplicationContext());
			}

			if (downloads.isEmpty()) {
				stopSelf();
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);

			int progress = values[0].intValue();
			int totalBytes = values[1].intValue();

			if (listener != null) {
				listener.onProgress(file, progress, totalBytes);
			}
		}

		/**
		 * Only a finished read loop returns straight from finishDownload. An HTML reply, a non-200
		 * status or an I/O error falls through to the final choice between status 2 and status 5.
		 */
		private Integer downloadFile() {
			String downloadLink = file.links.download;
			if (downloadLink == null || downloadLink.isEmpty()) {
				// no download link
				return 4;
			}

			Call call = Http.newRequest()
					.setUrl(LinksBackend.buildDeviceUrl(downloadLink))
					.newCall();

			InputStream input = null;
			OutputStream output = null;
			okhttp3.Response response = null;

			try {
				// When the family directory is missing, FileManager is initialised for every
				// family before the file is opened in it; the links backend is loaded first if it
				// has not been.
				File path = new File(FileManager.getFamilyDirectory(this.file));
				if (!path.exists()) {
					if (!LinksBackend.isLoaded()) {
						LinksBackend.getInstance().load(null);
					}

					FileManager.init(DownloadService.this, new HashSet<String>(Arrays.asList(Family.getAllFamilies())));
				}

				File file = new File(path, FileManager.getFileName(this.file));

				output = new FileOutputStream(file);
				try {
					response = call.execute();
					// For an HTML reply the link is cleared, Downloader.openMarket is called and
					// the listener hears that nothing started; the method then ends with status 2.
					if (response.header("Content-Type") != null && response.header("Content-Type").contains("text/html")) {
						this.file.links.download = "";

						Downloader.openMarket(this.file);

						if (listener != null) {
							listener.onStatusChanged(this.file, false, 0);
						}
					} else if (response.code() != 200) {
						logDownloadError(response, null);

						if (listener != null) {
							listener.onStatusChanged(this.file, false, 0);
						}
					} else {
						input = response.body().byteStream();

						byte[] buffer = new byte[4096];
						long totalBytes = response.body().contentLength();

						// A cancel may already have removed the entry; the page then hears no more of
						// this download.
						DownloadInfo downloadInfo = downloads.get(this.file.getFileId());
						if (downloadInfo != null) {
							downloadInfo.totalBytes = (int) totalBytes;
							if (listener != null) {
								listener.onStatusChanged(this.file, true, (int) totalBytes);
							}
						}

						// This first call publishes nothing, because 0 minus 0 is not above the
						// 10,000-byte threshold; it only zeroes the stored progress.
						reportProgress(0, totalBytes);
						long downloadedBytes = 0;
						for (;;) {
							int len = input.read(buffer);
							if (len != -1) {
								output.write(buffer, 0, len);
								downloadedBytes += len;

								reportProgress(downloadedBytes, totalBytes);

								// On cancel the HTTP call is aborted and the loop falls through to
								// the same size check as a completed read; finishDownload then
								// sees the cancel and deletes the file.
								if (!isCancelled()) {
									continue;
								}
								call.cancel();
							}

							output.flush();

							boolean success;
							// With no Content-Length (-1), any non-empty body counts as a success;
							// otherwise the counts must match exactly, so 50,000 of 51,200 bytes
							// fails.
							if (totalBytes == -1) {
								success = (downloadedBytes > 0);
							} else {
								success = (downloadedBytes == totalBytes);
							}

							if (!success) {
								logDownloadError(response, new Exception("file size = " + downloadedBytes + " / " + totalBytes));
							} else {
								Analytics.sendEvent("download", this.file.getFamilyId(), this.file.getFamilyCategoryId());
							}

							// a size mismatch fails the download (2)
							return finishDownload(success ? 1 : 2);
						}
					}
				} catch (IOException ex) {
					logDownloadError(response, ex);
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException ex) {
							// ignore
						}
					}

					if (output != null) {
						try {
							output.close();
						} catch (IOException ex) {
							// ignore
						}
					}
				}
			} catch (IOException ex) {
				logDownloadError(response, ex);
			}

			// 2 = failed, 5 = file does not exist on the server
			int status = 2;
			// response is still null when the output file could not be opened or execute() threw,
			// and the result is then 2.
			if (response != null && response.code() == 404) {
				status = 5;
			}

			return finishDownload(status);
		}

		/**
		 * This is called from doInBackground, so the listener's onDownloadFinished runs off the
		 * main thread. An unzip failure is stored and returned as a failure (2).
		 */
		private Integer finishDownload(int status) {
			// CancelTask has already removed a cancelled download; storing it would bring its row back.
			if (isCancelled()) {
				FileManager.getDownloadFile(file).delete();
				return status;
			}
			boolean success = status == 1;
			// A failed download leaves no partial file to be taken for the whole one.
			if (!success) {
				FileManager.getDownloadFile(file).delete();
			}

			if (listener != null) {
				listener.onDownloadFinished(file, success);
			}

			if (success) {
				// Wallpapers go to the media scanner and the archive families are unzipped in
				// place; any other family is left as downloaded.
				switch (file.getFamilyId()) {
					case "wallpapers":
						new MediaScanner(DownloadService.this, new File[]{FileManager.getDownloadFile(file)}).startScan();
						break;

					case "stickers":
					case "icons":
					case "manga":
					case "audiobooks":
					case "chat":
						// If the unzip fails, the archive is deleted and success becomes false, so
						// the row is stored as -1 and the method returns 2.
						Result result = Unzip.unzip(file);
						success = result.isSuccess();

						if (success) {
							File downloadFile = FileManager.getDownloadFile(file);
							String dir = downloadFile.getParent();

							Unzip.UnzipResult unzipResult = (Unzip.UnzipResult) result.data;

							int counter = 0;
							for (String filePath : unzipResult.files) {
								File unzipFile = new File(filePath);
								String fileName = unzipFile.getName();

								// Entries named mobile9.* are deleted. A file without an extension
								// keeps its extracted name and is not counted.
								if (fileName.startsWith("mobile9.")) {
									unzipFile.delete();
									continue;
								}

								int extPos = fileName.lastIndexOf('.');
								if (extPos != -1) {
									String ext = fileName.substring(extPos + 1);
									// Example: file id 123 and the third kept png become
									// 123_003.png in the archive's directory.
									unzipFile.renameTo(new File(dir, String.format("%s_%03d.%s", file.getFileId(), ++counter, ext)));
								}
							}

							for (String directory : unzipResult.directories) {
								new File(directory).delete();
							}

							// The counter equals the number of renamed files and is saved with the
							// row below.
							table.setUnzippedFiles(counter);
						} else {
							FileManager.getDownloadFile(file).delete();
						}
						break;
				}
			}

			// 3 = completed, -1 = failed. CancelTask cancels under the same lock, so a cancel either
			// comes first and nothing is stored, or comes after and removes the stored row.
			synchronized (downloads) {
				if (isCancelled()) {
					return status;
				}
				table.setStatus(success ? 3 : -1);
				table.save();
			}

			if (success) {
				// For /bff/ links, links.file is written to a hidden .<fileId>.<ext> file in the
				// family path. Write errors are ignored and do not change the result.
				if (file.links.download.contains("/bff/")) {
					// keep the file link in a hidden file next to the download
					File requestFile = new File(FileManager.getFamilyPath(file.getFamilyId(), file.getFamilyCategoryId()), "." + file.getFileId() + "." + file.ext);
					FileOutputStream fileOutputStream = null;
					OutputStreamWriter outputStreamWriter = null;
					try {
						fileOutputStream = new FileOutputStream(requestFile);
						outputStreamWriter = new OutputStreamWriter(fileOutputStream);
						outputStreamWriter.write(file.links.file);
						outputStreamWriter.close();
						fileOutputStream.flush();
					} catch (FileNotFoundException e) {

					} catch (IOException e) {

					} finally {
						try {
							if (outputStreamWriter != null)
								outputStreamWriter.close();
							if (fileOutputStream != null)
								fileOutputStream.close();
						} catch (IOException e) {

						}
					}
				}
			}

			// An unzip failure after a complete download is turned into 2; every other status
			// passes through unchanged.
			return status == 1 && !success ? 2 : status;
		}

		/**
		 * Runs on the download thread. publishProgress fires only once more than 10,000 bytes have
		 * arrived since the last publish. With full 4,096-byte reads that happens at 12,288 bytes
		 * and again at 24,576.
		 */
		private void reportProgress(long downloaded, long totalSize) {
			if (reporting) {
				return;
			}

			reporting = true;

			final DownloadInfo downloadInfo = downloads.get(file.getFileId());
			// CancelTask removes the entry before it cancels the task.
			if (downloadInfo != null) {
				downloadInfo.progress = (int) downloaded;
			}

			if (downloaded - lastReportedBytes > 10000) {
				lastReportedBytes = downloaded;
				publishProgress(downloaded, totalSize);
			}

			reporting = false;
		}

		/**
		 * Sends one analytics log event built from the status line, the location header and the
		 * exception message, each added only when present.
		 */
		private void logDownloadError(okhttp3.Response response, Exception ex) {
			StringBuilder sb = new StringBuilder();

			if (response != null) {
				sb.append("status = ")
						.append(response.code())
						.append(" ")
						.append(response.message())
						.append("|")
						.append("location = ")
						.append(response.header("location"))
						.append("|");
			}

			if (ex != null) {
				sb.append("error = ")
						.append(ex.getMessage());
			}

			Analytics.sendEvent("log", "download_error", sb.toString());
		}
	}

	public class CancelTask extends AsyncTask<Void, Void, Void> {

		private String fileId;

		public CancelTask(String fileId) {
			this.fileId = fileId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			GalleryFile file = null;

			// The entry is removed first, so a running task stops storing progress. The cancel
			// itself runs under the downloads lock, so it cannot land between finishDownload's
			// cancel check and its row save.
			DownloadInfo downloadInfo = downloads.remove(fileId);
			if (downloadInfo != null) {
				DownloadTask task = downloadInfo.task;
				synchronized (downloads) {
					task.cancel(true);
				}
				file = task.file;
			} else {
				// With no running task, the row's stored JSON rebuilds the file so its download
				// can still be located. With no row either, nothing is deleted and the listener is
				// not called.
				DownloadTable table = Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(fileId)).first();
				if (table != null) {
					file = App.getGson().fromJson(table.getJsonData(), GalleryFile.class);
				}
			}

			if (file != null) {
				File downloadFile = FileManager.getDownloadFile(file);
				if (downloadFile.exists()) {
					downloadFile.delete();
				}

				// The row is deleted whatever its status, so cancelling a completed download
				// removes it as well.
				DownloadTable.deleteAll(DownloadTable.class, "file_id = ?", fileId);
				if (listener != null) {
					// 3 = cancelled
					listener.onDownloadEnded(file, false, true, 3);
				}
			}

			return null;
		}
	}

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable r) {
			// Threads are numbered from 1 across every thread this factory makes.
			return new Thread(r, "BackgroundWorker #" + threadNumber.getAndIncrement());
		}
	};

	/**
	 * Up to 128 tasks wait here. The pool adds threads beyond its 21 core threads only when this
	 * queue is full, up to 41, and idle extra threads end after one second.
	 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
	private static final Executor executor = new ThreadPoolExecutor(21, 41, 1L, TimeUnit.SECONDS, workQueue, threadFactory);
}
