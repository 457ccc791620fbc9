package com.zendeno.integrations.protocol;

/**
 * Opens a JPS file in ZendeNo.
 */
public class OpenFileProfilingRequest extends AbstractProfilingRequest
{
	/**
	 * An absolute path when sent by h.
	 */
	private final String jpsPath;

	public OpenFileProfilingRequest(boolean newWindow, String jpsPath)
	{
		super(newWindow);
		this.jpsPath = jpsPath;
	}
}
