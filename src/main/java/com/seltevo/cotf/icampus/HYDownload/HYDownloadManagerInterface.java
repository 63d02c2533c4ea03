/*
 * Callbacks for download status codes and install result codes.
 */
package com.seltevo.cotf.icampus.HYDownload;

public interface HYDownloadManagerInterface {

    //下载状态
    void downloadStatus(int downloadStatus);

    //安装结果码, 0 : 表示安装成功
    void installStatus(int installStatus);
}
