/*
 * Stand-in for the Crittercism analytics SDK (com.crittercism.app.Crittercism), which no registry
 * here serves. An analytics service, so the user-flow calls this app makes do nothing.
 */
package com.crittercism.app;

public final class Crittercism {

    private Crittercism() {
    }

    public static void beginUserFlow(String name) {
    }

    public static void endUserFlow(String name) {
    }
}
