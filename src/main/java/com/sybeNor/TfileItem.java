/*
 * Holds one row's title and size; the package-private setters let either field be replaced after
 * construction.
 */
package com.sybeNor;

public class TfileItem
{
	private String 			title;
	private long            size;
	
	public TfileItem(String titleIn, long sizeIn)
	{
		title = titleIn;
		size  = sizeIn;
	}
	
	void setTitle(String titleIn)
	{
		title = titleIn;
	}
	
	void setSize(long sizeIn)
	{
		size = sizeIn;
	}
	
	String getTitle()
	{
		return title;
	}
	
	long getSize()
	{
		return size;
	}
}
