/*
 * Integration tests that run the plugin's shell commands inside a running Eclipse workbench and
 * check the effects on disk, in the workspace resource tree and in the tools console. Before each
 * test a fresh project is created and opened, and its file-system location becomes the working
 * directory. The run helper drives a popup menu action the same way the workbench would.
 */
package org.cyvobex.commoncloud.eclipse.plugin.popup.actions;

import static org.junit.Assert.*;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.cyvobex.commoncloud.eclipse.plugin.popup.util.GaesShell;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.*;
import org.eclipse.ui.console.*;
import org.junit.*;

public class GaesShellActionIT {
	/**
	 * The nanoTime suffix gives each test instance its own project name.
	 */
	IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p" + System.nanoTime());
	File dir;

	@Before
	public void createProject() throws CoreException {
		project.create(null);
		project.open(null);
		dir = project.getLocation().toFile();
	}

	@Test
	public void menuEntriesWriteToConsole() throws Exception {
		run("Git Init");
		await(() -> console().contains("Initialized empty Git repository"));
		await(() -> project.getFolder(".git").exists());
		run("Git Status");
		await(() -> console().contains("On branch"));
	}

	@Test(timeout = 30000)
	public void commandsWithoutConfigLeaveWorkspaceUnrefreshed() {
		// The first command writes 99999 lines to stderr before git init runs, and the timeout
		// fails the test if the run stalls.
		new GaesShell(project, new String[] { "sh -c seq${IFS}99999>&2", "git init" }, dir).run();
		assertTrue(new File(dir, ".git").isDirectory());
		// The folder exists on disk, but the workspace has not been refreshed, so the resource
		// tree does not see it.
		assertFalse(project.getFolder(".git").exists());
	}

	@Test
	public void commandThatCannotStartSkipsTheRest() {
		new GaesShell(project, new String[] { "no-such-command", "git init" }, dir).run();
		assertFalse(new File(dir, ".git").exists());
	}

	void run(String label) throws CoreException {
		// Every popup-menu action whose label matches is instantiated and run.
		for (IConfigurationElement c : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			for (IConfigurationElement a : c.getChildren("action"))
				if (label.equals(a.getAttribute("label"))) {
					IObjectActionDelegate delegate = (IObjectActionDelegate) a.createExecutableExtension("class");
					Action action = new Action(label) {};
					IWorkbench w = PlatformUI.getWorkbench();
					// The active window is looked up on the UI thread, where the workbench
					// provides it.
					w.getDisplay().syncExec(() -> delegate.setActivePart(action, w.getActiveWorkbenchWindow().getActivePage().getActivePart()));
					delegate.selectionChanged(action, new StructuredSelection(JavaCore.create(project)));
					delegate.run(action);
				}
	}

	static String console() {
		// Text from every console with this name is joined, and it stays empty if none exists yet.
		String text = "";
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
			if (c.getName().equals("Common Cloud Tools Console"))
				text += ((IOConsole) c).getDocument().get();
		return text;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms, 300 times at most, giving about 30 seconds; the final assert checks
		// the condition once more.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
