package com.valvonex.sdk;

/**
 * Callbacks for the result of ValvonexSdk.init().
 */
public interface ValvonexSdkListener {
    void onSdkInitialized();
    void onSdkFailedToInitialize(Reason reason);
}
