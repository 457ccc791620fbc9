/*
 * Shows the plug-in's two settings as field editors bound to the plug-in's preference store: the
 * path of the ZendeNo executable, and whether a launch asks, always opens a new ZendeNo window or
 * reuses one.
 */
package com.zendeno.integrations.eclipse;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The "ZendeNo" preference page: the executable, and whether a launch opens a new ZendeNo window.
 */
public class ZendeNoPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public ZendeNoPreferencePage()
	{
		// GRID lays the field editors out in a grid, one per row.
		super(GRID);
		// Set before the field editors are created, so that they load from and save to the same
		// store that launches read.
		setPreferenceStore(EclipsePlugin.getDefault().getPreferenceStore());
	}

	//-------------------------------------------------------------------------
	protected void createFieldEditors()
	{
		// The true flag makes the editor accept only an absolute path.
		addField(new FileFieldEditor("zendenoExecutable", "ZendeNo executable:", true, getFieldEditorParent()));
		// Each choice stores its constant as a string, made by appending it to ""; the 1 gives a
		// single column, and the final true draws the radios inside a group box.
		addField(new RadioGroupFieldEditor(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, "Open a new ZendeNo window", 1,
			new String[][] { { "Ask", "" + EclipsePlugin.OPEN_WINDOW_ASK }, { "Always", "" + EclipsePlugin.OPEN_WINDOW_NEW },
							 { "Never, reuse one", "" + EclipsePlugin.OPEN_WINDOW_REUSE } }, getFieldEditorParent(), true));
	}

	//-------------------------------------------------------------------------
	public void init(IWorkbench workbench)
	{
	}
}
