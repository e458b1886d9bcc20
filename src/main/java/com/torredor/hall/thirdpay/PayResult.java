/*
 * Keeps only the resultStatus entry of a payment result map, or null when the map is null.
 */
package com.torredor.hall.thirdpay;

import java.util.Map;

/**
 * The result map that PayTask.payV2 returns.
 */
public class PayResult {
    private final String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        // A null map, or a map without the key, leaves the status null.
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
