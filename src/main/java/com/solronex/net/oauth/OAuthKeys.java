/*
 * Builds OAuth 1.0 HMAC-SHA1 Authorization headers, with subclasses supplying the consumer key and
 * secret. generateAuthorizationHeader collects the oauth_* parameters and adds the non-file extra
 * parameters and any query parameters from the URL. It sorts and percent-encodes them into a
 * signature base string together with the normalized URL, then signs it through generateSignature.
 * Finally it joins the oauth parameters, signature included, as quoted comma-separated pairs. The
 * HMAC key built for a token is cached on the OauthClient, and the class also holds helpers for
 * parsing token responses and query strings and a reversible XOR-plus-Base64 string transform.
 */
package com.solronex.net.oauth;

import android.net.Uri;

import com.solronex.helper.util.Base64;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.net.HttpParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class OAuthKeys
{

	public static final String TWITTER_REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	public static final String TWITTER_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	public static final String TWITTER_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	public static final String REQUEST_TOKEN = "request_token";
	public static final String REQUEST_SECRET = "request_secret";
	public static final String USER_TOKEN = "user_token";
	public static final String USER_SECRET = "user_secret";

	public static final Uri CALLBACK_URI = Uri.parse("bridavik-app://twitt");

	/**
	 * One shared instance is added to every header's parameter list.
	 */
	private static final HttpParameter OAUTH_SIGNATURE_METHOD = new HttpParameter(
			"oauth_signature_method", "HMAC-SHA1");

	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * Shared across all calls and used only to build nonces.
	 */
	private static Random RAND = new Random();

	private static final String TAG = "OAuthHelper";

	public abstract String getConsumerKey();

	public abstract String getConsumerSecret();

	private static String constructRequestURL(String url)
	{
		int index = url.indexOf("?");
		if (-1 != index)
		{
			url = url.substring(0, index);
		}
		int slashIndex = url.indexOf("/", 8);
		String baseURL = url.substring(0, slashIndex).toLowerCase();
		int colonIndex = baseURL.indexOf(":", 8);
		if (-1 != colonIndex)
		{
			// url contains port number
			if (baseURL.startsWith("http://") && baseURL.endsWith(":80"))
			{
				// http default port 80 MUST be excluded
				baseURL = baseURL.substring(0, colonIndex);
			}
			else if (baseURL.startsWith("https://") && baseURL.endsWith(":443"))
			{
				// https default port 443 MUST be excluded
				baseURL = baseURL.substring(0, colonIndex);
			}
		}
		url = baseURL + url.substring(slashIndex);

		return url;
	}

	/**
	 * Splits a response such as "oauth_token=a&oauth_token_secret=b" on & and =, URL-decodes both
	 * sides and appends the pairs to params. A piece that does not split into exactly two halves
	 * keeps only its first segment as the name, with an empty value.
	 */
	public static void decodeTokenParameters(String pinKey, List<HttpParameter> params)
	{
		String[] paramValue = pinKey.split("&");
		try
		{
			for (String param : paramValue)
			{
				String[] tokenParam = param.split("=");
				if (tokenParam.length == 2)
				{
					params.add(new HttpParameter(URLDecoder.decode(tokenParam[0], "UTF-8"),
							URLDecoder.decode(tokenParam[1], "UTF-8")));
				}
				else
				{
					params.add(new HttpParameter(URLDecoder.decode(tokenParam[0], "UTF-8"), ""));
				}

			}
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}

	/**
	 * Reverses encryptString: it Base64-decodes the input, turns the bytes into chars with the
	 * default charset and XORs them with the key. It returns null on null input or on any
	 * exception.
	 */
	public static String decryptString(String aEncrypted, String aJobID)
	{
		if (aEncrypted == null || aJobID == null)
			return null;
		try
		{
			final char[] key = aJobID.toCharArray();
			final char[] message = new String(Base64.decode(aEncrypted)).toCharArray();
			final int messageLength = message.length;
			final int keyLength = key.length;
			final char[] newmessage = new char[messageLength];
			for (int i = 0; i < messageLength; i++)
			{
				// XOR is its own inverse, so the same per-character loop both encodes and decodes
				// when the key matches.
				newmessage[i] = (char) (message[i] ^ key[i % keyLength]);
			}
			return new String(newmessage);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Adjusts URLEncoder output to the OAuth percent-encoding rules: "*" becomes %2A, "+" (an
	 * encoded space) becomes %20, and %7E goes back to "~". For example, "a b*~" encodes to
	 * "a+b*%7E" and then to "a%20b%2A~".
	 */
	private static String encode4OAuth(String text)
	{
		String dec = null;
		try
		{
			dec = URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		StringBuffer buf = new StringBuffer(dec.length());
		for (int i = 0; i < dec.length(); i++)
		{
			char c = dec.charAt(i);
			switch (c)
			{
			case '*':
				buf.append("%2A");
				break;
			case '+':
				buf.append("%20");
				break;
			case '%':
				if (i + 1 < dec.length() && dec.charAt(i + 1) == '7'
						&& dec.charAt(i + 2) == 'E')
				{
					buf.append('~');
					i += 2;
				}
				else
				{
					buf.append(c);
				}
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Joins the non-file parameters as name=value with "&" and no quotes, OAuth-encoding both
	 * names and values.
	 */
	public static String encodeParameters(List<HttpParameter> postParams)
	{
		return encodeParameters(postParams, "&", false);
	}

	/**
	 * XORs each character with the key char at i % keyLength, repeating the key cyclically, then
	 * Base64-encodes the result's default-charset bytes. It returns null on null input or on any
	 * exception.
	 */
	public static String encryptString(String aMessage, String aJobID)
	{
		if (aMessage == null || aJobID == null)
			return null;
		try
		{
			final char[] key = aJobID.toCharArray();
			final char[] message = aMessage.toCharArray();
			final int messageLength = message.length;
			final int keyLength = key.length;
			final char[] newmessage = new char[messageLength];
			for (int i = 0; i < messageLength; i++)
			{
				newmessage[i] = (char) (message[i] ^ key[i % keyLength]);
			}
			String xor = new String(newmessage);
			return new String(Base64.encode(xor.getBytes()));
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Without a token secret, the HMAC key is the encoded consumer secret followed by "&". With
	 * one, the key is the encoded consumer secret, "&", and the encoded token secret; it is built
	 * once and stored through setSecretKeySpec, so later calls reuse it. The method returns the
	 * Base64 of the raw MAC.
	 */
	private String generateSignature(String signatureBaseString, OauthClient aAccessToken)
	{
		byte[] rawHMAC;
		try
		{
			Mac mac = Mac.getInstance(HMAC_SHA1);
			SecretKeySpec secretKey;
			if (aAccessToken == null || aAccessToken.getOAUTHSecret() == null)
			{
				String oauthSignature = encode4OAuth(getConsumerSecret()) + "&";
				secretKey = new SecretKeySpec(oauthSignature.getBytes(), HMAC_SHA1);
			}
			else
			{
				secretKey = aAccessToken.getSecretKeySpec();
				if (secretKey == null)
				{
					String oauthSignature = encode4OAuth(getConsumerSecret()) + "&"
							+ encode4OAuth(aAccessToken.getOAUTHSecret());
					secretKey = new SecretKeySpec(oauthSignature.getBytes(), HMAC_SHA1);
					aAccessToken.setSecretKeySpec(secretKey);
				}
			}

			mac.init(secretKey);
			rawHMAC = mac.doFinal(signatureBaseString.getBytes());
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			rawHMAC = null;
		}
		catch (NoSuchAlgorithmException e)
		{
			rawHMAC = null;
		}

		return Base64.encode(rawHMAC);
	}

	private static String normalizeAuthorizationHeaders(List<HttpParameter> params)
	{
		// Sorts the caller's list in place using HttpParameter's natural ordering.
		Collections.sort(params);
		return encodeParameters(params);
	}

	private static String normalizeRequestParameters(HttpParameter[] params)
	{
		return normalizeRequestParameters(toParamList(params));
	}

	/**
	 * Appends the decoded query parameters to params so they are signed as well, using the same
	 * splitting rules as decodeTokenParameters. A URL without "?" adds nothing.
	 */
	public static void parseGetParameters(String url, List<HttpParameter> params)
	{
		int index = url.indexOf("?");
		if (-1 != index)
		{
			String[] queryStrings = url.substring(index + 1).split("&");
			try
			{
				for (String query : queryStrings)
				{
					String[] split = query.split("=");
					if (split.length == 2)
					{
						params.add(new HttpParameter(URLDecoder.decode(split[0], "UTF-8"),
								URLDecoder.decode(split[1], "UTF-8")));
					}
					else
					{
						params.add(new HttpParameter(URLDecoder.decode(split[0], "UTF-8"), ""));
					}
				}
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
	}

	private static List<HttpParameter> toParamList(HttpParameter[] params)
	{
		List<HttpParameter> paramsList = new ArrayList<HttpParameter>(params.length);
		paramsList.addAll(Arrays.asList(params));
		return paramsList;
	}

	public String generateAuthorizationHeader(String method, String url,
			HttpParameter[] extraParams, long timestamp, OauthClient aAccessToken)
	{
		if (null == extraParams)
		{
			extraParams = new HttpParameter[0];
		}

		// A random int plus the timestamp, hashed through SimpleMD5.MD5 into the nonce string.
		long nonce = RAND.nextInt() + timestamp;
		List<HttpParameter> oauthParams = new ArrayList<HttpParameter>(5);
		oauthParams.add(new HttpParameter("oauth_consumer_key", getConsumerKey()));
		oauthParams.add(OAUTH_SIGNATURE_METHOD);
		oauthParams.add(new HttpParameter("oauth_timestamp", timestamp));
		oauthParams.add(new HttpParameter("oauth_nonce", SimpleMD5.MD5(Long.toString(nonce))));
		oauthParams.add(new HttpParameter("oauth_version", "1.0"));
		// A null client or token leaves oauth_token out, and generateSignature then uses the
		// consumer-only key.
		if (aAccessToken != null && aAccessToken.getOAUTHToken() != null)
		{
			oauthParams.add(new HttpParameter("oauth_token", aAccessToken.getOAUTHToken()));
		}

		List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>(oauthParams.size()
				+ extraParams.length);
		signatureBaseParams.addAll(oauthParams);

		/*
		 * Do not include the body signature if the POST parameters are sent as
		 * multipart
		 */
		if (!HttpParameter.containsFile(extraParams))
		{
			signatureBaseParams.addAll(toParamList(extraParams));
		}
		// Query parameters enter the base string here, while constructRequestURL removes them from
		// the URL part, so they are counted only once.
		parseGetParameters(url, signatureBaseParams);

		// The base string is METHOD&encodedURL&encodedParams. The already-encoded, sorted
		// parameter string is encoded a second time as a whole.
		StringBuffer base = new StringBuffer(method).append("&")
				.append(encode4OAuth(constructRequestURL(url))).append("&")
				.append(encode4OAuth(normalizeRequestParameters(signatureBaseParams)));

		String oauthBaseString = base.toString();
		String signature = generateSignature(oauthBaseString, aAccessToken);

		// The signature is added only after signing, so it is never part of its own base string.
		// The header keeps oauthParams in insertion order, unsorted.
		oauthParams.add(new HttpParameter("oauth_signature", signature));
		// The result looks like OAuth oauth_consumer_key="k",oauth_signature_method="HMAC-SHA1",…
		// with each value in quotes.
		return "OAuth " + encodeParameters(oauthParams, ",", true);
	}

	/**
	 * When quot is set, the closing quote of the previous value is written just before each
	 * separator and once more at the end, so values are quoted and names are not. File parameters
	 * are skipped, and if every parameter is a file the result is an empty string with no quotes.
	 */
	private static String encodeParameters(List<HttpParameter> httpParams, String splitter,
			boolean quot)
	{
		StringBuffer buf = new StringBuffer();
		for (HttpParameter param : httpParams)
		{
			if (!param.isFile())
			{
				if (buf.length() != 0)
				{
					if (quot)
					{
						buf.append("\"");
					}
					buf.append(splitter);
				}
				buf.append(encode4OAuth(param.getName())).append("=");
				if (quot)
				{
					buf.append("\"");
				}
				buf.append(encode4OAuth(param.getValue()));
			}
		}
		if (buf.length() != 0)
		{
			if (quot)
			{
				buf.append("\"");
			}
		}
		return buf.toString();
	}

	/**
	 * Sorts in place, so the list passed in from generateAuthorizationHeader is reordered before
	 * encoding.
	 */
	private static String normalizeRequestParameters(List<HttpParameter> params)
	{
		Collections.sort(params);
		return encodeParameters(params);
	}

}
