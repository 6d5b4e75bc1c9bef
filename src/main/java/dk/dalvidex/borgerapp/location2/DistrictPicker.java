/*
 * Looks up the district nearest to a location by sending a NearestDistrictRequest through the
 * shared request queue. selectedDistrict starts at -1 and changes only when the server answers; on
 * failure it keeps its old value, and doneCallback is still called, so callers must check it.
 */
package dk.dalvidex.borgerapp.location2;

import android.content.Context;
import android.location.Location;

import dk.dalvidex.borgerapp.api.NearestDistrictRequest;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.RequestQueueProvider;

public class DistrictPicker {

	static final String PICKER_TAG = DistrictPicker.class.getName();
	/**
	 * Also used by PickerCallback to show its failure toast, so it must stay valid until the
	 * request ends.
	 */
	public Context context;
	public int selectedDistrict = -1;

	public DistrictPicker(Context context) {
		this.context = context;
	}

	/**
	 * Asks the server for the district nearest to location; PickerCallback stores it in
	 * selectedDistrict and then calls doneCallback.
	 */
	public final void determineDistrict(Location location, DoneCallback doneCallback) {
		NearestDistrictRequest request = new NearestDistrictRequest(AppUtils.buildClientInfo(context), location,
				new PickerCallback(this, doneCallback));
		RequestQueueProvider.getQueue(context, AppPrefs.createApiClient(context)).enqueue(request);
	}

	public interface DoneCallback {
		void onDone();
	}
}
