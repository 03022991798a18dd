/*
 * Turns a bare command name into a URI of the command scheme.
 */
package com.solbetor.finder.core.commands;

import android.net.Uri;

public final class CommandHelper
{
	private static final String COMMAND_SCHEME = "command";

	/**
	 * A command that already has a scheme is kept as it is; a bare name such as "home" becomes
	 * "command://home", encoded as a URI. Null stays null.
	 */
	public static String toCommandUri(String command)
	{
		if (command == null || command.contains("://"))
		{
			return command;
		}
		return COMMAND_SCHEME + "://" + Uri.encode(command, "/?=&");
	}
}
