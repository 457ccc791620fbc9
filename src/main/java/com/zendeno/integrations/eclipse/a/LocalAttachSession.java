/*
 * Session for attaching to a local JVM: it builds an attach request tagged with the workspace's
 * first Java project and sets a navigation handler built from an empty project array.
 */
package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.AttachProfilingRequest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The session for the local attach action.
 */
public class LocalAttachSession extends ProfilingSession
{
	//-------------------------------------------------------------------------
	public LocalAttachSession()
	{
		setNavigationHandler(new i(new IJavaProject[0]));
	}

	//-------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	protected AbstractProfilingRequest createRequest(boolean newWindow)
	{
		IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		// Fallback id, kept when the workspace has no Java projects or the Java model throws while
		// listing them.
		String javaModelId = "eclipse_attach";
		String configName = "Eclipse Local Attach";
		try
		{
			IJavaProject[] javaProjects = javaModel.getJavaProjects();
			if (javaProjects != null && javaProjects.length > 0)
			{
				// Only the first project's handle identifier is used; any further projects are
				// ignored.
				javaModelId = javaProjects[0].getHandleIdentifier();
			}
		} catch (JavaModelException e) {
			//ignore
		}

		return new AttachProfilingRequest(newWindow, configName, null, null, javaModelId);
	}
}
