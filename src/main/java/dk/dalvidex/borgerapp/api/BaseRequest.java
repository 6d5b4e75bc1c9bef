/*
 * Stores the HTTP status code from setResponseCode and reports 200 to the Callback as success and
 * anything else as failure. getErrorResId maps the stored code to an error string.
 */
package dk.dalvidex.borgerapp.api;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.network.Request;

public abstract class BaseRequest implements Request {
    private int statusCode;
    private Callback callback;

    public BaseRequest(Callback callback) {
        this.callback = callback;
    }

    private int checkStatus() {
        // Check http statuscode
        if (this.statusCode != 200) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Any code other than 200 gives the server error text, including the initial 0 and a
     * subclass's -1. A stored 200 gives the network error text.
     */
    public int getErrorResId() {
        int status = checkStatus();
        if (status != -1) {
            return R.string.general_error_network_txt;
        } else {
            return R.string.general_error_server_txt;
        }
    }

    @Override
    public void setResponseCode(final int code) {
        this.statusCode = code;
        if (this.callback != null) {
            if (code == 200 && checkStatus() == 0) {
                this.callback.onSuccess(this);
            } else {
                this.callback.onFailure(this);
            }
        }
    }

    public interface Callback {
        public void onSuccess(BaseRequest request);
        public void onFailure(BaseRequest request);
    }
}
