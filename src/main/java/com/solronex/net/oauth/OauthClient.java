/*
 * Source of the token and secret for OAuthKeys signing, which also caches the HMAC key that
 * OAuthKeys builds from them.
 */
package com.solronex.net.oauth;

import javax.crypto.spec.SecretKeySpec;

public interface OauthClient
{

	public SecretKeySpec getSecretKeySpec();

	public void setSecretKeySpec(SecretKeySpec key);

	/**
	 * 
	 * @return the oauth token
	 */
	public String getOAUTHToken();

	/**
	 * 
	 * @return the oauth secret for client in OAuth
	 */
	public String getOAUTHSecret();
}
