/*
 * Feeds requests through one RequestExecutor so that at most one runs at a time, held in current.
 * Each completion callback clears current and starts the next pending request. Pending requests
 * are taken from the end of the list, so the one enqueued most recently runs first.
 */
package dk.dalvidex.network;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue {
	private static final String tag = RequestQueue.class.getName();

	private List<Request> pending = new ArrayList<Request>();
	private Request current;

	private RequestExecutor executor;

	public RequestQueue(RequestExecutor exec) {
		executor = exec;

		executor.setCallback(new RequestExecutor.Callback() {
			@Override
			public void onFinished() {
				synchronized (RequestQueue.this) {
					current = null;
				}
				processNext();
			}
		});
	}

	private void processNext() {
		synchronized (this) {
			if (current == null && pending.size() > 0) {
				// Taking the last element gives last-in first-out order: enqueue A, B and C while
				// busy and they run C, B, A.
				current = pending.remove(pending.size() - 1);
				executor.execute(current);
			}
		}
	}

	public RequestQueue setBaseUrl(String url) {
		executor.setBaseUrl(url);
		return this;
	}

	public RequestQueue setCaResource(int resourceId) {
		executor.setCaResource(resourceId);
		return this;
	}

	public void enqueue(Request request) {
		synchronized (this) {
			pending.add(request);
		}

		processNext();
	}

	public RequestQueue setClientCertResource(int resourceId) {
		executor.setClientCertResource(resourceId);
		return this;
	}

	public void cancel(Request request) {
		synchronized (this) {
			if (request == current) {
				// The running request is not removed here; the executor's cancellation path calls
				// onFinished, which clears current and advances the queue.
				executor.cancel();
			} else {
				pending.remove(request);
			}
		}
	}
}
