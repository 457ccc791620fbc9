/*
 * Asks the user whether ZendeNo should open a new window and writes the answer into a shared
 * one-element array. If the toggle is checked, it also stores the choice as a preference so that
 * later launches skip the dialog.
 */
package com.zendeno.integrations.eclipse.a;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;

final class OpenWindowQuestion implements Runnable
{
	final int[] result;
	final IPreferenceStore store;

	OpenWindowQuestion(int[] result, IPreferenceStore store)
	{
		this.result = result;
		this.store = store;
	}

	public void run()
	{
			MessageDialogWithToggle dialogWithToggle =
				MessageDialogWithToggle.openYesNoCancelQuestion(EclipsePlugin.getDefault().getParentShell(),
											"ZendeNo integration",
											"Do you want to open a new window in ZendeNo?",
											"Don't ask me again",
											false, null, null);

			int returnCode = dialogWithToggle.getReturnCode();
			// Yes opens a new window and No reuses one. Anything else, such as cancel, gives 0.
			if (returnCode == IDialogConstants.YES_ID)
			{
				result[0] = EclipsePlugin.OPEN_WINDOW_NEW;
			}
			else if (returnCode == IDialogConstants.NO_ID)
			{
				result[0] = EclipsePlugin.OPEN_WINDOW_REUSE;
			}
			else
			{
				result[0] = 0;
			}

			// The choice is saved only for a Yes or No answer with the toggle checked. After a
			// cancel the preference stays unset, so the question comes back, and
			// resolveOpenNewWindow reads the 0 as a cancel.
			if (result[0] > 0)
			{
				if (dialogWithToggle.getToggleState())
				{
					store.setValue(EclipsePlugin.PROPERTY_OPEN_NEW_WINDOW, result[0]);
					EclipsePlugin.getDefault().savePluginPreferences();
				}
			}
	}
}
