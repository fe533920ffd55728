/*
 * Runs a popup menu action on a selected Java project. It looks up a semicolon-separated command
 * list in a bundled properties file, using the menu label as the key, and runs those commands in
 * the project's directory on a background thread. run reads the selection stored by
 * selectionChanged, so that call must have happened first, and its first element must be an
 * IJavaProject.
 */
package org.cyvobex.commoncloud.eclipse.plugin.popup.actions;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.cyvobex.commoncloud.eclipse.plugin.popup.util.GaesShell;
import org.osgi.framework.Bundle;

public class GaesShellAction implements IObjectActionDelegate {

	private Shell shell;
	/**
	 * Loaded once per class by the static block; if loading fails it stays empty.
	 */
	private static Properties properties;
	private ISelection selection;

	static {
		Bundle bundle = Platform.getBundle("org.cyvobex.commoncloud.eclipse.plugin.popup");
		URL url = bundle.getResource("config/gaes.properties");
		properties = new Properties();
		// toFileURL turns the bundle-relative URL into a local file URL so it can be opened as a
		// stream.
		try (InputStream in = FileLocator.toFileURL(url).openStream()) {
			properties.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public GaesShellAction() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}

	public void run(IAction action) {
		// The action label without spaces is the key of the command list
		String value = properties.getProperty(action.getText().replace(" ", ""));
		// For example, a value "a;b" yields two commands, which are run in that order.
		String[] commands = value.split(";");
		IStructuredSelection stselection = (IStructuredSelection) selection;
		IJavaProject javaProject = (IJavaProject) stselection.getFirstElement();
		IProject project = javaProject.getProject();
		IPath path = project.getLocation();
		File file = path.toFile();
		// A separate thread keeps the workbench UI responsive while the commands run.
		new Thread(new GaesShell(project, commands, file)).start();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

}
