/*
 * Holds the captcha reply: a numeric code, plus data with the captcha's id and the svgCode string
 * the service sends.
 */
package com.ellador.aitoytools.bean;

public class CaptchaResult {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The captcha's id, sent back as captchaId.
         */
        private String code;
        private String svgCode;

        public String getCode() {
            return code;
        }

        public String getSvgCode() {
            return svgCode;
        }
    }
}
