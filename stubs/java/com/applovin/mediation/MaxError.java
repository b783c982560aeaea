/*
 * Stand-in for AppLovin MAX's error (com.applovin.mediation.MaxError), which is not served here.
 */
package com.applovin.mediation;

/**
 * Only getMessage in this stub; MAX's MaxError also has getCode.
 */
public interface MaxError {

	String getMessage();
}
