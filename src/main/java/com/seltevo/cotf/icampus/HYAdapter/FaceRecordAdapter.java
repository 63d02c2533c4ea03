/*
 * Shows attendance records in a RecyclerView, one row per ResultBean with the person's real name,
 * avatar and time. The adapter keeps the caller's list by reference. insertItem adds to the head
 * of that list and notifies the view. onBindViewHolder reads the row's bean by position and fills
 * the views that the holder looked up once, when it was created.
 */
package com.seltevo.cotf.icampus.HYAdapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.seltevo.cotf.icampus.R;
import com.seltevo.cotf.icampus.bean.ResultAttendanceScheduleBean;

import java.util.List;

public class FaceRecordAdapter extends RecyclerView.Adapter<FaceRecordAdapter.MyViewHolder> {
    private List<ResultAttendanceScheduleBean.ResultBean> faceUserBeans;

    public FaceRecordAdapter(List<ResultAttendanceScheduleBean.ResultBean> faceUserBeans) {
        this.faceUserBeans = faceUserBeans;
    }

    /**
     * Prepends so the newest record shows first; notifying only position 0 lets RecyclerView
     * animate the single insert instead of rebinding every row.
     */
    public void insertItem(ResultAttendanceScheduleBean.ResultBean faceUserBean) {
        faceUserBeans.add(0, faceUserBean);
        notifyItemInserted(0);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_attendance_schedule_layout, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        ResultAttendanceScheduleBean.ResultBean resultBean = faceUserBeans.get(i);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar);
        // Avatars bypass both the memory and disk cache, so each bind fetches the image again and
        // a changed avatar at the same URL shows up; the default avatar covers loading and
        // failures.
        requestOptions.skipMemoryCache(true);
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.fitCenter();
        String userName = resultBean.getRealName();
        myViewHolder.textName.setText(userName);
        Glide.with(myViewHolder.itemView.getContext())
                .load(resultBean.getAvatar())
                .apply(requestOptions)
                .into(myViewHolder.imagePhoto);
        myViewHolder.textRecord.setText(resultBean.getTime());
    }

    @Override
    public int getItemCount() {
        return faceUserBeans.size();
    }

    /**
     * Holds the three views found once per inflated row, so rebinding does not search the layout
     * again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imagePhoto;
        private TextView textName;
        private TextView textRecord;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imagePhoto = itemView.findViewById(R.id.image_view_attendance_face_record);
            textName = itemView.findViewById(R.id.text_view_name_face_record);
            textRecord = itemView.findViewById(R.id.text_face_record_time);
        }
    }
}
