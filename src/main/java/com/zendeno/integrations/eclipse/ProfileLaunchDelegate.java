package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.a.ProfilingSession;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

/**
 * The delegate of the "profile" mode of Java applications: runs the application for ZendeNo.
 */
public class ProfileLaunchDelegate implements ILaunchConfigurationDelegate
{
	/**
	 * The mode argument is not read here, and the launch passed in is never used for the run.
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
		throws CoreException
	{
		// The session runs the configuration as a launch of its own.
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		// A false result becomes a CoreException, so configuration.launch fails for whoever
		// started it.
		if (!ProfilingSession.launch(new JavaLaunchDelegate(), configuration).launch())
		{
			throw new CoreException(Status.error("ZendeNo could not profile " + configuration.getName()));
		}
	}
}
