/*
 * Holds one sensor type with its readings, boxed as a Float, Double or String array depending on
 * which constructor was used.
 */
package com.valvonex.sdk.model;

public class SensorData
{
	private SensorType sensorType;
	private Object[] values;

	public SensorData(SensorType sensorType, float... values)
	{
		this.sensorType = sensorType;
		// Boxes each float so that getFloatValues can unbox them later.
		this.values = new Float[values.length];

		for(int i = 0; i < this.values.length; i++)
		{
			this.values[i] = values[i];
		}
	}

	public float[] getFloatValues() throws Exception {
		if (!(values instanceof Float[])) {
			new Exception("Incorrect data values type");
		}
		int length = values.length;
		float[] data = new float[length];
		// Only data built by the float constructor unboxes here; Double or String elements fail
		// the cast.
		for (int i = 0; i < length; i++)
			data[i] = ((Float) values[i]);
		return data;
	}

	public SensorData(SensorType sensorType, double values)
	{
		this.sensorType = sensorType;
		// Stores the single value as a one-element Double array.
		this.values = new Double[] { values };

	}

	public SensorData(SensorType sensorType, String... values)
	{
		this.sensorType = sensorType;
		this.values = new String[values.length];

		for(int i = 0; i < this.values.length; i++)
		{
			this.values[i] = values[i];
		}
	}

	public SensorType getSensorType()
	{
		return sensorType;
	}

	public Object[] getValues()
	{
		return values;
	}

}
