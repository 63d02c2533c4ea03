/*
 * Downloads a file through the system DownloadManager and can then install it silently, reporting
 * download status and install codes to one static callback. The static entry method skips all work
 * when the package is already installed or the file already exists. Otherwise it starts this
 * service with the URL, path, package name and install flag as extras. The service registers a
 * receiver for download-complete broadcasts in onCreate and enqueues the request in
 * onStartCommand. On each broadcast it queries the enqueued task's status through the thread pool,
 * installing on success and stopping itself on success or failure.
 */
package com.seltevo.cotf.icampus.HYDownload;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.seltevo.cotf.icampus.HYInstall.HYInstallManager;
import com.seltevo.cotf.icampus.HYThreadPool.HYThreadPoolManager;

import java.io.File;

public class HYDownloadManager extends Service {

    /**
     * Static, so each call to startDownloadWithUrlAndStorePath replaces the listener for every
     * download this service reports, including ones started earlier.
     */
    private static HYDownloadManagerInterface callback;

    private static final String TAG = HYDownloadManager.class.getSimpleName();
    /**
     * Id of the last enqueued download. It stays 0 until a download is enqueued, and it is the
     * only id the status check queries.
     */
    private long mTaskId;
    private int mStartId;
    private DownloadManager downloadManager = null;
    private IntentFilter downloadFilter;

    protected String urlString = "";
    protected String storePath = "";
    protected String packageName = "";
    protected boolean isInstall = false;

    /**
     * Fires for any completed system download, not only this one; the status query narrows it down
     * to mTaskId.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };

    //启动下载服务; 已安装或安装包已存在时直接回调安装结果
    public static void startDownloadWithUrlAndStorePath(Context context, String urlString, String storePath,
                                                        boolean isInstall, String packageName, HYDownloadManagerInterface callback) {

        // Set before any checks, so even the early installStatus replies reach the new callback.
        HYDownloadManager.callback = callback;

        // An empty package name only logs. The install shortcuts are skipped, but the download
        // still goes ahead below.
        if (packageName == null || packageName.equals("")) {
            Log.e(TAG, "\u5305\u540d\u4e3a\u7a7a null \u6216 \u957f\u5ea6\u4e3a0 ");
        } else {
            if (isInstall) {
                // An installed package reports install code 0, which the callback interface treats
                // as success, and nothing is started.
                if (HYInstallManager.isAppInstalled(context, packageName)) {
                    if (HYDownloadManager.callback != null)
                        HYDownloadManager.callback.installStatus(0);
                    return;
                } else {
                    File file = new File(storePath);
                    if (file.exists()) {//当下载包存在，则触发静默安装

                        // Installs the existing file directly and returns its code without
                        // starting the service.
                        int installCode = HYInstallManager.installSlient(storePath);
                        if (HYDownloadManager.callback != null)
                            HYDownloadManager.callback.installStatus(installCode);

                        return;
                    }
                }
            }
        }

        //此处 url 不是正确的 url 则 不走下面的代码
        if (urlString == null || urlString.length() == 0
                || !(urlString.contains("http"))) {
            Log.d("app", "\u6587\u4ef6\u4e0b\u8f7d\u5730\u5740\u6709\u8bef");
        } else {


            // A URL passes only if it is non-empty and contains "http" anywhere. A value starting
            // with https passes; one starting with ftp does not.
            Bundle bundle = new Bundle();
            bundle.putString("urlString", urlString);
            bundle.putString("storePath", storePath);
            bundle.putString("packageName", packageName);
            bundle.putBoolean("isInstall", isInstall);
            // The extras are passed by key to onStartCommand, which reads them back under the same
            // keys.
            Intent it = new Intent().setClass(context, HYDownloadManager.class).putExtras(bundle);
            context.startService(it);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered once per service instance and unregistered in onDestroy.
        registerReceiver(receiver, downloadFilter);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service after a kill, because the
        // default return value is sticky. In that case nothing is read or downloaded.
        if (intent != null) {
            urlString = (String) intent.getExtras().get("urlString");
            storePath = (String) intent.getExtras().get("storePath");
            packageName = (String) intent.getExtras().get("packageName");
            // Cast and then unboxed, so this extra must be present as a Boolean.
            isInstall = (Boolean) intent.getExtras().get("isInstall");
            mStartId = startId;
            Log.e(TAG, "urlString = " + urlString);
            downloadFile(urlString, storePath);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        unregisterReceiver(receiver);
        receiver = null;
        downloadFilter = null;
        super.onDestroy();
    }

    /**
     * 开始下载
     */
    protected void downloadFile(String downloadUrl, String storePathName) {

        File targetFile = new File(storePathName);

        // An existing file counts as already downloaded: it is installed if requested, and no
        // request is enqueued.
        if (targetFile.exists()) {

            if (isInstall) {

                int installCode = HYInstallManager.installSlient(storePath);

                if (callback != null)
                    callback.installStatus(installCode);
            }
            // 没有进行中的下载时结束服务
            if (mTaskId == 0)
                stopSelf(mStartId);

        } else {

            // The download manager writes directly to storePathName through a file URI.
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(downloadUrl));
            File file = new File(storePathName);
            if (file.exists()) {
                if (file.delete()) {
                }
            }
            Uri dstUri = Uri.fromFile(file);
            request.setDestinationUri(dstUri);

            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            }
            // Enqueuing replaces mTaskId, so if a second start enqueues before the first finishes,
            // only the newer task's status is checked.
            mTaskId = downloadManager.enqueue(request);
        }
    }

    /**
     * 检查下载状态
     */
    private void checkDownloadStatus() {
        // Each broadcast hands a fresh runnable to the shared pool, so the query and any install
        // run there rather than in onReceive.
        HYThreadPoolManager.getInstance().execRunnable(createDownloadRunner());
    }

    private Runnable createDownloadRunner() {
        // 只在没有更新的启动时结束服务
        final int startId = mStartId;
        // Example: with id 2 captured here and a third start arriving later, stopSelf(2) leaves
        // the service running for the third download.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Reads mTaskId when the runnable runs, not when it was created.
                    query.setFilterById(mTaskId);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor reports nothing and does not stop the service.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Paused, pending and running only report the status; the service keeps
                        // running.
                        switch (status) {
                            case DownloadManager.STATUS_PAUSED:
                                Log.d("app", ">>>\u4e0b\u8f7d\u6682\u505c>>>\u4e0b\u8f7d\u6682\u505c");

                                if (callback != null)
                                    callback.downloadStatus(DownloadManager.STATUS_PAUSED);
                                break;
                            case DownloadManager.STATUS_PENDING:
                                Log.d("app", ">>>\u4e0b\u8f7d\u5ef6\u8fdf>>>\u4e0b\u8f7d\u5ef6\u8fdf");

                                if (callback != null)
                                    callback.downloadStatus(DownloadManager.STATUS_PENDING);
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                Log.d("app", ">>>\u6b63\u5728\u4e0b\u8f7d>>>\u6b63\u5728\u4e0b\u8f7d");
                                if (callback != null)
                                    callback.downloadStatus(DownloadManager.STATUS_RUNNING);

                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                Log.d("app", ">>>\u4e0b\u8f7d\u5b8c\u6210>>>\u4e0b\u8f7d\u5b8c\u6210");
                                //下载完成

                                if (callback != null)
                                    callback.downloadStatus(DownloadManager.STATUS_SUCCESSFUL);

                                //安装
                                if (isInstall) {

                                    // Installs from storePath, the same path the download was
                                    // written to.
                                    int installCode = HYInstallManager.installSlient(storePath);

                                    if (callback != null)
                                        callback.installStatus(installCode);
                                }
                                stopSelf(startId);
                                break;
                            case DownloadManager.STATUS_FAILED:
                                //下载失败

                                if (callback != null)
                                    callback.downloadStatus(DownloadManager.STATUS_FAILED);

                                Log.d("app", ">>>\u4e0b\u8f7d\u5931\u8d25>>>\u4e0b\u8f7d\u5931\u8d25");
                                stopSelf(startId);
                                break;
                        }
                    }
                    c.close();
                } catch (Exception e) {
                    // Any failure in the query or the callbacks is logged and otherwise ignored.
                    Log.e(TAG, "checkDownloadStatus", e);
                }
            }
        };
    }
}
