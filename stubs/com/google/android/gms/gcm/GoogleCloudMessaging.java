/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves. It holds only
 * what UpdateAppStatusService calls; register answers a new registration id for this install
 * instead of asking Google's servers, so that the service's own send-and-store code runs.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
