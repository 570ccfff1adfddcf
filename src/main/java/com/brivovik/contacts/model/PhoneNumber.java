/*
 * Mutable record for one phone number, holding its text, a type code, favourite id and order, a
 * registration flag, an owning contact id and a loosely typed contact object, all reached through
 * plain getters and setters.
 */
package com.brivovik.contacts.model;

public class PhoneNumber
{
	public String phNumber;
	public int type;
	public int favouriteId;
	/**
	 * Starts at -1, unlike favouriteId and type, which start at 0.
	 */
	public int favouriteOrder = -1;
	/**
	 * Typed as Object, so callers must cast it back to whatever type they stored.
	 */
	public Object contactObject;
	public boolean registered = false;
	/**
	 * Starts at -1 rather than the default 0.
	 */
	public long contactId = -1;
	public String actualNumber;

	public String getActualNumber()
	{
		return this.actualNumber;
	}

	public long getContactId()
	{
		return this.contactId;
	}

	public Object getContactObject()
	{
		return this.contactObject;
	}

	public int getFavouriteId()
	{
		return this.favouriteId;
	}

	public int getFavouriteOrder()
	{
		return this.favouriteOrder;
	}

	public String getPhNumber()
	{
		return this.phNumber;
	}

	public int getType()
	{
		return this.type;
	}

	public boolean isRegistered()
	{
		return this.registered;
	}

	public void setActualNumber(String actualNumber)
	{
		this.actualNumber = actualNumber;
	}

	public void setContactId(long contactId)
	{
		this.contactId = contactId;
	}

	public void setContactObject(Object contactObject)
	{
		this.contactObject = contactObject;
	}

	public void setFavouriteId(int favouriteId)
	{
		this.favouriteId = favouriteId;
	}

	public void setFavouriteOrder(int favouriteOrder)
	{
		this.favouriteOrder = favouriteOrder;
	}

	public void setPhNumber(String phNumber)
	{
		this.phNumber = phNumber;
	}

	public void setRegistered(boolean registered)
	{
		this.registered = registered;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
