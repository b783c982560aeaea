/*
 * Stand-in for AppLovin MAX's loaded-ad description (com.applovin.mediation.MaxAd), which is not
 * served here. The stand-in reports nothing about a loaded ad, so it has no members.
 */
package com.applovin.mediation;

public interface MaxAd {
}
