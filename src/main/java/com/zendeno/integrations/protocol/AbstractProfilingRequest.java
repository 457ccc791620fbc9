package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * A request that is sent to ZendeNo.
 */
public abstract class AbstractProfilingRequest implements Serializable
{
	/**
	 * Written with Java serialization, so the fields and classes must match what ZendeNo
	 * deserializes. The id stays null until setId.
	 */
	private final boolean newWindow;
	private String id;

	protected AbstractProfilingRequest(boolean newWindow)
	{
		this.newWindow = newWindow;
	}

	/** Sets the id that ZendeNo's cancel and navigation messages name. */
	public void setId(String id)
	{
		this.id = id;
	}
}
