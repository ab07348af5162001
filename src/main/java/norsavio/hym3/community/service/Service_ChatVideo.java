/*
 * Bound service that wraps the shared video download task, counting the downloads it knows of and
 * passing the task's progress events on to one registered callback. onCreate seeds the counter
 * from the task's own count and installs a listener. CF_downLoad raises the counter, and each
 * completion, cancel or error lowers it, stopping the service once it reaches zero or less.
 * Clients bind, reach the service through LocalBinder and register a callback. onDestroy detaches
 * the listener.
 */
package norsavio.hym3.community.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import norsavio.hym3.community.task.VideoDownLoadTask_2;

import java.io.File;

public class Service_ChatVideo extends Service {
    private final IBinder binder = new LocalBinder();

    private VideoDownLoadTask_2 videoTask; // DownLoading Manager

    /**
     * Holds one callback at a time, and registering replaces the previous one; every forward
     * checks for null, so events arriving while none is registered are dropped.
     */
    private Service_ChatVideo.ICallback callback;
    private int downLoadingCount; // downLoading

    @Override
    public void onCreate() {
        super.onCreate();
        videoTask = VideoDownLoadTask_2.getInstance();
        // Seeded from the task's count rather than zero, so downloads the task already reports
        // keep the service alive until they finish.
        downLoadingCount = videoTask.CF_getDownLoadingCount();
        videoTask.CF_onProgressEventListener(new VideoDownLoadTask_2.OnProgressEventListener() {
            @Override
            public void onPrepare(String filePath, String savePath, boolean flagDevicePath) {
                if(callback != null) {
                    callback.onDownLoadStart(filePath, savePath, flagDevicePath);
                }
            }

            @Override
            public void onProgress(String filePath, int progress, long bytes, long totalBytes) {
                if(callback != null) {
                    // totalBytes is not passed on; the callback receives only the percentage and
                    // the bytes so far.
                    callback.onProgress(filePath, progress, bytes);
                }
            }
            @Override
            public void onDownLoadComplete(String filePath, String savePath, boolean flagUpdatePath) {
                // Decremented before the callback runs, so CF_flagIsDownLoading called from inside
                // the callback already reflects this download; with one download, 1 becomes 0, the
                // callback sees false, then stopSelf runs.
                --downLoadingCount;

                if(callback != null) {
                    callback.onDownLoadComplete(filePath, savePath, flagUpdatePath);
                }

                // Uses <= so the service still stops if more terminal events arrive than downloads
                // were counted, leaving the counter negative.
                if(downLoadingCount <= 0) {
                    stopSelf();
                }
            }

            @Override
            public void onCancel(String filePath) {
                --downLoadingCount;

                if(callback != null) {
                    callback.onCancel(filePath);
                }

                if(downLoadingCount <= 0) {
                    stopSelf();
                }
            }

            @Override
            public void onError(String filePath) {
                --downLoadingCount;

                if(callback != null) {
                    callback.onError(filePath);
                }

                if(downLoadingCount <= 0) {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // onCreate reseeds the counter from the task.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The download task outlives this service: it stops calling it.
        videoTask.CF_onProgressEventListener(null);
    }

    public Service_ChatVideo.ICallback CF_getCallBack(){
        return this.callback;
    }
    public void CF_registerCallBack(Service_ChatVideo.ICallback callback) {
        this.callback = callback;
    }

    public void CF_downLoad(File savePath, String filePath, boolean flagResume, boolean flagDevicePath) {
        // Counted before the task is called, so a completion reported during the call finds this
        // download already counted.
        this.downLoadingCount++;
        videoTask.CF_downLoad(savePath, filePath, flagResume, flagDevicePath);
    }
    public boolean CF_flagIsDownLoading(){
        return downLoadingCount > 0;
    }

    /**
     * Hands clients the service instance itself, which works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public Service_ChatVideo getService() {
            return Service_ChatVideo.this;
        }
    }

    public interface ICallback {
        void onDownLoadStart(String filePath, String savePath, boolean flagUpdatePath);
        void onProgress(String filePath, int progress, long bytes);
        void onDownLoadComplete(String filePath, String savePath, boolean flagUpdatePath);
        void onCancel(String filePath);
        void onError(String filePath);
    }
}
