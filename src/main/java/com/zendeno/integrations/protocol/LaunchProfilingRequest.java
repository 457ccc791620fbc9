package com.zendeno.integrations.protocol;

/**
 * Profiles a JVM that was launched with the VM parameters that ZendeNo gave.
 */
public class LaunchProfilingRequest extends AbstractProfilingRequest
{
	private final String configName;
	/**
	 * The same text that was appended to the launch's VM arguments.
	 */
	private final String vmParameters;
	private final int mode;

	public LaunchProfilingRequest(boolean newWindow, String configName, String vmParameters, int mode)
	{
		super(newWindow);
		this.configName = configName;
		this.vmParameters = vmParameters;
		this.mode = mode;
	}
}
