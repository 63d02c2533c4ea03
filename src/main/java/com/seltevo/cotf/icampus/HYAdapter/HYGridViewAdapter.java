/*
 * Drives a single-row grid of modules from JSON. The helpHandle methods turn a JSON array, a style
 * object and a config object into module models, colors and sizes, which callers place in
 * dataList, style and config. resetGridviewConfig then sizes gridView from config, refreshGridview
 * rebinds the adapter, and getView draws each module with selected or normal colors and icon
 * depending on currentSelected. A tap on a module's button updates currentSelected and reports the
 * position through hyBaseInterface. dataList and style must be set before the grid binds, and
 * dataList must be set before the config is parsed, since both are read there.
 */
package com.seltevo.cotf.icampus.HYAdapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seltevo.cotf.icampus.HYBase.HYBaseAdapter;
import com.seltevo.cotf.icampus.HYBase.HYBaseInterface;
import com.seltevo.cotf.icampus.HYModel.HYModuleModel;
import com.seltevo.cotf.icampus.HYModel.HYStyleModel;
import com.seltevo.cotf.icampus.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HYGridViewAdapter extends HYBaseAdapter implements View.OnClickListener {
    private Context context;

    public GridView gridView;
    private int resource;
    /**
     * Index of the highlighted module; getView compares each position against it and onClick
     * replaces it.
     */
    public int currentSelected = 0;
    public ArrayList<HYModuleModel> dataList;
    public HYGridViewConfig config;
    public HYStyleModel style;
    public HYBaseInterface hyBaseInterface;

    public HYGridViewAdapter(){}

    public HYGridViewAdapter(Context context, int resource){
        this.context = context;
        this.resource = resource;
    }

    public HYGridViewAdapter(Context context, ArrayList<HYModuleModel> dataList, int resource){
        this.context = context;
        this.dataList = dataList;
        this.resource = resource;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Layout numbers read from JSON; the defaults here stay for any key after a missing one, and
     * gridWidth and minShowWidth stay 0 unless every key was read.
     */
    public class HYGridViewConfig{
        int defaultSelect = 0;
        int showCount = 1;
        int itemSpace = 5;
        int itemWidth = 100;
        int gridHeight = 50;
        int gridWidth = 0;
        int minShowWidth = 0;

        public int getDefaultSelect() {
            return defaultSelect;
        }

        public int getShowCount() {
            return showCount;
        }

        public int getItemSpace() {
            return itemSpace;
        }

        public int getItemWidth() {
            return itemWidth;
        }

        public int getGridHeight() {
            return gridHeight;
        }

        public int getGridWidth() {
            return gridWidth;
        }

        public int getMinShowWidth() {
            return minShowWidth;
        }

    }

    private class HYGridViewItem{
        ImageView background;
        ImageView icon;
        TextView title;
        Button btn;
        int position;

        /**
         * Colors come from style strings parsed with Color.parseColor, so style must be set with
         * valid colors; the icon switches between the module's normal and selected icon URLs.
         */
        public void setSelected(boolean selected, Context mContext, HYModuleModel mModuleModel){
            if (selected){
                title.setTextColor(Color.parseColor(style.fontColorSelect));
                Glide.with(mContext)
                        .load(mModuleModel.iconUrlSelect)
                        .into(icon);
            }else{
                title.setTextColor(Color.parseColor(style.fontColorNormal));
                Glide.with(mContext)
                        .load(mModuleModel.iconUrlNormal)
                        .into(icon);
            }
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("app","------------00000---------" + position);
        HYGridViewItem item;
        // A recycled row already carries its holder in its tag, so only a new row is inflated and
        // searched for its views; either way the content below is rebound for the current
        // position.
        if (convertView == null) {
            LayoutInflater inflater  = LayoutInflater.from(context);
            convertView = inflater.inflate(resource, null);

            //绑定它的kv
            item = new HYGridViewItem();
            item.background = convertView.findViewById(R.id.module_background_image);
            item.icon = convertView.findViewById(R.id.module_icon_image);
            item.title = convertView.findViewById(R.id.module_title_textview);
            item.btn = convertView.findViewById(R.id.module_btn);
            item.position = position;
            convertView.setTag(item);
        }else {
            item = (HYGridViewItem)convertView.getTag();
        }
        HYModuleModel tempModel = dataList.get(position);
        item.title.setText(tempModel.name);
        item.btn.setOnClickListener(this);
        // The button's tag carries the position as a string, which onClick parses back to learn
        // which module was tapped.
        item.btn.setTag(String.format("%s",position));

        if (currentSelected == position){

            item.setSelected(true, context, tempModel);
            convertView.setBackgroundColor(Color.parseColor(style.backgroundColorSelect));
        } else {
            item.setSelected(false,context, tempModel);
            convertView.setBackgroundColor(Color.parseColor(style.backgroundColorNormal));
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void onClick(View v) {
        // Returns early on the already selected module, so the callback fires only on a change;
        // the grid is not redrawn here, so the new highlighting shows once the views are rebound.
        int position = Integer.parseInt((String)v.getTag());
        if (position == currentSelected){return;}

        currentSelected = position;

        if (hyBaseInterface != null){
            hyBaseInterface.btnClickListener(position);
        }
    }

    public void refreshGridview(){
        // Setting the adapter again makes the grid drop its views and call getView for every
        // position.
        gridView.setAdapter(this);
    }

    public void resetGridviewConfig(){
        // Needs config and gridView set; the selection goes back to the configured default.
        currentSelected = config.defaultSelect;

        // The grid gets gridWidth, the full width of all items, and with one column per item the
        // modules sit in a single row.
        LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(config.gridWidth, config.gridHeight);
        gridView.setLayoutParams(params);

        // 设置列数量=列表集合数
        gridView.setNumColumns(dataList.size());

        // 设置列表项宽度
        gridView.setColumnWidth(config.itemWidth);

        // 设置列表项水平间距
        gridView.setHorizontalSpacing(config.itemSpace);
    }

    public ArrayList<HYModuleModel> helpHandleDataBase(JSONArray _jsonArray){
        ArrayList<HYModuleModel> dataBase = new ArrayList<HYModuleModel>();
        if (_jsonArray == null){return dataBase;}

        for(int i = 0; i < _jsonArray.length(); i++){
            try {
                // Each element is parsed on its own: if it lacks any of the six keys or has the
                // wrong type, the JSONException skips only that element, so three entries with one
                // missing "url" yield a list of two.
                JSONObject moduleJson = (JSONObject) _jsonArray.get(i);
                HYModuleModel moduleModel = new HYModuleModel();

                moduleModel.name = moduleJson.getString("name");
                moduleModel.url = moduleJson.getString("url");
                moduleModel.isFullUrl = moduleJson.getBoolean("is_full_url");
                moduleModel.type = moduleJson.getString("type");
                moduleModel.iconUrlNormal = moduleJson.getString("icon_url_normal");
                moduleModel.iconUrlSelect = moduleJson.getString("icon_url_select");
                moduleModel.handlerUrl();
                dataBase.add(moduleModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dataBase;
    }

    public HYStyleModel helpHandleStyleModel(JSONObject _jsonObject){
        HYStyleModel styleModel = new HYStyleModel();

        if (_jsonObject == null){return styleModel;}

            // Keys are read in order and the first missing one ends parsing, leaving that color
            // and the later ones as HYStyleModel sets them.
            try {
                styleModel.fontColorNormal = _jsonObject.getString("font_color_normal");
                styleModel.fontColorSelect = _jsonObject.getString("font_color_select");
                styleModel.backgroundColorNormal = _jsonObject.getString("background_color_normal");
                styleModel.backgroundColorSelect = _jsonObject.getString("background_color_select");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return styleModel;
    }

    public HYGridViewConfig helpHandleGridviewConfigAfterHandleDatabase(JSONObject _jsonObject){
        HYGridViewConfig config = new HYGridViewConfig();
        if (_jsonObject == null){return config;}

        try {
            config.defaultSelect = _jsonObject.getInt("default_select");
            config.showCount = _jsonObject.getInt("show_count");
            config.itemWidth = _jsonObject.getInt("item_width");
            config.itemSpace = _jsonObject.getInt("item_space");
            config.gridHeight = _jsonObject.getInt("view_height");

            // Widths count a space before every item plus one trailing space, e.g. itemSpace 5,
            // itemWidth 100 and 3 modules give (5+100)*3+5 = 320; dataList must already hold the
            // parsed modules.
            config.gridWidth = (config.itemSpace + config.itemWidth) * dataList.size() + config.itemSpace;
            // minShowWidth follows the same rule with showCount, so showCount 2 gives 105*2+5 =
            // 215.
            config.minShowWidth = (config.itemSpace + config.itemWidth) * config.showCount + config.itemSpace;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }
}
