/*
 * Stand-in for Google Play's old in-app billing service interface, which no registry serves.
 * The app only declares a field of this type; the Play Billing Library does the work.
 */
package com.android.vending.billing;

public interface IInAppBillingService {
}
