package com.milavik.ecomm;

import javax.servlet.ServletConfig;

public class ECommUtil
{
	private ServletConfig _clientCfg = null;

	public ECommUtil(ServletConfig clientCfg)
	{
		_clientCfg = clientCfg;
	}

	// the ClientCfg value, or null where unset
	public String getClientCfgData(String name)
	{
		return _clientCfg.getInitParameter(name);
	}
}
