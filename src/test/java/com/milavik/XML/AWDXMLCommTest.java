/*
 * Tests AWDXMLComm against an EchoPeer: several requests share one connection and get back only
 * the echoed data, each connection's bytes pass through JAWDEncryption once its key property is
 * set, and tracing prints the sent bytes in hex.
 */
package com.milavik.XML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AWDXMLCommTest
{
	@Test
	public void reusesOneConnectionAndSkipsTheView() throws Exception
	{
		EchoPeer peer = new EchoPeer();
		AWDXMLComm comm = new AWDXMLComm("localhost", peer._server.getLocalPort(), false);
		assertEquals("<a/>", new String(comm.makeRequest("<a/>")));
		assertEquals("<bc/>", new String(comm.makeRequest("<bc/>".getBytes())));
		// Offset 2 and length 2 of "abcdef" send just "cd"; the peer also replies "VIEW", which
		// must not appear in the result.
		assertEquals("cd", new String(comm.makeRequest("abcdef".getBytes(), 2, 2)));
		assertEquals("<a/><bc/>cd", peer._wire.toString());
		// One accept proves all three requests used the same socket.
		assertEquals(1, peer._accepted);
		comm.disConnect();
		// The peer decrements _open on its own thread after the close, so this polls for up to 100
		// × 50 ms before asserting.
		for (int i = 0; i < 100 && peer._open.get() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, peer._open.get());
	}

	@Test
	public void passesEachConnectionsDataThroughTheExit() throws Exception
	{
		EchoPeer peer = new EchoPeer();
		// With the key set, JAWDEncryption can be constructed and acts as the exit; unset, its
		// constructor throws ClassNotFoundException.
		System.setProperty("JAWDEncryption.key", "" + 0x55);
		try
		{
			AWDXMLComm a = new AWDXMLComm("localhost", peer._server.getLocalPort(), false);
			AWDXMLComm b = new AWDXMLComm("localhost", peer._server.getLocalPort(), false);
			a.disConnect();
			assertEquals("cd", new String(b.makeRequest("abcdef".getBytes(), 2, 2)));
			// The wire carries 'c' and 'd' XORed with 0x55, yet b gets "cd" back, so the echoed
			// reply is XORed again on the way in.
			assertArrayEquals(new byte[] {'c' ^ 0x55, 'd' ^ 0x55}, peer._wire.toByteArray());
		}
		finally
		{
			System.clearProperty("JAWDEncryption.key");
		}
	}

	@Test
	public void tracesEveryByteInHex() throws Exception
	{
		EchoPeer peer = new EchoPeer();
		PrintStream stdout = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setOut(new PrintStream(trace, true));
		try
		{
			new AWDXMLComm("localhost", peer._server.getLocalPort(), true).makeRequest(new byte[] {(byte)0xc3, (byte)0xa9});
		}
		finally
		{
			System.setOut(stdout);
		}
		// The trace must show the two bytes as lowercase hex separated by a space.
		assertTrue(trace.toString(), trace.toString().contains("c3 a9"));
	}
}
