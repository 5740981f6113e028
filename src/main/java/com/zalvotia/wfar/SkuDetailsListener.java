/*
 * Empty interface with no methods, implemented by NativeBillingCallback.
 */
package com.zalvotia.wfar;

public interface SkuDetailsListener {}
