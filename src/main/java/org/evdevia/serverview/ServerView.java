/*
 * Shows the proxy's registered servers to a player as a paged, clickable inventory of items.
 * reloadConfig reads config.yml into the static settings and the two translation maps, copying the
 * bundled default when the file is missing. It also reschedules a repeating task that pings every
 * server off the scheduler thread and stores each reply in serverPings. onEnable loads the config
 * and registers the command. openServerInventory builds one page of up to 45 server items plus
 * arrow buttons, opens it, and refreshes it every second from the latest pings until the player
 * leaves that inventory.
 */
package org.evdevia.serverview;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.evdevia.bungeepackets.inventory.Inventory;
import org.evdevia.bungeepackets.item.ItemStack;
import org.evdevia.bungeepackets.item.Material;
import org.evdevia.serverview.ping.ServerPing;
import org.evdevia.serverview.ping.ServerPingReply;

public class ServerView extends Plugin implements Listener {
	
	/**
	 * Server name to display name, filled from the "Translate" section; a reload only adds or
	 * overwrites entries.
	 */
	private static HashMap<String, String> serverTranslations = new HashMap<String, String>();
	/**
	 * Server name to item type and data, filled from the "Items" section; a reload only adds or
	 * overwrites entries.
	 */
	private static HashMap<String, ItemData> itemTranslations = new HashMap<String, ItemData>();
	/**
	 * Synchronized because async ping callbacks write it while inventory refreshes read it. A key
	 * mapped to null is shown as offline, and a missing key (not yet pinged) is shown as online.
	 */
	private static Map<String, ServerPingReply> serverPings = Collections.synchronizedMap(new HashMap<String, ServerPingReply>());
	private static List<String> commands = new ArrayList<String>();
	private static boolean clickToJoin = true;
	private static boolean pingServers = true;
	/**
	 * Seconds between ping rounds.
	 */
	private static int pingDelay = 5;
	private static boolean showPlayerCounts = true;
	
	private static ServerView instance;
	
	/**
	 * Returns false if the default file cannot be written or the YAML cannot be loaded; settings
	 * assigned before a failure stay in effect.
	 */
	public boolean reloadConfig() {
		
		File file = new File(this.getDataFolder() + "/config.yml");
		
		if (file.exists() == false) {
			// No config file
			try {
				// Creates the data folder on first run so the bundled default can be copied in.
				file.getParentFile().mkdirs();
				file.createNewFile();
				try (InputStream is = this.getResourceAsStream("config.yml");
						OutputStream os = new FileOutputStream(file)) {
					ByteStreams.copy(is, os);
				}
			} catch(Exception e) {
				return false;
			}
		}
		
		try {
			ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
			Configuration config = provider.load(file);
			
			clickToJoin = config.getBoolean("Enable click to join", true);
			pingServers = config.getBoolean("Enable pinging of servers", true);
			pingDelay = config.getInt("Ping delay", 5);
			showPlayerCounts = config.getBoolean("Enable player counts", true);
			commands = config.getStringList("Commands");
			// An empty list falls back to a single "servers" command; onEnable repeats this check
			// so a failed load still registers a command.
			if (commands.isEmpty()) commands.add("servers");
			
			// Process items
			Configuration items = config.getSection("Items");
			for(String s : items.getKeys()) {
				try {
					String value = items.getString(s);
					// An id that fails to parse stays 0, and 0 means the entry is skipped. For
					// example "35:14" gives id 35, data 14; "35" gives id 35, data 0; a
					// non-numeric value is ignored without a message.
					int id = 0;
					int data = 0;
					
					if (value.contains(":")) {
						String[] split = value.split("\\:");
						try {
							id = Integer.parseInt(split[0]);
						} catch(Exception e) { }
						try {
							data = Integer.parseInt(split[1]);
						} catch(Exception e) { }
					} else {
						try {
							id = Integer.parseInt(value);
						} catch(Exception e) { }
					}
					
					if (id != 0) {
						// Check if it is a real item
						Material type = Material.getMaterial(id);
						if (type == null) {
							System.out.println("[ServerView] The item for server " + s + " is not valid!");
							continue;
						}
						ItemData itemData = new ItemData(type, data);
						itemTranslations.put(s, itemData);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// Process names
			Configuration translate = config.getSection("Translate");
			for(String s : translate.getKeys()) {
				try {
					String value = translate.getString(s);
					serverTranslations.put(s, value);
				} catch(Exception e) {
					
				}
			}
			
			// Cancelling the previous task first keeps repeated reloads from stacking ping tasks.
			if (pingTask != null) {
				pingTask.cancel();
			}
			
			if (pingServers == true) {
				// First run after 1 second, then every pingDelay seconds. The scheduled body only
				// hands off to runAsync, because pingServerSync blocks and the servers are pinged
				// one after another.
				pingTask = ProxyServer.getInstance().getScheduler().schedule(this, new Runnable() {

					@Override
					public void run() {
						ProxyServer.getInstance().getScheduler().runAsync(ServerView.this, new Runnable() {
							
							@Override
							public void run() {
								for(final String s : ProxyServer.getInstance().getServers().keySet()) {
									ServerInfo info = ProxyServer.getInstance().getServers().get(s);
									ServerPing.pingServerSync(info.getAddress().getHostString(), info.getAddress().getPort(), new Callback<ServerPingReply>() {
										@Override
										public void done(ServerPingReply reply, Throwable t) {
											// The reply is stored even when null, which
											// getServerItem reads as offline.
											serverPings.put(s, reply);
										}															
									});
								}
							}
						});
						
						
					}
					
				}, 1, pingDelay, TimeUnit.SECONDS);
			}
			
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	@Override
	public void onEnable() {
		instance = this;
		
		// A failure is only logged; the plugin still registers its command with whatever values
		// are set.
		if (reloadConfig() == false) {
			System.out.println("[ServerView] Failed to load config. Please delete it and try again.");
		} else {
			System.out.println("[ServerView] Successfully loaded config!");
		}
		
		if (commands.isEmpty()) commands.add("servers");
		// The first entry becomes the command name and the rest become aliases, e.g. [servers, sv,
		// hub] gives "servers" with aliases sv and hub; null is passed when there are none.
		String cmd = commands.get(0);
		String[] aliases = new String[commands.size()-1];
		for(int i = 1; i < commands.size(); i ++) {
			aliases[i-1] = commands.get(i);
		}
		if (aliases.length == 0) aliases = null;
		
		this.getProxy().getPluginManager().registerCommand(this, new ServerViewCommand(cmd, aliases));
		this.getProxy().getPluginManager().registerListener(this, this);
	}
	
	/**
	 * Rounds the server count up to whole rows of 9, capped at 54. For example 0 gives 9, 10 gives
	 * 18, 45 gives 45, and 46 or more gives 54.
	 */
	private static int getInventorySize(int max) {

		if (max <= 0) {
			return 9;
		} else {
			int quotient = (int) Math.ceil(max / 9.0);
			
			return (quotient > 5) ? 54 : quotient * 9;
		}
	}
	
	public static void openServerInventory(final ProxiedPlayer p, int page) {

		final int invSize = getInventorySize(ProxyServer.getInstance().getServers().size());
		final Inventory inv = new Inventory("Servers", invSize);
		
		// Pages hold 45 servers each. The page is clamped to [1, pages]; with no servers pages is
		// 0, so the page ends at 1 and start at 0.
		int pages = (int) Math.ceil(ProxyServer.getInstance().getServers().size() / 45.0);
		if (page > pages) {
			page = pages;
		}
		if (page <= 0) {
			page = 1;
		}
		
		final int start = (page - 1) * 45;
		
		// Only a 54-slot inventory has a sixth row, so the arrows sit in slots 48 and 50 below the
		// 45 server slots. For example, with 100 servers there are 3 pages, and page 2 starts at
		// index 45 and shows both arrows.
		if (invSize > 45) {
			// Add next page and previous page buttons
			
			final int fpage = page;
			if (page > 1) {
				inv.setItem(48, new ItemStack(Material.ARROW).setTitle("§aPrevious Page"), new Inventory.ClickHandler() {
					@Override
					public void onClick(ProxiedPlayer p, int slot, ItemStack item, boolean shiftClick, boolean rightClick) {
						openServerInventory(p, fpage-1);
					}
				});
			}
			
			if (pages > page) {
				inv.setItem(50, new ItemStack(Material.ARROW).setTitle("§aNext Page"), new Inventory.ClickHandler() {
					@Override
					public void onClick(ProxiedPlayer p, int slot, ItemStack item, boolean shiftClick, boolean rightClick) {
						openServerInventory(p, fpage+1);
					}
				});
			}
		}
		
		// Populate items
		setInventoryItems(inv, start);

		// Open the inventory
		inv.open(p);
		
		// The list lets the Runnable reach its own task handle, which exists only after schedule
		// returns.
		final List<ScheduledTask> task = new ArrayList<ScheduledTask>();
		task.add(ProxyServer.getInstance().getScheduler().schedule(instance, new Runnable() {

			@Override
			public void run() {
				if (p != null) {
					// Refreshes while the player's open inventory is this one, matched by id; when
					// it is closed or replaced, the task cancels itself.
					if (Inventory.getOpenInventory(p.getUniqueId()) != null && Inventory.getOpenInventory(p.getUniqueId()).getInventoryId() == inv.getInventoryId()) {
						setInventoryItems(inv, start);
					} else {
						cancel();
					}
				} else {
					cancel();
				}
			}
			
			public void cancel() {
				task.get(0).cancel();
			}
			
		}, 1, 1, TimeUnit.SECONDS));
	}
	
	/**
	 * Names are sorted so each page's start index always maps to the same servers. Slots 0 to 44
	 * are filled from index start until 45 items or the end of the list.
	 */
	public static void setInventoryItems(Inventory inv, int start) {
		
		Map<String, ServerInfo> servers = ProxyServer.getInstance().getServers();
		List<String> list = new ArrayList<String>();
		list.addAll(servers.keySet());
		Collections.sort(list);
		
		int slot = 0;
		for(int i = start; i < start + 45 && list.size()-1 >= i; i ++) {
			final String server = list.get(i);
			final ServerInfo info = servers.get(server);
			
			Inventory.ClickHandler handler = null;
			
			// With click-to-join off the handler stays null.
			if (clickToJoin == true) {
				handler = new Inventory.ClickHandler() {
					@Override
					public void onClick(ProxiedPlayer p, int slot, ItemStack item, boolean shiftClick, boolean rightClick) {
						// Connect to the server
						p.connect(info);
					}
				};
			}
			
			inv.setItem(slot, getServerItem(server, info), handler);
			
			slot ++;
		}
	}
	
	/**
	 * State 0 is online, 1 is offline (null ping), and 2 is full (online count at or above max).
	 * It selects the default item's data value (5, 15 or 14), the title colour and the status
	 * line.
	 */
	public static ItemStack getServerItem(String server, ServerInfo info) {
		
		String name = server;
		if (serverTranslations.containsKey(server)) {
			name = serverTranslations.get(server);
		}
		
		ItemData data = new ItemData(Material.STAINED_CLAY, 5);
		int state = 0;
		
		// Is online
		if (serverPings.containsKey(server)) {
			ServerPingReply ping = serverPings.get(server);
			if (ping == null) {
				// Offline
				state = 1;
				data.setData(15);
			} else if (ping.getPlayers().getOnline() >= ping.getPlayers().getMax()) {
				// Full
				state = 2;
				data.setData(14);
			}
		}
		
		// A configured item replaces both type and data, so for such servers the state shows only
		// through colour and lore.
		if (itemTranslations.containsKey(server)) {
			data = itemTranslations.get(server);
		}
		
		ItemStack item = new ItemStack(data.getType());
		item.setData(data.getData());
		
		String color = "§a";
		if (state == 2) {
			color = "§c";
		}
		if (state == 1) {
			color = "§7";
		}
		
		item.setTitle(color + "§l" + name);
		
		List<String> lore = new ArrayList<String>();
		String status = "Online";
		if (state == 2) {
			status = "Full";
		}
		if (state == 1) {
			status = "Offline";
		}
		
		lore.add(color + status);
		
		// The blank separator is added only when a count or join hint may follow. The count needs
		// a non-null ping, and offline servers get no join hint.
		if (showPlayerCounts || clickToJoin) {
			lore.add(" ");
			
			if (showPlayerCounts && serverPings.containsKey(server)) {
				ServerPingReply ping = serverPings.get(server);
				if (ping != null) {
					lore.add("§e" + ping.getPlayers().getOnline() + "/" + ping.getPlayers().getMax() + " Online Players");
				}
			}
			
			if (clickToJoin && state != 1) {
				lore.add("§fClick to join!");
			}
		}
		
		item.setLore(lore);
		
		return item;
	}
	
	/**
	 * Handle of the current repeating ping task, null until the first schedule.
	 */
	private static ScheduledTask pingTask;

}
