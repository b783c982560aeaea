/*
 * Stand-in for AppLovin MAX's loaded-ad description (com.applovin.mediation.MaxAd), which is not
 * served here. The stand-in SDK never loads an ad, so nothing implements it.
 */
package com.applovin.mediation;

public interface MaxAd {
}
