package org.evdevia.bungeepackets.item;

import java.util.List;

/**
 * Stand-in for BungeePackets' ItemStack: a material with its data, title and lore.
 */
public class ItemStack {
	
	private final Material type;
	private int data;
	private String title;
	private List<String> lore;
	
	public ItemStack(Material type) {
		this.type = type;
	}
	
	public ItemStack setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public void setData(int data) {
		this.data = data;
	}
	
	public void setLore(List<String> lore) {
		this.lore = lore;
	}
	
	@Override
	public String toString() {
		return type + ":" + data + " " + title + (lore == null ? "" : " " + lore);
	}

}
