package com.torlafen.gorequest;

/**
 * One of several sites serving a location: the name shown to the user and the site code sent back
 * to the server.
 */
public class GOSite {
	public String name;
	public String site;

	public GOSite(String name, String site) {
		this.name = name;
		this.site = site;
	}
}
