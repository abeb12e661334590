/* Stand-in for Huawei IAP (not served here): the result type of isEnvReady, never handed out here. */
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
