/*
 * Runs one Request at a time on an AsyncTask over HttpURLConnection. It can trust only a bundled
 * CA certificate and can present a PKCS#12 client certificate, both loaded from raw resources. The
 * background step builds the SSLContext, sends headers and body, hands the response stream to the
 * request's handler and records the status in shared fields. The UI-thread step then copies that
 * status into the request and fires the callback. A Timer cancels the task after the request's
 * timeout, and the request then gets -1 instead.
 */
package dk.dalvidex.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

public class HttpRequestExecutor implements RequestExecutor {

	private static final String tag = HttpRequestExecutor.class.getName();

	private Context context;
	private Callback callback;
	private String baseUrl;
	private int caResId;
	private int clientCertResId;
	/**
	 * Written by the background step and read in onPostExecute; 0 means no status was obtained,
	 * for example when an exception escaped before the connection answered.
	 */
	private int responseCode;
	/**
	 * Set when the TLS handshake fails, which makes onPostExecute show a blocking dialog after
	 * notifying the callback.
	 */
	private boolean sslFailed;
	/**
	 * The task started most recently; cancel() acts on it and then forgets it.
	 */
	private ExecuteTask task;

	/**
	 * Runs on the Timer's thread; cancel(false) does not interrupt the background work, but once
	 * that work ends AsyncTask calls onCancelled(Request) instead of onPostExecute, so a late
	 * response is reported as -1.
	 */
	private final class TimeoutTask extends TimerTask {
		private ExecuteTask task;

		public TimeoutTask(ExecuteTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.cancel(false);
		}
	}

	final class ExecuteTask extends AsyncTask<Request, Integer, Request> {
		@Override
		protected Request doInBackground(Request... params) {
			// Reset on each run because these fields belong to the executor, not the task, and
			// would otherwise carry over from the previous request.
			responseCode = 0;
			sslFailed = false;

			Request request = params[0];
			if (request == null) return null;

			try {
				Timer timer = new Timer();
				// The deadline in milliseconds starts before TLS setup, so loading certificates
				// counts against it.
				timer.schedule(new TimeoutTask(this), request.getTimeout());

				// When a CA resource is set, trust only the bundled CA certificate

				TrustManagerFactory trustManagerFactory = null;

				if (caResId != 0) {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					InputStream caInput = context.getResources().openRawResource(caResId);
					Certificate ca;
					try {
						ca = cf.generateCertificate(caInput);
					} finally {
						caInput.close();
					}

					// Create a KeyStore containing our trusted CAs
					String keyStoreType = KeyStore.getDefaultType();
					KeyStore keyStore = KeyStore.getInstance(keyStoreType);
					// Loading with null creates an empty in-memory store that will hold only the
					// bundled CA.
					keyStore.load(null, null);
					keyStore.setCertificateEntry("ca", ca);

					// Create a TrustManager that trusts the CAs in our KeyStore
					String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
					trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
					trustManagerFactory.init(keyStore);
				}

				KeyManagerFactory keyManagerFactory = null;

				if (clientCertResId != 0) {
					// When a client certificate resource is set, present it to the server

					KeyStore clientKeyStore = KeyStore.getInstance("pkcs12");
					clientKeyStore.load(context.getResources().openRawResource(clientCertResId), "KEYSTORE_PASSWORD".toCharArray());
					keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					keyManagerFactory.init(clientKeyStore, null);
				}

				
				// Create an SSLContext that uses our TrustManager && KeyManager
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// A null manager array makes SSLContext fall back to the platform defaults, so
				// with both ids 0 this behaves like default TLS; each factory is dereferenced only
				// when its id is non-zero, which is exactly when it was created.
				sslContext.init(clientCertResId != 0 ? keyManagerFactory.getKeyManagers() : null, caResId != 0 ? trustManagerFactory.getTrustManagers() : null, null);

				// Tell the URLConnection to use a SocketFactory from our SSLContext
				URL url = new URL(baseUrl + request.getPath());
				boolean isHttps = url.getProtocol().equals("https");
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				for (Map.Entry<String, String> entry : request.getHeaders().entrySet())
					urlConnection.setRequestProperty(entry.getKey(), entry.getValue());

				// The custom socket factory is applied only to https URLs; a plain http connection
				// is not an HttpsURLConnection and uses no TLS.
				if (isHttps)
					((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());

				// The read timeout is fixed at 20000 ms whatever the request asks for.
				urlConnection.setReadTimeout(20000);
				urlConnection.setConnectTimeout(request.getConnectTimeout());
				urlConnection.setRequestMethod(request.getMethod());
				urlConnection.setDoInput(true);
				// Output is enabled, and writeBody called, only for methods that carry a body: a GET
				// with output would go out as POST, and HEAD takes none.
				urlConnection.setDoOutput(!request.getMethod().equals("GET") && !request.getMethod().equals("HEAD"));

				try {
					if (urlConnection.getDoOutput())
						request.writeBody(urlConnection.getOutputStream());

					// An error status such as 404 makes getInputStream throw IOException, so the
					// handler is skipped but execution still reaches getResponseCode below, giving
					// 404.
					request.getResponseHandler().consume(urlConnection.getInputStream());
				}
				catch (SSLHandshakeException ex) {
					ex.printStackTrace();
					sslFailed = true;

					timer.cancel();
					// Returns early so responseCode stays 0 and onPostExecute shows the SSL
					// dialog.
					return request;
				}
				catch (IOException ex) {
					try {
						new StringBuilder("Failed to send: ").append(urlConnection.getResponseCode()).append(" - ").append(ex.getMessage());
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				timer.cancel();

				responseCode = urlConnection.getResponseCode();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return request;
		}

		@Override
		protected void onCancelled() {
			callback.onFinished();
		}

		@Override
		protected void onCancelled(Request request) {
			// -1 marks a cancelled request, whether the timeout or cancel() caused it.
			if (request != null)
				request.setResponseCode(-1);

			callback.onFinished();
		}

		@Override
		protected void onPostExecute(Request result) {
			if (result != null)
				result.setResponseCode(responseCode);

			// The callback fires before the dialog is built, so a RequestQueue moves on even after
			// an SSL failure.
			callback.onFinished();

			if (sslFailed) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("Din telefon har ingen internetforbindelse. Flere af funktionerne i Dalvidex appen kan derfor ikke benyttes (SSL security problem).")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.create().show();
			}
		}
	}

	public HttpRequestExecutor(Context context) {
		caResId = 0;
		clientCertResId = 0;
		task = null;

		this.context = context;
	}

	@Override
	public void cancel() {
		// cancel(true) may interrupt the background thread; completion still arrives through
		// onCancelled, which calls onFinished and lets a RequestQueue advance.
		if (task != null)
			task.cancel(true);

		task = null;
	}

	@Override
	public void setCaResource(int resourceId) {
		caResId = resourceId;
	}

	@Override
	public void execute(Request request) {
		// A new task is created each time because an AsyncTask instance can only be executed once;
		// starting another request while one runs replaces this field, so cancel() then reaches
		// only the newer task.
		task = new ExecuteTask();
		task.execute(request);
	}

	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void setBaseUrl(String url) {
		this.baseUrl = url;

	}

	@Override
	public void setClientCertResource(int resourceId) {
		clientCertResId = resourceId;
	}
}
