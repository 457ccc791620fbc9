/*
 * Asks ZendeNo to open a JPS file by its absolute path; navigation searches every workspace Java
 * project, since the project list is empty.
 */
package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.OpenFileProfilingRequest;

import java.io.File;

import org.eclipse.jdt.core.IJavaProject;

/**
 * The session that opens a JPS file in ZendeNo.
 */
public class h extends ProfilingSession
{
	/**
	 * Kept as given, and made absolute only when the request is built.
	 */
	private final File jpsFile;

	public h(File jpsFile)
	{
		this.jpsFile = jpsFile;
		setNavigationHandler(new i(new IJavaProject[0]));
	}

	protected AbstractProfilingRequest createRequest(boolean newWindow)
	{
		return new OpenFileProfilingRequest(newWindow, jpsFile.getAbsolutePath());
	}
}
