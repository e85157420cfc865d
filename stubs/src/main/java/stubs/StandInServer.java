package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a Minecraft 1.8 server: it only answers the server list ping on a loopback port,
 * with the player counts given. Usage: StandInServer port online max
 */
public class StandInServer {
	
	public static void main(String[] args) throws IOException {
		ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		byte[] json = ("{\"players\":{\"max\":" + args[2] + ",\"online\":" + args[1] + "}}").getBytes("UTF-8");
		while (true) {
			try (Socket client = socket.accept()) {
				// Handshake, status request, status response: each under 128 bytes, so its length is one byte
				DataInputStream in = new DataInputStream(client.getInputStream());
				in.readFully(new byte[in.read()]);
				in.readFully(new byte[in.read()]);
				OutputStream out = client.getOutputStream();
				// Closes after the status response; a real server awaits a ping.
				out.write(new byte[] { (byte) (json.length + 2), 0, (byte) json.length });
				out.write(json);
			} catch(Exception e) {
			}
		}
	}

}
