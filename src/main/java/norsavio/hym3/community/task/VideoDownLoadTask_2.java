/*
 * Downloads files over HTTP in parallel background tasks, keyed by request path and written to a
 * file the caller supplies. CF_downLoad starts an AsyncTask on the thread pool, and its worker
 * streams the response into that file, resuming with a Range request when asked. Four parallel
 * lists hold the path, byte count, percent and task of each download. UI-thread callbacks add a
 * row on start, update it on progress and remove it on completion or cancel. A single listener is
 * told of each event, and the device-path flag is passed through to it on start and on completion.
 */
package norsavio.hym3.community.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import norsavio.hym3.community.HttpUrlList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class VideoDownLoadTask_2
{
	private static VideoDownLoadTask_2 task;
	private ArrayList<String> arrDownLoadPath = new ArrayList<>();
	private ArrayList<Integer> arrDownLoadPercent = new ArrayList<>();
	private ArrayList<Long> arrDownLoadSize = new ArrayList<>();
	private ArrayList<DownLoadTask> arrTask = new ArrayList<>();

	public static VideoDownLoadTask_2 getInstance() {
		if (task == null) {
			// Locks on VideoDownLoadTask.class, the same monitor the other downloader's
			// getInstance uses.
			synchronized (VideoDownLoadTask.class) {
				if (task == null) {
					task = new VideoDownLoadTask_2();
				}
			}
		}
		return task;
	}

	/**
	 * THREAD_POOL_EXECUTOR lets several downloads run at once; an empty or null path starts
	 * nothing.
	 */
	public void CF_downLoad(File saveFile,String strFilepath,boolean flagResume,boolean flagDevicePath){
		if(!TextUtils.isEmpty(strFilepath)){
			if(flagResume)	new DownLoadTask(saveFile,strFilepath,true,flagDevicePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
					,new Void[]{});
			else new DownLoadTask(saveFile,strFilepath,flagDevicePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
					,new Void[]{});
		}
	}

	/**
	 * Rows are keyed by path, so the same path started twice answers every lookup from its first
	 * row.
	 */
	public boolean CF_flagIsDownLoading(String strFilepath){
		return arrDownLoadPath.contains(strFilepath);
	}

	public long CF_getDownLoadSize(String strFilepath){
		int i = arrDownLoadPath.indexOf(strFilepath);
		if(i >= 0)	return arrDownLoadSize.get(i);
		else return 0;
	}

	public int CF_getDownLoadPercent(String strFilepath){
		int i = arrDownLoadPath.indexOf(strFilepath);
		if(i >= 0)	return arrDownLoadPercent.get(i);
		else return 0;
	}

	public void CF_cancel(String strFilepath){
		int i = arrDownLoadPath.indexOf(strFilepath);
		if(i >= 0)	arrTask.get(i).cancel(true);
	}

	public int CF_getDownLoadingCount(){
		return arrDownLoadPath.size();
	}

	private OnProgressEventListener listener;
	public void CF_onProgressEventListener(OnProgressEventListener l){
		listener = l;
	}
	public interface OnProgressEventListener{
		void onPrepare(String strFilepath,String savePath,boolean flagDevicePath);
		void onProgress(String strFilepath,int intPercent,long lngFileSize,long lngTotalSize);
		void onDownLoadComplete(String strFilepath,String savePath,boolean flagDevicePath);
		void onCancel(String strFilepath);
		void onError(String strFilepath);
	}

	private class DownLoadTask extends AsyncTask<Void,Long,Boolean>
	{
		private File mFileSave;
		private String mFilePath;
		private long prevProgress = -1;
		/**
		 * flagSaveDevicePathOnStart goes unchanged to onPrepare and negated to onDownLoadComplete.
		 */
		private boolean flagResume,flagSaveDevicePathOnStart;

		public DownLoadTask(File saveFile,String path,boolean flagDevicePath) {
			mFileSave = saveFile;
			mFilePath = path;
			flagResume = false;
			flagSaveDevicePathOnStart = flagDevicePath;
		}

		public DownLoadTask(File saveFile,String path,boolean resume,boolean flagDevicePath){
			mFileSave = saveFile;
			mFilePath = path;
			flagResume = resume;
			flagSaveDevicePathOnStart = flagDevicePath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			arrDownLoadPath.add(mFilePath);
			arrDownLoadSize.add(0L);
			arrDownLoadPercent.add(0);
			arrTask.add(this);
			// mFileSave is dereferenced here whenever a listener is set, so a null save file
			// throws before the worker starts.
			if(listener != null)	listener.onPrepare(mFilePath,mFileSave.getAbsolutePath(),flagSaveDevicePathOnStart);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// Reached only when not cancelled, so aBoolean is never the null that doInBackground
			// returns on cancel.
			int i = arrDownLoadPath.indexOf(mFilePath);
			if(i >= 0) {
				arrDownLoadPath.remove(i);
				arrDownLoadSize.remove(i);
				arrDownLoadPercent.remove(i);
			}
			arrTask.remove(this);
			if(listener != null){
				// With flagDevicePath true, onPrepare received true and this call receives false.
				if(aBoolean)	listener.onDownLoadComplete(mFilePath,mFileSave.getAbsolutePath(),!flagSaveDevicePathOnStart);
				else listener.onError(mFilePath);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			int i = arrDownLoadPath.indexOf(mFilePath);
			if(i >= 0){
				arrDownLoadPath.remove(i);
				arrDownLoadSize.remove(i);
				arrDownLoadPercent.remove(i);
			}
			arrTask.remove(this);
			// Deleting the partial file means a later resume starts from zero.
			if(mFileSave != null && mFileSave.exists())	mFileSave.delete();
			if(listener != null)	listener.onCancel(mFilePath);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean flag = true;
			if(mFileSave != null) {
				try {
					byte[] b = new byte[1024];
					int len;
					HttpURLConnection connection = (HttpURLConnection) new URL(HttpUrlList.HOSTNAME_PHOTO + mFilePath).openConnection();
					long current = 0,total;
					if(mFileSave.exists()) {
						if(flagResume) {
							// continue from the end of the partial file
							current = mFileSave.length();
							// Asks for the bytes after the current length; for example, a
							// 4096-byte partial file requests "bytes=4096-".
							connection.setRequestProperty("Range", "bytes=" + current + "-");
						}
						else mFileSave.delete();
					}
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.connect();
					// A server that ignores the Range sends the whole file, which then replaces the
					// partial one.
					if(current > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) current = 0;
					// Content length is the remaining byte count, so with 4096 bytes resumed and
					// 6000 sent, total is 10096; it is -1 when unknown.
					total = current + connection.getContentLength();
					try (FileOutputStream fos = new FileOutputStream(mFileSave,current > 0);
							InputStream inputStream = connection.getInputStream()) {
						while((len = inputStream.read(b)) > 0) {
							if(isCancelled()) {
								if(mFileSave.exists())	mFileSave.delete();
								return null;
							}
							current += len;
							fos.write(b, 0, len);
							// Long division truncates before ceil: 5000 of 10096 bytes gives
							// 500000 / 10096 = 49. A new value is published only when it differs
							// from the last one.
							long progress = (long) Math.ceil(100 * current / total);
							if(progress != prevProgress){
								prevProgress = progress;
								publishProgress(progress, current, total);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					flag = false;
				}
			}	else flag = false;
			return flag;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Filters out percents outside 0 to 100, for example when an unknown length leaves
			// total smaller than the bytes received.
			if(values[0] >= 0 && values[0] <= 100){

				int i = arrDownLoadPath.indexOf(mFilePath);
				if(i >= 0){
					arrDownLoadSize.set(i,values[1]);
					arrDownLoadPercent.set(i,values[0].intValue());
				}
				if(listener != null)	listener.onProgress(mFilePath,values[0].intValue(),values[1],values[2]);
			}
		}
	}

}
