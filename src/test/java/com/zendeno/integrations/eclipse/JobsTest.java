/*
 * Drives the plug-in end to end inside a running workbench. Each test starts a job as a user would
 * (a command, an editor, a launch or the preference dialog). It then reads the requests that the
 * default executable logged, by index from the count taken before the job. command() makes that
 * executable send cancel and navigation messages back, and answer() is registered before a launch
 * to press a button in the dialog it shows.
 */
package com.zendeno.integrations.eclipse;

import static com.zendeno.integrations.eclipse.TestStartup.*;
import static org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.*;
import static org.junit.Assert.*;

import com.zendeno.integrations.eclipse.a.ProfilingSession;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.DefaultProfilingRequest;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.Before;
import org.junit.Test;

/**
 * The plug-in's jobs, from their starts in the workbench, with the stand-in as ZendeNo.
 */
public class JobsTest
{
	private final Display display = Display.getDefault();
	private final IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
	private final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();

	@Before
	public void configure() throws InterruptedException
	{
		// Gives late log lines from the previous test time to land before this test takes its
		// count; a late line would shift every index.
		Thread.sleep(500); // lets the stand-in log what an earlier test sent
		// Back to the default executable, which logs requests, because some tests point the
		// preference elsewhere.
		store.setToDefault("zendenoExecutable");
		// No question dialog, so launches don't block unless a test sets ASK itself.
		store.setValue(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, EclipsePlugin.OPEN_WINDOW_NEW);
	}

	private IWorkbenchPage page()
	{
		// Workbench state is read on the UI thread, and syncCall returns the result to the test
		// thread.
		return display.syncCall(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage());
	}

	private void execute(String command) throws Exception
	{
		// Goes through the handler service as a menu does; an id ending in ".attach" takes
		// ZendeNoHandler's attach branch.
		display.syncCall(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
			.executeCommand("com.zendeno.integrations.eclipse." + command, null));
	}

	/** A saved Java Application configuration of p.Main, with a VM argument of its own. */
	private ILaunchConfiguration configuration(String arguments) throws Exception
	{
		// Project "app" must exist and be built before the configuration names it.
		app();
		ILaunchConfigurationWorkingCopy copy = manager.getLaunchConfigurationType(ID_JAVA_APPLICATION).newInstance(null, "main");
		copy.setAttribute(ATTR_PROJECT_NAME, "app");
		copy.setAttribute(ATTR_MAIN_TYPE_NAME, "p.Main");
		// A VM argument of its own, so a test can check that ZendeNo's parameters are appended
		// after it rather than replacing it.
		copy.setAttribute(ATTR_VM_ARGUMENTS, "-Dconfig=yes");
		copy.setAttribute(ATTR_PROGRAM_ARGUMENTS, arguments);
		return copy.doSave();
	}

	/** Launches in mode "profile", as Profile As does, and returns the process of the newest launch. */
	private IProcess profile(ILaunchConfiguration configuration) throws CoreException
	{
		// In "profile" mode ProfileLaunchDelegate removes this launch and adds its session's
		// run-mode launch, so the newest launch is the JVM's.
		configuration.launch("profile", null);
		return manager.getLaunches()[manager.getLaunches().length - 1].getProcesses()[0];
	}

	/** The text of the process's console. */
	private static String console(IProcess process)
	{
		// Matches the console to the process by identity; returns "" while no console exists yet,
		// which callers poll with waitFor.
		return Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles()).map(console -> (TextConsole)console)
			.filter(console -> console.getAttribute("org.eclipse.debug.ui.ATTR_CONSOLE_PROCESS") == process)
			.map(console -> console.getDocument().get()).findAny().orElse("");
	}

	@Test
	public void openingJpsFileSendsItsPath() throws Exception
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("files");
		project.create(null);
		project.open(null);
		IFile file = project.getFile("snapshot.jps");
		// An empty file is enough, because only its path is sent.
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		int count = requests().size();
		// Opening a .jps file is expected to send its location with the window choice set in
		// configure.
		display.syncCall(() -> IDE.openEditor(page(), file));
		assertTrue(request(count).startsWith("OpenFileProfilingRequest jpsPath=" + file.getLocation() + " newWindow=true"));
	}

	@Test
	public void attachNamesTheFirstJavaProject() throws Exception
	{
		// With no Java project left, attach is expected to send "eclipse_attach"; after app()
		// recreates the project, it is expected to send its handle.
		ResourcesPlugin.getWorkspace().getRoot().getProject("app").delete(true, null);
		int count = requests().size();
		execute("attach");
		assertTrue(request(count).startsWith("AttachProfilingRequest configName=Eclipse Local Attach host=null port=null javaModelId=eclipse_attach "));
		String handle = app().getHandleIdentifier();
		execute("attach");
		assertTrue(request(count + 1).contains(" javaModelId=" + handle + " "));
	}

	@Test
	public void defaultActionSendsDefaultRequest() throws Exception
	{
		int count = requests().size();
		execute("default");
		assertTrue(request(count).startsWith("DefaultProfilingRequest newWindow=true id="));
	}

	@Test
	public void navigationOpensClassAndMethod() throws Exception
	{
		app();
		IWorkbenchPage page = page();
		// Closing every editor first means the single editor counted below can only be the one
		// navigation opened.
		display.syncCall(() -> page.closeAllEditors(false));
		ProfilingSession session = ProfilingSession.createDefault();
		session.launch();
		// p.Missing is in no project and opens nothing; "p.Main work" then opens Main with its
		// method work selected, so exactly one editor results.
		command("navigate " + session.getId() + " p.Missing");
		command("navigate " + session.getId() + " p.Main work");
		waitFor(() -> display.syncCall(page::getActiveEditor) != null);
		assertEquals(1, (int)display.syncCall(() -> page.getEditorReferences().length));
		// The selected text is "work" only when the method itself was revealed, not just the type.
		assertEquals("work", display.syncCall(() ->
			((ITextSelection)page.getActiveEditor().getSite().getSelectionProvider().getSelection()).getText()));
	}

	@Test
	public void sessionsCreatedTogetherHaveTheirOwnIds() throws Exception
	{
		// Sessions created back to back must get distinct ids, since cancel and navigation
		// messages are routed by id.
		assertNotEquals(ProfilingSession.createDefault().getId(), ProfilingSession.createDefault().getId());
	}

	@Test
	public void executableThatDoesNotStartReachesErrorHandler()
	{
		String[] error = new String[1];
		// Null handlers are enough because ProcessBuilder.start fails before anything is read; its
		// IOException message names the program, and the connector passes that message on.
		new Connector(null, (message, ex) -> error[0] = message, "/nonexistent/zendeno", null)
			.sendProfilingRequest(new DefaultProfilingRequest(false));
		assertTrue(error[0].contains("/nonexistent/zendeno"));
	}

	@Test
	public void preferencePageStoresWhatLaunchesRead() throws Exception
	{
		// The script execs the default executable with all its arguments, so requests are still
		// logged under the new path.
		String executable = executable(Files.createTempDirectory("zendeno"), "exec " + STUB + " \"$@\"");
		String id = "com.zendeno.integrations.eclipse.preferences";
		display.syncExec(() -> {
			// Opened without blocking, so this same UI-thread block can fill in the page and close
			// it.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage page = (PreferencePage)dialog.getSelectedPage();
			for (Control control : controls(page.getControl()))
			{
				if (control instanceof Text)
				{
					((Text)control).setText(executable);
				}
				// The click sends a Selection event so the radio field editor records the choice,
				// not just the drawn state.
				if (control instanceof Button && ((Button)control).getText().equals("Never, reuse one"))
				{
					click((Button)control);
				}
			}
			// performOk writes the field values to the store that the next launch reads.
			page.performOk();
			dialog.close();
		});
		assertEquals(executable, store.getString("zendenoExecutable"));
		int count = requests().size();
		ProfilingSession.createDefault().launch();
		// false because "Never, reuse one" stored OPEN_WINDOW_REUSE.
		assertTrue(request(count).contains(" newWindow=false "));
	}

	@Test
	public void missingExecutableStopsLaunchWithError() throws Exception
	{
		store.setValue("zendenoExecutable", "/nonexistent/zendeno");
		int count = requests().size();
		// Registered before the launch so its polling finds the dialog when it opens; the dialog's
		// message is expected to point to the preference page.
		CompletableFuture<String> message = answer("OK", false);
		assertFalse(ProfilingSession.createDefault().launch());
		assertTrue(message.get(30, TimeUnit.SECONDS).contains("ZendeNo preference page"));
		// Leaves time for a request that should not have been sent to reach the log before the
		// count is compared.
		Thread.sleep(1000);
		assertEquals(count, requests().size());
	}

	@Test
	public void questionDecidesTheWindow() throws Exception
	{
		store.setValue(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, EclipsePlugin.OPEN_WINDOW_ASK);
		int count = requests().size();
		// "Yes" is expected to give newWindow=true for this launch only.
		answer("Yes", false);
		assertTrue(ProfilingSession.createDefault().launch());
		assertTrue(request(count).contains(" newWindow=true "));
		// "No" with the check box ticked is expected to remember the choice, so the third launch
		// asks nothing and also sends false.
		answer("No", true);
		assertTrue(ProfilingSession.createDefault().launch());
		assertTrue(request(count + 1).contains(" newWindow=false "));
		assertTrue(ProfilingSession.createDefault().launch());
		assertTrue(request(count + 2).contains(" newWindow=false "));
		// Set back to ASK because the ticked box changed the preference.
		store.setValue(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, EclipsePlugin.OPEN_WINDOW_ASK);
		// Cancel must fail the launch and send nothing, so the log stays at three new requests.
		answer("Cancel", false);
		assertFalse(ProfilingSession.createDefault().launch());
		Thread.sleep(1000);
		assertEquals(count + 3, requests().size());
	}

	@Test
	public void baseDirectoryHoldsTheExecutablesFolder() throws Exception
	{
		Path base = Files.createTempDirectory("zendeno");
		// Writes base/bin/zendeno, so the base directory is two levels above the file, as the test
		// expects.
		store.setValue("zendenoExecutable", executable(base, ""));
		// Re-reads the preference, since setting the store alone may not reach the connector.
		EclipsePlugin.getDefault().initConnector();
		assertEquals(base.toString(), EclipsePlugin.getDefault().getZendeNoBaseDirectory());
	}

	@Test
	public void profileLaunchRunsWithZendeNosParameters() throws Exception
	{
		int count = requests().size();
		IProcess process = profile(configuration(""));
		// The command line must keep -Dconfig=yes first, followed by ZendeNo's -Dzendeno.home and
		// a -Dzendeno.jvm value that starts with "/".
		assertTrue(process.getAttribute(IProcess.ATTR_CMDLINE).matches(".* -Dconfig=yes -Dzendeno.home=.* -Dzendeno.jvm=/.*"));
		waitFor(() -> console(process).length() > 0);
		// Main prints config and zendeno.jvm, so "yes /" shows that both properties reached the
		// JVM.
		assertTrue(console(process).startsWith("yes /"));
		assertTrue(request(count).startsWith("LaunchProfilingRequest configName=main vmParameters=-Dzendeno.home="));
	}

	@Test
	public void cancelFromZendeNoTerminatesTheJvm() throws Exception
	{
		int count = requests().size();
		// With the argument "sleep", Main sleeps a minute, which leaves time to cancel it.
		IProcess process = profile(configuration("sleep"));
		// The logged line ends with " id=" and the id; the greedy regex removes everything up to
		// it, and the cancel command sends the id back.
		command("cancel " + request(count).replaceAll(".* id=", ""));
		waitFor(process::isTerminated);
		assertTrue(process.isTerminated());
	}

	@Test
	public void vmParametersAreCachedUntilTheExecutableChanges() throws Exception
	{
		Path dir = Files.createTempDirectory("zendeno");
		String log = "echo >> " + dir + "/calls\n";
		// Logs one line only for "-vmparameters" calls, then behaves as the default executable.
		store.setValue("zendenoExecutable", executable(dir, "[ \"$1\" = -vmparameters ] && " + log + "exec " + STUB + " \"$@\""));
		ILaunchConfiguration configuration = configuration("");
		profile(configuration);
		profile(configuration);
		// Only one query for two launches, because the second profile is expected to reuse the
		// parameters.
		assertEquals(1, Files.readAllLines(dir.resolve("calls")).size());
		// Rewriting the script changes its modification time, and exit 1 gives no parameters, so
		// the next launch is expected to ask again and fail.
		executable(dir, log + "exit 1"); // changes the modification time, and gives no VM parameters
		try
		{
			profile(configuration);
			fail();
		} catch (CoreException expected) {
		}
		// The second logged query shows that the cached parameters were dropped after the change.
		assertEquals(2, Files.readAllLines(dir.resolve("calls")).size());
	}
}
