// Stand-in for basic-http-client's Android client (com.turbomanage.httpclient.android.AndroidHttpClient): the
// AsyncHttpClient of http-client-java, whose requests run (with their retries) on a background thread and whose
// callbacks run on the main thread.
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;

public class AndroidHttpClient extends AsyncHttpClient {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static final AsyncRequestExecutorFactory executorFactory = new AsyncRequestExecutorFactory() {
		@Override
		public AsyncRequestExecutor getAsyncRequestExecutor(final AsyncHttpClient client, final AsyncCallback callback) {
			return new AsyncRequestExecutor() {
				@Override
				public void execute(final HttpRequest request) {
					// Each request gets its own new thread here, where the library's Android
					// client runs it as an AsyncTask; in both, the callback is delivered on the
					// main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpResponse response = null;
							Exception error = null;
							try {
								response = client.tryMany(request);
								if (response == null) {
									error = new IOException("No response from " + request.getPath());
								}
							} catch (Exception e) {
								error = e;
							}
							final HttpResponse result = response;
							final Exception failure = error;
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (failure != null) {
										callback.onError(failure);
									} else {
										callback.onComplete(result);
									}
								}
							});
						}
					}).start();
				}
			};
		}
	};

	public AndroidHttpClient(String baseUrl) {
		super(executorFactory, baseUrl);
	}
}
