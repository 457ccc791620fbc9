/*
 * Answers ZendeNo's navigation requests. It finds the named class in the given Java projects, or
 * in every workspace Java project when none are given, and opens the class, or its first method
 * with the requested name, in an editor. The search runs on the UI thread, and its result comes
 * back through a one-element array.
 */
package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;

/**
 * Opens the class, and its method when one is named, that ZendeNo navigates to.
 */
public class i implements NavigationHandler
{
	private final IJavaProject[] projects;

	//-------------------------------------------------------------------------
	/**
	 * @param projects the projects to search; every Java project of the workspace when empty
	 */
	public i(IJavaProject[] projects)
	{
		this.projects = projects;
	}

	//-------------------------------------------------------------------------
	public boolean navigateTo(NavigationRequest request)
	{
		// A one-element array because the lambda cannot assign a local; it stays false when
		// nothing is found or nothing opens.
		boolean[] opened = new boolean[1];
		EclipsePlugin.getDefault().getDisplay().syncExec(() -> {
			try
			{
				// Read on each call, so with an empty list, projects created after this handler
				// are searched too.
				IJavaProject[] searched = projects.length > 0 ? projects
					: JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects();
				for (IJavaProject project : searched)
				{
					IType type = project.findType(request.getClassName());
					if (type != null)
					{
						IJavaElement element = type;
						// The first method with a matching name wins, so among overloads the first
						// one JDT lists is opened; a null method name matches none, and the type
						// itself opens.
						for (IMethod method : type.getMethods())
						{
							if (method.getElementName().equals(request.getMethodName()))
							{
								element = method;
								break;
							}
						}
						opened[0] = JavaUI.openInEditor(element) != null;
						// Stops at the first project that holds the type, even if opening it
						// failed.
						return;
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		});
		return opened[0];
	}
}
