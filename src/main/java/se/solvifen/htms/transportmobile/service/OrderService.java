/*
 * Declares the contract for an order back end: a login call taking a username and password that
 * returns a LoginResult.
 */
package se.solvifen.htms.transportmobile.service;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public abstract class OrderService {
	public abstract LoginResult login(String username, String password) throws IOException, XmlPullParserException;
}
