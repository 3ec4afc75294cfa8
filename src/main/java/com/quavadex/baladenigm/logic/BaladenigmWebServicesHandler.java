package com.quavadex.baladenigm.logic;

import org.json.JSONArray;

/**
 * Callback of BaladenigmWebServices. A code of -1 or null games means failure, with error set.
 */
public interface BaladenigmWebServicesHandler {
	public void resultCode(int code, String error);
	public void resultGames(JSONArray games, String error);
}
