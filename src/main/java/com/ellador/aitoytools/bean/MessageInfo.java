package com.ellador.aitoytools.bean;

/**
 * What the toy is sent, as JSON: the account, the home Wi-Fi and the service's addresses.
 */
public class MessageInfo {

    private String userName;
    private String userPass;
    private String wifiName;
    private String wifiPass;
    private String loginUrl;
    private String voiceUrl;

    public MessageInfo(String userName, String userPass, String wifiName, String wifiPass, String loginUrl, String voiceUrl) {
        this.userName = userName;
        this.userPass = userPass;
        this.wifiName = wifiName;
        this.wifiPass = wifiPass;
        this.loginUrl = loginUrl;
        this.voiceUrl = voiceUrl;
    }
}
