package com.oblavan.base.network;

/**
 * Callback of the web service calls. error is null on success, and res then holds the result;
 * otherwise error is the message to show and res is null.
 */
public interface WebServiceHandler {
	public void result(Object res, String error);
}
