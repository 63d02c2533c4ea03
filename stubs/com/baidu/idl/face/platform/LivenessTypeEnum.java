package com.baidu.idl.face.platform;

/**
 * Stand-in for the Baidu face SDK's LivenessTypeEnum: the actions a liveness check can ask for.
 */
public enum LivenessTypeEnum {
    Eye,
    Mouth,
    HeadUp,
    HeadDown,
    HeadLeft,
    HeadRight
}
