/*
 * Holds the login reply. Its user_info type declares no fields.
 */
package com.ellador.aitoytools.bean;

public class LoginResult {

    private UserInfoBean user_info;

    public UserInfoBean getUser_info() {
        return user_info;
    }

    public static class UserInfoBean {
    }
}
