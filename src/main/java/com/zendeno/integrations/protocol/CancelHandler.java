package com.zendeno.integrations.protocol;

/**
 * Receives the ids of the requests that ZendeNo cancelled.
 */
public interface CancelHandler
{
	/**
	 * Called on the connector's reader thread, with the id that setId gave the request.
	 */
	void canceled(String id);
}
