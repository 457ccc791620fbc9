/*
 * Carries nothing beyond the new-window flag and the id of its base class.
 */
package com.zendeno.integrations.protocol;

/**
 * Runs ZendeNo's default action.
 */
public class DefaultProfilingRequest extends AbstractProfilingRequest
{
	public DefaultProfilingRequest(boolean newWindow)
	{
		super(newWindow);
	}
}
