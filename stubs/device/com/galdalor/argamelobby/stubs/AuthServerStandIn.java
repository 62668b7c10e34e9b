/*
 * Stand-in for the device authorisation server (auth.example, port 8011), a licence check that is
 * not rebuilt here. It reads each length-prefixed request, checks that it is an authentication
 * request, and always refuses the device. The tests' hosts file points auth.example at 127.0.0.1.
 */
package com.galdalor.argamelobby.stubs;

import com.galdalor.argamelobby.ble.Common;
import com.galdalor.argamelobby.ble.JsonUtil;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AuthServerStandIn implements AutoCloseable {
	private final ServerSocket server;
	/** Every request read, as JSON. */
	public final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();

	public AuthServerStandIn() throws IOException {
		server = new ServerSocket(8011, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::serve, "auth stand-in");
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] len = new byte[4];
				in.readFully(len);
				byte[] body = new byte[Common.toInt(len, 0)];
				in.readFully(body);
				JSONObject request = new JSONObject(new String(body, "UTF-8"));
				if (request.getInt(JsonUtil.KEY_MSG_TYPE) != JsonUtil.VALUE_REQUEST_AUTHENTICATION) {
					continue;
				}
				requests.add(request);
				JSONObject answer = new JSONObject();
				answer.put(JsonUtil.KEY_MSG_TYPE, JsonUtil.VALUE_RESPONSE_AUTHENTICATION);
				answer.put(JsonUtil.KEY_RESULT, JsonUtil.VALUE_AUTHENTICATION_ERROR);
				byte[] json = answer.toString().getBytes("UTF-8");
				byte[] out = new byte[4 + json.length];
				Common.toByteArray(json.length, out, 0);
				System.arraycopy(json, 0, out, 4, json.length);
				OutputStream os = s.getOutputStream();
				os.write(out);
				os.flush();
			} catch (Exception e) {
				// a closed server ends the loop; a bad request just loses its answer
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
