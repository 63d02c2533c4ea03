package com.baidu.aip.fl;

/**
 * Stand-in for the Baidu face SDK's Config: the app's face SDK licence and service account.
 * No key is held here; the values are placeholders.
 */
public class Config {

    public static String apiKey = "YOUR_API_KEY";

    public static String secretKey = "YOUR_SECRET_KEY";

    public static String groupID = "YOUR_GROUP_ID";

    public static String licenseID = "YOUR_LICENSE_ID";

    public static String licenseFileName = "idl-license.face-android";
}
