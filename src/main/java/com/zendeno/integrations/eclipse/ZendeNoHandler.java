package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.a.ProfilingSession;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;

/**
 * The handler of the ZendeNo menu's commands: attach to a local JVM, and the default action.
 */
public class ZendeNoHandler extends AbstractHandler
{
	/**
	 * Command ids ending in ".attach" start a local attach; every other command routed here starts
	 * the default action.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		try
		{
			(event.getCommand().getId().endsWith(".attach") ? ProfilingSession.createLocalAttach()
															: ProfilingSession.createDefault()).launch();
		} catch (CoreException e) {
			// Keeps the CoreException as the cause.
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
