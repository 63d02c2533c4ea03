/*
 * Runs an attendance screen. It fetches the member list as JSON from a fixed URL, turns it into
 * AttendanceView items, and then receives per-card distance readings through updateAttendanceItem,
 * marking a card present when its distance is within a threshold. A seek bar sets that threshold,
 * and vertical drags on the seek panel or on the page slide the panel out or in. The created flag
 * limits every view access to the span between onViewCreated and onDestroyView, so network
 * callbacks and outside calls that arrive after the views are gone do nothing.
 */
package com.seltevo.cotf.icampus.HYAttendance;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.R;
import com.seltevo.cotf.icampus.widget.AttendanceView;
import com.seltevo.cotf.icampus.widget.seekbar.IndicatorSeekBar;
import com.seltevo.cotf.icampus.widget.seekbar.OnSeekChangeListener;
import com.seltevo.cotf.icampus.widget.seekbar.SeekParams;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class HYAttendanceFragment extends Fragment {
    public static final String TAG = "HYAttendanceFragment";

    private static final String members_path = "https://cdn.campus-app.example/apps/test_files/attendance_members_info.json";
    /**
     * Stays within 44–104 once the seek bar moves it; at 104, the ">104" tick, it also widens the
     * rule in updateAttendanceItem.
     */
    private int distance = 77; // 判定到勤的距离阈值
    /**
     * Set in onViewCreated once the views are bound and cleared in onDestroyView. The public methods
     * and the member-list callbacks return early while it is false, because they touch those views.
     */
    private boolean created;

    private AttendanceView attendanceView;

    private ProgressBar progressBar;
    private TextView textLoadError;

    private IndicatorSeekBar seekBar;
    private ConstraintLayout constraintLoadError;

    /**
     * Created with the fragment, so it posts to that thread's looper; updateAttendanceItem uses it
     * to reach the view from whatever thread reports a reading.
     */
    private Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attendance_layout,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, " ==>onViewCreated ");

        attendanceView = view.findViewById(R.id.attendance_view);

        progressBar = view.findViewById(R.id.progress_loading);
        textLoadError = view.findViewById(R.id.text_dialog);
        constraintLoadError = view.findViewById(R.id.constraint_load_error);

        IndicatorSeekBar seekBar = view.findViewById(R.id.seek_bar_indicator);

        // Seven labels spread over 44 to 104 in steps of 10, the last one marking the top of the
        // range; the starting progress shows the current threshold.
        final String[] array = {"44", "54", "64", "74", "84", "94", ">104"};
        seekBar.setMin(44);
        seekBar.setMax(104);
        seekBar.customTickTexts(array);
        seekBar.setProgress(distance);

        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Log.d(TAG, "  onSeeking ==> "+seekParams);
                // Changes the seek bar makes itself, such as the setProgress above, are ignored,
                // so only the user's drags move the threshold and redraw the view.
                if (seekParams == null)return;
                if (!seekParams.fromUser)return;
                distance = seekParams.progress;
                attendanceView.updateDistance(distance);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        final ConstraintLayout constraintLayout = view.findViewById(R.id.constraint_seek_layout);
        // Drags on the panel are measured from the down point in raw screen pixels: more than 50
        // up slides it out, and more than 50 down slides it back in. Returning true claims the
        // gesture, so move and up events keep coming.
        constraintLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mSeekDownY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        mSeekDownY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float mMoveY = event.getRawY();
                        float dis = mMoveY - mSeekDownY;
                        Log.d(TAG, "  move dis ==> dis = "+dis);
                        if (dis < -50){
                            animationOut(constraintLayout,500L);
                        }else if (dis > 50){
                            animationIn(constraintLayout,500L);
                        }
                        break;
                }
                return true;
            }
        });

        View root = view.findViewById(R.id.fragment_root);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            root.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.color_attendance_port));
        }else {
            root.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.attendance_layout_bg));
        }

        // A downward drag of more than 40 pixels on the page brings the panel back, so a hidden
        // panel can be reopened by dragging the page.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        mRootDownY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        mRootDownY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float mMoveY = event.getRawY();
                        float dis = mMoveY - mRootDownY;
                        Log.d(TAG, "  move dis ==> dis = "+dis);
                        if (dis > 40){
                            animationIn(constraintLayout,500L);
                        }
                        break;
                }
                return true;
            }
        });

        // A 1 ms slide-out hides the panel almost at once, so the screen opens with it out of
        // view.
        animationOut(constraintLayout,1L);

        // created must be set before loading, since updateAttendanceList returns early while it is
        // false.
        created = true;
        updateAttendanceList();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Cleared first, so callbacks still in flight find it false and leave the released views
        // alone.
        created = false;
        super.onDestroyView();
    }

    private float mSeekDownY;
    private float mRootDownY;

    private void animationOut(final View v, long time){
        // A slide still running is left to finish, so repeated move events do not restart it.
        if (v.getVisibility() != View.VISIBLE || (v.getAnimation() != null && !v.getAnimation().hasEnded()))return;
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.translate_out);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(time);
        v.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the panel's space in the layout and lets
                // animationIn see it as not visible.
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void animationIn(View v, long time){
        // A panel already shown is left alone, so repeated move events do not restart the slide;
        // the panel becomes visible at once while the slide-in plays.
        if (v.getVisibility() == View.VISIBLE)return;
        Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.translate_in);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(time);
        v.startAnimation(animation);

        if (v.getVisibility() != View.VISIBLE)v.setVisibility(View.VISIBLE);
    }

    public void updateAttendanceList(){
        Log.d(TAG, " ==>updateAttendanceList   thread.getId = "+Thread.currentThread().getId());
        if (!created)return;
        // Shows the spinner and starts an asynchronous GET; the callbacks hide the spinner and
        // then show the members, a no-members message or a load error.
        showProgress();

        HttpUtil.get(members_path,null,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "onSuccess ==> "+statusCode+"  thread.getId = "+Thread.currentThread().getId());
                if (!created)return;
                dismissProgress();

                // Only status 200 counts as success; any other status reaching here is shown as a
                // load error.
                if (statusCode == 200){
                    String response = new String(responseBody);
                    Log.d(TAG, "response ==> "+response);
                    Gson gson = new Gson();
                    AttendanceBean attendanceBean;
                    try {
                        attendanceBean = gson.fromJson(response, AttendanceBean.class);
                    } catch (JsonSyntaxException e) {
                        // A body that is not member JSON, such as an error page, fails the load.
                        showLoadError();
                        return;
                    }
                    Log.d(TAG, "AttendanceBean ==> "+attendanceBean);

                    // A JSON null body, a missing members array and an empty one all show the
                    // no-members message.
                    if (attendanceBean == null || attendanceBean.members == null || attendanceBean.members.size() == 0){
                        showNoMembers();
                    }else {
                        // Only the card number, photo URL, Base64 photo and name are copied;
                        // distance and state are left for updateAttendanceItem.
                        List<AttendanceView.AttendanceInfoBean> attendanceInfoBeans = new ArrayList<>();
                        for(int i = 0;i < attendanceBean.members.size(); i++){
                            AttendanceBean.Members members = attendanceBean.members.get(i);

                            AttendanceView.AttendanceInfoBean attendanceInfoBean = new AttendanceView.AttendanceInfoBean();
                            attendanceInfoBean.cardNo = members.cardNo;
                            attendanceInfoBean.imageUrl = members.photoUrl;
                            attendanceInfoBean.imageBase64 = members.photoBase64;
                            attendanceInfoBean.name = members.name;
                            attendanceInfoBeans.add(attendanceInfoBean);
                        }

                        attendanceView.setVisibility(View.VISIBLE);
                        Log.d(TAG, "  getMeasuredWidth = "+attendanceView.getMeasuredWidth()+"  getMeasuredHeight = "+attendanceView.getMeasuredHeight());
                        Log.d(TAG, "  getWidth = "+attendanceView.getWidth()+"  getHeight = "+attendanceView.getHeight());
                        // The view is made visible and given its current laid-out size before the
                        // list is handed over.
                        attendanceView.setWidthAndHeight(attendanceView.getWidth(),attendanceView.getHeight());

                        attendanceView.updateAttendanceAll(attendanceInfoBeans);
                    }
                }else {
                    showLoadError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "onFailure statusCode ==> "+statusCode);
                if (!created)return;
                dismissProgress();
                showLoadError();
            }
        });

    }

    /**
     * Drops the error panel and the spinner, then calls the view's cleanData; the list is only
     * loaded again by another updateAttendanceList call.
     */
    public void cleanData(){
        if (!created)return;
        dismissErrorDialog();
        dismissProgress();

        attendanceView.cleanData();
    }

    public void updateAttendanceItem(final String cardNo, final String brand, final int distance, final long count){
        Log.d(TAG, "  updateAttendanceItem = " +
                "cardNo = "+cardNo +"  brand = "+brand +" " +
                "distance = "+distance +" " +
                "count = "+count +
                "  this.distance = " +
                ""+this.distance+ "  threadId = "+Thread.currentThread().getId());
        if (!created)return;

        AttendanceView.AttendanceInfoBean attendanceInfoBean
                = new AttendanceView.AttendanceInfoBean();
        // A reading at or under the threshold is present, e.g. threshold 74 and distance 70. With
        // the threshold at the 104 maximum, readings from 105 to 143 also count, so 120 is present
        // but 150 is not; any other reading leaves state unset.
        if (distance <= this.distance){
            attendanceInfoBean.state = true;
        }else if (distance > 104 && this.distance == 104 && distance < 144){
            attendanceInfoBean.state = true;
        }

        attendanceInfoBean.distance = distance;
        attendanceInfoBean.cardNo = cardNo;
        final AttendanceView.AttendanceInfoBean infoBean = attendanceInfoBean;

        // The bean is built on the caller's thread, and only the view update is posted to the
        // handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attendanceView.updateItem(infoBean);
            }
        });
    }

    /**
     * Hides the attendance view and shows the error panel with the load-failure text;
     * showNoMembers does the same with the no-members text.
     */
    private void showLoadError(){
        attendanceView.setVisibility(View.GONE);
        showErrorDialog();
        textLoadError.setText(getResources().getString(R.string.attendance_load_error));
    }

    private void showNoMembers(){
        attendanceView.setVisibility(View.GONE);
        showErrorDialog();
        textLoadError.setText(getResources().getString(R.string.attendance_no_members));
    }

    private void showProgress(){
        // The visibility checks let these show and hide helpers be called in any order and more
        // than once.
        if (progressBar.getVisibility() != View.VISIBLE)progressBar.setVisibility(View.VISIBLE);
    }

    private void dismissProgress(){
        if (progressBar.getVisibility() == View.VISIBLE)progressBar.setVisibility(View.GONE);
    }

    private void showErrorDialog(){
        if (constraintLoadError.getVisibility() != View.VISIBLE)constraintLoadError.setVisibility(View.VISIBLE);
    }

    private void dismissErrorDialog(){
        if (constraintLoadError.getVisibility() == View.VISIBLE)constraintLoadError.setVisibility(View.GONE);
    }
}
