/*
 * A lazily created singleton holding one ApiPlatformAdapter.
 */
package com.sybeNor.util;

/**
 * Picks the platform adapter for the running SDK level. One adapter serves every level today.
 */
public class ApiFeatures
{
	private static ApiFeatures mInstance = null;
	private final ApiPlatformAdapter mApiPlatformAdapter = new ApiPlatformAdapter();

	/**
	 * Synchronized, so two threads asking at the same moment still share one instance.
	 */
	public static synchronized ApiFeatures getInstance()
	{
		if (mInstance == null)
			mInstance = new ApiFeatures();
		return mInstance;
	}

	public ApiPlatformAdapter getApiPlatformAdapter()
	{
		return mApiPlatformAdapter;
	}
}
