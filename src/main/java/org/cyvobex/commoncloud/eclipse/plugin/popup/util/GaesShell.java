/*
 * Runs shell commands one after another in a project directory. Each command's standard output is
 * streamed line by line into a new Eclipse console, and its error output is discarded. After all
 * commands finish, if any command text contains "config", the whole workspace is refreshed and the
 * project gets a clean build. run applies these steps in that order; the other methods are public
 * and can be called on their own.
 */
package org.cyvobex.commoncloud.eclipse.plugin.popup.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class GaesShell implements Runnable {
	/**
	 * On Windows, commands go through "cmd /c" so shell built-ins work; elsewhere, executeCommand
	 * splits them on whitespace.
	 */
	private static final String windowCmd = System.getProperty("os.name").startsWith("Windows") ? "cmd /c " : "";

	private IProject project;
	private String[] commands;
	private File dir;

	public GaesShell(IProject project, String[] commands, File dir) {
		this.project = project;
		this.commands = commands;
		this.dir = dir;
	}

	public void executeCommand() {

		try {
			// A new console is created and shown on every executeCommand call.
			IOConsole ioConsole = new IOConsole("Common Cloud Tools Console", null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { ioConsole });
			ioConsole.activate();
			for (String command : commands) {
				// For example, "mvn clean install" becomes three arguments, or "cmd", "/c", "mvn",
				// "clean", "install" on Windows; quoted arguments are not kept together.
				Process process = new ProcessBuilder((windowCmd + command).trim().split("\\s+")).directory(dir)
						.redirectError(ProcessBuilder.Redirect.DISCARD).start();
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf8"));
				IOConsoleOutputStream ioConsoleOutputStream = ioConsole.newOutputStream();
				String oneLine = null;
				// Reading until end of stream waits for the process to close its output, so
				// commands run strictly in sequence.
				while ((oneLine = br.readLine()) != null) {
					ioConsoleOutputStream.write(oneLine + "\n");
				}
				br.close();
				ioConsoleOutputStream.close();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void refreshWorkspace() {
		try {
			// The refresh makes files the commands wrote on disk visible to Eclipse.
			ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public void reBuildProject() {
		try {
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
			project.setHidden(false);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	// Commands touching the configuration change project files
	private boolean needPostProcess() {
		for (String command : commands) {
			// This is a plain substring test, so a command such as "gaes config set" triggers the
			// refresh and rebuild.
			if (command.contains("config")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		executeCommand();

		if (needPostProcess()) {
			refreshWorkspace();
			reBuildProject();
		}
	}
}
