package com.zendeno.integrations.eclipse;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Started by the test fragment: runs the tests, prints the failures and "N passed, N failed", and exits
 * with 1 when a test failed. Holds the tests' helpers.
 */
public class TestStartup implements IStartup
{
	/**
	 * The default executable of the plug-in's preferences.
	 */
	static final String STUB = EclipsePlugin.getDefault().getPreferenceStore().getDefaultString("zendenoExecutable");
	/**
	 * The folder where STUB logs requests and reads commands; class setup fails when
	 * ZENDENO_STUB_DIR is unset.
	 */
	static final Path STUB_DIR = Path.of(System.getenv("ZENDENO_STUB_DIR"));

	/**
	 * Called off the UI thread, so the tests use syncExec or syncCall for UI work. The exit status
	 * is 0 only when every test passed.
	 */
	public void earlyStartup()
	{
		Result result = JUnitCore.runClasses(JobsTest.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
		}
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The requests that the stand-in received. */
	static List<String> requests() throws Exception
	{
		// Empty until the first request is logged.
		return Files.exists(STUB_DIR.resolve("requests.log")) ? Files.readAllLines(STUB_DIR.resolve("requests.log")) : List.of();
	}

	/** Waits for the stand-in's request number index. */
	static String request(int index) throws Exception
	{
		waitFor(() -> requests().size() > index);
		// Throws when the request did not come within 30 s.
		return requests().get(index);
	}

	/** Waits up to 30 s for the condition. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// 300 polls of 100 ms make 30 s; on timeout it returns quietly and the caller's assertion
		// fails.
		for (int n = 0; n < 300 && !condition.call(); n++)
		{
			Thread.sleep(100);
		}
	}

	/** Has the stand-in send a command to the plug-in. */
	static void command(String line) throws Exception
	{
		// Appended as one line, creating the file on first use.
		Files.writeString(STUB_DIR.resolve("commands"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Writes dir/bin/zendeno, a shell script with the given body. */
	static String executable(Path dir, String body) throws Exception
	{
		// Under bin/, so the base directory derived from it is dir.
		Path executable = Files.createDirectories(dir.resolve("bin")).resolve("zendeno");
		// Rewriting an existing script truncates it, which also changes its modification time.
		Files.writeString(executable, "#!/bin/sh\n" + body + "\n");
		executable.toFile().setExecutable(true);
		return executable.toString();
	}

	/**
	 * Presses a button of the next "ZendeNo integration" dialog, first ticking its check box if asked.
	 * @return the dialog's message
	 */
	static CompletableFuture<String> answer(String button, boolean tick)
	{
		CompletableFuture<String> message = new CompletableFuture<>();
		Display display = Display.getDefault();
		display.asyncExec(new Runnable()
		{
			public void run()
			{
				for (Shell shell : display.getShells())
				{
					// Only a visible shell with this title is searched; others give no controls.
					for (Control control : shell.isVisible() && shell.getText().equals("ZendeNo integration") ? controls(shell) : List.<Control>of())
					{
						if (control instanceof Label && ((Label)control).getText().length() > 0)
						{
							// The first non-empty label is the message; later complete calls are
							// ignored.
							message.complete(((Label)control).getText());
						}
						if (control instanceof Button && tick && (control.getStyle() & SWT.CHECK) != 0)
						{
							click((Button)control);
						}
						// Mnemonic markers are stripped, so "&Yes" matches "Yes".
						if (control instanceof Button && ((Button)control).getText().replace("&", "").equals(button))
						{
							click((Button)control);
							return;
						}
					}
				}
				// Polls again in 100 ms until the button is pressed; it never gives up.
				display.timerExec(100, this);
			}
		});
		return message;
	}

	/** Selects a button as a click does. */
	static void click(Button button)
	{
		button.setSelection(true);
		// setSelection alone sends no event; listeners need the Selection notification.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The control and all that it holds. */
	static List<Control> controls(Control control)
	{
		// Depth-first, each control before its children.
		return Stream.concat(Stream.of(control), control instanceof Composite ? Arrays.stream(((Composite)control)
			.getChildren()).flatMap(child -> controls(child).stream()) : Stream.empty()).toList();
	}

	/**
	 * The built Java project "app" with p.Main, which prints the system properties config and
	 * zendeno.jvm, then sleeps for a minute when it has an argument.
	 */
	static IJavaProject app() throws Exception
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
		// Built once and reused by later tests in the same workspace.
		if (!project.exists())
		{
			project.create(null);
			project.open(null);
			IProjectDescription description = project.getDescription();
			description.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(description, null);
			JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() }, null);
			project.getFolder("p").create(true, true, null);
			project.getFile("p/Main.java").create(new ByteArrayInputStream("""
				package p;
				public class Main {
					public static void main(String[] args) throws Exception {
						System.out.println(System.getProperty("config") + " " + System.getProperty("zendeno.jvm"));
						Thread.sleep(args.length * 60000);
					}
					static void work() {
					}
				}
				""".getBytes()), true, null);
			// Built so findType and the launch find the class.
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		}
		return JavaCore.create(project);
	}
}
