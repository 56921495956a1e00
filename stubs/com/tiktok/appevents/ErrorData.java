/* Part of the TikTok Business SDK stand-in (see TikTokBusinessSdk): the error a completion gets. */
package com.tiktok.appevents;

public class ErrorData {
    private final String msg;

    public ErrorData(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
