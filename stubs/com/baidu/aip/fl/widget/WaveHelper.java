package com.baidu.aip.fl.widget;

/**
 * Stand-in for the Baidu face SDK's WaveHelper (the animator of a WaveView). The app only declares
 * a field of this type.
 */
public class WaveHelper {
}
