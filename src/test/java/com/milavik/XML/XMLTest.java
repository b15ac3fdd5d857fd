/*
 * Starts ECommServlet in an embedded Jetty server, with XML as its ECOMM_OBJECT and an EchoPeer as
 * the back end, and checks replies to HTTP posts. One servlet has the server's address and port in
 * its init-params and the other has neither, so the tests cover both sources: ClientCfg and the
 * URL's query parameters. Further tests check the error reply for each bad call and capture
 * standard out to check the logged request and byte counts.
 */
package com.milavik.XML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milavik.ecomm.ECommServlet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLTest
{
	private static EchoPeer _peer = null;
	private static Server _server = null;

	@BeforeClass
	public static void start() throws Exception
	{
		_peer = new EchoPeer();
		// Port 0 lets Jetty choose a free port, which post reads back from getURI.
		_server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// /XML with the whole ClientCfg and its logging on, /bare with no ADDRESS or PORT in it
		addECommServlet(context, "/XML", "1", "ADDRESS", "localhost", "PORT", "" + _peer._server.getLocalPort());
		addECommServlet(context, "/bare", "0");
		_server.setHandler(context);
		_server.start();
	}

	private static void addECommServlet(ServletContextHandler context, String path, String log, String... clientCfg)
	{
		ServletHolder holder = context.addServlet(ECommServlet.class, path);
		// ECommServlet instantiates this class by name for each request.
		holder.setInitParameter("ECOMM_OBJECT", XML.class.getName());
		holder.setInitParameter("LOG_XML_REQUEST", log);
		// One flag drives both request logging and byte tracing.
		holder.setInitParameter("ENABLE_XML_TRACING", log);
		// clientCfg holds name/value pairs, so its length must be even.
		for (int i = 0; i < clientCfg.length; i += 2)
			holder.setInitParameter(clientCfg[i], clientCfg[i + 1]);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		_server.stop();
	}

	// the reply's content type and its text
	private static String post(String path, String body) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL("http://localhost:" + _server.getURI().getPort() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml");
		conn.getOutputStream().write(body.getBytes());
		// Splitting at ";" drops any charset from the content type, and the "\\A" delimiter makes
		// next return the whole body. getInputStream throws for HTTP error statuses, so every case
		// here, errors included, needs a success status.
		return conn.getContentType().split(";")[0] + " " + new Scanner(conn.getInputStream()).useDelimiter("\\A").next().trim();
	}

	@Test
	public void forwardsToTheServerInClientCfg() throws Exception
	{
		assertEquals("text/xml <a>1</a>", post("/XML", "<a>1</a>"));
		// each request's connection is closed once it is answered
		for (int i = 0; i < 100 && _peer._open.get() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, _peer._open.get());
	}

	@Test
	public void forwardsToTheServerInTheURL() throws Exception
	{
		// /bare has no ADDRESS or PORT in ClientCfg, so both come from the query string.
		assertEquals("text/xml <b/>", post("/bare?ADDRESS=localhost&PORT=" + _peer._server.getLocalPort(), "<b/>"));
	}

	@Test
	public void refusesBadCalls() throws Exception
	{
		// ADDRESS is checked before PORT, so a call lacking both reports ADDRESS.
		assertEquals("ERROR Failed retrieving ADDRESS parameter", post("/bare", "<a/>"));
		assertEquals("ERROR Failed retrieving PORT parameter", post("/bare?ADDRESS=localhost", "<a/>"));
		// /XML has a valid PORT in ClientCfg, so this failure shows that the URL's PORT is used
		// ahead of it.
		assertTrue(post("/XML?PORT=x", "<a/>").startsWith("ERROR Failed converting Port =  x java.lang.NumberFormatException"));
		assertEquals("ERROR Request string is empty", post("/XML", ""));
		// Binding and then closing the socket gives a port with nothing listening, so the connect
		// attempt is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertTrue(post("/bare?ADDRESS=localhost&PORT=" + closed.getLocalPort(), "<a/>").startsWith("ERROR java.lang.Exception: Could not make the connection"));
	}

	@Test
	public void logsAndTracesTheRequest() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes sure each println reaches the buffer before the assertions read it.
		System.setOut(new PrintStream(log, true));
		try
		{
			post("/XML", "<log/>");
		}
		finally
		{
			System.setOut(stdout);
		}
		String text = log.toString();
		assertTrue(text, text.contains("XML Server = localhost from ClientCfg"));
		assertTrue(text, text.contains("XML Port = " + _peer._server.getLocalPort() + " from ClientCfg"));
		assertTrue(text, text.contains("XML Request = <log/>"));
		// "<log/>" is 6 bytes, and the received count is also 6 even though the peer adds a 4-byte
		// view.
		assertTrue(text, text.contains("Sent 6 bytes to host localhost"));
		assertTrue(text, text.contains("Received 6 bytes from localhost."));
	}
}
