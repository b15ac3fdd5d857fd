/*
 * Contract for the object ECommServlet builds per request: service handles it, then cleanUp runs
 * even when service throws.
 */
package com.milavik.ecomm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface EComm3Object
{
	public void service(HttpServletRequest req, HttpServletResponse res, ECommUtil util) throws Exception;

	public void cleanUp();
}
