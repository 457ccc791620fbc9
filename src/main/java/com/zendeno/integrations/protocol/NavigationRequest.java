package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * A source location that ZendeNo asks to show, for the request with the given id.
 */
public class NavigationRequest implements Serializable
{
	private final String profilingRequestId;
	/**
	 * Looked up with IJavaProject.findType; a null methodName opens the class alone.
	 */
	private final String className;
	private final String methodName;

	/** @param methodName the method name, or null */
	public NavigationRequest(String profilingRequestId, String className, String methodName)
	{
		this.profilingRequestId = profilingRequestId;
		this.className = className;
		this.methodName = methodName;
	}

	/**
	 * The id that setId gave the request this navigation belongs to.
	 */
	public String getProfilingRequestId()
	{
		return profilingRequestId;
	}

	public String getClassName()
	{
		return className;
	}

	public String getMethodName()
	{
		return methodName;
	}
}
