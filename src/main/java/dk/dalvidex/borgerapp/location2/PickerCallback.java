/*
 * Receives the result of a NearestDistrictRequest on behalf of a DistrictPicker. On success it
 * writes the returned district number into the picker before calling doneCallback. On failure it
 * shows the request's error message and still calls doneCallback, so the picker's caller always
 * continues after either outcome.
 */
package dk.dalvidex.borgerapp.location2;

import android.widget.Toast;

import dk.dalvidex.borgerapp.api.BaseRequest;
import dk.dalvidex.borgerapp.api.NearestDistrictRequest;

public final class PickerCallback implements BaseRequest.Callback {
    final DistrictPicker picker;
    final DistrictPicker.DoneCallback doneCallback;

    public PickerCallback(DistrictPicker picker, DistrictPicker.DoneCallback doneCallback) {
        this.picker = picker;
        this.doneCallback = doneCallback;
    }

    @Override
    public final void onSuccess(BaseRequest baseRequest) {
        // Only valid as the callback of a NearestDistrictRequest; any other request type would
        // make these casts fail.
        picker.selectedDistrict = ((NearestDistrictRequest.DistrictResponse) ((NearestDistrictRequest) baseRequest).response.result).districtNumber;
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }

    @Override
    public final void onFailure(BaseRequest baseRequest) {
        // Uses the picker's context and the request's error string resource; selectedDistrict is
        // left as it was.
        Toast.makeText(picker.context, baseRequest.getErrorResId(), Toast.LENGTH_LONG).show();
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }
}
