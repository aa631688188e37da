package com.renvovia.pbso.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SheriffMessageModel {

    @Expose
    @SerializedName("html")
    private String html;

    @Expose
    @SerializedName("image_url")
    private String imageUrl;

    public String getHtml() {
        return html;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
