package com.qualarel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The connection to the quote server. Every byte read goes through globals.indata to
 * globals.TVMProcess(), which decodes the feed; requests go out through dataOutput.
 */
public class ClientSocket extends Thread {

	private String ip;
	private int port;
	private Socket skt;
	private OutputStream out;
	private String msg;
	
	public ClientSocket(String ip, int port) {
		this.ip = ip;
		this.port = port;
		msg = "連線中 " + ip + ":" + port;
	}
	
	@Override
	public void run() {
		try {
			skt = new Socket(ip, port);
			out = skt.getOutputStream();
		} catch (Exception e) {
			globals.isconnect = false;
			globals.noserver = 1;
			msg = "無法連線 " + ip + ":" + port;
			return;
		}
		globals.noserver = 0;
		globals.isconnect = true;
		globals.SearchHead = 1;
		msg = "已連線 " + ip + ":" + port;
		try {
			InputStream in = skt.getInputStream();
			int c;
			while ((c = in.read()) >= 0) {
				// A newer setClient() replaces this connection: the one feed decoder takes one socket.
				if (globals.clientSkt != this) {
					skt.close();
					return;
				}
				if (globals.SearchHead == 1) {
					// 找封包開頭: only a frame id that TVMProcess dispatches on starts a frame
					if (c != 0x23 && c != 0x24 && c != 0x4B && c != 0x53 && c != 0x57) continue;
					globals.TVMDataLength = 0;
					globals.SearchHead = 0;
				}
				globals.indata = (byte) c;
				globals.TVMProcess();
			}
			skt.close();
		} catch (Exception e) {
			// a broken connection ends like the end of the stream
		}
		globals.isconnect = false;
		msg = "已斷線 " + ip + ":" + port;
	}
	
	public void dataOutput(String req) {
		try {
			out.write(req.getBytes("US-ASCII"));
			out.flush();
		} catch (Exception e) {
			// the reader sees the broken connection and says so
		}
	}
	
	public String getMessage() {
		return msg;
	}
}
