package com.zendeno.integrations.protocol;

/**
 * Shows the failures of the connection to ZendeNo.
 */
public interface ZendeNoErrorHandler
{
	/**
	 * Given a message that begins "Could not send the request to ZendeNo: " and the exception that
	 * caused it.
	 */
	void showError(String message, Exception ex);
}
