/*
 * Implements the login contract by ignoring both arguments and returning a LoginResult reference
 * left null.
 */
package se.solvifen.htms.transportmobile.service;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class SolvifenOrderService extends OrderService {

	@Override
	public LoginResult login(String username, String password) throws IOException, XmlPullParserException {
		
		LoginResult ret = null;

		return ret;
	}

}
