package com.zendeno.integrations.a;

import java.io.File;

public class a
{
	/**
	 * Returns the ZendeNo base directory: the parent of the folder that holds the executable.
	 */
	public static String e(String zendenoExecutable)
	{
		// For "/x/bin/zendeno" this gives "/x"; null when the path has no grandparent folder.
		return new File(zendenoExecutable).getAbsoluteFile().getParentFile().getParent();
	}
}
