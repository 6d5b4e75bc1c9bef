package dk.dalvidex.borgerapp.location2;

import android.content.Context;

public class DistrictPicker {

	static final String PICKER_TAG = DistrictPicker.class.getName();
	public Context context;
	/**
	 * -1 means no district is known yet. PickerCallback sets it on success.
	 */
	public int selectedDistrict = -1;

	public DistrictPicker(Context context) {
		this.context = context;
	}

	public interface DoneCallback {
		void onDone();
	}
}
