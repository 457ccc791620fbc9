package com.zendeno.integrations.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Starts ZendeNo, sends it the requests and hands its cancel and navigation messages to the handlers.
 */
public class Connector
{
	private static final int CONNECT_SECONDS = 60;

	private final CancelHandler cancelHandler;
	private final ZendeNoErrorHandler errorHandler;
	private final NavigationHandler navigationHandler;
	private String zendenoExecutable;
	private Socket socket;
	private ObjectOutputStream out;

	//-------------------------------------------------------------------------
	/**
	 * @param zendenoExecutable the executable, or null while it is not configured
	 */
	public Connector(CancelHandler cancelHandler, ZendeNoErrorHandler errorHandler, String zendenoExecutable,
					 NavigationHandler navigationHandler)
	{
		this.cancelHandler = cancelHandler;
		this.errorHandler = errorHandler;
		this.zendenoExecutable = zendenoExecutable;
		this.navigationHandler = navigationHandler;
	}

	//-------------------------------------------------------------------------
	public void setZendenoExecutable(String zendenoExecutable)
	{
		this.zendenoExecutable = zendenoExecutable;
	}

	//-------------------------------------------------------------------------
	public String getZendenoExecutable()
	{
		return zendenoExecutable;
	}

	//-------------------------------------------------------------------------
	/**
	 * Sends a request, starting ZendeNo when it is not connected. Failures go to the error handler.
	 */
	public synchronized void sendProfilingRequest(AbstractProfilingRequest request)
	{
		// Synchronized so a connect and the object writes of two threads never interleave.
		try
		{
			if (socket == null || socket.isClosed())
			{
				connect();
			}
			out.writeObject(request);
			out.flush();
		} catch (Exception e) {
			// Closing makes the next request start ZendeNo anew; a null or unstartable executable
			// fails in connect and lands here too.
			if (socket != null)
			{
				try {
					socket.close();
				} catch (IOException ignored) { }
			}
			errorHandler.showError("Could not send the request to ZendeNo: " + e.getMessage(), e);
		}
	}

	//-------------------------------------------------------------------------
	private void connect() throws IOException
	{
		// Cleared so a closed earlier socket is not reused and the accept loop runs.
		socket = null;
		// Port 0 picks a free port, on loopback only, backlog one; the listening socket closes
		// after the accept, while the accepted one stays open.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Process process = new ProcessBuilder(zendenoExecutable, "-integration",
												 String.valueOf(server.getLocalPort())).inheritIO().start();
			// accept wakes every second to check that ZendeNo still runs; it gives up on the 61st
			// timeout, when second reaches 60, so after about a minute.
			server.setSoTimeout(1000);
			for (int second = 0; socket == null; second++)
			{
				try
				{
					socket = server.accept();
				} catch (SocketTimeoutException e) {
					if (!process.isAlive() || second == CONNECT_SECONDS)
					{
						throw new IOException("ZendeNo did not connect");
					}
				}
			}
		}
		// Created before the reader, since each side's ObjectInputStream waits in its constructor
		// for the other's stream header.
		out = new ObjectOutputStream(socket.getOutputStream());
		// The reader closes its own socket even after a reconnect replaces the field.
		Socket connection = socket;
		Thread reader = new Thread(() -> read(connection), "ZendeNo connector");
		reader.setDaemon(true);
		reader.start();
	}

	//-------------------------------------------------------------------------
	/** Reads what ZendeNo sends: navigation requests, and the ids of cancelled requests. */
	private void read(Socket connection)
	{
		try (connection; ObjectInputStream in = new ObjectInputStream(connection.getInputStream()))
		{
			while (true)
			{
				Object message = in.readObject();
				if (message instanceof NavigationRequest)
				{
					navigationHandler.navigateTo((NavigationRequest)message);
				}
				else
				{
					// Anything that is not a navigation request is taken as the id of a cancelled
					// request.
					cancelHandler.canceled((String)message);
				}
			}
		} catch (Exception e) {
			// ZendeNo has gone; the closed socket makes the next request start it again.
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * @return the VM parameters that ZendeNo gives for profiling the JVM, or null
	 */
	public String queryProfilingParameters(String jvmId)
	{
		try
		{
			Process process = new ProcessBuilder(zendenoExecutable, "-vmparameters", jvmId)
				.redirectError(Redirect.INHERIT).start();
			// Read to the end before waitFor so a full pipe cannot stall ZendeNo; stderr goes to
			// this process's own.
			String output = new String(process.getInputStream().readAllBytes()).trim();
			// Null on a nonzero exit, empty output or any failure.
			return process.waitFor() == 0 && output.length() > 0 ? output : null;
		} catch (Exception e) {
			return null;
		}
	}
}
