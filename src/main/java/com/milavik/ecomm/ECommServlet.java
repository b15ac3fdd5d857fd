package com.milavik.ecomm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// The eComm dispatcher: creates the EComm3Object that its ECOMM_OBJECT init-param names and hands it the
// request, with the servlet's other init-params as ClientCfg.
public class ECommServlet extends HttpServlet
{
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		EComm3Object obj = null;
		try
		{
			obj = (EComm3Object)Class.forName(getInitParameter("ECOMM_OBJECT")).newInstance();
			obj.service(req, res, new ECommUtil(getServletConfig()));
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
		finally
		{
			if (obj != null)
				obj.cleanUp();
		}
	}
}
