/*
 * Enforces call order for SDK setup and for one ad's load, show and teardown. Each step is
 * recorded by appending a State to a list, and each check asks whether a state is present. Setup
 * states are static and shared by every instance, so SDK initialization is tracked once per
 * process. Ad states belong to one instance, which starts as NEW. An out-of-order call throws
 * AdLifeCycleException and leaves the list unchanged.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.exception.AdLifeCycleException;

import java.util.ArrayList;
import java.util.List;

public class AdLifeCycle {

    /**
     * Shared by all ad instances. It is locked on itself by the static setters, and read by
     * expectInitialized when any ad attempts a load.
     */
    private static List<State> initializationStateList = new ArrayList<>();
    private List<State> stateList = new ArrayList<>();

    private enum State {
        INITIALIZATION_ATTEMPTED,
        INITIALIZED,
        NEW,
        LOAD_ATTEMPTED,
        LOADED,
        SHOW_ATTEMPTED,
        SHOWING,
        DISMISSED,
        FAILED,
        DESTROYED
    }

    public AdLifeCycle() {
        stateList.add(State.NEW);
    }

    /**
     * Allowed only once per process. A second call throws.
     */
    public static void initializationAttempted() throws AdLifeCycleException {
        synchronized (initializationStateList) {
            expectInitializationNotAttempted();
            initializationStateList.add(State.INITIALIZATION_ATTEMPTED);
        }
    }

    /**
     * Only checks that INITIALIZED is not already recorded; it does not require
     * INITIALIZATION_ATTEMPTED first.
     */
    public static void initialized() throws AdLifeCycleException {
        synchronized (initializationStateList) {
            expectNotInitialized();
            initializationStateList.add(State.INITIALIZED);
        }
    }

    /**
     * Never throws and may be called repeatedly. Once recorded, every later method that calls
     * expectNotDestroyed throws.
     */
    public void destroyed() {
        synchronized (stateList) {
            if (!stateList.contains(State.DESTROYED)) {
                stateList.add(State.DESTROYED);
            }
        }
    }

    /**
     * Unlike failed and destroyed, repeated calls append DISMISSED again. Checks use contains, so
     * duplicates change nothing.
     */
    public void dismissed() throws AdLifeCycleException {
        synchronized (stateList) {
            expectNotDestroyed();
            stateList.add(State.DISMISSED);
        }
    }

    /**
     * Idempotent, but only while the ad is not destroyed. Failing a destroyed ad throws.
     */
    public void failed() throws AdLifeCycleException {
        synchronized (stateList) {
            expectNotDestroyed();
            if (!stateList.contains(State.FAILED)) {
                stateList.add(State.FAILED);
            }
        }
    }

    private void expectNotDestroyed() throws AdLifeCycleException {
        if (stateList.contains(State.DESTROYED)) {
            throw new AdLifeCycleException("Ad was already destroyed");
        }
    }

    private void expectNotFailed() throws AdLifeCycleException {
        if (stateList.contains(State.FAILED)) {
            throw new AdLifeCycleException("Ad has already failed");
        }
    }

    /**
     * The first per-ad step. It needs the SDK to be initialized and the ad to be neither destroyed
     * nor failed. For example, a second call on the same instance throws "Load has already been
     * attempted on ad".
     */
    public void loadAttempted() throws AdLifeCycleException {
        synchronized (stateList) {
            expectInitialized();
            expectNotDestroyed();
            expectNotFailed();

            if (stateList.contains(State.LOAD_ATTEMPTED)) {
                throw new AdLifeCycleException("Load has already been attempted on ad");
            } else {
                stateList.add(State.LOAD_ATTEMPTED);
            }
        }
    }

    public void loaded() throws AdLifeCycleException {
        synchronized (stateList) {
            expectNotDestroyed();
            expectNotFailed();
            stateList.add(State.LOADED);
        }
    }

    /**
     * Needs LOADED to be recorded first, and allows only one attempt per instance.
     */
    public void showAttempted() throws AdLifeCycleException {
        synchronized (stateList) {
            expectNotDestroyed();
            expectNotFailed();

            if (!stateList.contains(State.LOADED)) {
                throw new AdLifeCycleException("Ad has not been loaded");
            } else if (stateList.contains(State.SHOW_ATTEMPTED)) {
                throw new AdLifeCycleException("Show has already been attempted on ad");
            } else {
                stateList.add(State.SHOW_ATTEMPTED);
            }
        }
    }

    /**
     * Has no check for SHOW_ATTEMPTED; only destroyed and failed are rejected.
     */
    public void showing() throws AdLifeCycleException {
        synchronized (stateList) {
            expectNotDestroyed();
            expectNotFailed();
            stateList.add(State.SHOWING);
        }
    }

    /**
     * Reads the static list without taking its lock.
     */
    private void expectInitialized() throws AdLifeCycleException {
        if (!initializationStateList.contains(State.INITIALIZED)) {
            throw new AdLifeCycleException("SDK has not been initialized");
        }
    }

    private static void expectInitializationNotAttempted() throws AdLifeCycleException {
        if (initializationStateList.contains(State.INITIALIZATION_ATTEMPTED)) {
            throw new AdLifeCycleException("Initialization already attempted on SDK");
        }
    }

    private static void expectNotInitialized() throws AdLifeCycleException {
        if (initializationStateList.contains(State.INITIALIZED)) {
            throw new AdLifeCycleException("SDK has already been initialized");
        }
    }

    public boolean hasShowAttemptOcurred() {
        return stateList.contains(State.SHOW_ATTEMPTED);
    }
}
