/*
 * Shows attendance entries (card number, name, photo) as a grid in a RecyclerView: six columns in
 * landscape, three otherwise. Entries whose state is set are drawn highlighted. The view and its
 * adapter share one list object, so updateDistance and updateItem change beans in place and then
 * notify the adapter, and cleanData empties that same list. setWidthAndHeight must be called
 * before the first updateAttendanceAll, because the adapter copies the size once when it is
 * created and uses the height to size rows. A photo comes from its URL if one is set, otherwise
 * from its base64 string, otherwise the default picture is used.
 */
package com.seltevo.cotf.icampus.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.seltevo.cotf.icampus.R;
import com.seltevo.cotf.icampus.util.Base64Util;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 签到人员列表视图
 */
public class AttendanceView extends RelativeLayout {
    private static final String TAG = "AttendanceView";

    public static class AttendanceInfoBean {

        public String cardNo;//编码
        public String name;//名称
        public String imageUrl;//图片url
        public String imageBase64;//base64图片
        /**
         * Drives the highlight in onBindViewHolder; set by updateDistance and updateItem.
         */
        public boolean state;//是否选中
        /**
         * Checked against the 44-to-limit range in updateDistance and overwritten by updateItem;
         * it is never displayed.
         */
        public float distance;//设备到标签的距离

    }

    private RecyclerView recyclerView;
    private AttendanceRecyclerViewAdapter adapter;

    /**
     * Same instance given to the adapter, so edits here are what the adapter binds.
     */
    private List<AttendanceInfoBean> attendanceInfoBeans;
    /**
     * Copied into the adapter only when it is created; later calls to setWidthAndHeight do not
     * reach an existing adapter.
     */
    private int width, height;

    public AttendanceView(Context context) {
        this(context, null);
    }

    public AttendanceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttendanceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        // Inflated with a null root, so the XML root's layout params are dropped; the next lines
        // set MATCH_PARENT explicitly before adding it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.attendance_layout, null);
        recyclerView = view.findViewById(R.id.recycler_view_attendance);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        addView(view);
        inflateOrientation(getResources().getConfiguration().orientation);
    }

    /**
     * The decoration's span count matches the layout manager's, since its offsets are worked out
     * per column.
     */
    public void inflateOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(6, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(6, (int) getResources().getDimension(R.dimen.attendance_item_recycler_view_decoration), true));
        } else {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, (int) getResources().getDimension(R.dimen.attendance_item_recycler_view_decoration), true));
        }
    }

    public void setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Offsets are spread across columns by splitting one spacing among spanCount items, so
            // every gap comes out the same width.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column
            if (includeEdge) {
                // With spacing 30 and spanCount 3, columns 0, 1 and 2 get left/right of 30/10,
                // 20/20 and 10/30. Each inner gap is 10+20=30 and each outer edge is 30. Integer
                // division truncates when spacing is not a multiple of spanCount.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                outRect.top = spacing;
                outRect.bottom = spacing;
            } else {
                // Without edges, the same example gives 0/20, 10/10 and 20/0, so the outer edges
                // are flush and the inner gaps are 20+10=30.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Only rows after the first get top spacing, so the first row sits flush with the
                // top.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * An entry is selected when 44 <= its distance <= the given limit. With a limit of 100,
     * distances 50, 30 and 120 give true, false and false. The list is set only in
     * updateAttendanceAll, which also creates the adapter, so a non-empty list means the adapter
     * exists.
     */
    public void updateDistance(int distance) {
        if (attendanceInfoBeans == null || attendanceInfoBeans.size() == 0) {
            return;
        }
        for (AttendanceInfoBean attendanceInfoBean : attendanceInfoBeans) {
            if (attendanceInfoBean.distance <= distance && attendanceInfoBean.distance >= 44) {
                attendanceInfoBean.state = true;
            } else {
                attendanceInfoBean.state = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The first call builds the adapter with the stored width and height; later calls only swap
     * the list and refresh every row.
     */
    public void updateAttendanceAll(List<AttendanceInfoBean> list) {
        attendanceInfoBeans = list;
        if (adapter == null) {
            adapter = new AttendanceRecyclerViewAdapter(list, getContext(), width, height);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateAllInfos(list);
        }
    }

    /**
     * Clears the shared list in place, which also empties attendanceInfoBeans and the caller's
     * list passed to updateAttendanceAll.
     */
    public void cleanData() {
        if (adapter != null) {
            adapter.cleanData();
        }
    }

    /**
     * Only the first entry whose cardNo matches (null-safe; two nulls count as equal) is touched.
     * Its distance is always copied. State is copied and that single row refreshed only when the
     * state differs and the adapter exists. No match leaves everything unchanged.
     */
    public void updateItem(AttendanceInfoBean attendanceInfoBean) {
        if (attendanceInfoBeans == null) {
            Log.d(TAG, "  updateItem  == null");
            return;
        }
        for (int i = 0; i < attendanceInfoBeans.size(); i++) {
            AttendanceInfoBean backAttendanceInfoBean = attendanceInfoBeans.get(i);
            if (TextUtils.equals(backAttendanceInfoBean.cardNo, attendanceInfoBean.cardNo)) {
                //重赋值距离数据
                backAttendanceInfoBean.distance = attendanceInfoBean.distance;
                Log.d(TAG, "  updateItem  card equals ==> " + backAttendanceInfoBean.cardNo + "  " + backAttendanceInfoBean.state + "  " + attendanceInfoBean.state + " distance = " + attendanceInfoBean.distance + "  index = " + i);
                // Distance alone needs no refresh, since it is not shown.
                if (backAttendanceInfoBean.state == attendanceInfoBean.state) {//相等的话说明不需要修改
                    break;
                }
                //不相等的话说明需要修改选中状态
                Log.d(TAG, "  updateItem  card status  ==> " + backAttendanceInfoBean.cardNo + "  " + backAttendanceInfoBean.state + "  " + attendanceInfoBean.state + "  index = " + i);
                if (adapter != null) {
                    backAttendanceInfoBean.state = attendanceInfoBean.state;
                    Log.d(TAG, "  updateItem  card status  ==> " + backAttendanceInfoBean.state + "  cardNo = " + backAttendanceInfoBean.cardNo);
                    adapter.updateItem(i);
                }
                break;
            }
        }
    }

    private static class AttendanceRecyclerViewAdapter extends RecyclerView.Adapter<MyViewHolder> {

        private List<AttendanceInfoBean> infoBeans;

        private Context context;
        private int width, height;

        public AttendanceRecyclerViewAdapter(List<AttendanceInfoBean> infoBeans, Context context, int width, int height) {
            this.width = width;
            this.height = height;
            this.infoBeans = infoBeans;
            this.context = context;

        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.attendence_item_layout, viewGroup, false);
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // With height 800, landscape rows are 400 (two fill the height) and portrait rows
                // 200 (four). If setWidthAndHeight was never called, height is 0 and rows are 0
                // high.
                view.getLayoutParams().height = height / 2;//横屏
            } else {
                view.getLayoutParams().height = height / 4;//竖屏
            }

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
            AttendanceInfoBean infoBean = infoBeans.get(i);
            myViewHolder.textCardNo.setText(infoBean.cardNo);
            myViewHolder.textName.setText(infoBean.name);

            // Both branches set every colour and background, so a recycled holder never keeps the
            // previous entry's highlight.
            if (infoBean.state) {//需要添加高亮效果
                myViewHolder.constraintLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.attendance_item_bg_select));
                myViewHolder.textName.setTextColor(ContextCompat.getColor(context, R.color.attendance_item_name_select));
                myViewHolder.textCardNo.setTextColor(ContextCompat.getColor(context, R.color.attendance_item_card_select));
                myViewHolder.textCardNo.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_text_card_bg_select));
            } else {
                myViewHolder.constraintLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.attendance_item_bg_default));
                myViewHolder.textName.setTextColor(ContextCompat.getColor(context, R.color.attendance_item_name_default));
                myViewHolder.textCardNo.setTextColor(ContextCompat.getColor(context, R.color.attendance_item_name_default));
                myViewHolder.textCardNo.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_text_card_bg_default));
            }
            //加载默认头像
            RequestOptions requestOptions = RequestOptions.circleCropTransform()
                    .error(R.drawable.attendance_default_photo)
                    .placeholder(R.drawable.attendance_default_photo);
            // URL takes precedence; the base64 string is used only when the URL is empty.
            if (TextUtils.isEmpty(infoBean.imageUrl)) {
                if (TextUtils.isEmpty(infoBean.imageBase64)) {//加载默认头像
                    Glide.with(context).load(R.drawable.attendance_default_photo).apply(requestOptions).into(myViewHolder.imagePhoto);
                } else {//加载base64的图片
                    // The decoded bitmap is re-encoded to PNG bytes so Glide can load it with the
                    // same circle crop. A null decode or an exception falls back to the default
                    // photo.
                    Bitmap bitmap = Base64Util.base64ToBitmap(infoBean.imageBase64);
                    if (bitmap != null) {
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] bytes = baos.toByteArray();
                            Glide.with(context).load(bytes).apply(requestOptions).into(myViewHolder.imagePhoto);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Glide.with(context).load(R.drawable.attendance_default_photo).apply(requestOptions).into(myViewHolder.imagePhoto);
                        }
                    } else {
                        Glide.with(context).load(R.drawable.attendance_default_photo).apply(requestOptions).into(myViewHolder.imagePhoto);
                    }

                }
            } else {
                //加载URL图片
                Glide.with(context).load(infoBean.imageUrl).apply(requestOptions).into(myViewHolder.imagePhoto);
            }
        }

        @Override
        public int getItemCount() {
            return infoBeans.size();
        }

        /**
         * Replaces the reference rather than copying, so the adapter keeps sharing the caller's
         * list.
         */
        protected void updateAllInfos(List<AttendanceInfoBean> list) {
            infoBeans = list;
            notifyDataSetChanged();
        }

        /**
         * Empties the list itself rather than dropping it, so getItemCount stays valid and returns
         * 0.
         */
        protected void cleanData() {
            if (infoBeans != null){
                infoBeans.clear();
                notifyDataSetChanged();
            }
            
        }

        /**
         * Rebinds one row, which picks up the state already written into the shared bean.
         */
        protected void updateItem(int position){
            notifyItemChanged(position);
        }

    }

    /**
     * Looks up the item's views once, so onBindViewHolder only sets their content.
     */
    private static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView imagePhoto;
        TextView textName;
        TextView textCardNo;

        ConstraintLayout constraintLayout;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imagePhoto = itemView.findViewById(R.id.image_view_attendance);
            textName = itemView.findViewById(R.id.text_view_name);
            textCardNo = itemView.findViewById(R.id.text_view_card_no);
            constraintLayout = itemView.findViewById(R.id.constrain_layout);
        }
    }

}
