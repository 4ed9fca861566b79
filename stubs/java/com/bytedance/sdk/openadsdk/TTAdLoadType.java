// Stand-in for the ad SDK (serves a blank ad; no network).
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
