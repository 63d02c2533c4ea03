package com.seltevo.cotf.icampus;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class MainActivity extends AttendanceActvitiy {

    private String TAG = getClass().getSimpleName();

    public SharedPreferences sp;

    private DownloadManager downloadManager = null;

    private long mTaskId;

    public boolean isWebviewLoadFinished = false;

    private boolean isDownloading;
    public boolean isShowDialogiboard;

    private Spinner spinner;

    private SimpleDateFormat fmt;

    @SuppressLint("SetTextI18n")
    protected void showDialogiboard() {
        // Guards against stacking a second settings dialog. The flag is cleared on dismiss, and
        // also when no window is available and the dialog is never shown.
        if (isShowDialogiboard) {
            return;
        }
        isShowDialogiboard = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本选择");
        // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
        View view = View.inflate(this, R.layout.activity_setting, null);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        final RadioButton olderRadio = view.findViewById(R.id.older);
        final RadioButton newerRadio = view.findViewById(R.id.newer);
        final RadioButton pageRadio = view.findViewById(R.id.page);
        final Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setText("提交");
        final EditText txtURL = view.findViewById(R.id.txtURL);
        txtURL.setText(HYConfig.API_HOST);
        // Index 0 is the older version, 1 the newer version and 2 the page option. The default is
        // 1.
        int index = sp.getInt("radioIndex", 1);
        Log.d("app", "  radio index = " + index + "  config.RadioIndex = " + HYConfig.radioIndex);
        // 老版本
        if (index == 0) {
            olderRadio.setChecked(true);
        } else if (index == 1) { // 新版本
            newerRadio.setChecked(true);
        } else if (index == 2) {
            pageRadio.setChecked(true);
        }

        spinner = view.findViewById(R.id.spinner1);
        spinner.setVisibility(View.INVISIBLE);

        builder.setView(view);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowDialogiboard = false;
            }
        });
        final AlertDialog dialog = builder.create();
        // 设置点击dialog外部不能取消
        dialog.setCanceledOnTouchOutside(false);
        // The radio check above runs before the change listener is attached, so it does not touch
        // HYConfig. selectId starts at the newer option until the user changes the selection.
        HYConfig.isOlder = false;
        // 默认选中新版本
        HYConfig.selectId = newerRadio.getId();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                HYConfig.selectId = i;
                // 老版本
                if (olderRadio.getId() == HYConfig.selectId) {
                    builder.setTitle("第一步：设置学校URL; 第二步：设置班级");
                    btnSave.setText("第一步：提交学校URL");
                    HYConfig.isOlder = true;
                    HYConfig.radioIndex = 0;
                } else if (newerRadio.getId() == HYConfig.selectId) { // 是新版本
                    HYConfig.isOlder = false;
                    HYConfig.radioIndex = 1;
                    builder.setTitle("设置服务器地址");
                    btnSave.setText("提交");
                } else {
                    HYConfig.radioIndex = 2;
                    HYConfig.isOlder = false;
                    builder.setTitle("设置服务器地址");
                    btnSave.setText("提交");
                }
                Log.d("app", "  radio HYConfig.radioIndex = " + HYConfig.radioIndex);
                // The choice is persisted as soon as it changes, even if the dialog is then closed
                // without submitting.
                sp.edit().putInt("radioIndex", HYConfig.radioIndex).apply();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 老版本
                if (olderRadio.getId() == HYConfig.selectId) {
                    HYConfig.API_HOST = txtURL.getText().toString();
                    if (spinner.getVisibility() == View.INVISIBLE) {
                        // An empty URL closes the dialog without saving anything, in every branch.
                        if (txtURL.getText().toString().length() == 0) {
                            dialog.dismiss();
                            return;
                        }
                        HYConfig.updateHost(txtURL.getText().toString());
                        // 获取班级列表
                        getClassList();
                        btnSave.setText("第二步：提交班级");
                    } else {
                        if (txtURL.getText().toString().length() == 0) {
                            dialog.dismiss();
                            return;
                        }
                        HYConfig.updateHost(txtURL.getText().toString());
                        sp.edit()
                                .putString("API_HOST", HYConfig.API_HOST)
                                .putString("URL_WEB", HYConfig.URL_WEB)
                                .putString("classID", HYConfig.classID)
                                .putBoolean("isOlder", olderRadio.getId() == HYConfig.selectId)
                                .apply();
                        dialog.dismiss();
                        startSchedule();
                        loadWeb(false);
                    }
                } else if (newerRadio.getId() == HYConfig.selectId) { // 是新版本
                    if (txtURL.getText().toString().length() == 0) {
                        dialog.dismiss();
                        return;
                    }
                    HYConfig.updateHost(txtURL.getText().toString());

                    // The school ID is fetched for the new host before saving, so it is persisted
                    // along with the host.
                    HYConfig.schoolID = HttpUtil.schoolId();
                    Log.d(TAG, " btnSave   schoolId  " + HYConfig.schoolID);
                    sp.edit()
                            .putString("API_HOST", HYConfig.API_HOST)
                            .putString("URL_WEB", HYConfig.URL_WEB)
                            .putString("classID", HYConfig.classID)
                            .putString("schoolID", HYConfig.schoolID)
                            .putBoolean("isOlder", olderRadio.getId() == HYConfig.selectId)
                            .apply();
                    dialog.dismiss();
                    // Camera and webview state are reset before the site is reloaded for the new
                    // host.
                    releaseHYCamera();
                    HYConfig.isCameraShow = false;
                    HYConfig.isAttendanceWebview = false;
                    isWebviewLoadFinished = false;
                    checkVersion();
                    startSchedule();
                    netStatusLoadWebSite();
                    uploadDevices();
                } else if (pageRadio.getId() == HYConfig.selectId) {
                    if (txtURL.getText().toString().length() == 0) {
                        dialog.dismiss();
                        return;
                    }
                    HYConfig.updateHost(txtURL.getText().toString());
                    sp.edit()
                            .putString("API_HOST", HYConfig.API_HOST)
                            .putString("URL_WEB", HYConfig.URL_WEB)
                            .putString("classID", HYConfig.classID)
                            .putBoolean("isOlder", olderRadio.getId() == HYConfig.selectId)
                            .apply();
                    dialog.dismiss();
                    loadWeb(false);
                    releaseHYCamera();
                    HYConfig.isCameraShow = false;
                    HYConfig.isAttendanceWebview = false;
                    isWebviewLoadFinished = false;
                } else {
                    showToast("请选择版本", 2000);
                }
            }
        });
        if(dialog.getWindow() != null) {
            dialog.show();
        } else {
            isShowDialogiboard = false;
        }

    }

    @SuppressLint({"WrongConstant", "ShowToast"})
    public void showSpinnerView() {
        // If the list is empty, the spinner stays invisible, so the next submit repeats step one.
        if (HYConfig.nameList.size() > 0) {
            spinner.setVisibility(View.VISIBLE);
            // 第二步：为下拉列表定义一个适配器，这里就用到里前面定义的list。
            ArrayAdapter adapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, HYConfig.nameList);
            // 第四步：将适配器添加到下拉列表上
            spinner.setAdapter(adapter);
            // 第五步：为下拉列表设置各种事件的响应，这个事响应菜单被选中
            spinner.setSelection(0);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // idList is indexed by the spinner position, so it must stay parallel to
                    // nameList.
                    HYConfig.classID = HYConfig.idList.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else {
            showToast("没有班级数据，请与学校管理员联系", 5000);
        }
    }

    @SuppressLint("WrongConstant")
    public void judgeVersion(String version, String versionURL) {
        try {
            // Both versions are compared as floats. A version name that is not a plain number,
            // such as one with two dots, throws inside the inner try and is only logged, so no
            // update happens.
            putContentIntoLogFile("APP-版本：当前版本:" + getVersionName() + ",检测新版本：" + version);
            try {
                float cv = Float.parseFloat(getVersionName());
                float newVersion = Float.parseFloat(version);
                if (cv < newVersion) {
                    long lTime = new Date().getTime();
                    // "download" holds a millisecond timestamp stored as a string. If it lies less
                    // than 30 000 ms in the past, the file already on disk is installed instead of
                    // starting a new download. A value that is not numeric throws and is caught
                    // below.
                    long dT = Long.valueOf(sp.getString("download", "0"));
                    if ((lTime - dT) < 1000 * 30) {
                        installSlient();
                    } else {
                        downloadApk(versionURL);
                    }
                } else {
                    // This version is current or newer, so any leftover update package at the
                    // fixed path is removed.
                    File file = new File(getSystemFullPathDefaultName());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                Log.d("app", e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVersionName() {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("app", "获取包异常" + e.getMessage());
            e.printStackTrace();
        }
        // "99" is returned when package info is unavailable. This makes every published version
        // below 99 count as not newer, so updates are skipped.
        if (packInfo == null) {
            return "99";
        }
        return packInfo.versionName;
    }

    public String getSystemFullPathDefaultName() {
        return FileUtils.getSystemDownloadDirectory() + "/icampus.apk";
    }

    /**
     * Accepts the archive only if it names this app's package and carries exactly the same set of
     * signatures as the installed app. Missing or empty signature data, or any exception while
     * reading it, gives false, so no install is attempted.
     */
    private boolean isApkSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || current == null || archive.signatures == null || current.signatures == null
                    || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(current.signatures)));
        } catch (Exception e) {
            Log.d("app", "APK签名读取异常" + e.getMessage());
            return false;
        }
    }

    private void checkDownloadStatus() {
        Log.d("app", "DownloadManager>>>下载结束！");
        try {
            //查询下载状态
            DownloadManager.Query query = new DownloadManager.Query();
            // Only the row for the latest task is read. A successful status goes straight to
            // installApkSum.
            query.setFilterById(mTaskId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log.d("app", " DownloadManager >>>下载暂停");
                        putContentIntoLogFile("软件更新-下载失败");
                    case DownloadManager.STATUS_PENDING:
                        Log.d("app", "DownloadManager>>>下载延迟");
                    case DownloadManager.STATUS_RUNNING:
                        Log.d("app", "DownloadManager >>>正在下载");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d("app", "DownloadManager >>>下载完成");
                        putContentIntoLogFile("软件更新-下载完成");
                        //下载完成安装APK
                        installApkSum();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Log.d("app", "DownloadManager>>>下载失败");
                        putContentIntoLogFile("软件更新-下载失败");
                        break;
                }
            }
            c.close();
        } catch (Exception e) {
            Log.d("app", " DownloadManager >>>下载结束==》 状态异常==》 e" + e);
        }
    }

    public void downloadApk(String versionURL) {
        Log.d("app", "        DownloadManager===> downloadApk start isDownloading = " + isDownloading);
        // 创建下载任务,versionURL就是下载链接
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(versionURL));

        // 指定下载路径和下载文件名
        File file = new File(getSystemFullPathDefaultName());
        // Any old file is cleared first so the new download lands at the same fixed path that both
        // install routines read.
        if (file.exists()) {
            boolean result = file.delete();
            if (result) {

            }
        }
        Uri dstUri = Uri.fromFile(file);
        request.setDestinationUri(dstUri);
        putContentIntoLogFile("软件更新-开始下载");
        // 获取下载管理器
        if (downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        //将下载请求加入下载队列
        Log.d("app", "        DownloadManager===> downloadApk remove mTaskID= "+mTaskId);
        // Drops the previously enqueued task before enqueuing the new one. mTaskId then always
        // refers to the latest download, which checkDownloadStatus queries.
        downloadManager.remove(mTaskId);
        mTaskId = downloadManager.enqueue(request);
        Log.d("app", "        DownloadManager===> downloadApk start download mTaskID= "+mTaskId);
    }

    @SuppressLint({"WrongConstant", "ShowToast"})
    public void installSlient() {
        Log.d("app", getSystemFullPathDefaultName());
        // The signature check runs before any root command, so an archive from another signer is
        // never installed.
        if (!isApkSignedLikeThisApp(getSystemFullPathDefaultName())) {
            Log.d("app", "APK签名与当前应用不一致，停止安装");
            return;
        }
        String cmd1 = "chmod 777 " + getSystemFullPathDefaultName();
        String cmd2 = "pm install -r " + getSystemFullPathDefaultName();
        Process process = null;
        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        try {
            putContentIntoLogFile("软件更新-安装");
            // Commands are fed to a root shell through stdin. "pm install -r" replaces the
            // installed app and keeps its data, and "exit" ends the shell so waitFor can return.
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                os.write(cmd1.getBytes(Charset.forName("utf-8")));
                os.writeBytes("\n");
                os.write(cmd2.getBytes(Charset.forName("utf-8")));
                os.writeBytes("\n");
                os.writeBytes("exit" + "\n");
            }
            os.flush();
            process.waitFor();
            process.exitValue();
            successMsg = new StringBuilder();
            errorMsg = new StringBuilder();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String log = "成功消息：" + successMsg + "\n错误消息: " + errorMsg;
        Log.d(TAG, "  install log = " + log);
    }

    public void installSicentBaseWhitePadSupport() {
        if (!isApkSignedLikeThisApp(getSystemFullPathDefaultName())) {
            Log.d("app", "APK签名与当前应用不一致，停止安装");
            return;
        }
        // Hands the install to a receiver on the device by broadcast instead of using root. It
        // carries the package path and the activity to start.
        Intent intent = new Intent("android.intent.action.sendkey");
        intent.putExtra("keycode", 1245);
        intent.putExtra("apkpath", getSystemFullPathDefaultName());
        intent.putExtra("packagename", "com.seltevo.cotf.icampus");
        intent.putExtra("activityname", "com.seltevo.cotf.icampus.MainActivity");

        sendBroadcast(intent);
    }

    public void installApkSum() {
        Log.d("app", "        DownloadManager===> installApkSum  start ");
        // The install route depends on HYConfig.Model. Only the listed models use the broadcast;
        // every other value, including unknown models, uses the root install.
        switch (HYConfig.Model) {
            case "rk3288":
                installSlient();
                break;
            case "HY-BH122B1-RK3288":
            case "HY-BH122B1":
            case "HY-BH122B2":
            case "HY-BS122B2":
            case "HY-BH122B2-RK3288":
            case "HY-BS122B2-RK3288":
            case "TXD215B":
                installSlient();
                break;
            case "HY-BH022A1":
            case "HY-BH024A1":
            case "HY-BS022A1":
            case "HY-BS024A1":
            case "HY-BH016A1":

            case "HY-BH022A1-RK3288":
            case "HY-BH024A1-RK3288":
            case "HY-BS022A1-RK3288":
            case "HY-BS024A1-RK3288":
            case "HY-BH016A1-RK3288":
            case "3Q-M282":

                installSicentBaseWhitePadSupport();
                break;
            case "HY-BH022C1":
                installSlient();
                break;
            case "RK3288-D1":
            case "RK3288-D2":
            case "rk3288_box":
            default: {
                installSlient();
            }
        }
    }

    /**
     * 记录文本到日志文件，根据天记录
     *
     * @param content 文本内容
     */
    public void putContentIntoLogFile(String content) {
        Log.d("app-d", "文件写入" + " content");
        // The timestamp uses GMT+8. Its first 10 characters are the yyyy/MM/dd part, and dropping
        // the slashes gives the same yyyyMMdd file name that writeContentToFile opens.
        readCache();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));   //设置时区为GMT+8
        String newString = fmt.format(new Date(System.currentTimeMillis()));

        newString = newString + "：" + content;
        File logFile = new File(FileUtils.getSystemFullPathWithFileName("log-" + newString.substring(0, 10).replace("/", "") + ".txt"));
        // Writes only when the file exists or was just created. A failed create drops the entry.
        if (logFile.exists()) {    //如果文件不存在就新建一个
            writeContentToFile(newString);
        } else {
            try {
                boolean result = logFile.createNewFile();
                if (result) {
                    writeContentToFile(newString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private long count;
    private Writer mWriter;

    public void writeContentToFile(String content) {

        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));   //设置时区为GMT+8
            String newString = fmt.format(new Date(System.currentTimeMillis()));
            // The writer is opened once in append mode and kept open for later calls.
            if (mWriter == null) {
                mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileUtils.getSystemFullPathWithFileName("log-" + newString + ".txt"), true)));
            }
            if (count != 0) {
                mWriter.write("\n");
            }
            mWriter.write(content);
            if (count == 0) {
                mWriter.write("\n");
            }
            // count is reset to 0 on every call, so each entry is written followed by a newline.
            count = 0;
            mWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a single "." entry to today's log file, creating the file first if needed.
     */
    public void putContentIntoLogFileWithType() {
        Log.d("app-d", "文件写入" + " .");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));   //设置时区为GMT+8
        String newString = fmt.format(new Date(System.currentTimeMillis()));
        File logFile = new File(FileUtils.getSystemFullPathWithFileName("log-" + newString + ".txt"));
        String content = ".";
        if (logFile.exists()) {    //如果文件不存在就新建一个
            writeContentToFileWithType( content);
        } else {
            try {
                boolean result = logFile.createNewFile();
                if (result) {
                    writeContentToFileWithType( content);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
