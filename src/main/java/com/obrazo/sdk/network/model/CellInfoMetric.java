package com.obrazo.sdk.network.model;

/**
 * One cell of a CoverageMetric. No field of it is set or read in the SDK yet.
 */
public class CellInfoMetric {
}
