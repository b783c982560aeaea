/*
 * Enumerates two platforms, NATIVE and UNITY; ordinals follow declaration order.
 */
package com.valvonex.sdk.model;

public enum Platform
{
	NATIVE,
	UNITY,
}
