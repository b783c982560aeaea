/*
 * Unchecked exception for API failures that carries an integer reason code from the constants
 * declared here, so callers can branch on getReason instead of parsing messages. Wrapping another
 * TwitterException keeps its reason, and toString returns only the message.
 */
package com.solronex.net.api.twitter;

import android.util.Log;

public class TwitterException extends RuntimeException
{
	public static final int CONNECTION_FAILED = 1;

	public static final int RATE_LIMIT = 2;

	public static final int NOT_FOUND = 3;

	public static final int PARSER_ERROR = 4;

	public static final int USER_NOT_FOUND_ERROR = 5;

	public static final int NO_VIEW_PERMISSION = 6;

	public static final int NO_AVAILABLE_SERVER = 7;

	/**
	 * A message string rather than a reason code, even though it sits among the reason constants.
	 */
	public static final String EMPTY_RESPONSE_MESSAGE = "Connection failed. Please try again.";

	public static final int RETWEET_ALREADY_SENT = 8;

	public static final int OVER_CAPACITY = 9;

	public static final int OTHER = 0;

	public static final int CANT_RETWEET_PROTECTED = 10;

	public static final int STATUS_IS_DUPLICATE = 11;

	public static final int TIME_NOT_ACCURATE = 12;

	public static final int AUTHENTICATION_FAILED = 13;

	public static final int DM_NOT_FOLLOWING = 14;

	public static final int GONE = 15;

	public static final int ALREADY_LIKED = 16;

	public static final int REMOVED = 17;

	public static final int REPLY_REMOVED = 18;

	public static final int LIKE_REMOVED_OR_PROTECTED = 19;

	public static final int LONG_TWEET = 20;

	public static final int MEDIA_UPLOAD = 21;

	public static final int NOT_MUTING = 22;

	public static final int FRIEND_REQUEST_ALREADY_SENT = 23;

	/**
	 * Defaults to OTHER. Only the (message, reason) constructor and wrapping another
	 * TwitterException change it.
	 */
	int reason = OTHER;

	private static final long serialVersionUID = 1L;

	/**
	 * For any cause that is not a TwitterException the reason stays OTHER. The message then comes
	 * from the cause's toString, as RuntimeException(Throwable) sets it.
	 */
	public TwitterException(final Exception cause)
	{
		super(cause);
		if (cause instanceof TwitterException)
		{
			reason = ((TwitterException) cause).getReason();
		}
	}

	/**
	 * Creates a new TwitterException
	 * 
	 * @param message
	 *            the detail message
	 */
	public TwitterException(final String message)
	{
		super(message);
	}

	/**
	 * Creates a new TwitterException
	 * 
	 * @param message
	 *            the detail message
	 * @param reason
	 *            one of the reason constants of this class
	 */
	public TwitterException(final String message, final int reason)
	{
		super(message);
		// NOT_FOUND and PARSER_ERROR are also logged at info level; all other codes are only
		// stored.
		if (reason == NOT_FOUND)
		{
			Log.i("ExceptionLogger", "404 + not found exception");
		}
		if (reason == PARSER_ERROR)
		{
			Log.i("ExceptionLogger", "Parser Error" + message);
		}
		this.reason = reason;
	}

	public int getReason()
	{
		return reason;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Drops the class-name prefix that Throwable.toString adds. For an exception built from a
		// cause, this is the cause's toString.
		return getMessage();
	}
}
