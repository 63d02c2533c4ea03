/*
 * Runs a camera fragment that finds a face in the live preview, guides the user into position with
 * tips, sends a good face crop to one of two face-search services, and reports a match to a
 * server. For each frame, onDetectFace checks face size and head pose and sets mGoodDetect;
 * onTrack then calls upload once for a tracked face that meets the filter's criteria. upload picks
 * HuaWeiFaceApiService or APIService and turns the reply into a tip or a match. A match goes to
 * handleResult, which picks one of three HTTP flows by type and HYConfig.Current_URL. The
 * mUploading flag is shared by all these steps and by stopCamera/startCamera: while it is true no
 * frame is judged and no upload starts, and the reply handlers clear it again.
 */
package com.seltevo.cotf.icampus.HYCamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.aip.face.CameraImageSource;
import com.baidu.aip.face.DetectRegionProcessor;
import com.baidu.aip.face.FaceDetectManager;
import com.baidu.aip.face.FaceFilter;
import com.baidu.aip.face.ImageFrame;
import com.baidu.aip.face.PreviewView;
import com.baidu.aip.face.camera.ICameraControl;
import com.baidu.aip.face.camera.PermissionCallback;
import com.baidu.aip.fl.APIService;
import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.FaceModel;
import com.baidu.aip.fl.utils.ImageSaveUtil;
import com.baidu.aip.fl.utils.ImageUtil;
import com.baidu.aip.fl.widget.BrightnessTools;
import com.baidu.aip.fl.widget.FaceRoundView;
import com.baidu.aip.fl.widget.WaveHelper;
import com.baidu.aip.fl.widget.WaveView;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.facesdk.FaceInfo;
import com.google.gson.Gson;
import com.seltevo.cotf.icampus.HYBase.CameraConfigBean;
import com.seltevo.cotf.icampus.HYHuaWei.api.HuaWeiFaceApiService;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceSearchResultBean;
import com.seltevo.cotf.icampus.HYHuaWei.utils.HuaWeiError;
import com.seltevo.cotf.icampus.HYHuaWei.utils.OnResultListener;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.MainActivity;
import com.seltevo.cotf.icampus.R;
import com.seltevo.cotf.icampus.bean.EventAttendanceBean;
import com.seltevo.cotf.icampus.bean.EventCameraBean;
import com.seltevo.cotf.icampus.bean.ResultAttendanceScheduleBean;
import com.seltevo.cotf.icampus.bean.User;
import com.seltevo.cotf.icampus.db.DBManager;
import com.seltevo.cotf.icampus.util.Base64Util;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.HYGateManager;
import com.seltevo.cotf.icampus.util.StringUtils;
import com.seltevo.cotf.icampus.util.TimeUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that hosts the preview. getActivity() must be a MainActivity for the close button, and
 * the inflated layout must contain the ids looked up in initView. Instances come from
 * cameraInstance(), and the mode is set through setType.
 */
public class HYCameraManager extends Fragment {


    private static final String TAG = "HYCameraManager";

    private PreviewView previewView;
    private FaceRoundView rectView;
    /**
     * nameTextView shows the positioning tip for each frame and error tips after repeated
     * failures; resultTextView shows the last search outcome and is cleared when a frame reports
     * retCode 6.
     */
    private TextView nameTextView;
    private TextView mTextMovement;
    private TextView resultTextView;
    private DeviceUuid deviceUuid;
    /**
     * Camera mode string. It sets the close button's visibility, chooses the handleResult flow and
     * forms the path segment of the signByFace URL. onResume replaces a null or empty value with
     * HYConfig.Camera_Type_Attendance.
     */
    private String type = "";

    /**
     * Id of the last person passed to handleResult. A new match with the same id is dropped, so a
     * person who stays in view is reported once. The UI runnable resets it to null when a frame
     * arrives with retCode 6.
     */
    private String mCurrentUserId = null;
    private SharedPreferences sp=null;

    /**
     * face_id of the first face in the previous frame, -1 before any face. A different id, or a
     * frame with no face, counts as a change and hides the success image.
     */
    private int mCurFaceId = -1;
    /**
     * Pre-processor added to faceDetectManager in initView; start() sets its detected rect.
     */
    private DetectRegionProcessor cropProcessor = new DetectRegionProcessor();
    /**
     * Runs saveImageFrame jobs one at a time, off the HTTP callback; it is created in
     * onViewCreated and shut down in onDestroyView.
     */
    private ExecutorService singleExecutor;

    /**
     * Background colour that start() applies to rectView in both orientations.
     */
    private int mBorderColor = Color.parseColor("#28000000"); // 默认
    private int mBorderWidth = 0;

    private ImageView mSuccessView;
    private ImageView closeIv;

    private String mResultTips;

    /**
     * Plain factory with no arguments, so the mode must be given later through setType.
     */
    public static HYCameraManager cameraInstance() {
        return new HYCameraManager();
    }


    private FaceDetectManager faceDetectManager;

    /**
     * Lazily creates the manager for callers that run before onViewCreated has built one.
     */
    public FaceDetectManager  getFaceDetectManager() {
        if (faceDetectManager == null) {
            faceDetectManager = new FaceDetectManager(getActivity());
        }
        return faceDetectManager;
    }


    /**
     * The type is stored even before the view is bound; in that case only the field changes, and
     * onResume applies the visibility later. The close icon is hidden for the three attendance
     * types and shown for any other non-null type.
     */
    public void setType(String type) {
        this.type = type;
        if (type == null) {
            return;
        }

        if (closeIv == null) {
            return;
        }
        closeIv.setVisibility(TextUtils.equals(type, HYConfig.Camera_Type_Attendance) ||
                TextUtils.equals(type, HYConfig.Camera_Type_Attendance_Elastic)||
                TextUtils.equals(type,HYConfig.Camera_Type_Attendance_Schedule)? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching. container must be non-null because its context supplies the
        // background colour.
        View mainView = inflater.inflate(R.layout.camera_detected , container,false);
        mainView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.camera_default_bg));
        return  mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Replaces any manager made earlier by getFaceDetectManager, so the listeners that
        // initView sets attach to this instance.
        faceDetectManager = new FaceDetectManager(getActivity());
        // The screen size must be known before start() runs from rectView's first layout pass.
        initScreen();
        initView();
        // A new executor for each view, to match the shutdown in onDestroyView.
        singleExecutor = Executors.newSingleThreadExecutor();
        sp=getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        String classId = sp.getString("classID", "");
        // Sets the face group that APIService.identify uses before any upload can happen;
        // startCamera sets it again.
        APIService.getInstance().setGroupId(HttpUtil.baidufaceGroupID());
        Log.d("app"," HYCameraManager onViewCreated : ");
        Log.d("app"," HYCameraManager onViewCreated schoolId => "+HYConfig.schoolID+"  classId = "+HYConfig.classID);
        Log.d("app"," HYCameraManager onViewCreated classId => "+classId);
        Log.d("app","baidu group id : "+HttpUtil.baidufaceGroupID());
        // MSG_INITVIEW hides the mInitView overlay about 500 ms after the view is built.
        // InnerHandler holds the fragment weakly, so the pending message does not keep it alive.
        mHandler = new InnerHandler(HYCameraManager.this);
        mHandler.sendEmptyMessageDelayed(MSG_INITVIEW, 500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG," onActivityCreated ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onDestroy() {
        Log.d(TAG," onDestroy ");
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        Log.d(TAG," onDestroyView ");
        // onViewCreated makes a new executor for the next view; saves already queued still run.
        singleExecutor.shutdown();
        super.onDestroyView();
    }

    /**
     * Message codes handled by InnerHandler; MSG_INITWAVE is accepted and does nothing.
     */
    private static final int MSG_INITWAVE = 1003;
    private static final int MSG_INITVIEW = 1001;
    private static final int MSG_DETECTTIME = 1002;
    private  boolean  mFaceEye =false;
    private WaveHelper mWaveHelper;
    private Handler mHandler;
    private WaveView mWaveview;

    /**
     * Set by onDetectFace when the first face has a good size and pose and no match is complete.
     * onTrack consumes it, so one good frame leads to at most one upload.
     */
    private boolean mGoodDetect = false; // 符合检测要求
    /**
     * True after onStop or stopCamera has stopped the manager. onResume and startCamera restart
     * the manager only when this is set.
     */
    private boolean mDetectStoped = false;
    private boolean mDetectTime = true;

    /**
     * Set once a match is handed to handleResult. While it is true, mGoodDetect stays false and
     * the tip shows identify_success. A frame with retCode 6, 7 or a negative code clears it, so
     * the next person can be matched.
     */
    private boolean complete;
    /**
     * Tip for the current frame; the UI runnable reads it later.
     */
    private String mCurTipsHY;


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG," onResume ");
        mDetectTime = true;
        // Restarts detection only after onStop or stopCamera. A failed start is printed, and the
        // flag is still cleared.
        if (mDetectStoped) {
            try {
                getFaceDetectManager().start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDetectStoped = false;
        }
        // Uses the attendance type when none was set, then applies the close button visibility now
        // that the view exists.
        type  = (type != null && !type.isEmpty() ? type : HYConfig.Camera_Type_Attendance);
        setType(type);
        // onViewCreated normally creates the handler, so this branch runs only if it is still
        // missing.
        if (mHandler == null) {
            mHandler = new InnerHandler(HYCameraManager.this);
            mHandler.sendEmptyMessageDelayed(MSG_INITVIEW , 500);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        /*
         * 由于人脸识别需要获取摄像头信息，请在停止识别的时候，释放一下摄像头。
         */
        faceDetectManager.stop();
        // Marking the stop lets onResume restart the manager. The success image is hidden so it is
        // not showing when the user returns.
        mDetectStoped = true;
        onRefreshSuccessView(false);


    }

    /**
     * Stops detection from outside the fragment. Setting mUploading to true also makes
     * onDetectFace return early and makes upload refuse to run until startCamera clears it.
     */
    public void stopCamera() {
        if (faceDetectManager != null) {
            getFaceDetectManager().stop();
        }

        mDetectStoped = true;
        mUploading = true;
        mDetectTime = false;
    }


    /**
     * Undoes stopCamera: clears the busy and complete flags, applies type and face group again,
     * and restarts the manager only if it was stopped. Any exception is swallowed; if start
     * throws, mDetectStoped stays true, so a later call can retry.
     */
    public void startCamera() {
        mUploading = false;
        complete = false;
        mDetectTime = true;
        try {
            setType(type);
            APIService.getInstance().setGroupId(HttpUtil.baidufaceGroupID());
            Log.d("app","baidu group id : "+HttpUtil.baidufaceGroupID());
            if (mDetectStoped) {
                faceDetectManager.start();
                mDetectStoped =false;
            }

        } catch (Exception e) {

        }

     }

    private int mScreenW;
    private int mScreenH;

    /**
     * Stores the display size in pixels, e.g. 1080 by 1920 on a portrait phone, for start() to
     * use.
     */
    private void initScreen() {
        WindowManager manager = getActivity().getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        mScreenW = outMetrics.widthPixels;
        mScreenH = outMetrics.heightPixels;

        Log.d("app", "w:" + mScreenW + "--h:" + mScreenH);
    }

    private View mInitView;

    /**
     * Binds the views and wires the detection pipeline: image source, frame and track listeners,
     * permission callback, the layout hook that calls start(), mirror and rotation settings, close
     * button, success image placement, and finally the face SDK settings.
     */
    @SuppressLint("WrongConstant")
    private void initView() {
        deviceUuid = new DeviceUuid(getContext());
        // Overlay that MSG_INITVIEW hides after the first 500 ms.
        mInitView = getView().findViewById(R.id.camera_layout);
        // 预览
        previewView = getView().findViewById(R.id.preview_view);
        closeIv = getView().findViewById(R.id.closeIv);
        rectView = getView().findViewById(R.id.rect_view);
        nameTextView = getView().findViewById(R.id.name_text_view);
        resultTextView = getView().findViewById(R.id.result_text_view);
        Log.d("app-","设置视图旋转方向！！");

        mSuccessView = getView().findViewById(R.id.success_image);


        // The camera source feeds preview frames to faceDetectManager and draws them into
        // previewView. faceDetectManager must already exist at this point, which onViewCreated
        // ensures.
        CameraImageSource cameraImageSource = new CameraImageSource(getActivity());
        cameraImageSource.setPreviewView(previewView);
        faceDetectManager.setImageSource(cameraImageSource);
        // Called for each processed frame. It checks distance and pose, sets mGoodDetect and the
        // tip, hides or shows the success image, and posts the tip to the UI thread.
        faceDetectManager.setOnFaceDetectListener(new FaceDetectManager.OnFaceDetectListener() {

            @Override
            public void onDetectFace(int retCode, FaceInfo[] infos, ImageFrame frame) {
                String str = "";

                // In schedule mode, a cleared HYConfig.isAttendanceSchedule ends the frame and
                // posts an EventAttendanceBean. In other modes, a cleared HYConfig.isCameraShow
                // does the same with an EventCameraBean. The event is posted for every frame while
                // the flag stays cleared.
                if (TextUtils.equals(type,HYConfig.Camera_Type_Attendance_Schedule)) {
                    if (!HYConfig.isAttendanceSchedule) {
                        EventBus.getDefault().post(new EventAttendanceBean(true));
                        return;
                    }
                } else {
                    Log.d("app","没有调用摄像头使用！！");
                    if (!HYConfig.isCameraShow) {
                        EventBus.getDefault().post(new EventCameraBean(true));
                        return;
                    }

                }


                // While a search or server request is running, or after stopCamera, frames change
                // no tips and no state.
                if (mUploading) {
                    return;
                }

                boolean dist = false;
                boolean pitch = false;
                boolean yaw = false;

                // retCode 0 means the detector accepted the frame, and only then is the first face
                // checked. Other codes just pick a tip further down and leave mGoodDetect
                // unchanged.
                if (retCode == 0) {
                    if (infos != null && infos[0] != null) {
                        FaceInfo info = infos[0];
                        if (info != null && frame != null) {
                            // The size bounds are relative to the frame width. With a 640 px
                            // frame, a face 576 px or wider asks the user to move back, one 128 px
                            // or narrower asks them to come closer, and anything in between
                            // passes.
                            if (info.mWidth >= frame.getWidth() * 0.9) {
                                str = getResources().getString(R.string.detect_zoom_out);
                            } else if (info.mWidth <= frame.getWidth() * 0.2) {
                                str = getResources().getString(R.string.detect_zoom_in);
                            } else {
                                dist = true;
                            }
                        }
                        if (info != null) {
                            // headPose[0] and headPose[1] must both lie strictly inside plus or
                            // minus ANGLE. When both fail, the headPose[1] tip overwrites the
                            // headPose[0] tip because it is assigned later.
                            if (info.headPose[0] >= ANGLE) {
                                str = getResources().getString(R.string.detect_head_up);
                            } else if (info.headPose[0] <= -ANGLE) {
                                str = getResources().getString(R.string.detect_head_down);
                            } else {
                                pitch = true;
                            }
                            if (info.headPose[1] >= ANGLE) {
                                str = getResources().getString(R.string.detect_head_left);
                            } else if (info.headPose[1] <= -ANGLE) {
                                str = getResources().getString(R.string.detect_head_right);
                            } else {
                                yaw = true;
                            }
                            // All three checks must pass and no match may be complete. For
                            // example, a face 300 px wide in a 640 px frame with poses 5 and -10
                            // sets mGoodDetect, while a pose of 15 clears it.
                            if (dist && pitch && yaw && !complete) {
                                mGoodDetect = true;
                            } else {
                                mGoodDetect = false;
                            }
                        }
                    }
                } else if (retCode == 1) {
                    // Nonzero codes from 1 to 17 map to fixed tip strings, with 6 and 7 sharing
                    // the face-in tip. Codes without a branch, such as 8 and 9, leave the tip
                    // empty.
                    str = getResources().getString(R.string.detect_head_up);
                } else if (retCode == 2) {
                    str = getResources().getString(R.string.detect_head_down);
                } else if (retCode == 3) {
                    str = getResources().getString(R.string.detect_head_left);
                } else if (retCode == 4) {
                    str = getResources().getString(R.string.detect_head_right);
                } else if (retCode == 5) {
                    str = getResources().getString(R.string.detect_low_light);
                } else if (retCode == 6) {
                    str = getResources().getString(R.string.detect_face_in);
                } else if (retCode == 7) {
                    str = getResources().getString(R.string.detect_face_in);
                } else if (retCode == 10) {
                    str = getResources().getString(R.string.detect_keep);
                } else if (retCode == 11) {
                    str = getResources().getString(R.string.detect_occ_right_eye);
                } else if (retCode == 12) {
                    str = getResources().getString(R.string.detect_occ_left_eye);
                } else if (retCode == 13) {
                    str = getResources().getString(R.string.detect_occ_nose);
                } else if (retCode == 14) {
                    str = getResources().getString(R.string.detect_occ_mouth);
                } else if (retCode == 15) {
                    str = getResources().getString(R.string.detect_right_contour);
                } else if (retCode == 16) {
                    str = getResources().getString(R.string.detect_left_contour);
                } else if (retCode == 17) {
                    str = getResources().getString(R.string.detect_chin_contour);
                }
                // A change means the first face has a new tracker id or no face was reported. The
                // success image is hidden then, so it does not stay up for a different person.
                boolean change = false;
                if (infos != null && infos[0] != null) {
                    if (infos[0].face_id != mCurFaceId) {
                        change = true;
                    } else {
                        change = false;
                    }
                    mCurFaceId = infos[0].face_id;
                } else {
                    change = true;
                }
                if (change) {
                    onRefreshSuccessView(false);
                }
                // Copied so the UI runnable sees this frame's code.
                int resultCode = retCode;
                if (!mGoodDetect || retCode != 0) {
                    if (change) {
                        onRefreshSuccessView(false);
                    }
                }
                // Codes 6, 7 and negative codes are treated as no face. complete is cleared so the
                // next person can be matched, and the round view draws its no-face state.
                if(retCode==6||retCode==7||retCode<0){
                    complete = false; // 表示没人脸
                    rectView.processDrawState(true);
                }else{
                    rectView.processDrawState(false);
                }

                mCurTipsHY = str;
                // After a match, the tip stays on identify_success until a no-face code clears
                // complete.
                if (complete) {
                    mCurTipsHY = getResources().getString(R.string.identify_success);
                }

                // The runnable reads mCurTipsHY and mGoodDetect when it runs, so a later frame may
                // already have changed them. A good frame replaces the tip with the in-progress
                // text and shows the success image. retCode 6 clears the result line and
                // mCurrentUserId, so the same person can be reported again after leaving.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nameTextView.setText(mCurTipsHY);

                        if ( mGoodDetect &&  resultCode == 0) {
                            nameTextView.setText("识别中...");
                            onRefreshSuccessView(true);
                        }
                        if (resultCode == 6) {
                            resultTextView.setText("");
                            mCurrentUserId = null;
                        }

                    }
                });

                // 未检测到人脸时，不进入识别
                if (infos == null) {
                    // Keeps an mGoodDetect left over from an earlier face from starting an upload
                    // in onTrack when no face is present.
                    mGoodDetect = false;
                }
            }

        });

        // Starts an upload only when the filter's criteria are met and the latest frame was good.
        // mGoodDetect is cleared right away, so another good frame is needed before the next try.
        faceDetectManager.setOnTrackListener(new FaceFilter.OnTrackListener() {
            @Override
            public void onTrack(FaceFilter.TrackedModel trackedModel) {
                if (trackedModel.meetCriteria() && mGoodDetect) {
                    upload(trackedModel);
                    mGoodDetect = false;
                }

            }
        });

        // When the camera control needs the permission, it asks the activity for CAMERA with
        // request code 100 and reports that the request was made. This class does not handle the
        // permission result.
        cameraImageSource.getCameraControl().setPermissionCallback(new PermissionCallback() {
            @Override
            public boolean onRequestPermission() {
                Log.d("app-00000","onRequestPermission:");
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        100);
                return true;
            }
        });
        // start() needs the real size of the round rect, so it waits for rectView's first layout
        // pass and then removes the listener so it runs once. Exceptions from start are logged,
        // not thrown.
        rectView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("app-22222","getViewTreeObserver:");
                try {
                    start();
                }catch(Exception e)
                {
                    Log.e("cameraManager","  start exception "+e);
                }
                rectView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        });


        // The control also gets the preview, and cropProcessor is added before any frames arrive.
        ICameraControl control  = cameraImageSource.getCameraControl();
        control.setPreviewView(previewView);
        faceDetectManager.addPreProcessor(cropProcessor);
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // Static flag read by CameraImageSource, set from the current configuration orientation.
        CameraImageSource.isPortrait = isPortrait;
        sp=getContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // On the first run, the device defaults for mirror and rotation come from DeviceUtil, are
        // stored, and the changed flag is set, so later runs use the stored values. When read
        // back, mirror defaults to -1 and rotation to 90.
        boolean cameraConfigChanged = sp.getBoolean(HYConfig.Camera_Config.Camera_Config_Changed, false);
        int scaleType;
        int rotationType;
        if (!cameraConfigChanged) {
            CameraConfigBean configBean = DeviceUtil.getDeviceCameraConfig(isPortrait);
            sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Mirror, configBean.scale).apply();
            sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Rotation, configBean.rotation).apply();
            sp.edit().putBoolean(HYConfig.Camera_Config.Camera_Config_Changed, true).apply();
            scaleType = configBean.scale;
            rotationType = configBean.rotation;
        } else {
            scaleType = sp.getInt(HYConfig.Camera_Config.Camera_Config_Mirror, -1);
            rotationType = sp.getInt(HYConfig.Camera_Config.Camera_Config_Rotation,90);
        }

        // 3Q-M282 横屏时首次进入翻转镜像
        boolean isFirst = sp.getBoolean(HYConfig.Camera_Config.Camera_Config_Changed_3QM282, true);
        Log.d(TAG,"   init ==> isFirst = "+isFirst);
        // Runs once per install. On devices whose Build.MODEL contains the checked model string,
        // and only in landscape, the stored mirror value is flipped: 1 becomes -1 and any other
        // value becomes 1. The flag is then cleared on every model, so the flip is never repeated.
        if (isFirst) { //第一次进入
            Log.d(TAG,"   init ==> Build.MODEL = "+Build.MODEL+"  scaleType = "+scaleType+" isPortrait = "+isPortrait);
            if (Build.MODEL.contains("3Q-M282") && !isPortrait) {
                if (scaleType == 1) {
                    scaleType = -1;
                } else {
                    scaleType = 1;
                }
                Log.d(TAG,"   init ==>first scaleType = "+scaleType);
                sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Mirror, scaleType).apply();
            }
            sp.edit().putBoolean(HYConfig.Camera_Config.Camera_Config_Changed_3QM282, false).apply();

        }

        Log.d("Camera","initCamera ==> scaleType = "+scaleType+"  ");
        // scaleType is the texture view's X scale: -1 mirrors the preview horizontally and 1 shows
        // it as captured. rotationType is passed to the camera control as the display orientation,
        // e.g. 90.
        previewView.getTextureView().setScaleX(scaleType);
        cameraImageSource.getCameraControl().setDisplayOrientation(rotationType);

        // The close button does nothing for the attendance and elastic attendance types. For other
        // types it asks MainActivity to stop the camera.
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("app", "关闭按钮");
                if (TextUtils.equals(type,HYConfig.Camera_Type_Attendance) || TextUtils.equals(type,HYConfig.Camera_Type_Attendance_Elastic)) {
                   return;
                }
                ((MainActivity) getActivity()).stopCamera();
            }
        });

        // Places the success image once the layout is known: centred horizontally on the face
        // round rect, with its own centre on the rect's top edge. For a rect with centerX 540 and
        // top 300 and a success_width of 120 px, the margins are 480 and 240. The tag marks the
        // placement as done. If detection is stopped, the listener returns early and stays
        // registered for a later pass.
        mSuccessView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("app", "getViewTreeObserver");
                if (mSuccessView.getTag() == null) {
                    if (mDetectStoped) {
                        return;
                    }
                    Rect rect = rectView.getFaceRoundRect();
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSuccessView.getLayoutParams();
                    int w = (int) getResources().getDimension(R.dimen.success_width);
                    rlp.setMargins(rect.centerX() - w / 2, rect.top - w / 2, 0, 0);
                    mSuccessView.setLayoutParams(rlp);
                    mSuccessView.setTag("setlayout");
                }

                // The image stays hidden until onRefreshSuccessView shows it for a good frame.
                mSuccessView.setVisibility(View.GONE);

                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                if (Build.VERSION.SDK_INT < 16) {
                    mSuccessView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mSuccessView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

       // The face SDK settings are applied after all listeners are attached.
       init();

    }

    private void initWaveview(Rect rect) {
    }

    private void hideInitView() {
        Log.d("app","visibleView mInitView");
        mInitView.setVisibility( View.INVISIBLE );
    }

    private void initBrightness() {
        BrightnessTools.getScreenBrightness(getActivity());
    }

    // 设置人脸识别参数
    private void init() {
        // Turns off the SDK quality check and liveness verification and sets the yaw, roll and
        // pitch limits to 45. The separate ANGLE check in onDetectFace applies as well.
        FaceSDKManager.getInstance().getFaceConfig().setCheckFaceQuality(false);
        FaceSDKManager.getInstance().getFaceConfig().setHeadYawValue(45);
        FaceSDKManager.getInstance().getFaceConfig().setHeadRollValue(45);
        FaceSDKManager.getInstance().getFaceConfig().setHeadPitchValue(45);
        FaceSDKManager.getInstance().getFaceConfig().setVerifyLive(false);
        initBrightness();
    }


    /**
     * Limit for headPose[0] and headPose[1] in onDetectFace. A value at or beyond plus or minus 15
     * produces a head tip instead of passing.
     */
    private static final double ANGLE = 15;
    
    /**
     * Sets the detection region and starts the manager; it runs once, from rectView's first layout
     * pass.
     */
    private void start() {

        Rect dRect = rectView.getFaceRoundRect();

        int preGap = getResources().getDimensionPixelOffset(R.dimen.preview_margin);
        int w = getResources().getDimensionPixelOffset(R.dimen.detect_out);
        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        if (isPortrait) {
            int rWidth = mScreenW - preGap * 2;
            int dRectW = 0;
            int h = (rWidth - dRectW) / 2;
            Log.d("app-f", " h is:" + h + "d is:" + (dRect.left - 150));

            int rLeft =  w;
            int rRight = rWidth - w;
            int rTop = (dRect.top - h - preGap) + w;
            int rBottom = rTop + rWidth - w;
            Log.d("app-f", "22222 rLeft is:" + rLeft + "rRight is:" + rRight + "rTop is:" + rTop + "rBottom is:" + rBottom);

            // Both orientations give cropProcessor the full screen as its detected rect, e.g. 0,0
            // to 1080,1920.
            RectF newDetectedRect = new RectF(0.0f, 0.0f, mScreenW, mScreenH);
            cropProcessor.setDetectedRect(newDetectedRect);

            rectView.setBackgroundColor(mBorderColor);

        } else {
            int rLeft = mScreenW / 2 - (mScreenH ) / 2 +  w;
            int rRight = mScreenW / 2 + (mScreenH ) / 2 +  w;
            int rTop = 0;
            int rBottom = mScreenH;
            Log.d("app-f", "11111 rLeft is:" + rLeft + "rRight is:" + rRight + "rTop is:" + rTop + "rBottom is:" + rBottom);

            RectF newDetectedRect = new RectF(0.0f, 0.0f, mScreenW, mScreenH);
            cropProcessor.setDetectedRect(newDetectedRect);

            rectView.setBackgroundColor(mBorderColor);
        }

        // A failure to start is swallowed, so the caller sees no error.
        try {
            if (faceDetectManager != null) {
                faceDetectManager.start();
            }
        } catch (Exception e) {

        }

    }


    /**
     * Busy flag shared by the frame callback, upload, the result handlers and
     * stopCamera/startCamera. While it is true, no frame is judged and no upload starts.
     */
    private boolean mUploading = false;
    /**
     * Number of upload attempts since the last match. Each attempt adds one and only a match
     * resets it, so from the third attempt on, failures also show a tip.
     */
    private int mDetectCount = 0;
    private long mLastTipsTime = 0;

    /**
     * Starts one face search for a tracked face. It sets mUploading first, crops the face, writes
     * a 200 by 200 temp JPEG and a head_tmp.jpg copy, and picks a service. The reply then shows a
     * tip or passes a match to handleResult.
     */
    private void upload(FaceFilter.TrackedModel trackedModel) {
        if (mUploading) {
            Log.d("app-r","is uploading");
            return;
        }
        Log.d("app-r","start  uploading  thread id = "+Thread.currentThread().getId());
        mUploading = true;
        // A face that has left the view is not searched; the success image is hidden and the busy
        // flag is freed instead.
        if (trackedModel.getEvent() != FaceFilter.Event.OnLeave) {
            mDetectCount++;

                try {

                    Bitmap bitmap  = trackedModel.cropFace();
                    // The temp file goes to APIService and is deleted in every reply callback of
                    // either service. If createTempFile throws, the IOException branch frees the
                    // busy flag.
                    final File file = File.createTempFile(UUID.randomUUID().toString(), ".jpg");
                    ImageUtil.resize(bitmap, file, 200, 200);
                    ImageSaveUtil.saveCameraBitmap(getActivity(),bitmap,"head_tmp.jpg");

                    final ImageFrame imageFrame = trackedModel.getImageFrame();
                    // 正式上传
                    boolean useHuaWei = true;

                    // 按白名单和随机比例选择华为或百度接口
                    if (HYConfig.faceRandom == 1.0f) {
                        // When faceRandom is exactly 1.0, HuaWeiFaceApiService is used except on
                        // devices whose uuid appears in faceWhiteList.
                        if (!TextUtils.isEmpty(HYConfig.faceWhiteList) && HYConfig.faceWhiteList.contains(deviceUuid.getDeviceUuidString())) {
                            useHuaWei = false;
                        }
                    } else if(HYConfig.faceRandom == 0.0f) {
                        // When faceRandom is exactly 0.0, the whitelist works the other way: only
                        // listed devices use HuaWeiFaceApiService, and all others use APIService.
                        if (TextUtils.isEmpty(HYConfig.faceWhiteList) || (!HYConfig.faceWhiteList.contains(deviceUuid.getDeviceUuidString()))) {
                            useHuaWei = false;
                        }
                    } else {
                         // For any other faceRandom, the whitelist is ignored and Math.random() in
                         // [0, 1) decides. With faceRandom 0.3, values of 0.3 and above pick
                         // HuaWeiFaceApiService, so about 70 percent of searches go there and 30
                         // percent go to APIService.
                         double random = Math.random();
                        Log.d("app-r"," random ==>  "+random+"  HYConfig.faceRandom = "+HYConfig.faceRandom);
                         if (random >= HYConfig.faceRandom) { // 华为
                             useHuaWei = true;
                         } else {
                             useHuaWei = false;
                         }
                    }

                    Log.d("app-r"," start face api useHuaWei ==>  "+useHuaWei);

                    if (useHuaWei) { // 华为
                        Log.d("app-r"," huawei 人脸识别 开始识别 ");
                        // This service gets the cropped bitmap as Base64, not the resized temp
                        // file.
                        HuaWeiFaceApiService.getInstance().postSearchFaceByHuaWeiToken(Base64Util.bitmapToBase64(bitmap), new OnResultListener<HuaweiFaceSearchResultBean>() {
                            @Override
                            public void onResult(HuaweiFaceSearchResultBean result) {
                                Log.d("app-r"," huawei 人脸识别 结果 onResult " + result );
                                Log.d("app-r"," huawei 人脸识别 结果 thread id "+Thread.currentThread().getId());
                                deleteFace( file );
                                // A null reply only frees the busy flag, so the next good frame
                                // can retry.
                                if (result == null) {
                                    mUploading = false;
                                    return;
                                }
                                Log.d("app-r"," huawei 人脸识别 结果 " + result );
                                String name = "";
                                // Only the first returned face is judged. Similarity is checked
                                // from the top: at least face_huawei_similar is a match, above
                                // 0.65 gives a low-score tip, above 0.5 gives a not-verified tip,
                                // and anything lower shows a tip only from the third attempt.
                                if (result.faces != null && result.faces.size() > 0) {
                                    String sim = "";
                                    HuaweiFaceSearchResultBean.Faces face = result.faces.get(0);
                                    final double similar = face.getSimilarity();
                                    if (similar >= HYConfig.face_huawei_similar) {
                                        // Shown as a percentage with two decimals, e.g. 0.9234
                                        // becomes 92.34.
                                        sim = String.format("%.2f", similar * 100);
                                        if (result.faces.get(0).getExternal_fields() != null && !TextUtils.isEmpty(face.getExternal_fields().name)) {
                                            Log.d("app-r","huawei success  ==> name " + face.getExternal_fields().name);

                                            try {
                                                // The name is Base64 decoded after
                                                // StringUtils.replaceOldStringToNew. If decoding
                                                // throws, the face id is shown instead.
                                                name = new String(android.util.Base64.decode(StringUtils.replaceOldStringToNew(face.getExternal_fields().name), android.util.Base64.DEFAULT));
                                                Log.d("app-r","huawei success  真实姓名 ==> name " + name);
                                                mResultTips = "识别结果：" + name + ", 识别率：" + sim;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                mResultTips = "识别结果：" + face.getFace_id() + ", 识别率：" + sim;
                                            }
                                        } else {
                                            mResultTips = "识别结果：" + face.getFace_id() + ", 识别率：" + sim;
                                        }

                                        resultTextView.setText(mResultTips);
                                        mDetectTime = false;

                                        String uid = "";
                                        Log.d("app-r","huawei success  HYConfig.face_use_base64 "+HYConfig.face_use_base64+"end");
                                        // With face_use_base64 the external image id is Base64
                                        // decoded and trimmed. If decoding throws, the match is
                                        // dropped and nothing is sent.
                                        try {
                                            if (HYConfig.face_use_base64) {
                                                uid = new String(
                                                        android.util.Base64.decode(
                                                                StringUtils.replaceOldStringToNew(face.getExternal_image_id()), android.util.Base64.DEFAULT)).trim();
                                            } else {
                                                uid = face.getExternal_image_id();
                                            }

                                        } catch (Exception e) {
                                            Log.e("app-r", "huawei success base64 external_image_id error = "+e);
                                            mUploading = false;
                                            return;
                                        }

                                        // A match for the person already reported is dropped and
                                        // frees the busy flag, so a person who stays in view is
                                        // not sent again.
                                        if (mCurrentUserId != null && mCurrentUserId.equals(uid)) {
                                            mUploading = false;
                                            return;
                                        }

                                        mCurrentUserId = uid;
                                        Log.d("app-r","huawei success  身份证号 ==> external_image_id "+uid+"end");
                                        // handleResult gets the raw external_image_id and the
                                        // decoded uid. Liveness is fixed at 0, and faceType 1
                                        // marks this service. mUploading stays set for
                                        // handleResult's flow to clear.
                                        handleResult(face.getExternal_image_id(),uid,name,sim,"0",1,imageFrame);
                                        // A match resets the attempt count and sets complete,
                                        // which blocks further good frames until the detector
                                        // reports no face.
                                        mDetectCount = 0;
                                        complete = true;
                                        return;
                                    } else if (similar > 0.65) {
                                        if (result.faces.get(0).getExternal_fields() != null && !TextUtils.isEmpty(face.getExternal_fields().name)) {
                                            Log.d("app-r","huawei ==> name " + face.getExternal_fields().name);

                                            try {
                                                name = new String(android.util.Base64.decode(
                                                        StringUtils.replaceOldStringToNew(face.getExternal_fields().name), android.util.Base64.DEFAULT));
                                                Log.d("app-r","huawei failure  真实姓名 ==> name " + name);
                                                mResultTips = String.format("提示：%s 识别率较低，靠近重新尝试！", name);
                                            } catch (Exception e) {
                                                mResultTips = String.format("提示：%s 识别率较低，靠近重新尝试！", face.getFace_id());
                                            }

                                        } else {
                                            mResultTips = String.format("提示：%s 识别率较低，靠近重新尝试！", face.getFace_id());
                                        }

                                        resultTextView.setText(mResultTips);
                                        mUploading = false;
                                        mDetectTime = false;
                                        return;
                                    } else if (similar > 0.5) {
                                        mResultTips = "提示：人脸校验不通过,请确认是否已注册 或 靠近重新尝试！";
                                        mUploading = false;
                                        mDetectTime = false;
                                        resultTextView.setText(mResultTips);
                                        return;
                                    } else {
                                        // Below 0.5, the busy flag is freed silently on the first
                                        // two attempts; from the third attempt since the last
                                        // match, the not-verified tip is shown.
                                        mUploading = false;
                                        if (mDetectCount >= 3) {

                                            mResultTips = "提示：人脸校验不通过,请确认是否已注册 或 靠近重新尝试！";
                                            mUploading = false;
                                            mDetectTime = false;
                                            resultTextView.setText(mResultTips);
                                            return;
                                        }
                                        return;
                                    }
                                } else {
                                    // An empty face list is handled the same way, with a no-face
                                    // tip from the third attempt.
                                    mUploading = false;
                                    if (mDetectCount >= 3) {
                                        mResultTips = "提示：未检测到人脸 或 靠近重新尝试！";
                                        resultTextView.setText(mResultTips);
                                        mUploading = false;
                                        mDetectTime = false;
                                        return;
                                    }
                                }
                            }

                            @Override
                            public void onError(HuaWeiError error) {
                                Log.d("app", " huawei 人脸识别 结果 onError " + error );
                                deleteFace( file );
                                mUploading = false;
                                if (mDetectCount >= 3) {
                                    mDetectTime = false;
                                    if (error.getErrorCode() == 10000) {
                                        mResultTips = "人脸校验不通过,请检查网络后重试";
                                    } else {
                                        mResultTips = "人脸校验不通过";
                                    }
                                    nameTextView.setText(mResultTips);
                                }
                            }
                        });


                    } else {
                        Log.d("app-r"," baidu 人脸识别 开始识别 ");
                        // identify sends the resized temp file. Its callbacks follow the HuaWei
                        // branch but use a score on a 0 to 100 scale and a liveness value.
                        APIService.getInstance().identify(new com.baidu.aip.fl.utils.OnResultListener<FaceModel>() {
                            @Override
                            public void onResult(FaceModel result) {
                                Log.d("app-r"," baidu 人脸识别 结果 onResult " + result );
                                Log.d("app-r"," baidu 人脸识别 结果 thread id "+Thread.currentThread().getId());
                                deleteFace( file );
                                if (result == null) {
                                    mUploading = false;
                                    return;
                                }

                                Log.d("app-r"," baidu " +
                                        " 姓名：" + result.getUserInfo() +
                                        " ，活体：" + result.getFaceliveness() +
                                        " ，UID：" + result.getUid() +
                                        "，识别率：" + result.getScore());

                                // 活体 > 0.834963
                                if (result.getScore() > HYConfig.face_similar * 100.00 && result.getFaceliveness() > 0.834963) {
                                    // A match needs a score above face_similar as a percentage
                                    // (e.g. above 80 when face_similar is 0.8) and a liveness
                                    // above the fixed bound. The result text is shown before the
                                    // duplicate check, so a repeat of the current person still
                                    // refreshes it.
                                    Log.d("app-r","baidu " + " 当前用户：" + mCurrentUserId);
                                    String sim = String.format("%.2f",result.getScore());
                                    mResultTips = "识别结果：" + result.getUserInfo() + ", 识别率：" + sim;
                                    resultTextView.setText(mResultTips);
                                    mDetectTime = false;
                                    if (mCurrentUserId != null && mCurrentUserId.equals(result.getUid())) {
                                        mUploading = false;
                                        return;
                                    }
                                    mCurrentUserId = result.getUid();
                                    // The uid is passed as both the raw and the decoded id.
                                    // Liveness is sent with two decimals, and faceType 0 marks
                                    // this service.
                                    handleResult(result.getUid(),result.getUid(),result.getUserInfo(),sim,String.format("%.2f",result.getFaceliveness()),0,imageFrame);
                                    mDetectCount = 0;
                                    complete = true;
                                    return;
                                } else if (result.getScore() > 65 && result.getFaceliveness() < 0.3) {
                                    // A score above 65 with liveness under 0.3 gives a low-score
                                    // tip; a score under 65 gives the not-verified tip. A score of
                                    // exactly 65, or above 65 with liveness of 0.3 or more that
                                    // failed the match test, falls to the last branch, which shows
                                    // a tip only from the third attempt.
                                    mResultTips = String.format("提示：%s 识别率较低，靠近重新尝试！", result.getUserInfo());
                                    resultTextView.setText(mResultTips);
                                    mUploading = false;
                                    mDetectTime = false;
                                    return;
                                } else if (result.getScore() < 65) {
                                    mResultTips = "提示：人脸校验不通过,请确认是否已注册 或 靠近重新尝试！";
                                    mUploading = false;
                                    mDetectTime = false;
                                    resultTextView.setText(mResultTips);
                                    return;
                                } else {
                                    Log.d("app-r", "baidu " + " onResult fail");
                                    mUploading = false;
                                    if (mDetectCount >= 3) {
                                        mResultTips = "提示：人脸校验不通过,请确认是否已注册 或 靠近重新尝试！";
                                        mUploading = false;
                                        mDetectTime = false;
                                        resultTextView.setText(mResultTips);
                                        return;
                                    }
                                }
                            }
                            @Override
                            public void onError(FaceError error) {
                                error.printStackTrace();
                                Log.d("app-r", "baidu " + " onResult onError");
                                deleteFace( file );
                                mUploading = false;
                                // Error code 216611 ends this attempt without a tip or an
                                // attempt-count check.
                                if (error.getErrorCode() == 216611) {
                                    mDetectTime = false;
                                    return;
                                }

                                // Other errors act as in the HuaWei branch: from the third attempt
                                // a tip appears in nameTextView, with the network wording for code
                                // 10000.
                                if (mDetectCount >= 3) {
                                    mDetectTime = false;
                                    if (error.getErrorCode() == 10000) {
                                        mResultTips = "人脸校验不通过,请检查网络后重试";
                                    } else {
                                        mResultTips = "人脸校验不通过";
                                    }
                                    nameTextView.setText(mResultTips);

                                }
                            }
                        }, file);
                    }


                } catch (IOException e) {
                    // Both caught exceptions leave the face unsearched and free the busy flag, so
                    // detection goes on.
                    e.printStackTrace();
                    mUploading = false;
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    mUploading = false;
                }


        } else {
            onRefreshSuccessView(false);
            mUploading = false;
        }


    }

    /**
     * Removes the temp JPEG; a missing file is ignored.
     */
    private void deleteFace(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Posts the visibility change to the UI thread, so detector and network callbacks can call it.
     * Hiding uses INVISIBLE, so the image keeps its layout space.
     */
    private void onRefreshSuccessView(final boolean isShow) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSuccessView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
            }
        });

    }




    /**
     * Routes a match by mode. Schedule type goes to handleAttendanceOfNJMCZZ. Otherwise, when
     * HYConfig.Current_URL contains attendanceUrl, it goes to handleAttendanceRequest; in all
     * other cases it is POSTed to the signByFace endpoint for the current type. Only the schedule
     * flow uses originResult.
     */
    private void handleResult(String originResult,String result,String name,String similarity,String liveness,int faceType,ImageFrame imageFrame) {
        Log.d("app","----handleResult----type："+type+"  result = "+result+"  faceType = "+faceType+"  name = "+name+" similarity =  "+similarity);

        if (TextUtils.equals(type,HYConfig.Camera_Type_Attendance_Schedule)) {
            Log.d(TAG," handleResult  thread id ==> "+Thread.currentThread().getId());
            handleAttendanceOfNJMCZZ(originResult,result,name,imageFrame);
        } else {

        if (HYConfig.Current_URL.contains(HYConfig.attendanceUrl)) {
            // 考勤逻辑处理
            handleAttendanceRequest(result,name, similarity,liveness,faceType,imageFrame);
            return;
        }

        if(type!=null) {
            // For example, with API_HOST set to H and type T, the request goes to
            // H/api/T/signByFace with the device id, school id and matched uid.
            String url = HYConfig.API_HOST + "/api/"+ type + "/signByFace";
            Log.d("app", url+", param："+"UID："+result+"，deviceiD："+HYConfig.uuid+", school_id:"+HYConfig.schoolID+", baidu : "+HttpUtil.baidufaceGroupID());
            RequestParams para = new RequestParams();
            para.put("device_id", HYConfig.uuid);
            para.put("school_id", HYConfig.schoolID);
            para.put("face_uid", result);
            HttpUtil.post(url, para, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int stateCode, Header[] headers, byte[] bytes) {
                    Log.d("app","handleResult ==> onSuccess 1 ");
                    Log.d("app","handleResult ==> onSuccess " + new String(bytes));
                    String res = new String(bytes);
                    try {
                        JSONObject json = new JSONObject(res);
                        // Only the JSON code field decides success. A body that is not JSON or has
                        // no code field goes to the catch, and the toast shows code -2.
                        int code = json.getInt("code");
                        if (code == 200) {
                            Log.d("app","handleResult ==> onSuccess 2 ");
                            // The gate opens only on code 200. The model check picks the
                            // single-signal call; other devices set three ports in turn.
                            if (HYConfig.entranceGuardEnable) { // 门禁开启
                                if(HYConfig.Model.contains("RK3288-D"))
                                    HYGateManager.setOpenSignalForShiShang();
                                else {
                                    HYGateManager.setOpenSignal(HYGateManager.HYIOPORT.HYIOPORT_C1);
                                    HYGateManager.setOpenSignal(HYGateManager.HYIOPORT.HYIOPORT_B3);
                                    HYGateManager.setOpenSignal(HYGateManager.HYIOPORT.HYIOPORT_C3);
                                }
                            }
                            // Success and failure toasts are shown only for the plain attendance
                            // type.
                            if (TextUtils.equals(type,HYConfig.Camera_Type_Attendance)) {
                                Toast.makeText(getActivity(), name+" 刷卡成功！", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            if (TextUtils.equals(type,HYConfig.Camera_Type_Attendance)) {
                                Toast.makeText(getActivity(), name +" 刷卡失败！code = "+code, Toast.LENGTH_SHORT).show();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            if (TextUtils.equals(type,HYConfig.Camera_Type_Attendance)) {
                                Toast.makeText(getActivity(), name +" 刷卡失败！code = "+ -2, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception ignored) {}

                    } finally {
                        // Whatever the reply, the busy flag is freed here. For every type except
                        // the two attendance types, an EventCameraBean is posted, the same event
                        // onDetectFace posts when isCameraShow is cleared.
                        mUploading = false;
                        if (!TextUtils.equals(type,HYConfig.Camera_Type_Attendance) && !TextUtils.equals(type,HYConfig.Camera_Type_Attendance_Elastic)) {
                            EventBus.getDefault().post(new EventCameraBean(true)); // 非刷卡页面发送
                        }

                    }

                }

                @Override
                public void onFailure(int stateCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    Log.d("app","handleResult ==> onFailure stateCode = "+stateCode);
                    // A failed request puts the HTTP status in the toast for the attendance type
                    // and otherwise ends like the success path.
                    try {
                        if (TextUtils.equals(type,HYConfig.Camera_Type_Attendance)) {
                            Toast.makeText(getActivity(), name + " 刷卡失败！error code = " + stateCode, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ignored) {}
                    finally {
                            mUploading = false;
                        if (!TextUtils.equals(type,HYConfig.Camera_Type_Attendance) && !TextUtils.equals(type,HYConfig.Camera_Type_Attendance_Elastic)) {
                            EventBus.getDefault().post(new EventCameraBean(true)); // 非刷卡页面发送
                        }

                    }
                }
            });

        } else {
            Log.d("app","type = null , 只识别，不与服务器交互");
        }

        }
    }

    /**
     * Schedule-mode report. It posts the decoded uid, the raw service id and the whole frame as a
     * Base64 RGB_565 picture, then publishes a ResultAttendanceScheduleBean on EventBus. Both
     * callbacks free the busy flag.
     */
    private void handleAttendanceOfNJMCZZ(String data,String result,String name,ImageFrame imageFrame) {
        RequestParams params = new RequestParams();
        params.put("uuid",new DeviceUuid(getContext()).getDeviceUuidString());
        params.put("user_id",result);
        params.put("hwdata",data);

        String pic = "";
        try {
            // The whole frame is converted, not the face crop. If the conversion throws, pic is
            // sent as an empty string.
            Bitmap bitmap = Bitmap.createBitmap(imageFrame.getArgb(),imageFrame.getWidth(),imageFrame.getHeight(), Bitmap.Config.RGB_565);
            pic = pic + Base64Util.bitmapToBase64(bitmap);
        } catch (Exception e) {

        }

        params.put("pic", pic);
        params.put("schoolId",HYConfig.schoolID);
        params.put("class_id",HYConfig.classID);
        // The current time in milliseconds follows "?time", so each request URL differs.
        String url = HYConfig.DEFAULT_HOST + "/api/faceAttendance?time" + System.currentTimeMillis();
        Log.d(TAG, "  handleAttendanceOfNJMCZZ url = "+url);
        Log.d(TAG, "  handleAttendanceOfNJMCZZ params = "+params);

        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // HTTP 请求成功的回调方法，可以获得完整的响应信息
                    String result = new String(responseBody);
                    Log.d(TAG," handleAttendanceOfNJMCZZ ==> onSuccess + result = "+result);
                    Gson gson = new Gson();
                    // Gson maps the body straight to the bean. A body that cannot be parsed posts
                    // a bean with code 500 instead, so a subscriber still gets an event.
                    ResultAttendanceScheduleBean resultAttendanceScheduleBean = gson.fromJson(result, ResultAttendanceScheduleBean.class);
                    EventBus.getDefault().post(resultAttendanceScheduleBean);
                } catch (Exception e) {
                    try {
                        ResultAttendanceScheduleBean resultAttendanceScheduleBean = new ResultAttendanceScheduleBean();
                        resultAttendanceScheduleBean.setCode(500);
                        resultAttendanceScheduleBean.setMsg("数据异常");
                        EventBus.getDefault().post(resultAttendanceScheduleBean);
                    } catch (Exception ignored) {

                    }
                } finally {
                    mUploading = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // HTTP 请求失败的回调方法，比如 404 或 500 错误
                String result = "";
                try {
                    result = responseBody != null ? new String(responseBody) : String.valueOf(error);
                    ResultAttendanceScheduleBean resultAttendanceScheduleBean = new ResultAttendanceScheduleBean();
                    // The HTTP status code is passed as the bean's code, with the body (or, with
                    // no body, the error) as its message.
                    resultAttendanceScheduleBean.setCode(statusCode);
                    resultAttendanceScheduleBean.setMsg(result);
                    EventBus.getDefault().post(resultAttendanceScheduleBean);
                    Log.e(TAG," handleAttendanceOfNJMCZZ ==> onFailure + result = "+result+"  code = "+statusCode);
                } catch (Exception e) {
                    Log.e(TAG," handleAttendanceOfNJMCZZ ==> onFailure  exception = + "+e+"  code = "+statusCode);

                } finally {
                    mUploading = false;
                }
            }
        });

    }


    // 考勤逻辑
    private void handleAttendanceRequest(String result,String name, String similarity,String liveness,int faceType,ImageFrame imageFrame) {
        Log.d("app","----handleAttendanceRequest----type："+type);
        // Attendance-URL mode. It sends the uid as idcardno to an attendance host by GET; when
        // both success and brushstatus are ok, saveImageFrame stores the frame and a User record.
        if(type!=null) {

            // An empty host skips this match: the busy flag is freed and HFJMGLXX_HOST is set to
            // its default, so the next match is sent there.
            if (HYConfig.HFJMGLXX_HOST.equals("")) { // 没有配置url
                mUploading = false;
                HYConfig.HFJMGLXX_HOST = HYConfig.HFJMGLXX_HOST_DEFAULT;
                Log.d("app-result::","没有配置考勤地址！");
                return;
            }

            DeviceUuid deviceUuid = new DeviceUuid(getContext());
            String uuid = deviceUuid.getDeviceUuidString();

            Log.d("app","  handleAttendanceRequest ==> device uuid = "+uuid);

            boolean isContain = false;
            String [] hfjmUuids = HYConfig.HFJM_ZhanTing_Devices;
            for (String deviceUUid : hfjmUuids) {
                if (TextUtils.equals(uuid , deviceUUid)) {
                    isContain = true;
                    break;
                }
            }

            String host = "";
            if (isContain) {
                host = HYConfig.HFJMGLXX_HOST_1+"/ys";
            } else {
                host = HYConfig.HFJMGLXX_HOST +"/wxkq";
            }

            Log.d("app","  handleAttendanceRequest ==> currentHost = "+host);

            String url = "http://"+host+"/app/attendance/uploadData";
            Log.d("app", url+", param："+"UID："+result+"，deviceiD："+HYConfig.uuid+", school_id:"+HYConfig.schoolID+", baidu : "+HttpUtil.baidufaceGroupID());
            RequestParams para = new RequestParams();
            para.put("deviceid", HYConfig.uuid);
            // The brush time is the device's current time in yyyy-MM-dd HH:mm:ss.
            para.put("brushtime", TimeUtil.helpHandleCurrentTime("yyyy-MM-dd HH:mm:ss"));
            para.put("idcardno", result);
            HttpUtil.get(url, para, new AsyncHttpResponseHandler() {
                @SuppressLint("WrongConstant")
                @Override
                public void onSuccess(int stateCode, Header[] headers, byte[] bytes) {
                    // The busy flag is freed before parsing, so a JSON error cannot leave it set.
                    mUploading = false;
                    String res = new String(bytes);
                    try {
                        JSONObject json = new JSONObject(res);

                        String success = json.getString("success");

                        // Both success and brushstatus must equal ok before the frame is saved. A
                        // missing field throws a JSONException, which is only printed, so no toast
                        // appears.
                        if (success != null && success.equals("ok")) {
                            String brushStatus = json.getString("brushstatus");

                            if (brushStatus != null && brushStatus.equals("ok")) {
                                Toast.makeText(getActivity(), "人脸刷卡成功！", 2000).show();
                                saveImageFrame(result, name, similarity, liveness, faceType, imageFrame);
                            } else {
                                Toast.makeText(getActivity(), "人脸刷卡失败！", 2000).show();
                            }
                        } else {
                            // Any other success value shows the server's errorMsg.
                            Toast.makeText(getActivity(), json.getString("errorMsg"), 2000).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("handleAttendanceRequest", "onSuccess = " + new String(bytes));
                }

                @Override
                public void onFailure(int stateCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    mUploading = false;
                    Log.d("handleAttendanceRequest", "onFailure = " + stateCode);

                }
            });

        } else {
            // With no type the match is not sent; the type falls back to attendance and the busy
            // flag is freed.
            Log.d("app","type = null , 只识别，不与服务器交互");
            type = HYConfig.Camera_Type_Attendance; // 默认考勤
            mUploading = false;
        }
    }

    /**
     * Stores a local record of an accepted attendance on singleExecutor. The time is taken on the
     * calling thread, so it marks the server reply, not the moment the job runs.
     */
    private void saveImageFrame(final String result, final String name, final String similarity, final String liveness, final int faceType, final ImageFrame imageFrame) {
       final long cTime = System.currentTimeMillis();
        singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                String uuid = UUID.randomUUID().toString();
                Log.d("app","  save image frame 1  uuid = "+uuid);
                // The whole frame is converted to RGB_565 and scaled to 200 by 200 without
                // filtering, so non-square frames are stretched; e.g. 640 by 480 also becomes 200
                // by 200.
                Bitmap bitmap = Bitmap.createBitmap(imageFrame.getArgb(),imageFrame.getWidth(),imageFrame.getHeight(), Bitmap.Config.RGB_565);
                Log.d("app","save image frame  2  bitmap " +
                        " ==>length = "+bitmap.getByteCount()+" " +
                        "width = "+bitmap.getWidth()+"  height = "+bitmap.getHeight());

                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
                Log.d("app","save image frame  3  bitmap  ==>" +
                        "length = "+scaleBitmap.getByteCount()+" width = "+scaleBitmap.getWidth()+"  height = "+scaleBitmap.getHeight());
                // Images go into a cameraFace folder in the download directory and are named by a
                // random UUID; the same UUID is passed first to the User record.
                File dir = new File(FileUtils.getSystemDownloadDirectory(),"cameraFace");
                if (!dir.exists() || !dir.isDirectory()) {
                    dir.mkdirs();
                }

                Log.d("app","save image frame  4  ");
                String filePath = ImageSaveUtil.saveBitmap(getActivity(),scaleBitmap,new File(dir,uuid));

                if (!TextUtils.isEmpty(filePath)) {
                    Log.d("app","save image frame  5  uuid = "+uuid+
                            "  filePath = "+filePath+
                            "  result = "+result+
                            "  similarity = "+similarity+
                            "  liveness = "+liveness+
                            "  faceType = "+faceType+
                            "  cTime = "+cTime+
                            "  deviceUuid = "+deviceUuid.getDeviceUuidString());
                    User user = new User(uuid,name,filePath,result,similarity,liveness,faceType,cTime, deviceUuid.getDeviceUuidString());
                    // A record is added only when saveBitmap returned a path, and the insert
                    // result is only logged.
                    boolean  success = DBManager.getInstance().addUser(user);
                    Log.d("app","save image frame  6  success = "+success);
                } else {
                    if (!TextUtils.isEmpty(filePath)) {
                        Log.d("app","save image frame  7  filePath = "+filePath);
                    }
                }


            }
        });


    }



    // 弱引用Handler处理
    private static class InnerHandler extends Handler {
        /**
         * Held weakly so a delayed message does not keep a destroyed fragment alive; once the
         * reference is cleared, handleMessage returns.
         */
        private WeakReference<HYCameraManager> mWeakReference;

        public InnerHandler(HYCameraManager fragment) {
            mWeakReference = new WeakReference<HYCameraManager>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {

            if (mWeakReference == null || mWeakReference.get() == null) {
                return;
            }
            HYCameraManager fragment = mWeakReference.get();
            if (fragment == null) {
                return;
            }
            if (msg == null) {
                return;
            }
            Log.d("app", "InnerHandler-handleMessage" + msg.what);

            // MSG_INITVIEW hides the startup overlay, MSG_DETECTTIME sets mDetectTime again, and
            // MSG_INITWAVE is ignored.
            switch (msg.what) {
                case MSG_INITVIEW:
                    fragment.hideInitView();
                    break;
                case MSG_INITWAVE:
                    break;
                case MSG_DETECTTIME:
                    fragment.mDetectTime = true;
                    break;
            }
        }
    }





}
