package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.NavigationRequest;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * An abstract profiling session.
 */
public abstract class ProfilingSession
{
	private static final AtomicLong lastId = new AtomicLong();
	private String id;
	private i navigationHandler;

	//-------------------------------------------------------------------------
	/**
	 * Creates a session for a launch configuration.
	 * @param delegate the delegate
	 * @param launchConfiguration the launch configuration
	 * @return the session
	 * @throws CoreException if a problem occurs
	 */
	public static f launch(ILaunchConfigurationDelegate delegate, ILaunchConfiguration launchConfiguration)
		throws CoreException
	{
		return launch(delegate, launchConfiguration, null, 0);
	}

	//-------------------------------------------------------------------------
	/**
	 * Creates a session for a launch configuration.
	 * @param delegate the delegate
	 * @param launchConfiguration the launch configuration
	 * @param mode the mode
	 * @return the session
	 * @throws CoreException if a problem occurs
	 */
	public static f launch(ILaunchConfigurationDelegate delegate, ILaunchConfiguration launchConfiguration, int mode)
		throws CoreException
	{
		return launch(delegate, launchConfiguration, null, mode);
	}

	//-------------------------------------------------------------------------
	/**
	 * Creates a session for a launch configuration.
	 * @param delegate the delegate
	 * @param launchConfiguration the launch configuration
	 * @param projects the projects associated with the launch, or null
	 * @return the session
	 * @throws CoreException if a problem occurs
	 */
	public static f launch(ILaunchConfigurationDelegate delegate, ILaunchConfiguration launchConfiguration, IProject[] projects)
		throws CoreException
	{
		return launch(delegate, launchConfiguration, projects, 0);
	}

	//-------------------------------------------------------------------------
	/**
	 * Creates and registers a session for a launch configuration.
	 * @param delegate the delegate
	 * @param launchConfiguration the launch configuration
	 * @param projects the projects associated with the launch, or null
	 * @param mode the mode
	 * @return the session
	 * @throws CoreException if a problem occurs
	 */
	private static f launch(ILaunchConfigurationDelegate delegate, ILaunchConfiguration launchConfiguration,
							 IProject[] projects, int mode)
		throws CoreException
	{
	    // Every launch overload registers the session with the plugin, so cancel and navigation
	    // requests can find it by id.
	    f profilingSession = new f(delegate, launchConfiguration, projects, mode);
		EclipsePlugin.getDefault().registerProfilingSession(profilingSession);
		return profilingSession;
	}

	//-------------------------------------------------------------------------
	/**
	 * Creates a session for a JPS file to be opened.
	 * @return the session
	 */
	public static ProfilingSession openFile(File jpsFile)
		throws CoreException
	{
		h openFileSession = new h(jpsFile);
		EclipsePlugin.getDefault().registerProfilingSession(openFileSession);
		return openFileSession;
	}

	//-------------------------------------------------------------------------
	/**
	 * Creates a session for the default action.
	 * @return the session
	 */
	public static g createDefault()
		throws CoreException
	{
		g session = new g();
		EclipsePlugin.getDefault().registerProfilingSession(session);
		return session;
	}

	//-------------------------------------------------------------------------
	/**
	 * Creates a session for the local attach action.
	 * @return the session
	 */
	public static ProfilingSession createLocalAttach()
		throws CoreException
	{
		LocalAttachSession session = new LocalAttachSession();
		EclipsePlugin.getDefault().registerProfilingSession(session);
		return session;
	}

	//-------------------------------------------------------------------------
	/**
	 * Creates the request for the launch.
	 * @param openNewWindow whether to open the request in a new window
	 * @return the request
	 */
	protected abstract AbstractProfilingRequest createRequest(boolean openNewWindow);

	//-------------------------------------------------------------------------
	protected ProfilingSession()
	{
		// The id is the creation time in milliseconds, moved past the last id given so that it is
		// unique; see the plugin's session map.
		this.id = String.valueOf(lastId.accumulateAndGet(System.currentTimeMillis(), (last, now) -> Math.max(last + 1, now)));
	}

	//-------------------------------------------------------------------------
	/**
	 * Returns the id of this session.
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	//-------------------------------------------------------------------------
	/**
	 * Cancels the profiling.
	 */
	public void cancel()
	{
	}

	//-------------------------------------------------------------------------
	/**
	 * Navigation to the specified location.
	 */
	public boolean navigate(NavigationRequest navigationRequest)
	{
		// Sessions without a handler never navigate.
		if (navigationHandler != null)
		{
			return navigationHandler.navigateTo(navigationRequest);
		}
		return false;
	}

	//-------------------------------------------------------------------------
	/**
	 * Tries to launch ZendeNo.
	 * @return true if successful
	 */
	public boolean launch()
	{
		// The connector is configured on each launch, so preference changes take effect without
		// restarting.
		if (!EclipsePlugin.getDefault().initConnector())
		{
			return false;
		}

		int openWindowOption = resolveOpenNewWindow();
		// Zero means the user cancelled the question.
		if (openWindowOption == 0)
		{
			return false;
		}

		boolean openNewWindow = openWindowOption == EclipsePlugin.OPEN_WINDOW_NEW;

		// This is an array so the UI-thread runnable can report failure back; it stays true unless
		// the launch throws.
		final boolean[] returnValue = new boolean[] { true };
		// syncExec blocks until the launch task finishes on the UI thread.
		EclipsePlugin.getDefault().getDisplay().syncExec(new LaunchRunnable(this, openNewWindow, returnValue));
		return returnValue[0];
	}

	//-------------------------------------------------------------------------
	protected void setNavigationHandler(i navigationHandler)
	{
		this.navigationHandler = navigationHandler;
	}

	//-------------------------------------------------------------------------
	/**
	 * Resolves whether it is necessary to open a new window.
	 * @return OPEN_WINDOW_NEW, OPEN_WINDOW_REUSE, or 0 if the user canceled
	 */
	protected static int resolveOpenNewWindow()
	{
		IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
		int openNewWindow = store.getInt(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW);

		// Any stored value other than NEW or REUSE, including the default 0 and OPEN_WINDOW_ASK,
		// triggers the question.
		if (openNewWindow != EclipsePlugin.OPEN_WINDOW_NEW && openNewWindow != EclipsePlugin.OPEN_WINDOW_REUSE)
		{
			final int[] returnValue = new int[] { 0 };
			// The dialog must run on the UI thread, and it writes its answer into returnValue.
			EclipsePlugin.getDefault().getDisplay().syncExec(new OpenWindowQuestion(returnValue, store));

			openNewWindow = returnValue[0];
		}

		return openNewWindow;
	}
}
