/*
 * Runs a launch configuration under ZendeNo. The constructor picks the Java projects that
 * navigation searches. createRequest asks ZendeNo for VM parameters for the configuration's JVM,
 * appends them to a working copy's VM arguments, registers and starts a run-mode launch through
 * the given delegate, and returns the request that describes it. The launch is kept so that cancel
 * can terminate it.
 */
package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.LaunchProfilingRequest;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * The session for a launch configuration: runs it with the VM parameters that ZendeNo gives.
 */
public class f extends ProfilingSession
{
	private final ILaunchConfigurationDelegate delegate;
	private final ILaunchConfiguration configuration;
	private final int mode;
	/**
	 * Null until createRequest has built the launch, and cancel does nothing while it is null.
	 */
	private ILaunch launch;

	//-------------------------------------------------------------------------
	/**
	 * @param projects the projects to navigate in; the configuration's project when null
	 */
	public f(ILaunchConfigurationDelegate delegate, ILaunchConfiguration configuration, IProject[] projects, int mode)
		throws CoreException
	{
		this.delegate = delegate;
		this.configuration = configuration;
		this.mode = mode;
		IJavaProject project = JavaRuntime.getJavaProject(configuration);
		// Given projects are each turned into a Java project; otherwise the configuration's own
		// project is used, or an empty array, which makes navigation search every Java project.
		setNavigationHandler(new i(projects != null ? Arrays.stream(projects).map(JavaCore::create).toArray(IJavaProject[]::new)
								  : project != null ? new IJavaProject[] { project } : new IJavaProject[0]));
	}

	//-------------------------------------------------------------------------
	/**
	 * Launches the configuration with the VM parameters added, in run mode.
	 */
	protected AbstractProfilingRequest createRequest(boolean newWindow)
	{
		try
		{
			// The absolute location of the JVM install identifies the JVM to ZendeNo.
			String jvmId = JavaRuntime.computeVMInstall(configuration).getInstallLocation().getAbsolutePath();
			String vmParameters = EclipsePlugin.getDefault().queryProfilingParameters(jvmId);
			if (vmParameters == null)
			{
				throw new IllegalStateException("ZendeNo gave no VM parameters for " + jvmId);
			}
			String attribute = IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS;
			// Only this working copy gets the extra arguments and it is not saved here, so the
			// stored configuration keeps its own.
			ILaunchConfigurationWorkingCopy copy = configuration.getWorkingCopy();
			// For example, "-Dconfig=yes" becomes "-Dconfig=yes -Dzendeno.home=…"; trim drops the
			// leading space when there were no arguments before.
			copy.setAttribute(attribute, (copy.getAttribute(attribute, "") + " " + vmParameters).trim());
			// Run mode with no source locator, whatever mode reached the calling delegate.
			launch = new Launch(copy, ILaunchManager.RUN_MODE, null);
			// Registered so that it appears among the launch manager's launches and can be
			// terminated later through the field.
			DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
			delegate.launch(copy, ILaunchManager.RUN_MODE, launch, new NullProgressMonitor());
			return new LaunchProfilingRequest(newWindow, configuration.getName(), vmParameters, mode);
		} catch (CoreException e) {
			// Wrapped unchecked because createRequest declares no checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Terminates the launched JVM.
	 */
	public void cancel()
	{
		try
		{
			// Null when createRequest was never called or failed before the Launch was built.
			if (launch != null)
			{
				launch.terminate();
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
