package com.zendeno.integrations.protocol;

/**
 * Navigates to the source locations that ZendeNo asks for.
 */
public interface NavigationHandler
{
	/** @return true if the navigation was successful */
	boolean navigateTo(NavigationRequest request);
}
