/*
 * Performs a Minecraft status ping over a raw socket and hands the parsed player counts, or the
 * exception, to a BungeeCord Callback on the calling thread. It sends a VarInt-framed handshake
 * and status request, reads the framed response, and decodes its JSON with Gson into
 * ServerPingReply. Connecting and each read wait at most three seconds.
 */
package org.evdevia.serverview.ping;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.api.Callback;

/**
 * The Minecraft server list ping, as 1.8 servers answer it.
 */
public class ServerPing {
	
	public static void pingServerSync(String host, int port, Callback<ServerPingReply> callback) {
		ServerPingReply reply;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 3000);
			socket.setSoTimeout(3000);
			
			// Handshake with next state 1 (status), then the status request
			ByteArrayOutputStream handshake = new ByteArrayOutputStream();
			DataOutputStream packet = new DataOutputStream(handshake);
			byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
			packet.writeByte(0);
			writeVarInt(packet, 47);
			writeVarInt(packet, hostBytes.length);
			packet.write(hostBytes);
			packet.writeShort(port);
			writeVarInt(packet, 1);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			writeVarInt(out, handshake.size());
			handshake.writeTo(out);
			// Status request frame: length 1, then packet id 0 with no body.
			out.write(new byte[] { 1, 0 });
			
			// Status response: length, packet id 0, JSON
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The frame length is skipped; the JSON length read next sizes the buffer.
			readVarInt(in);
			if (readVarInt(in) != 0) {
				throw new IOException("Not a status response");
			}
			byte[] json = new byte[readVarInt(in)];
			in.readFully(json);
			reply = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), ServerPingReply.class);
		} catch(Exception e) {
			callback.done(null, e);
			return;
		}
		callback.done(reply, null);
	}
	
	private static void writeVarInt(DataOutputStream out, int value) throws IOException {
		// Writes 7 bits per byte, low group first, with 0x80 set while more follow; for example,
		// 300 becomes 0xAC 0x02.
		while ((value & ~0x7F) != 0) {
			out.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.writeByte(value);
	}
	
	private static int readVarInt(DataInputStream in) throws IOException {
		int value = 0;
		// Five bytes cover 32 bits; a continuation bit on the fifth byte throws.
		for(int i = 0; i < 5; i ++) {
			byte b = in.readByte();
			value |= (b & 0x7F) << (i * 7);
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new IOException("VarInt too big");
	}

}
