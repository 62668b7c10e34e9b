/*
 * Holds shared constants: string keys for message fields, plus integer codes for message types,
 * app ids and authentication results; there is no logic.
 */
package com.galdalor.argamelobby.ble;

public class JsonUtil {
    public static final String KEY_MSG_TYPE = "MSG_TYPE";

    /**
     * The request and response codes differ only in the low byte, 0x01 versus 0x02.
     */
    public static final int VALUE_REQUEST_AUTHENTICATION = 0x0201;
    public static final int VALUE_RESPONSE_AUTHENTICATION = 0x0202;


    public static final String KEY_UUID = "UUID";
    public static final String KEY_PHONE_TYPE = "PHONE_TYPE";// 推送手机的类型
    public static final String KEY_MAC_ADDR = "MAC_ADDR";//推送手机的蓝牙地址
    public static final String KEY_APP_ID = "APP_ID";
    public static final String KEY_VID = "VID";// "我的游戏" 第一级目录
    public static final String KEY_VERSION = "VERSION";// "我的游戏" 第二级目录

    public static final int VALUE_APP_ID_LOBBY = 0;

    public static final int VALUE_APP_ID_EDU = 1;
    public static final int VALUE_APP_ID_CS = 2;            //台球
    public static final int VALUE_APP_ID_AIRSHIP = 3;       //三目

    public static final String KEY_RESULT = "RESULT";
    /**
     * The result is 0 for success and 1 for failure.
     */
    public static final int VALUE_AUTHENTICATION_OK = 0;
    public static final int VALUE_AUTHENTICATION_ERROR = 1;

    public JsonUtil() {
    }

}
