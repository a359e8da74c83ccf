/*
 * Holds app-wide settings as mutable static fields, plus a map of text flags keyed by the KEY_
 * constants; flag values are strings, so a flag reads as "true" or "false".
 */
package com.garnotra.ec.plusgoodpgl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: one demo shop on the shop host that LoginActivity's requests reach.
 */
public class AppConfig {
	public static final String KEY_SHOP_ID = "shop_id";
	public static final String KEY_INVITE_ENABLED = "invite_enabled";
	public static final String KEY_JOIN_CONTRACT = "join_contract";

	public static String adminId = "demo";
	public static String shopDomain = "demo.makeshop.co.kr";
	/**
	 * Computed once when the class loads, so changing shopDomain later does not update shopUrl.
	 */
	public static String shopUrl = "https://" + shopDomain;
	/** The address sent to the SSL host as "sslip". */
	public static String sslIp = "127.0.0.1";
	public static boolean isTestMode = false;

	/** Text values, read by key. */
	public static Map<String, String> settings = new HashMap<String, String>();

	static {
		settings.put(KEY_SHOP_ID, "demo");
		settings.put(KEY_INVITE_ENABLED, "true");
		settings.put(KEY_JOIN_CONTRACT, "false");
	}
}
