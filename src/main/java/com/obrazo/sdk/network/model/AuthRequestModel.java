package com.obrazo.sdk.network.model;

import com.obrazo.sdk.utils.SdkConfig;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Gson payload for the authentication call. Lombok setters return this, so calls can be chained.
 */
@Data
@Accessors(chain = true)
public class AuthRequestModel {

    @SerializedName("mobileClientId")
    @Expose
    public String mobileClientId;

    @SerializedName("sdkClientKey")
    @Expose
    public String clientKey;

    @SerializedName("os")
    @Expose
    public String os;

    @SerializedName("deviceBrand")
    @Expose
    public String deviceBrand;

    @SerializedName("deviceModel")
    @Expose
    public String deviceModel;

    @SerializedName("deviceVersion")
    @Expose
    public String deviceVersion;

    /**
     * Defaults to non-null so Gson writes the key; Gson drops null fields by default.
     */
    @SerializedName("token")
    @Expose
    public String token = "";

    @SerializedName("sdkOrigin")
    @Expose
    public String sdkOrigin = SdkConfig.getSdkOrigin();

    /**
     * Final, so Lombok generates no setter. The value is fixed when the object is built.
     */
    @SerializedName("appKey")
    @Expose
    public final String appKey = SdkConfig.getAppKey();

    @SerializedName("networkMcc")
    @Expose
    public String networkMcc;

    @SerializedName("appId")
    @Expose
    public String appId;

    @SerializedName("tac")
    @Expose
    public String tac;
}
