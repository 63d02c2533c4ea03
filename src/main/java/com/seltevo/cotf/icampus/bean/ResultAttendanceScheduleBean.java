package com.seltevo.cotf.icampus.bean;

/**
 * Answer of /api/faceAttendance (read by Gson): code 200 with the recognised person in result, or
 * an error code with msg.
 */
public class ResultAttendanceScheduleBean {
    private int code;
    private String msg;
    private ResultBean result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ResultAttendanceScheduleBean{code=" + code + ", msg='" + msg + '\'' + ", result=" + result + '}';
    }

    /**
     * groupType 1 is a teacher, 3 a student; time is filled in on the device when shown.
     */
    public static class ResultBean {
        private int groupType;
        private String time;
        private String realName;
        private String avatar;

        public int getGroupType() {
            return groupType;
        }

        public void setGroupType(int groupType) {
            this.groupType = groupType;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getRealName() {
            return realName;
        }

        public void setRealName(String realName) {
            this.realName = realName;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        @Override
        public String toString() {
            return "ResultBean{groupType=" + groupType + ", time='" + time + '\'' + ", realName='" + realName + '\'' + ", avatar='" + avatar + '\'' + '}';
        }
    }
}
