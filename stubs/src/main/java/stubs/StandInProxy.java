package stubs;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.*;

import org.evdevia.bungeepackets.inventory.Inventory;

/**
 * Stand-in for the BungeeCord proxy: it loads plugins/ with the API's PluginManager, knows the servers
 * given as name=host:port and runs a real scheduler. Its one player types on the console:
 * a command, "click SLOT", "close" or "look" at the open window; "tasks" counts scheduled tasks.
 */
public class StandInProxy extends ProxyServer implements TaskScheduler {
	
	private final Logger logger = Logger.getLogger("StandInProxy");
	private final Map<String, ServerInfo> servers = new HashMap<String, ServerInfo>();
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
	private final UUID uuid = new UUID(0, 1);
	/**
	 * Only getUniqueId, sendMessage and connect act, and every other method returns null; connect
	 * just prints the server name, unlike BungeeCord, which moves the player.
	 */
	private final ProxiedPlayer player = proxy(ProxiedPlayer.class, (o, method, args) -> {
		if (method.getName().equals("getUniqueId")) {
			return uuid;
		} else if (method.getName().equals("sendMessage")) {
			System.out.println(args[0]);
		} else if (method.getName().equals("connect")) {
			System.out.println("connected to " + ((ServerInfo) args[0]).getName());
		}
		return null;
	});
	private PluginManager pluginManager;
	
	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		StandInProxy proxy = new StandInProxy();
		ProxyServer.setInstance(proxy);
		for(String arg : args) {
			String[] s = arg.split("[=:]");
			InetSocketAddress address = new InetSocketAddress(s[1], Integer.parseInt(s[2]));
			// Every ServerInfo method but getName answers with the address, so only getName and
			// getAddress act as in BungeeCord.
			proxy.servers.put(s[0], proxy(ServerInfo.class, (o, method, a) -> method.getName().equals("getName") ? s[0] : address));
		}
		proxy.executor.setRemoveOnCancelPolicy(true);
		proxy.pluginManager = new PluginManager(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; ) {
			try {
				proxy.input(line.trim().split(" +"));
			} catch(Exception e) {
				System.out.println(e);
			}
		}
		System.exit(0);
	}
	
	private void input(String[] args) {
		Inventory inv = Inventory.getOpenInventory(uuid);
		if (args[0].equals("tasks")) {
			System.out.println(executor.getQueue().size() + " tasks");
		} else if (args[0].equals("click")) {
			inv.click(player, Integer.parseInt(args[1]));
		} else if (args[0].equals("close")) {
			Inventory.close(uuid);
		} else if (args[0].equals("look")) {
			inv.open(player);
		} else {
			for(Map.Entry<String, Command> command : pluginManager.getCommands()) {
				if (command.getKey().equalsIgnoreCase(args[0])) {
					command.getValue().execute(player, Arrays.copyOfRange(args, 1, args.length));
					return;
				}
			}
			System.out.println("Unknown command");
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}
	
	private ScheduledTask task(ScheduledFuture<?> future) {
		// Only cancel acts; BungeeCord's tasks also report their id, owner and task, and those
		// calls return null here.
		return proxy(ScheduledTask.class, (o, method, args) -> method.getName().equals("cancel") ? future.cancel(false) : null);
	}
	
	public ScheduledTask runAsync(Plugin owner, Runnable task) {
		return schedule(owner, task, 0, TimeUnit.SECONDS);
	}
	
	public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
		return task(executor.schedule(task, delay, unit));
	}
	
	public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
		return task(executor.scheduleWithFixedDelay(task, delay, period, unit));
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	public Map<String, ServerInfo> getServers() {
		return servers;
	}
	
	public PluginManager getPluginManager() {
		return pluginManager;
	}
	
	public File getPluginsFolder() {
		return new File("plugins");
	}
	
	public TaskScheduler getScheduler() {
		return this;
	}
	
	// What the plug-in doesn't use
	public void cancel(ScheduledTask task) { }
	/**
	 * These cancel nothing, unlike BungeeCord, which cancels the task with that id or all of the
	 * plugin's tasks.
	 */
	public void cancel(int id) { }
	public int cancel(Plugin owner) { return 0; }
	public Unsafe unsafe() { return null; }
	public String getName() { return null; }
	public String getVersion() { return null; }
	public String getTranslation(String name, Object... args) { return null; }
	public Collection<ProxiedPlayer> getPlayers() { return null; }
	public ProxiedPlayer getPlayer(String name) { return null; }
	public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	/**
	 * Returns null even for a server in the map, unlike BungeeCord, which looks it up by name.
	 */
	public ServerInfo getServerInfo(String name) { return null; }
	public ConfigurationAdapter getConfigurationAdapter() { return null; }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	public ReconnectHandler getReconnectHandler() { return null; }
	public void setReconnectHandler(ReconnectHandler handler) { }
	public void stop() { }
	public void stop(String reason) { }
	public void registerChannel(String channel) { }
	public void unregisterChannel(String channel) { }
	public Collection<String> getChannels() { return null; }
	public String getGameVersion() { return null; }
	public int getProtocolVersion() { return 0; }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	public CommandSender getConsole() { return null; }
	public int getOnlineCount() { return 0; }
	public void broadcast(String message) { }
	public void broadcast(BaseComponent... message) { }
	public void broadcast(BaseComponent message) { }
	public Collection<String> getDisabledCommands() { return null; }
	public ProxyConfig getConfig() { return null; }
	public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
	public Title createTitle() { return null; }

}
