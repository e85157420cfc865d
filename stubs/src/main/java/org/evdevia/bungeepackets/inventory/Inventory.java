package org.evdevia.bungeepackets.inventory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.evdevia.bungeepackets.item.ItemStack;

/**
 * Stand-in for BungeePackets' Inventory: a window shown to the player as chat lines, one for each
 * filled slot, and the two things a game client sends: a click on a slot and closing the window.
 */
public class Inventory {
	
	private static final Map<UUID, Inventory> openInventories = new ConcurrentHashMap<UUID, Inventory>();
	private static int lastId;
	
	private final int inventoryId = ++lastId;
	private final String title;
	private final ItemStack[] items;
	private final ClickHandler[] handlers;
	
	public Inventory(String title, int size) {
		this.title = title;
		this.items = new ItemStack[size];
		this.handlers = new ClickHandler[size];
	}
	
	public void setItem(int slot, ItemStack item, ClickHandler handler) {
		items[slot] = item;
		handlers[slot] = handler;
	}
	
	public void open(ProxiedPlayer p) {
		openInventories.put(p.getUniqueId(), this);
		p.sendMessage(title);
		for(int slot = 0; slot < items.length; slot ++) {
			if (items[slot] != null) {
				p.sendMessage(slot + ": " + items[slot]);
			}
		}
	}
	
	public int getInventoryId() {
		return inventoryId;
	}
	
	public static Inventory getOpenInventory(UUID player) {
		return openInventories.get(player);
	}
	
	public void click(ProxiedPlayer p, int slot) {
		if (handlers[slot] != null) {
			handlers[slot].onClick(p, slot, items[slot], false, false);
		}
	}
	
	public static void close(UUID player) {
		openInventories.remove(player);
	}
	
	public interface ClickHandler {
		void onClick(ProxiedPlayer p, int slot, ItemStack item, boolean shiftClick, boolean rightClick);
	}

}
