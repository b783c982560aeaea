/*
 * Immutable-in-practice value for an ad view's rectangle: the constructor sets all four fields and
 * no method changes them afterwards, so the getters always return the constructed values.
 */
package com.valvonex.sdk.model;

/**
 * Position and size of an MRAID ad view, in pixels, relative to the activity content.
 */
public class MraidPosition
{
	private int x;
	private int y;
	private int width;
	private int height;

	public MraidPosition(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
