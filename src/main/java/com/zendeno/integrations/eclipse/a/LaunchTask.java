/*
 * Builds the session's profiling request and sends it through the plugin's connector while a
 * progress monitor of unknown length is shown.
 */
package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * The launch task.
 */
class LaunchTask implements IRunnableWithProgress
{
	final LaunchRunnable runnable;

	//-------------------------------------------------------------------------
	LaunchTask(LaunchRunnable runnable)
	{
		this.runnable = runnable;
	}

	//-------------------------------------------------------------------------
	public void run(IProgressMonitor monitor)
	{
		monitor.beginTask("Launching ZendeNo", IProgressMonitor.UNKNOWN);
		AbstractProfilingRequest request = runnable.session.createRequest(runnable.newWindow);
		// The request carries the session id, which is the key in the plugin's session map, so
		// cancel and navigation replies for this request reach this session.
		request.setId(runnable.session.getId());
		EclipsePlugin.getDefault().sendProfilingRequest(request);
		monitor.done();
	}
}
