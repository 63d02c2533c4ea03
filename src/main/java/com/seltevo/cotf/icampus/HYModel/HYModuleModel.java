/*
 * Data holder for one module entry: a name, a type, icon sources and a target URL.
 */
package com.seltevo.cotf.icampus.HYModel;

import android.graphics.Bitmap;

import com.seltevo.cotf.icampus.HYBase.HYBaseModel;
import com.seltevo.cotf.icampus.util.HYConfig;

/**
 * Module
 */
@SuppressWarnings("ALL")
public class HYModuleModel extends HYBaseModel {

    public boolean isFullUrl;
    public String name;
    public String type;
    public String iconUrlNormal;
    public String iconUrlSelect;
    public String url;
    public String iconUrl;
    public Bitmap icon;
    public int iconResourceId;

    /**
     * With isFullUrl true, url is left alone. Otherwise only "meeting" keeps its own url, prefixed
     * with HYConfig.API_HOST. Every other type, null included, gets
     * HYConfig.URL_WEB_iBoard(HYConfig.uuid). For "meeting" the method is not idempotent: a second
     * call prefixes API_HOST again.
     */
    public void handlerUrl() {
        if (type != null) {
            if (type.equals("iboard")) {
                if (!isFullUrl) {
                    this.url = HYConfig.URL_WEB_iBoard(HYConfig.uuid);
                }
            } else if (type.equals("meeting")) {
                if (!isFullUrl) {
                    this.url = HYConfig.API_HOST + this.url;
                }
            } else {
                if (!isFullUrl) {
                    this.url = HYConfig.URL_WEB_iBoard(HYConfig.uuid);
                }
            }
        } else {
            if (!isFullUrl) {
                this.url = HYConfig.URL_WEB_iBoard(HYConfig.uuid);
            }
        }
    }

}
