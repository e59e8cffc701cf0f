/*
 * Describes one entry of a ticker dialog: a text value, an action type and an enabled flag.
 */
package com.prirevia.wisuki.adapter_items;

public class TickerDialogItem
{
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TickerDialogItemType getType()
	{
		return mType;
	}

	public void setType(TickerDialogItemType mType)
	{
		this.mType = mType;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String mValue)
	{
		this.mValue = mValue;
	}
	private TickerDialogItemType mType;
	private String mValue;
	private boolean enabled;

	/**
	 * The enabled flag is not set here, so a new item starts disabled until setEnabled(true) is
	 * called.
	 */
	public TickerDialogItem(String value, TickerDialogItemType type)
	{
		mValue = value;
		mType = type;
	}

	public enum TickerDialogItemType
	{
		FORECAST, FAVORITES, RADAR, MAP, TIDE, WEBCAMS, ADD_FAVORITE, DELETE_FAVORITE
	}
}
