/*
 * Runs one upload per intent on the IntentService worker thread. It marks the history row as
 * uploading, then POSTs the file's raw bytes to the url extra, with the intent's other extras sent
 * as query parameters. It then writes the outcome back to the same history row and adds an
 * upload-history notification. A non-200 status or any exception counts as failure, and its text
 * becomes the row's error text. IntentService queues its intents, so uploads run one at a time in
 * the order they were started.
 */
package se.solvifen.htms.transportmobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

import se.solvifen.htms.transportmobile.UploadHistoryDB;

/**
 * Sends the files that UploadFilePlugin hands over to the server at url, one after another on the
 * service's worker thread, and records each outcome in the upload history row and as a
 * notification.
 */
public class UploadFileService extends IntentService {
	public static final String LOG_TAG = "UploadFileService";

	/**
	 * Stored as the type of each history notification so readers can tell finished uploads from
	 * failed ones.
	 */
	public static final int NOTIFICATION_UPLOAD_FINISHED = 1;
	public static final int NOTIFICATION_UPLOAD_FAILED = 2;

	public UploadFileService() {
		super(LOG_TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Missing extras fall back to order id 0 and history row id -1.
		int order_id = intent.getIntExtra("order_id", 0);
		long history_row_id = intent.getLongExtra("history_row_id", -1);
		File file = new File(Uri.parse(intent.getStringExtra("file_name")).getPath());
		UploadHistoryDB history = new UploadHistoryDB();

		// The row shows UPLOADING before the request starts, so the history reflects progress
		// while this thread blocks on the network.
		history.updateStatus(history_row_id, order_id, "UPLOADING", 0, "");
		String error = null;
		try {
			URIBuilder uri = new URIBuilder(intent.getStringExtra("url"))
					.addParameter("sessionId", intent.getStringExtra("session_id"))
					.addParameter("orderId", String.valueOf(order_id))
					.addParameter("uploadType", intent.getStringExtra("upload_type"))
					.addParameter("fileName", file.getName())
					.addParameter("fileType", intent.getStringExtra("file_type"))
					.addParameter("description", intent.getStringExtra("description"))
					.addParameter("dateTime", intent.getStringExtra("date_time"))
					.addParameter("filePurpose", intent.getStringExtra("file_purpose"));
			HttpPost httpPost = new HttpPost(uri.build());
			// The body is the file's bytes unchanged, sent as application/octet-stream.
			httpPost.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost, new BasicHttpContext());
			// Any status other than 200 is a failure. The error is the status followed by the
			// body, e.g. "403 Unknown session" when the server refuses the session.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				error = response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Exceptions from building the URI, reading the file or sending the request become the
			// error text through toString, so they reach the history row instead of ending the
			// worker.
			error = e.toString();
		}

		if (error == null) {
			// On success the uploaded byte count is the file's length; the failure branch records
			// 0.
			history.updateStatus(history_row_id, order_id, "FINISHED", file.length(), "");
			history.insertNotification(history_row_id, order_id, file.getName() + " uploaded", NOTIFICATION_UPLOAD_FINISHED, null);
		} else {
			Log.e(LOG_TAG, error);
			history.updateStatus(history_row_id, order_id, "FAILED", 0, error);
			history.insertNotification(history_row_id, order_id, file.getName() + " could not be uploaded", NOTIFICATION_UPLOAD_FAILED, null);
		}
	}
}
