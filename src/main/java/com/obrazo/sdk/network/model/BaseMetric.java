package com.obrazo.sdk.network.model;

import lombok.EqualsAndHashCode;

/**
 * Base of the metrics. It has no fields yet; subclasses compare through it (callSuper).
 */
@EqualsAndHashCode
public class BaseMetric {

    /**
     * Stores the metric locally. Metrics without a table of their own are not kept.
     */
    public void save() {
    }
}
