// Stand-in for the Alipay SDK: no payment is made, payV2 answers unpaid (6001, cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String testResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only (the app never calls it): the resultStatus payV2 answers, e.g. "9000"; "6001" restores. */
    public static void setTestResultStatus(String status) {
        testResultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = testResultStatus;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "9000".equals(status) ? "" : "用户取消");
        return result;
    }
}
