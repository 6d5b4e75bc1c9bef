package dk.dalvidex.borgerapp.network;

import android.widget.Toast;

import dk.dalvidex.borgerapp.api.BaseRequest;
import dk.dalvidex.borgerapp.api.ForceUpdateRequest;

public final class AppStateCallback implements BaseRequest.Callback {
    final NetworkChecker networkChecker;

    /**
     * Stores the result of the request on success and shows an error toast on failure.
     *
     * @param networkChecker Network checker
     */
    public AppStateCallback(NetworkChecker networkChecker) {
        this.networkChecker = networkChecker;
    }

    @Override
    public final void onSuccess(BaseRequest request) {
        // Assumes the callback is attached only to a ForceUpdateRequest; any other request type
        // throws ClassCastException.
        ForceUpdateRequest fur = (ForceUpdateRequest) request;
        NetworkChecker.forceUpdate = ((ForceUpdateRequest.ForceUpdateResponse) fur.response.result).result;
    }

    @Override
    public final void onFailure(BaseRequest request) {
        // Uses the checker's context, so it must still be valid when the request fails.
        Toast.makeText(networkChecker.context, request.getErrorResId(), Toast.LENGTH_LONG).show();
    }
}
