/*
 * Deletes files and folders recursively while sparing some entries, and builds paths under the
 * HYDownload folder of external storage.
 */
package com.seltevo.cotf.icampus.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class FileUtils {
    /**
     * A file named Settings.xml is kept. A folder's children are deleted in listFiles order until
     * a child named databases comes up, and the children after it are left.
     */
    public static void deleteFile(File file) {
        if (!file.exists()) {
            return;
        } else {
            if (file.isFile()) {
                Log.d("fileUtils","  delete ==>1 fileName = " + file.getName());
                if (TextUtils.equals(file.getName(), "Settings.xml")) {
                    return;
                } else {
                    file.delete();
                }
            } else if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                if (childFile == null || childFile.length == 0) {
                    file.delete();
                    return;
                } else {
                    for (File f : childFile) {
                        //遇到名称为databases的文件夹时停止删除其余子项
                        if (TextUtils.equals(f.getName(), "databases")) {
                            break;
                        }
                        deleteFile(f);
                    }

                }
                Log.d("fileUtils","  delete ==>2 fileName = " + file.getName());
                // If any child remains, deleting the non-empty folder fails and the folder stays.
                file.delete();
            }
        }
    }



    /**
     * 获取HYDownload下载路径
     */
    public static String getSystemDownloadDirectory() {
        // Returns the path whether or not mkdir succeeds; only the last level is created.
        String systemDownloadsHY = Environment.getExternalStorageDirectory( ) + "/HYDownload/";
        File downloadFile = new File(systemDownloadsHY);
        if (!downloadFile.exists()) {
            boolean isCreate = downloadFile.mkdir();
            if (isCreate) {
                return downloadFile.getPath();
            } else {
                return downloadFile.getPath();
            }
        } else {
            return downloadFile.getPath();
        }
    }

    /*
     自定的apk更新
     */
    public static String getSystemFullPathWithFileName(String filename) {
        // For example, app.apk becomes <external storage>/HYDownload/app.apk, since getPath drops
        // the trailing slash.
        return getSystemDownloadDirectory( ) +"/" + filename;
    }

}
