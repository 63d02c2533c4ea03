/*
 * Builds paths under the HYDownload folder of external storage and appends timestamped entries to
 * one log file per day. FileManagerInstance hands out a single shared instance.
 * putContentIntoLogFile stamps the text, makes sure the day's file exists and passes the entry to
 * writeContentToFile. writeContentToFile keeps one buffered append writer open and moves it to a
 * new file when the day's name changes. Both the entry time and the day name use a fixed GMT+8
 * offset.
 */
package com.seltevo.cotf.icampus.storage;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileManager {

    private Activity parentActivity = null;

    static FileManager instance = null;

    /**
     * Creates the shared instance on first use; a call with a different activity rebinds that same
     * instance to it.
     */
    public static FileManager FileManagerInstance(Activity activity) {
        if (instance == null) {
            instance = new FileManager();
            instance.parentActivity = activity;
        } else {
            if (instance.parentActivity == activity) {
                return instance;
            } else {
                instance.parentActivity = activity;
            }
        }
        return instance;
    }



    /**
     * 获取HYDownload下载路径
     */
    public String getSystemDownloadDirectory() {
        // Only the last folder level is made, and the path is returned whether or not mkdir
        // succeeds; File drops the trailing slash, so callers add their own separator.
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
    /**
     * 默认的apk更新，系统更新
     */
    public String getSystemFullPathDefaultName() {
        return getSystemDownloadDirectory( ) + "/icampus.apk";
    }

    /*
     自定的apk更新
     */
    public String getSystemFullPathWithFileName(String filename) {
        return getSystemDownloadDirectory( ) +"/" + filename;
    }

    public String logName(){
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Yields a name shaped like log-yyyyMMdd.txt, so the file changes at midnight GMT+8.
        return "log-" + fmt.format(new Date(System.currentTimeMillis())) + ".txt";
    }


    public void putContentIntoLogFile(String content) {
        Log.d("app-d", "文件写入");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Each entry reads as the GMT+8 time, a full-width colon, then the content.
        String newString = fmt.format(new Date(System.currentTimeMillis())) + "：" + content;

        //判断当天的日志文件是否存在，不存在则创建
        File logFile = new File(getSystemFullPathWithFileName(logName()));
        if (logFile.exists()) {
            writeContentToFile(newString);
        } else {
            try {
                // If createNewFile returns false, this entry is not written.
                boolean result = logFile.createNewFile();
                if(result){
                    // A writer still open on this name was open on a deleted file: reopen it.
                    mWriterName = null;
                    writeContentToFile(newString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The writer is opened in append mode and reused while the day's log name (mWriterName) stays
     * the same; on a new day, or when the day's file was deleted and made again, it moves to the new
     * file.
     */
    private Writer mWriter;
    private String mWriterName;
    private long count;
    public void writeContentToFile(String content) {
        try {
            String name = logName();
            if (mWriter == null || !name.equals(mWriterName)) {
                if (mWriter != null) {
                    mWriter.close();
                }
                // Append mode keeps the day's earlier entries when the writer is reopened.
                mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getSystemFullPathWithFileName(name), true)));
                mWriterName = name;
            }
            if (count != 0) { // 第一行不换行
                mWriter.write("\n");
            }
            mWriter.write(content);
            // While count stays zero, each entry is followed by a newline, so entries land one per
            // line.
            if(count == 0) {
                mWriter.write("\n");
            }
            count = 0;
            // Flushing after every entry puts it in the file at once, without closing the writer.
            mWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
