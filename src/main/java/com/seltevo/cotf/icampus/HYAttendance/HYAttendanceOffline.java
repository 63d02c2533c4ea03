/*
 * Shows a live camera feed and two scrolling lists of recognition records, one for teachers and
 * one for students, filled from attendance results posted on EventBus. The fragment registers with
 * EventBus when its view is created and unregisters in onDestroy. In between, onViewCreated finds
 * the views, embeds an HYCameraManager as a child fragment and gives each list a single-column
 * layout. Each successful result is stamped with the current time and added to the teacher or
 * student list according to its group type. Errors appear as a text banner that a Handler hides
 * two seconds later.
 */
package com.seltevo.cotf.icampus.HYAttendance;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltevo.cotf.icampus.HYAdapter.FaceRecordAdapter;
import com.seltevo.cotf.icampus.HYCamera.HYCameraManager;
import com.seltevo.cotf.icampus.R;
import com.seltevo.cotf.icampus.bean.ResultAttendanceScheduleBean;
import com.seltevo.cotf.icampus.util.HYConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HYAttendanceOffline extends Fragment {

    private String TAG = "HYAttendanceOffline";
    /**
     * Stamps each incoming record. initViews fixes its time zone to GMT+8, so the stamps do not
     * follow the device's own zone.
     */
    private SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    private boolean created;
    private RecyclerView recyclerViewStudent;
    private RecyclerView recyclerViewTeacher;
    /**
     * Both adapters stay null until the first record of their kind arrives; updateTeacherRecord
     * and updateStudentRecord create them lazily.
     */
    private FaceRecordAdapter adapterStudent;
    private FaceRecordAdapter adapterTeacher;
    private ProgressBar progressBar; //loading 控件
    private HYCameraManager cameraManager; //摄像头 Fragment管理者

    private RelativeLayout rlCamera;
    private TextView textToast;
    private boolean isHideFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(TAG, " ==>onCreateView ");
        // Paired with unregister in onDestroy. From here on, eventResultAttendanceScheduleBean can
        // be called on the main thread.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_attendance_schedule_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, " ==>onActivityCreated ");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, " ==>onViewCreated ");
        // Runs before super so the views, camera fragment and list layout managers are ready as
        // soon as the view exists. getView() already returns the inflated layout here because
        // onCreateView has returned.
        initViews();
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, " ==> onResume ");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, " ==> onHiddenChanged " + hidden);
        isHideFragment = hidden;
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, " ==>onDestroy ");
        // commitAllowingStateLoss is used because onDestroy can run after the host has saved its
        // state, when a plain commit would throw.
        if (cameraManager != null)
            getChildFragmentManager().beginTransaction().remove(cameraManager).commitAllowingStateLoss();
        EventBus.getDefault().unregister(this);
        // A null token clears every pending message, so a delayed banner dismiss cannot reach
        // textToast after the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {

        recyclerViewStudent = getView().findViewById(R.id.recycler_attendance_student);
        recyclerViewTeacher = getView().findViewById(R.id.recycler_attendance_teacher);
        progressBar = getView().findViewById(R.id.progress_loading);
        rlCamera = getView().findViewById(R.id.rl_camera);
        textToast = getView().findViewById(R.id.text_toast);

        //初始化摄像头Fragment
        startCamera();
        //初始化 教师 学生 Recyclerview
        initRecycerParam();

        simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        created = true;
    }

    /**
     * 考勤排课
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventResultAttendanceScheduleBean(ResultAttendanceScheduleBean scheduleBean) {

        Log.d(TAG, " eventAttendanceInfoBean scheduleBean ==> " + scheduleBean);
        Log.d(TAG, " eventAttendanceInfoBean thread id ==> " + Thread.currentThread().getId());

        // Code 200 with a result of group type 1 goes to the teacher list and type 3 goes to the
        // student list. Any other type, a null result or a non-200 code only shows a banner; for a
        // non-200 code the banner shows the bean's own message.
        if (scheduleBean.getCode() == 200) {
            if (scheduleBean.getResult() != null) {
                if (scheduleBean.getResult().getGroupType() == 1 || scheduleBean.getResult().getGroupType() == 3) {
                    // The time is written onto the result object before it reaches an adapter, so
                    // the list shows when the record reached this fragment.
                    scheduleBean.getResult().setTime(simpleFormat.format(new Date()));
                    if (scheduleBean.getResult().getGroupType() == 1) {
                        updateTeacherRecord(scheduleBean.getResult());
                    } else {
                        updateStudentRecord(scheduleBean.getResult());
                    }
                } else {
                    showToast(getString(R.string.attendance_schedule_toast_role_error));
                }
            } else {
                showToast(getString(R.string.attendance_schedule_toast_data_error));
            }
        } else {
            showToast(scheduleBean.getMsg());
        }
    }

    //显示提示文本, 2 秒后隐藏
    private void showToast(String content) {
        textToast.setText(content);
        if (textToast.getVisibility() != View.VISIBLE)
            textToast.setVisibility(View.VISIBLE);
        // A hide still pending from an earlier text would hide this one early.
        mHandler.removeMessages(HANDLER_Dismiss_Toast);
        // Example: texts shown at 0 ms and at 1500 ms leave the second one visible until 3500 ms.
        mHandler.sendEmptyMessageDelayed(HANDLER_Dismiss_Toast, 2000);
    }

    private void updateTeacherRecord(ResultAttendanceScheduleBean.ResultBean resultBean) {
        // The first teacher record creates the adapter around a one-item list and attaches it.
        // Later records go through insertItem, and the list then jumps back to position 0. The
        // student path below works the same way.
        if (adapterTeacher == null) {
            List<ResultAttendanceScheduleBean.ResultBean> resultBeans = new ArrayList<>();
            resultBeans.add(resultBean);
            adapterTeacher = new FaceRecordAdapter(resultBeans);
            recyclerViewTeacher.setAdapter(adapterTeacher);
        } else {
            adapterTeacher.insertItem(resultBean);
            recyclerViewTeacher.scrollToPosition(0);
        }
    }

    private void updateStudentRecord(ResultAttendanceScheduleBean.ResultBean resultBean) {
        if (adapterStudent == null) {
            List<ResultAttendanceScheduleBean.ResultBean> resultBeans = new ArrayList<>();
            resultBeans.add(resultBean);
            adapterStudent = new FaceRecordAdapter(resultBeans);
            recyclerViewStudent.setAdapter(adapterStudent);
        } else {
            adapterStudent.insertItem(resultBean);
            recyclerViewStudent.scrollToPosition(0);
        }

    }

    /**
     * 显示摄像头Fragment
     */
    private void showCameraFragment() {

        Log.d(TAG, "  initCamera");

        // A new camera fragment is built on each call. cameraManager refers to the latest one,
        // which releaseCamera stops and onDestroy removes.
        cameraManager = new HYCameraManager();
        cameraManager.setType(HYConfig.Camera_Type_Attendance_Schedule);
        changeFragment(R.id.frameLayout_camera, cameraManager, HYCameraManager.class.getSimpleName());
    }

    /**
     * 移除 摄像头Fragment
     */
    private void removeCameraFragment() {

        Log.d(TAG, "  initCamera");
        // An empty Fragment replaces the camera fragment in the same container, which takes the
        // camera view off the screen.
        Fragment fragment = new Fragment();
        changeFragment(R.id.frameLayout_camera, fragment, Fragment.class.getSimpleName());
    }


    /**
     * Does nothing if the fragment, manager or transaction is null. Otherwise it replaces whatever
     * fills containerId, tagging the fragment only when the tag is non-empty. Each call adds an
     * entry to the child back stack.
     */
    public void changeFragment(int containerId, Fragment fragment, String fragmentTag) {
        if (null == fragment) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        if (null == fragmentManager) {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (null == fragmentTransaction) {
            return;
        }

        if (!TextUtils.isEmpty(fragmentTag)) {
            fragmentTransaction.replace(containerId, fragment, fragmentTag);
        } else {
            fragmentTransaction.replace(containerId, fragment);
        }
        fragmentTransaction.addToBackStack(null);
        // Allows the commit even after state has been saved, at the cost of losing this change if
        // that saved state is restored.
        fragmentTransaction.commitAllowingStateLoss();

    }

    public void startCamera() {
        showCameraFragment();
    }

    public void releaseCamera() {
        // Stops capture before removeCameraFragment swaps the camera fragment out.
        if (cameraManager != null) {
            cameraManager.stopCamera();
        }
        removeCameraFragment();

        // Also hides any banner. A dismiss message still queued will just hide it again.
        textToast.setVisibility(View.GONE);
    }


    private void initRecycerParam() {
        //初始化 教师考勤记录
        StaggeredGridLayoutManager teacherLayoutManager = new StaggeredGridLayoutManager(
                1, StaggeredGridLayoutManager.VERTICAL);
        recyclerViewTeacher.setLayoutManager(teacherLayoutManager);

        //初始化 学生考勤记录
        StaggeredGridLayoutManager studentLayoutManager = new StaggeredGridLayoutManager(
                1, StaggeredGridLayoutManager.VERTICAL);
        recyclerViewStudent.setLayoutManager(studentLayoutManager);
    }

    private void initFacesAdapter() {

        showOrHideGroupRecycerView(false);
        showOrHideProgress(false);
        showOrHideTextNoData(true);
    }

    /**
     * 显示或隐藏学生记录列表
     */
    private void showOrHideGroupRecycerView(boolean show) {
        if (show) {
            recyclerViewStudent.setVisibility(View.VISIBLE);
        } else {
            recyclerViewStudent.setVisibility(View.GONE);
        }
    }

    /**
     * loading 进度条 显示隐藏
     */
    private void showOrHideProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showOrHideTextNoData(boolean show) {
    }

    /**
     * 显示隐藏摄像头 父View
     */
    private void showOrHideRlCamera(boolean show) {
        Log.d(TAG, " showOrHideRlCamera==>  " + show);
        if (show) {
            rlCamera.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the camera area's space in the layout, so nearby
            // views do not shift.
            rlCamera.setVisibility(View.INVISIBLE);
        }
    }


    private static final int HANDLER_Dismiss_Toast = 1;

    /**
     * Built on the looper of the thread that creates the fragment. handleMessage changes
     * textToast, so that thread has to be the UI thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_Dismiss_Toast) {
                textToast.setVisibility(View.GONE);

            }
        }
    };


}
