/*
 * Gson-mapped reply to the POST endpoints: a numeric success flag and a message.
 */
package com.renvovia.pbso.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @Expose
    @SerializedName("success")
    private Integer success;

    @Expose
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private Integer getSuccess() {
        return success;
    }

    public void setSuccess(Integer success) {
        this.success = success;
    }

    /**
     * Any positive success value counts as success, so 1 passes while 0 or a negative fails.
     */
    public boolean isSuccess() {
        return getSuccess() > 0;
    }

}
