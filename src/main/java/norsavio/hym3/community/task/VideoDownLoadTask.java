/*
 * Downloads movie files over HTTP in background tasks and tracks each running download by movie
 * id. CF_downLoad starts an AsyncTask that streams the response into a file named from the id and
 * the path's extension, and it can resume a partial file with a Range request. Four parallel lists
 * hold the id, byte count, percent and task of each download. The task's UI-thread callbacks add a
 * row on start, update it on progress and remove it on completion or cancel. The query methods
 * read these rows, and one registered listener receives every lifecycle event.
 */
package norsavio.hym3.community.task;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import norsavio.hym3.community.HttpUrlList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class VideoDownLoadTask
{
	private static VideoDownLoadTask task;
	/**
	 * These four lists share an index: onPreExecute appends to each and onPostExecute or
	 * onCancelled removes from each, so they must always change together.
	 */
	private ArrayList<Integer> arrDownLoadingId = new ArrayList<>();
	private ArrayList<Integer> arrDownLoadPercent = new ArrayList<>();
	private ArrayList<Long> arrDownLoadSize = new ArrayList<>();
	private ArrayList<DownLoadTask> arrTask = new ArrayList<>();

	public static VideoDownLoadTask getInstance() {
		if (task == null) {
			synchronized (VideoDownLoadTask.class) {
				if (task == null) {
					task = new VideoDownLoadTask();
				}
			}
		}
		return task;
	}

	/**
	 * An empty or null path starts nothing and calls no listener; with flagResume set, an existing
	 * file is continued instead of deleted.
	 */
	public void CF_downLoad(String strFilepath,int intMovieId,boolean flagResume){
		if(!TextUtils.isEmpty(strFilepath)){
			if(flagResume)	new DownLoadTask(strFilepath,intMovieId,true).execute();
			else new DownLoadTask(strFilepath,intMovieId).execute();
		}
	}

	public boolean CF_flagIsDownLoading(int intMovieId){
		return arrDownLoadingId.contains(intMovieId);
	}

	public long CF_getDownLoadSize(int intMovieId){
		// indexOf finds the first row, so a movie started twice reports its earlier download; an
		// unknown id yields 0.
		int i = arrDownLoadingId.indexOf(intMovieId);
		if(i >= 0)	return arrDownLoadSize.get(i);
		else return 0;
	}

	public int CF_getDownLoadPercent(int intMovieId){
		int i = arrDownLoadingId.indexOf(intMovieId);
		if(i >= 0)	return arrDownLoadPercent.get(i);
		else return 0;
	}

	public void CF_cancel(int intMovieId){
		int i = arrDownLoadingId.indexOf(intMovieId);
		// The row is not removed here but later, in onCancelled.
		if(i >= 0)	arrTask.get(i).cancel(true);
	}

	public int CF_getDownLoadingCount(){
		return arrDownLoadingId.size();
	}

	private OnProgressEventListener listener;
	public void CF_onProgressEventListener(OnProgressEventListener l){
		listener = l;
	}
	public interface OnProgressEventListener{
		void onPrepare(int intMovieId);
		void onProgress(int intMovieId,int intPercent,long lngFileSize,long lngTotalSize);
		void onDownLoadComplete(int intMovieId);
		void onCancel(int intMovieId);
		void onError(int intMovieId);
	}

	private class DownLoadTask extends AsyncTask<Void,Long,Boolean>
	{
		private String mFilePath;
		private int mMovieId;
		private long prevProgress = -1;
		private boolean flagResume;

		public DownLoadTask(String path, int movieId) {
			mFilePath = path;
			mMovieId = movieId;
			flagResume = false;
		}

		public DownLoadTask(String path, int movieId, boolean resume){
			mFilePath = path;
			mMovieId = movieId;
			flagResume = resume;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			arrDownLoadingId.add(mMovieId);
			arrDownLoadSize.add(0L);
			arrDownLoadPercent.add(0);
			arrTask.add(this);
			if(listener != null)	listener.onPrepare(mMovieId);
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// A cancelled task gets onCancelled instead of this method, so aBoolean here is the
			// true or false from doInBackground and never the null returned on cancel.
			int i = arrDownLoadingId.indexOf(mMovieId);
			if(i >= 0) {
				arrDownLoadingId.remove(i);
				arrDownLoadSize.remove(i);
				arrDownLoadPercent.remove(i);
			}
			arrTask.remove(this);
			if(listener != null){
				if(aBoolean)	listener.onDownLoadComplete(mMovieId);
				else listener.onError(mMovieId);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			int i = arrDownLoadingId.indexOf(mMovieId);
			if(i >= 0){
				arrDownLoadingId.remove(i);
				arrDownLoadSize.remove(i);
				arrDownLoadPercent.remove(i);
			}
			arrTask.remove(this);
			File file = getSaveFile();
			// Deleting the partial file means a later resume starts from zero.
			if(file != null && file.exists())	file.delete();
			if(listener != null)	listener.onCancel(mMovieId);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null file means the path had no extension; the task then reports onError without
			// connecting.
			File saveFile = getSaveFile();
			boolean flag = true;
			if(saveFile != null) {
				try {
					byte[] b = new byte[1024];
					int len;
					HttpURLConnection connection = (HttpURLConnection) new URL(HttpUrlList.HOSTNAME_PHOTO + mFilePath).openConnection();
					long current = 0,total;
					if(saveFile.exists()) {
						if(flagResume) {
							// continue from the end of the partial file
							current = saveFile.length();
							connection.setRequestProperty("Range", "bytes=" + current + "-");
						}
						else saveFile.delete();
					}
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.connect();
					// A server that ignores the Range sends the whole file, which then replaces the
					// partial one.
					if(current > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) current = 0;
					// getContentLength counts only the bytes still to come, so adding the resumed
					// offset gives the full size; it is -1 when the server sends no length.
					total = current + connection.getContentLength();
					try (FileOutputStream fos = new FileOutputStream(saveFile,current > 0);
							InputStream inputStream = connection.getInputStream()) {
						while((len = inputStream.read(b)) > 0) {
							if(isCancelled()) {
								if(saveFile.exists())	saveFile.delete();
								return null;
							}
							current += len;
							fos.write(b, 0, len);
							// The division is on longs, so the value is already truncated before
							// ceil: 1500 of 2048 bytes gives 150000 / 2048 = 73. It is published
							// only when the percent changes.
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
			// Drops values outside 0 to 100, such as those from a total that is negative or
			// smaller than the bytes received.
			if(values[0] >= 0 && values[0] <= 100){

				int i = arrDownLoadingId.indexOf(mMovieId);
				if(i >= 0){
					arrDownLoadSize.set(i,values[1]);
					arrDownLoadPercent.set(i,values[0].intValue());
				}
				if(listener != null)	listener.onProgress(mMovieId,values[0].intValue(),values[1],values[2]);
			}
		}

		private File getSaveFile(){
			File file = null;
			String[] args = mFilePath.split("\\.");
			if(args.length > 1){
				// For movie 7 and path "v/clip.MP4" this gives "7.mp4" in the HYM_Help folder of
				// external storage.
				String name = String.valueOf(mMovieId)+"."+args[args.length-1].toLowerCase(Locale.getDefault());
				file = new File(Environment.getExternalStorageDirectory(),"HYM_Help");
				if(!file.exists())	file.mkdir();
				file = new File(file,name);
			}
			return file;
		}
	}

}
