/* Stand-in for Huawei IAP (not served here): the result type of isEnvReady. */
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
