package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.a.a;
import com.zendeno.integrations.eclipse.a.ProfilingSession;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.CancelHandler;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

/**
 * The main plugin class.
 */
public class EclipsePlugin extends AbstractUIPlugin implements CancelHandler, ZendeNoErrorHandler, NavigationHandler
{
	public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
	public static final String PROPERTY_OPEN_NEW_WINDOW = "openNewWindow";

	/**
	 * Set by the constructor, so it stays null until the platform has instantiated the plugin; log
	 * and getDefault depend on that.
	 */
	private static EclipsePlugin m_instance;

	private Connector m_connector;
	/**
	 * Maps session id to ProfilingSession. Entries are only ever added, so every registered
	 * session stays reachable here.
	 */
	private Map<String, ProfilingSession> m_sessions = new HashMap<>();

	public static final int OPEN_WINDOW_ASK    = 1;
	public static final int OPEN_WINDOW_NEW    = 2;
	public static final int OPEN_WINDOW_REUSE  = 3;
	private static final String JVM_CACHE_FILE_NAME = "jvmCache2.properties";
	private static final String TIMESTAMP_KEY = "timeStamp";

	//-------------------------------------------------------------------------
	/**
	 * A convenience method for logging informational messages.
	 * @param message the message
	 */
	public static void log(String message)
	{
		EclipsePlugin.getDefault().getLog().log(
			new Status(IStatus.INFO, PLUGIN_ID, Status.OK, message, null));
	}


	/**
	 * The constructor.
	 */
	public EclipsePlugin()
	{
		m_instance = this;

		// The plugin serves as cancel, error and navigation handler for the connector, so replies
		// from ZendeNo come back to the methods below.
		m_connector = new Connector(this, this, null, this);
	}

	//-------------------------------------------------------------------------
	/**
	 * Returns the shared instance.
	 *
	 * @return the shared instance.
	 */
	public static EclipsePlugin getDefault()
	{
		return m_instance;
	}

	//-------------------------------------------------------------------------
	/**
	 * Called by a profiling session for registering it.
	 * @param session the session
	 */
	public void registerProfilingSession(ProfilingSession session)
	{
		// Ids are unique, so two sessions created in the same millisecond keep a key each.
		m_sessions.put(session.getId(), session);
	}

	//-------------------------------------------------------------------------
	/**
	 * Initializes the connector with the configured ZendeNo executable.
	 * @return true if the connector could be initialized
	 */
	public boolean initConnector()
	{
		String zendenoExecutable = loadExecutablePreference();
		// An empty string, a null value or a path that does not exist all count as unconfigured.
		// The connector then keeps whatever executable it had before.
		if (zendenoExecutable == null || zendenoExecutable.length() == 0 || !new File(zendenoExecutable).exists())
		{
			showError("The ZendeNo executable could not be found.\nPlease check the configuration on the " +
						  "ZendeNo preference page", new NullPointerException(zendenoExecutable));
			return false;
		}

		m_connector.setZendenoExecutable(zendenoExecutable);
		return true;
	}

	//-------------------------------------------------------------------------
	private String loadExecutablePreference()
	{
		IPreferenceStore prefStore = getPreferenceStore();

		String executable = prefStore.getString("zendenoExecutable");
		String timeStamp = prefStore.getString("timestamp");

		// A zendeno.properties file bundled with the plugin can override the stored executable.
		// The stored "timestamp" preference records which version of that file was last applied.
		Bundle b = Platform.getBundle(PLUGIN_ID);
		Path p = new Path("zendeno.properties");
		URL url = null;
		try
		{
			URL foundUrl = FileLocator.find(b, p, null);
			if (foundUrl != null)
			{
				url = FileLocator.toFileURL(foundUrl);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (url != null)
		{
			try (InputStream in = url.openStream())
			{
				Properties props = new Properties();
				props.load(in);

				String currentTimestamp = props.getProperty("timestamp");
				String currentExecutable = props.getProperty("zendenoExecutable");

				// Both keys must be present, otherwise the bundled file is ignored.
				if (currentTimestamp != null && currentExecutable != null)
				{
					// The bundled values are copied into the preferences when nothing is stored
					// yet or when the bundled timestamp differs. A path the user set later
					// survives until the bundled timestamp changes.
					if (timeStamp == null ||
							executable == null || executable.length() == 0 ||
							!timeStamp.equals(currentTimestamp))
					{
						timeStamp = currentTimestamp;
						executable = currentExecutable;

						prefStore.setValue("zendenoExecutable", executable);
						prefStore.setValue("timestamp", timeStamp);
						savePluginPreferences();
					}
				}

			} catch (IOException e) {

			}
		}

		return executable;
	}


	//-------------------------------------------------------------------------
	/**
	 * Called by a profiling session for sending a profiling request.
	 * @param profilingRequest the request
	 */
	public void sendProfilingRequest(AbstractProfilingRequest profilingRequest)
	{
		m_connector.sendProfilingRequest(profilingRequest);
	}

	//-------------------------------------------------------------------------
	/**
	 * Queries parameters for a given JVM with the specified id, using a
	 * cache in the plugin state location.
	 * @param jvmId the JVM id
	 * @return the parameters, or null
	 */
	public String queryProfilingParameters(String jvmId)
	{
		Properties cachedFiles = new Properties();
		// The cache lives in the plugin state location, one file shared by all JVM ids.
		File jvmCacheFile = new File(getStateLocation().toFile(), JVM_CACHE_FILE_NAME);
		if (jvmCacheFile.exists())
		{
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(jvmCacheFile);
				cachedFiles.load(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				try {
					if (is != null)
					{
						is.close();
					}
				} catch (Exception e) { }
			}
		}

		String timestamp = cachedFiles.getProperty(TIMESTAMP_KEY);
		// The cache is keyed to the executable's modification time, so replacing or updating
		// ZendeNo discards every cached entry. A missing executable gives "0".
		String executableTimestamp = String.valueOf(new File(m_connector.getZendenoExecutable()).lastModified());
		// When the stored stamp is missing or differs, the whole cache is cleared, not just this
		// entry.
		if (!executableTimestamp.equals(timestamp))
		{
			cachedFiles.clear();
			cachedFiles.setProperty(TIMESTAMP_KEY, executableTimestamp);
		}

		String key = "vmParameters_" + jvmId;
		String returnValue = cachedFiles.getProperty(key);

		// Only non-null answers are cached, so a failed query is asked again next time.
		if (returnValue == null)
		{
			returnValue = m_connector.queryProfilingParameters(jvmId);
			if (returnValue != null)
			{
				cachedFiles.setProperty(key, returnValue);
			}
		}

		// The file is rewritten on every non-null result, even on a cache hit, which also persists
		// a cleared cache with its new stamp.
		if (returnValue != null)
		{
			FileOutputStream os = null;

			try
			{
				os = new FileOutputStream(jvmCacheFile);
				cachedFiles.store(os, "");
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				try {
					if (os != null)
					{
						os.close();
					}
				} catch (Exception e) { }
			}
		}

		return returnValue;
	}


	//-------------------------------------------------------------------------
	/**
	 * Shows an error.
	 */
	public void showError(String message, Exception ex)
	{
		// Runs asynchronously on the UI thread, so it can be called from any thread and returns
		// before the dialog is shown. The exception is not displayed.
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(getParentShell(), "ZendeNo integration", message);
			}
		});
	}

	//-------------------------------------------------------------------------
	/**
	 * Cancels the specified profiling request.
	 * @param id the id of the request
	 */
	public void canceled(String id)
	{
		// Ids that are unknown are ignored.
		ProfilingSession session = m_sessions.get(id);
		if (session != null)
		{
			session.cancel();
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Navigates to the specified location.
	 * @return true if the navigation was successful
	 */
	public boolean navigateTo(NavigationRequest request)
	{
		ProfilingSession session = m_sessions.get(request.getProfilingRequestId());
		if (session != null)
		{
			return session.navigate(request);
		}

		return false;
	}

	//-------------------------------------------------------------------------
	/**
	 * Returns the current parent shell.
	 */
	public Shell getParentShell()
	{
		// This may be null when no shell is active.
		return getDisplay().getActiveShell();
	}

	//-------------------------------------------------------------------------
	/**
	 * Returns the current display.
	 * In a UI thread, the display from the current thread is returned, in all
	 * other threads the default display.
	 */
	public Display getDisplay()
	{
		Display display = Display.getCurrent();
		if (display == null)
		{
			display = Display.getDefault();
		}

		return display;
	}


	//-------------------------------------------------------------------------
	/**
	 * Returns the ZendeNo base directory.
	 * @return the directory
	 */
	public String getZendeNoBaseDirectory()
	{
		return a.e(m_connector.getZendenoExecutable());
	}
}
