/*
 * Runs a session's launch task under the workbench busy cursor and reports failure through a
 * shared one-element result array.
 */
package com.zendeno.integrations.eclipse.a;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * A runnable within a launch session.
 */
class LaunchRunnable implements Runnable
{
	final ProfilingSession session;
	final boolean newWindow;
	final boolean[] result;

	LaunchRunnable(ProfilingSession session, boolean newWindow, boolean[] result)
	{
		this.session = session;
		this.newWindow = newWindow;
		this.result = result;
	}

	public void run()
	{
		IProgressService progressService = PlatformUI.getWorkbench().getProgressService();

		try
		{
			progressService.busyCursorWhile(new LaunchTask(this));
		} catch (Exception e) {
			e.printStackTrace();
			// launch() sets result[0] to true before running this, so only an exception here turns
			// it false.
			result[0] = false;
		}
	}
}
