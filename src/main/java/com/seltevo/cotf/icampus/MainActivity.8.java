package com.seltevo.cotf.icampus;

import android.content.pm.ResolveInfo;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.GridView;
import com.seltevo.cotf.icampus.HYAdapter.HYGridViewAdapter;
import com.seltevo.cotf.icampus.HYBase.HYBaseInterface;
import com.seltevo.cotf.icampus.HYDownload.HYDownloadManager;
import com.seltevo.cotf.icampus.HYDownload.HYDownloadManagerInterface;
import com.seltevo.cotf.icampus.HYInstall.HYInstallManager;
import com.seltevo.cotf.icampus.HYModel.HYModuleModel;
import com.seltevo.cotf.icampus.HYSerial.HYSerialPort;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.HYStringUtil;
import com.seltevo.cotf.icampus.util.PackageUtils;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AttendanceActvitiy {

    private String TAG = getClass().getSimpleName();

    public void helpHandleSilentAttendance() {

        if(HYConfig.attendanceSilentEnable) {
            if (HYSerialPort.getInstance().deviceOpened) {
                Log.d("app","----已经开启考勤！");
                return;
            }
            Log.d("app","----准备开启无感考勤！");
            HYSerialPort.getInstance().openSerialPort();
        } else {
            if (HYSerialPort.getInstance() != null && HYSerialPort.getInstance().deviceOpened) {
                Log.d("app", "----准备关闭--无感考勤！");
                HYSerialPort.getInstance().release();
            }else {
                Log.d("app", "----已经关闭--无感考勤！");
            }
        }
    }



    private boolean judgeApk(String operationType,String apkPackage,String apkPack){
        Log.d(TAG," judgeApk  0  type = " + operationType + "  " + apkPack);
        switch (operationType){
            case "1":
                if(apkPackage != null && apkPackage.length() != 0) {
                    boolean isInstall = HYInstallManager.isInputMethodInstall(getApplicationContext(),apkPackage);
                    if(isInstall) {

                        boolean isSame = HYInstallManager.isSameToDefaultInputMethod(getApplicationContext(), apkPackage);
                        if(isSame) {
                            Log.d("app", "-----和当前输入法一致------");
                            return true;
                        }else {
                            Log.d("app", "-----和当前输入法不一致------进行输入法切换----");
                            HYInstallManager.selectInputMethod(apkPackage);
                            return true;
                        }

                    }else {
                        Log.d("app", "-----没有安装输入法-----");
                    }

                }else {
                    Log.d("app", "-----输入法配置问题-----");
                }

                Log.d("app", "-----downloadFileOrInstallApk  未安装  -----  ");
                break;
            case "2":
                String packagename = apkPack;
                String homePackageName = PackageUtils.getDefaultHome(this);
                Log.d(TAG," judgeApk 1  homePackageName = " + homePackageName);
                if(TextUtils.equals(homePackageName,packagename)) {
                    Log.d(TAG," judgeApk  2");
                    return true;

                } else {
                    Log.d(TAG," judgeApk 3  homePackageName = " + homePackageName);
                    List<ResolveInfo> lists = PackageUtils.getAllLauncherApps(this);
                    boolean isInstall = false;
                    if(lists != null) {
                        for(ResolveInfo resolveInfo : lists) {
                            if(TextUtils.equals(resolveInfo.activityInfo.packageName,packagename)) {
                                isInstall = true;
                                break;
                            }
                        }

                        Log.d(TAG," judgeApk 4  installed = " + isInstall);
                        if(isInstall) {
                            for(ResolveInfo resolveInfo : lists) {
                                if(!TextUtils.equals(resolveInfo.activityInfo.packageName,packagename)) {
                                    Log.d(TAG," judgeApk 5  resolveInfo.activityInfo.packageName = " + resolveInfo.activityInfo.packageName);
                                    String result = DeviceUtil.disableAppHome(resolveInfo.activityInfo.packageName);
                                    Log.d(TAG,"  judgeApk 6  result = " + result);
                                }
                            }
                            return true;
                        }
                    }

                }
                break;
        }

        return false;
    }



    /**
     * 下载文件或安装apk
     * @param operationType 操作类型
     */
    public void downloadFileOrInstallApk(String browser_attachment_file,String apkName,String operationType,String applicationName) {
        Log.d(TAG,"downloadFileOrInstallApk   " + operationType +" package name = " + apkName + "  downloadUrl = " + browser_attachment_file);


        if(!TextUtils.isEmpty(operationType)) {
            boolean isHandled = judgeApk(operationType,applicationName,apkName);
            if(isHandled) {
                return;
            }
        }


        if(browser_attachment_file == null || browser_attachment_file.length() == 0 || !browser_attachment_file.contains("http")) {
            Log.d("app", "文件下载地址有误");
            return;
        }


        if(applicationName != null && applicationName.length() != 0) {
            boolean isInstall = HYInstallManager.isInputMethodInstall(getApplicationContext(),applicationName);

            if(isInstall) {
                boolean isSame = HYInstallManager.isSameToDefaultInputMethod(getApplicationContext(), applicationName);
                if(isSame) {
                    Log.d("app", "-----和当前输入法一致------");
                }else {
                    Log.d("app", "-----和当前输入法不一致------进行输入法切换----");
                    HYInstallManager.selectInputMethod(applicationName);                }

            }else {
                Log.d("app", "-----没有安装输入法-----");
            }

        }else {
            Log.d("app", "-----输入法配置问题-----");
        }

        String fileName = HYStringUtil.getUrlStringLastPath(browser_attachment_file);
        String storepath = FileUtils.getSystemFullPathWithFileName(fileName);

        boolean isInstall = (apkName != null && apkName.length() != 0) ? true : false;
        Log.d(TAG,"   downloadFileOrInstallApk 0  type = " + operationType +"  " + apkName +" 开始下载 ");
        HYDownloadManager.startDownloadWithUrlAndStorePath(this,browser_attachment_file,storepath,isInstall,apkName,new HYDownloadManagerInterface() {
            @Override
            public void downloadStatus(int status) {
                Log.d("app", "----downloadStatus----" + status);
            }

            @Override
            public void installStatus(int status) {
                Log.d(TAG," downloadFileOrInstallApk 1 下载完成  0  type = " + operationType + "  " + apkName + "  installCode = " + status);
                if(status == 0) {
                    Log.d("app", "-----安装完成------");
                    judgeApk(operationType,applicationName,apkName);
                }
            }
        });

    }



    private ArrayList<HYModuleModel> dataList;
    private GridView gridView;
    HYGridViewAdapter gridViewAdapter;
    private DeviceUuid uuid;
    public boolean hasShowModule;
    protected WebView webView;
    ConstraintLayout hsvLayout;

    public void helpHandleModuleView(JSONArray originDataList,JSONObject originConfig,JSONObject originStyle,String whitelist) throws JSONException {

        Log.d("app", "helpHandleModuleView  1");
        boolean isPermission = whitelist == null ? false : whitelist.contains(HYConfig.uuid);

        Log.d("app", "helpHandleModuleView  2 " + isPermission);
        if(!isPermission) {
            Log.d("app","-----模块权限----：不在白名单中。。。");
            return;
        }

        Log.d("app", "helpHandleModuleView  3 " + HYConfig.API_HOST);
        if(HYConfig.API_HOST == null || HYConfig.API_HOST.equals("")) {
            return;
        }


        Log.d("app", "helpHandleModuleView  4 " + originDataList);
        if(originDataList == null || originDataList.length() == 0 ) {
            hsvLayout.setVisibility(View.GONE);
            hasShowModule = true;
            helpSetModuleShow(false,0,0);
            return;
        }

        Log.d("app", "helpHandleModuleView  5 ");
        if(gridViewAdapter == null) {
            hsvLayout.setVisibility(View.VISIBLE);
            gridViewAdapter = new HYGridViewAdapter(this, R.layout.main_module_list);
            gridViewAdapter.hyBaseInterface = new HYBaseInterface() {
                @Override
                public void btnClickListener(int position) {
                    Log.d(TAG,"  helpHandleModuleView ==>  btnClickListener = index " + position);
                    MainActivity.this.showLoading();
                    HYModuleModel model = gridViewAdapter.dataList.get(position);
                    webView.loadUrl(model.url);
                    gridViewAdapter.refreshGridview();
                }
            };
        }

        if (hasShowModule) {

            hsvLayout.setVisibility(View.VISIBLE);
            //判断数据是否更改
            if(gridViewAdapter.originDataList != null && originDataList.toString().equals(gridViewAdapter.originDataList.toString())) {
                //判断config是否更改
                if(gridViewAdapter.originConfig != null && originConfig.toString().equals(gridViewAdapter.originConfig.toString())) {
                    //判断style更改
                    if(gridViewAdapter.originStyle != null && originStyle.toString().equals(gridViewAdapter.originStyle.toString())) {
                        //style 未更改
                        return;
                    }else{
                        Log.d("app","-----模块权限----：样式修改");
                        gridViewAdapter.originStyle = originStyle;
                        gridViewAdapter.style = gridViewAdapter.helpHandleStyleModel(originStyle);
                        gridViewAdapter.refreshGridview();
                    }
                }else{
                    Log.d("app","-----模块权限----：配置修改");
                    gridViewAdapter.originConfig = originConfig;
                    gridViewAdapter.config = gridViewAdapter.helpHandleGridviewConfigAfterHandleDatabase(originConfig);
                    hasShowModule = false;
                    helpSetModuleShow(true,gridViewAdapter.config.getMinShowWidth(),gridViewAdapter.config.getGridHeight());
                    gridViewAdapter.refreshGridview();
                }

            }else{
                Log.d("app","-----模块权限----：数据修改");
                if(gridViewAdapter.dataList == null) {
                    gridViewAdapter.dataList = new ArrayList<>();
                }else{
                    gridViewAdapter.dataList.clear();
                }

                if(gridViewAdapter.gridView == null){
                    gridViewAdapter.gridView = gridView;

                }
                gridViewAdapter.originDataList = originDataList;
                gridViewAdapter.dataList = gridViewAdapter.helpHandleDataBase(originDataList);

                gridViewAdapter.originStyle = originStyle;
                gridViewAdapter.style = gridViewAdapter.helpHandleStyleModel(originStyle);

                gridViewAdapter.originConfig = originConfig;
                gridViewAdapter.config = gridViewAdapter.helpHandleGridviewConfigAfterHandleDatabase(originConfig);
                gridViewAdapter.resetGridviewConfig();

                hasShowModule = false;
                helpSetModuleShow(true,gridViewAdapter.config.getMinShowWidth(),gridViewAdapter.config.getGridHeight());
                gridViewAdapter.refreshGridview();
            }

        }else{
            hsvLayout.setVisibility(View.GONE);
            hasShowModule = true;
            helpSetModuleShow(false,0,0);
        }

    }



    public void helpSetModuleShow(boolean show,int width, int height) {

        Log.d("app", "-----视图更新----：前；"+ width +"-"+height);
        if(hasShowModule == show) {
            return;
        }
        Log.d("app", "-----视图更新----：后："+ width +"-"+height);
        hasShowModule = show;

        ConstraintLayout constraintLayout = (ConstraintLayout)findViewById(R.id.mainActivity);
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        if(show) {
            set.constrainWidth(hsvLayout.getId(),width);
            set.constrainHeight(hsvLayout.getId(),height);
            set.connect(hsvLayout.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,10);
            set.connect(hsvLayout.getId(),ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END,80);
            set.applyTo(constraintLayout);
        }else{
            set.constrainWidth(hsvLayout.getId(),1);
            set.constrainHeight(hsvLayout.getId(),1);
            set.connect(hsvLayout.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,1);
            set.connect(hsvLayout.getId(),ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END,1);
            set.applyTo(constraintLayout);
        }

    }





    class JSToAndroid {
        @JavascriptInterface
        public void showOrDismissAttendanceScheduleFace(String show) {

            Log.d("MainActivity", "  JSToAndroid  => showOrDismissAttendanceScheduleFace = show = " + show);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkLicenseAndAttendanceFragment(TextUtils.equals(show, "Y"));
                }
            });


        }



    }


}
