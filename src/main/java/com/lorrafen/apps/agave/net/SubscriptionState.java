/*
 * Lists the four states a subscription can be in; only the constants are defined here.
 */
package com.lorrafen.apps.agave.net;

public enum SubscriptionState {
    REFRESHING, SUBSCRIPTION_ACTIVE, SUBSCRIPTION_INACTIVE, SUBSCRIPTION_PARTIAL;
}
