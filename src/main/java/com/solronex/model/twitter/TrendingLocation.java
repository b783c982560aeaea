/*
 * Describes a place that trends can be requested for, identified by a woeid with a parent id,
 * country code, country and name. Locations sort first by type and then by name. toString returns
 * the name, so a list can display the object directly. The constructor does not set type, so it
 * stays 0 (TYPE_WORLDWIDE) until setType is called.
 */
package com.solronex.model.twitter;

public class TrendingLocation implements Comparable<TrendingLocation>
{

    /**
     * The type of the location.
     */
    public final static int TYPE_WORLDWIDE = 0;
    public final static int TYPE_COUNTRY = 1;
    public final static int TYPE_CITY = 2;

    private String countryCode;
    private long woeid;
    private long parentid;
    private String country;
    private String name;
    private int type;

    public TrendingLocation(String countryCode, long woeid, long parentid, String country, String name)
    {
        super();
        this.countryCode = countryCode;
        this.woeid = woeid;
        this.parentid = parentid;
        this.country = country;
        this.name = name;
    }

    /**
     * Orders by type ascending, so worldwide (0) comes before country (1), then city (2). Within a
     * type it orders by name using String.compareTo, which is case-sensitive. A null name throws
     * NullPointerException when the types tie.
     */
    @Override
    public int compareTo(TrendingLocation another)
    {
        if (type < another.type) return -1;
        else if (type > another.type) return 1;
        else return name.compareTo(another.name);
    }

    public String getCountry()
    {
        return country;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getName()
    {
        return name;
    }

    public long getParentid()
    {
        return parentid;
    }

    public int getType()
    {
        return type;
    }

    public long getWoeid()
    {
        return woeid;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setParentid(long parentid)
    {
        this.parentid = parentid;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setWoeid(long woeid)
    {
        this.woeid = woeid;
    }

    /**
     * Returns the name, which is null if the constructor was given null.
     */
    @Override
    public String toString()
    {
        return this.getName();
    }
}
