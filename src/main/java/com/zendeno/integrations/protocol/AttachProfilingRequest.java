package com.zendeno.integrations.protocol;

/**
 * Attaches to a JVM, a local one when host and port are null.
 */
public class AttachProfilingRequest extends AbstractProfilingRequest
{
	private final String configName;
	private final String host;
	/**
	 * Integer so that a local attach can send null along with a null host.
	 */
	private final Integer port;
	private final String javaModelId;

	public AttachProfilingRequest(boolean newWindow, String configName, String host, Integer port, String javaModelId)
	{
		super(newWindow);
		this.configName = configName;
		this.host = host;
		this.port = port;
		this.javaModelId = javaModelId;
	}
}
