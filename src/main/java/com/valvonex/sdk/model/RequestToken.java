/*
 * Identifies one request for a zone by zone id and string id, and keeps a creation time used to
 * test expiry; equality and hashing ignore that time.
 */
package com.valvonex.sdk.model;

import android.text.TextUtils;

import java.util.UUID;

public class RequestToken
{
	private Integer zoneId;
	private String id;
	private long timestamp;

	public RequestToken(Integer zoneId)
	{
		this(zoneId, UUID.randomUUID().toString());
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if(this == obj)
		{
			result = true; // self check
		}else if(obj == null || getClass() != obj.getClass())
		{
			result = false; // null check
		}else
		{
			RequestToken requestToken = (RequestToken)obj; // cast to proper object type

			// see if values equal
			if(zoneId.equals(requestToken.zoneId) && id.equals(requestToken.id))
			{
				result = true;
			}else
			{
				result = false;
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		// With zoneId 5 this gives (217 + 5) * 31 = 6882, plus id.hashCode().
		return (217 + zoneId) * 31 + id.hashCode();
	}

	public RequestToken(Integer zoneId, String id)
	{
		super();

		// A null zone id becomes 0, and an empty or null id becomes a random UUID.
		this.zoneId = zoneId == null ? 0 : zoneId;
		this.id = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
		this.timestamp = System.currentTimeMillis();
	}

	public String getId()
	{
		return id;
	}

	public boolean hasExpired(long expiration)
	{
		// Milliseconds since construction; a value exactly equal to expiration still counts as not
		// expired.
		long time = System.currentTimeMillis() - timestamp;

		return time > expiration;
	}
}
