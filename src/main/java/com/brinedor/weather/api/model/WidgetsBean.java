/*
 * Gson target for one catalogue entry: fields are filled by name from the JSON, and packageX takes
 * the "package" key, which cannot be a Java field name because package is a keyword.
 */
package com.brinedor.weather.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the API's widget catalogue.
 */
public class WidgetsBean {

    private String title;

    private String image;

    private String download_url;

    @SerializedName("package")
    private String packageX;

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getPackageX() {
        return packageX;
    }
}
