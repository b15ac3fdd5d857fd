/*
 * Relays an HTTP request body to an XML server through AWDXMLComm and writes the server's reply
 * back as text/xml. service resolves the target address and port, preferring request parameters
 * and falling back to client configuration read through ECommUtil. It then reads the whole body,
 * optionally logs it, and makes one request on a fresh connection that it closes afterward.
 * Failures are reported to the client as a body line with content type ERROR rather than as an
 * HTTP error status.
 */
package com.milavik.XML;

import com.milavik.ecomm.EComm3Object;
import com.milavik.ecomm.ECommUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XML extends HttpServlet implements EComm3Object
{
	/**
	 * Used both as request parameter names and as client configuration keys.
	 */
	private static final String ADDRESS = "ADDRESS"; //Xml server address
	private static final String PORT = "PORT";       //Xml port
  
  public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil util)
		throws Exception
  {
		ServletInputStream sis = null;
		PrintWriter writer = null;
		AWDXMLComm xmlConn = null;
		String response = null;
		int port = -1;
		String host = null;
		String request = null;
		int bufferSize = 0;
		
		try
		{
			host = req.getParameter(ADDRESS);
			String hostFrom;
			// An empty parameter counts as absent; hostFrom only labels the source in the request
			// log.
			if (host != null && !"".equals(host))
			{
				hostFrom = " from URL Parameter";
			}
			else
			{
				host = util.getClientCfgData(ADDRESS);
				if (host == null || "".equals(host))
				{
					writer = res.getWriter();
					res.setContentType("ERROR");
					writer.println("Failed retrieving ADDRESS parameter");
					writer.close();
					return;
				}
				else
				{
					hostFrom = " from ClientCfg";
				}
			}
			String portFrom;
			String portStr = req.getParameter(PORT);
			if (portStr != null && !"".equals(portStr)) 
			{
				portFrom = " from URL Parameter";
			}
			else
			{
				portStr = util.getClientCfgData(PORT);
				if (portStr == null || "".equals(portStr))
				{
					writer = res.getWriter();
					res.setContentType("ERROR");
					writer.println("Failed retrieving PORT parameter");
					writer.close();
					return;					
				}
				else
				{
					portFrom = " from ClientCfg";
				}
			}
			try
			{
				// A non-numeric port such as "80x" is answered with ERROR here instead of reaching
				// the connection code.
				port = Integer.parseInt(portStr);
			}
			catch (Exception e)
			{
				writer = res.getWriter();
				res.setContentType("ERROR");
				writer.println("Failed converting Port =  " + portStr + " " + e.toString());
				writer.close();
				return;	
			}

			//read the xml stream from the HTTP Request input stream
			sis = req.getInputStream();
			// Reads in 256 KiB chunks until read returns -1, so the whole body is held in memory;
			// toString decodes it with the platform default charset.
			byte[] buff = new byte[bufferSize=256 * 1024];
			ByteArrayOutputStream xmlStream = new ByteArrayOutputStream(bufferSize + 1);
			
			int numOfBytesRead = 0;
			while ((numOfBytesRead = sis.read(buff)) > -1)
			{
				xmlStream.write(buff, 0, numOfBytesRead);
			}
			request = xmlStream.toString();
			xmlStream = null;

			if (request == null || "".equals(request))
			{
				writer = res.getWriter();
				res.setContentType("ERROR");
				writer.println("Request string is empty");
				writer.close();
				return;									
			}
			// LOG_XML_REQUEST and ENABLE_XML_TRACING must hold integers; a missing or non-numeric
			// value makes parseInt throw, and the outer catch returns that to the client as ERROR.
			if (Integer.parseInt(util.getClientCfgData("LOG_XML_REQUEST")) == 1)
			{
				System.out.println("XML Server = " + host + hostFrom);
				System.out.println("XML Port = " + portStr + portFrom);
				System.out.println("XML Request = " + request);
			}
			xmlConn = new AWDXMLComm(host, port, Integer.parseInt(util.getClientCfgData("ENABLE_XML_TRACING")) == 1);
			
			// Reply bytes are decoded with the default charset; each service call opens its own
			// connection and closes it right after.
			response = new String(xmlConn.makeRequest(request));
			xmlConn.disConnect();
			xmlConn = null;
			writer = res.getWriter();
			res.setContentType("text/xml");
			writer.println(response);
			writer.close();
			return;
		} // End try clause
		
		catch (Exception e)
		{	
			writer = res.getWriter();
			res.setContentType("ERROR");
			writer.println(e.toString());
			writer.close();
			return;
		} //End catch clause
		
  } //End service

  public void cleanUp()
  {
  }
}
