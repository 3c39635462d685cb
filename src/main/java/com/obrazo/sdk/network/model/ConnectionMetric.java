package com.obrazo.sdk.network.model;

import com.obrazo.sdk.database.AppDatabase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Equality includes the BaseMetric fields. Changing the superclass fields therefore changes how
 * duplicates compare.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
public class ConnectionMetric extends BaseMetric {

    @SerializedName("videoFailsToStartTotal")
    @Expose
    public int videoFailsToStartTotal;

    @SerializedName("pageFailsToLoadTotal")
    @Expose
    public int pageFailsToLoadTotal;

    @SerializedName("callsTotal")
    @Expose
    public int callsTotal;

    @SerializedName("callsBlocksTotal")
    @Expose
    public int callsBlocksTotal;

    @SerializedName("callsDropsTotal")
    @Expose
    public int callsDropsTotal;

    @SerializedName("callSetUpTimeTotal")
    @Expose
    public int callSetUpTimeTotal;

    @SerializedName("connectionTimePassive2g")
    @Expose
    public int connectionTimePassive2g;

    @SerializedName("connectionTimePassive3g")
    @Expose
    public int connectionTimePassive3g;

    @SerializedName("connectionTimePassive4g")
    @Expose
    public int connectionTimePassive4g;

    @SerializedName("connectionTimePassive5g")
    @Expose
    public int connectionTimePassive5g;

    @SerializedName("connectionTimePassiveWifi")
    @Expose
    public int connectionTimePassiveWifi;

    @SerializedName("noConnectionTimePassive")
    @Expose
    public int noConnectionTimePassive;

    @SerializedName("totalTimePassive")
    @Expose
    public int totalTimePassive;

    @SerializedName("connectionTimeActive2g")
    @Expose
    public int connectionTimeActive2g;

    @SerializedName("connectionTimeActive3g")
    @Expose
    public int connectionTimeActive3g;

    @SerializedName("connectionTimeActive4g")
    @Expose
    public int connectionTimeActive4g;

    @SerializedName("connectionTimeActive5g")
    @Expose
    public int connectionTimeActive5g;

    @SerializedName("connectionTimeActiveWifi")
    @Expose
    public int connectionTimeActiveWifi;

    @SerializedName("noConnectionTimeActive")
    @Expose
    public int noConnectionTimeActive;

    @SerializedName("totalTimeActive")
    @Expose
    public int totalTimeActive;

    /**
     * Stores this metric in the local database when it is available.
     */
    @Override
    public void save() {
        // If the database has not been initialised yet, the metric is discarded, not queued. No
        // error is reported to the caller.
        if (AppDatabase.getInstance() == null) return;
        AppDatabase.getInstance().connectionMetricDao().insert(this);
    }
}
