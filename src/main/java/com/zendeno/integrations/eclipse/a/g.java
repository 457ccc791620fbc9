/*
 * Sends ZendeNo just the default action, and navigation searches every Java project in the
 * workspace because the project list is empty.
 */
package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.DefaultProfilingRequest;

import org.eclipse.jdt.core.IJavaProject;

/**
 * The session for the default action.
 */
public class g extends ProfilingSession
{
	public g()
	{
		setNavigationHandler(new i(new IJavaProject[0]));
	}

	protected AbstractProfilingRequest createRequest(boolean newWindow)
	{
		return new DefaultProfilingRequest(newWindow);
	}
}
