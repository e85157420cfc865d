package org.evdevia.bungeepackets.item;

/**
 * Stand-in for BungeePackets' Material: the items ServerView names, with their Minecraft 1.8 ids.
 */
public enum Material {
	
	STAINED_CLAY(159),
	ARROW(262);
	
	private final int id;
	
	Material(int id) {
		this.id = id;
	}
	
	public static Material getMaterial(int id) {
		for(Material material : values()) {
			if (material.id == id) {
				return material;
			}
		}
		return null;
	}

}
