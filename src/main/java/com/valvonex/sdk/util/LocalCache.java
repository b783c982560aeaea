/*
 * Holds a process-wide static map from name to object. Each access locks the map itself, so get,
 * put and remove calls from different threads never interleave. A missing name yields null, and
 * putting an existing name replaces its value.
 */
package com.valvonex.sdk.util;

import java.util.HashMap;
import java.util.Map;

public class LocalCache
{
    private static Map<String, Object> data = new HashMap<>();

    public static Object get(String name)
    {
        synchronized (data)
        {
            return data.get(name);
        }
    }

    public static void put(String name, Object value)
    {
        synchronized (data)
        {
            data.put(name, value);
        }
    }

    public static void remove(String name)
    {
        synchronized (data)
        {
            data.remove(name);
        }
    }
}
