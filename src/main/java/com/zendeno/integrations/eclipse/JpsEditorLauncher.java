/*
 * Opens a JPS file by registering a file session with the plugin and launching it.
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.a.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

/**
 * The editor launcher for JPS files.
 */
public class JpsEditorLauncher implements IEditorLauncher
{
	public void open(IPath file)
	{
		if (file.toFile() != null)
		{
			try 
			{
				// Only a CoreException from creating the session is caught; the boolean that
				// launch returns is dropped.
				ProfilingSession.openFile(file.toFile()).launch();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
}
