/*
 * Pairs a fixed Material with an int data value; the type is set once, and setData can replace the
 * data.
 */
package org.evdevia.serverview;

import org.evdevia.bungeepackets.item.Material;

public class ItemData {
	
	private final Material type;
	private int data;
	
	public ItemData(Material type, int data) {
		this.type = type;
		this.data = data;
	}
	
	public Material getType() {
		return type;
	}
	
	public int getData() {
		return data;
	}
	
	public void setData(int data) {
		this.data = data;
	}

}
