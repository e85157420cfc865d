package org.evdevia.serverview.ping;

/**
 * What ServerView reads of a server's reply to the server list ping.
 */
public class ServerPingReply {
	
	/**
	 * Filled by Gson; null if the reply has no players object.
	 */
	private Players players;
	
	public Players getPlayers() {
		return players;
	}
	
	public static class Players {
		
		private int max;
		private int online;
		
		public int getMax() {
			return max;
		}
		
		public int getOnline() {
			return online;
		}
	}

}
