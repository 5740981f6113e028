package com.zalvotia.wfar;

/**
 * An interface to notify the result of verification of a user's purchase.
 */
public interface PurchaseVerifyListener {}
