/*
 * Groups the account identity and service host settings used for the cloud face and token calls.
 * Every field is public static and not final, so any code can reassign it at run time.
 */
package com.seltevo.cotf.icampus.HYHuaWei.base;

/**
 * HY HUA WEI
 */
public class HuaWeiConsts {
    /**
     * Account identity values. They line up with the user, domain and project entries that
     * HuaweiFaceTokenBodyBean carries.
     */
    public static class HuaWeiAccount{
        public static String project = "cn-south-1";

        public static String project_id = "YOUR_PROJECT_ID";

        public static String user_name = "YOUR_USER_NAME";

        public static String user_password = "YOUR_USER_PASSWORD";

        public static String user_id = "YOUR_USER_ID";

        public static String domain_id = "YOUR_DOMAIN_ID";

        public static String domain_name = "YOUR_DOMAIN_NAME";
    }

    /**
     * Scheme prefixes are stored apart from the bare host names and the token path, so a full
     * address needs all three joined together.
     */
    public static class HuaWeiHostConfig{

        public static String https = "https://";

        public static String http = "http://";

        public static String host_token = "iam.cn-south-1.myhuaweicloud.com";

        public static String host_face = "face.cn-south-1.myhuaweicloud.com";

        public static String path_token = "/v3/auth/tokens";
    }
}
