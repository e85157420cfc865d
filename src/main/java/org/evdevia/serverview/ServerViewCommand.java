/*
 * A proxy command that opens page 1 of the server inventory for players and answers any other
 * sender with a red refusal.
 */
package org.evdevia.serverview;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ServerViewCommand extends Command {
	
	public ServerViewCommand(String name, String[] aliases) {
		// Null aliases become an empty array, and no permission is passed.
		super(name, null, aliases == null ? new String[0] : aliases);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (sender instanceof ProxiedPlayer) {
			ServerView.openServerInventory((ProxiedPlayer) sender, 1);
		} else {
			sender.sendMessage(new TextComponent("§cOnly players can open the server list!"));
		}
	}

}
