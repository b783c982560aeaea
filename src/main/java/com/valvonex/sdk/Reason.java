package com.valvonex.sdk;

/**
 * Description of the reason a failure occurred
 */
public enum Reason {
  /**
   * A circular redirect was found
   */
  CIRCULAR_REQUEST,
  /**
   * Custom event error, something went wrong with the ad
   */
  CUSTOM_EVENT_ERROR,
  /**
   * Custom JS no fill, something went wrong when fetching the ad
   */
  CUSTOM_JS_NO_FILL,
  /**
   * Internal SDK error, something went wrong during the sdk flow
   */
  INTERNAL_SDK,
  /**
   * Invalid ad content
   */
  INVALID_AD_CONTENT,
  /**
   * Invalid parameter passed in, can be a missing parameter
   */
  INVALID_PARAM,
  /**
   * Invalid custom event implementation
   */
  INVALID_CUSTOM_EVENT_IMPLEMENTATION,
  /**
   * Invalid state
   */
  INVALID_STATE,
  /**
   * Can occur when a third party library is either missing or not properly imported
   */
  MISSING_LIBRARY,
  /**
   * No fill, either something is wrong with the configuration or with the auction
   */
  NO_FILL,
  /**
   * The SDK is currently disabled
   */
  SDK_DISABLED,
  /**
   * Timed out, excessive amount of time taken to get the ad
   */
  TIMED_OUT,
  /**
   * Excessive amount of events occurring
   */
  THROTTLED,
  /**
   * Cannot connect to configuration or ad tag server
   */
  UNABLE_TO_CONNECT_TO_SERVER,
  /**
   * Unknown error
   */
  UNKNOWN,
  /**
   * Something went wrong when trying to parse the vast
   */
  VAST_ERROR
}
