package com.obrazo.sdk.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
public class CoverageMetric extends BaseMetric {

    @SerializedName("cellInfoMetrics")
    @Expose
    public List<CellInfoMetric> cellInfoMetrics;

    public String cellInfoMetricsJSON;
}
