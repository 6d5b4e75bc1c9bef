/*
 * Lets the user look up a bicycle by serial number or a car by registration plate or frame number.
 * It checks the query length against integer resources, sends a BikeSearchRequest or
 * CarSearchRequest through the shared request queue, and renders the response into either the
 * bicycle or the car result panel. The selected state of the two selector buttons is the only
 * record of which mode is active: the selector listener flips it, and the search handler reads it.
 * Arrow offsets are computed after layout by a posted runnable, and the slide animations read them
 * later. A car hit stores vehicleInfo, which the vehicle tip button passes on.
 */
package dk.dalvidex.borgerapp.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.api.BaseRequest;
import dk.dalvidex.borgerapp.api.BikeSearchRequest;
import dk.dalvidex.borgerapp.api.BikeSearchRequest.BikeSearchResponse;
import dk.dalvidex.borgerapp.api.BikeSearchRequest.ErrorInfo;
import dk.dalvidex.borgerapp.api.BikeSearchRequest.SearchResultInfo;
import dk.dalvidex.borgerapp.api.CarSearchRequest;
import dk.dalvidex.borgerapp.api.CarSearchRequest.CarSearchResponse;
import dk.dalvidex.borgerapp.activities.TipPoliceActivity;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.RequestQueueProvider;

public class BicycleSearchFragment extends Fragment {

    /**
     * Both tags are set in the static initializer from the class name, and the error dialog tag
     * adds a fixed suffix to it.
     */
    static final String TAG;
    private static final String ERROR_DIALOG_TAG;
    /**
     * The inflated layout from onCreateView. Every view lookup and every callback goes through it,
     * so it must be set before any listener can fire.
     */
    View rootView;
    ImageButton carButton;
    ImageButton bicycleButton;
    /**
     * A key=value summary of the last car hit, built in the car onSuccess found branch and read by
     * the vehicle tip button. It is null until the first hit, and only another hit overwrites it.
     */
    String vehicleInfo;
    /**
     * Pixel offsets that put the selector arrow centred over the left and right quarters of its
     * parent. They stay 0 until the posted layout runnable in onCreateView fills them in.
     */
    int arrowLeftX;
    int arrowRightX;

    /**
     * Shared by both selector buttons. Tapping an unselected button switches the mode: it sets the
     * input length filter, folds or unfolds the radio group, swaps the selected flags and borders,
     * updates the search button text and hint, and slides the arrow. Tapping the already selected
     * button only bounces the arrow where it stands.
     */
    private View.OnClickListener selectorClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_bicycle_selector_bicycle: {
                    // Bicycle mode switch. The bicycle maximum becomes a hard typing limit, and
                    // the plate/frame radio group is collapsed because bicycles have one search
                    // type.
                    if (!bicycleButton.isSelected()) {
                        ((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.serial_max_characters_bicycle))});
                        AppUtils.collapse(rootView.findViewById(R.id.cykeldb_radiobuttons), 100);
                        carButton.setSelected(false);
                        bicycleButton.setSelected(true);
                        carButton.setBackgroundResource(R.drawable.customborder_selection_no);
                        bicycleButton.setBackgroundResource(R.drawable.customborder_selection);
                        ((Button) rootView.findViewById(R.id.btn_kos_search)).setText(getString(R.string.btn_search_bicycle));
                        ((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).setHint(getString(R.string.bicycle_serial_hint));
                        ImageView arrow = rootView.findViewById(R.id.cykeldb_selector_arrow);
                        // The car side sits at arrowLeftX and the bicycle side at arrowRightX, so
                        // switching to bicycle slides left to right with a bounce.
                        arrow.startAnimation(createSlideAnimation(BicycleSearchFragment.this.arrowLeftX, BicycleSearchFragment.this.arrowRightX, true));
                        return;
                    }
                    ImageView arrow = rootView.findViewById(R.id.cykeldb_selector_arrow);
                    float arrowX = BicycleSearchFragment.this.arrowRightX;
                    // Tapping the already selected bicycle button does not slide. It holds x at
                    // arrowRightX, where the bicycle slide left the arrow, and drops y from 12
                    // pixels above its place back to it, a 12-pixel bounce over 1000 ms.
                    TranslateAnimation bounce = new TranslateAnimation(Animation.ABSOLUTE, arrowX, Animation.ABSOLUTE, arrowX, Animation.ABSOLUTE, -12.0f, Animation.ABSOLUTE, 0.0f);
                    bounce.setDuration(1000);
                    bounce.setFillAfter(true);
                    bounce.setFillEnabled(true);
                    bounce.setInterpolator(new BounceInterpolator());
                    arrow.startAnimation(bounce);
                    return;
                }
                case R.id.btn_bicycle_selector_car: {
                    // Car mode switch, mirroring the bicycle branch. Note that the typing limit is
                    // the car serial maximum whichever radio is checked, and the stricter
                    // registration bounds are enforced only when searching.
                    if (!BicycleSearchFragment.this.carButton.isSelected()) {
                        ((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.serial_max_characters_car))});
                        AppUtils.expand(rootView.findViewById(R.id.cykeldb_radiobuttons), 100);
                        carButton.setSelected(true);
                        bicycleButton.setSelected(false);
                        carButton.setBackgroundResource(R.drawable.customborder_selection);
                        bicycleButton.setBackgroundResource(R.drawable.customborder_selection_no);
                        ((Button) rootView.findViewById(R.id.btn_kos_search)).setText(getString(R.string.btn_search_vehicle));

                        // The hint follows the checked radio. When none is checked,
                        // getCheckedRadioButtonId returns -1, neither case matches, and the hint
                        // is left as it was.
                        switch (((RadioGroup) rootView.findViewById(R.id.cykeldb_radiobuttons)).getCheckedRadioButtonId()) {
                            case R.id.cykeldb_radio_registration:
                                ((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).setHint(getString(R.string.vehicle_serial_hint_reg));
                                break;

                            case R.id.cykeldb_radio_frame:
                                ((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).setHint(getString(R.string.vehicle_serial_hint_frame));
                                break;
                        }
                        ImageView arrow = rootView.findViewById(R.id.cykeldb_selector_arrow);
                        // Slides from the bicycle position back to the car position at arrowLeftX.
                        arrow.startAnimation(createSlideAnimation(BicycleSearchFragment.this.arrowRightX, BicycleSearchFragment.this.arrowLeftX, true));
                        return;
                    }
                    ImageView arrow = rootView.findViewById(R.id.cykeldb_selector_arrow);
                    // Same bounce as the bicycle case, but held at arrowLeftX, where the car slide
                    // leaves the arrow.
                    float arrowX = BicycleSearchFragment.this.arrowLeftX;
                    TranslateAnimation bounce = new TranslateAnimation(Animation.ABSOLUTE, arrowX, Animation.ABSOLUTE, arrowX, Animation.ABSOLUTE, -12.0f, Animation.ABSOLUTE, 0.0f);
                    bounce.setDuration(1000);
                    bounce.setFillAfter(true);
                    bounce.setFillEnabled(true);
                    bounce.setInterpolator(new BounceInterpolator());
                    arrow.startAnimation(bounce);
                    return;
                }
                default:
                    return;
            }
        }
    };

    static {
        TAG = BicycleSearchFragment.class.getName();
        ERROR_DIALOG_TAG = BicycleSearchFragment.class.getName() + "TAG_ERROR_DIALOG";
    }

    public BicycleSearchFragment() {
    }

    /**
     * Deltas are ABSOLUTE pixels from the arrow's laid-out position, and each run lasts 1000 ms.
     * Fill-after keeps the arrow at toXDelta when the run ends instead of snapping back. The flag
     * chooses between a BounceInterpolator and the default interpolator. The opening slide passes
     * false, the mode switches pass true.
     */
    private static Animation createSlideAnimation(int fromXDelta, int toXDelta, boolean interpolator) {
        TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, fromXDelta, Animation.ABSOLUTE, toXDelta, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        translate.setDuration(1000);
        translate.setFillAfter(true);
        translate.setFillEnabled(true);
        if (interpolator) {
            translate.setInterpolator(new BounceInterpolator());
        }
        return translate;
    }

    /**
     * detectFormat result 0 goes through formatPlate and 1 through formatFrameNumber. Any other
     * result returns the text unchanged.
     */
    private static String formatSearchValue(String query) {
        switch (AppUtils.detectFormat(query)) {
            case 0:
                return AppUtils.formatPlate(query);
            case 1:
                return AppUtils.formatFrameNumber(query);
            default:
                return query;
        }
    }

    /**
     * Formats the message with the int as its %d argument and shows it as a toast. For example,
     * "...mindst %d..." with 4 becomes "...mindst 4...".
     */
    private void showFormattedMessage(String message, int image) {
        dk.dalvidex.util.AppUtils.showToast(rootView.getContext(), String.format(message, image));
    }

    // Every choice other than the frame number searches by registration plate
    private static boolean isRegistrationSelected(int radiobuttonId) {
        // For example, -1 (no radio checked) falls to the default case and is treated as a plate
        // search.
        switch (radiobuttonId) {
            case R.id.cykeldb_radio_frame:
                return false;
            default:
                return true;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        rootView = layoutInflater.inflate(R.layout.fragment_bicycle, container, false);

        carButton = rootView.findViewById(R.id.btn_bicycle_selector_car);
        carButton.setOnClickListener(this.selectorClickListener);
        bicycleButton = rootView.findViewById(R.id.btn_bicycle_selector_bicycle);
        bicycleButton.setOnClickListener(this.selectorClickListener);
        // Both listeners must be attached before this call. It runs the selector listener at once
        // with neither button selected, so the fragment starts in car mode with the car filter,
        // the expanded radio group and a matching hint. The arrow offsets are still 0 here, so
        // this slide is 0 to 0, and the opening slide posted below does the real positioning.
        carButton.performClick();

        ((RadioGroup) rootView.findViewById(R.id.cykeldb_radiobuttons)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup sourceRadioGroup, int id) {
                switch (id) {
                    case R.id.cykeldb_radio_registration:
                        ((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).setHint(getString(R.string.vehicle_serial_hint_reg));
                        break;

                    case R.id.cykeldb_radio_frame:
                        ((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).setHint(getString(R.string.vehicle_serial_hint_frame));
                        break;
                }
            }
        });

        final ImageView arrow = rootView.findViewById(R.id.cykeldb_selector_arrow);
        ((LinearLayout) arrow.getParent()).post(new Runnable() {
            @SuppressLint({"NewApi"})
            public void run() {
                // Example: with a parent 400 wide and an arrow 20 wide,
                // arrowLeftX = 100 - 10 = 90 and arrowRightX = 400 - 100 - 10 = 290.
                arrowLeftX = ((LinearLayout) arrow.getParent()).getWidth() / 4 - arrow.getWidth() / 2;
                // The centre of the right quarter, i.e. the width minus a quarter width, less half
                // the arrow.
                arrowRightX = ((LinearLayout) arrow.getParent()).getWidth() - ((LinearLayout) arrow.getParent()).getWidth() / 4 - arrow.getWidth() / 2;
            }
        });
        final ImageView openingArrow = rootView.findViewById(R.id.cykeldb_selector_arrow);
        ((LinearLayout) openingArrow.getParent()).post(new Runnable() {
            public void run() {
                // Starts the arrow at the parent's centre and glides it, without bounce, to the
                // car position. With the 400/20 example above, it goes from 190 to 90.
                openingArrow.startAnimation(createSlideAnimation(((LinearLayout) openingArrow.getParent()).getWidth() / 2 - openingArrow.getWidth() / 2, arrowLeftX, false));
            }
        });

        ((TextView) rootView.findViewById(R.id.textViewKosInfo)).setText(rootView.getResources().getString(R.string.kos_info_txt));

        // Opens the tip screen in its vehicle form with the current field text, which may have
        // been edited since the search, plus the summary saved by the last car hit (null if there
        // was none).
        rootView.findViewById(R.id.btn_vehicle_tip_police).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText searchEditText = rootView.findViewById(R.id.cykeldb_search_edittext);
                if (searchEditText != null) {
                    TipPoliceActivity.start(getActivity(), 2, searchEditText.getText().toString(), vehicleInfo);
                }

            }
        });

        // Opens the tip screen in its bicycle form with the current field text and an empty
        // vehicle summary.
        rootView.findViewById(R.id.btn_bicycle_tip_police).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText searchEditText = rootView.findViewById(R.id.cykeldb_search_edittext);
                if (searchEditText != null) {
                    TipPoliceActivity.start(getActivity(), 1, searchEditText.getText().toString(), "");
                }

            }
        });

        // Hides old output, validates the query for the active mode, and on success swaps the
        // search button for a spinner and enqueues the matching request. The response callbacks
        // restore the button and render the result.
        rootView.findViewById(R.id.btn_kos_search).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                LinearLayout resultLinearLayout = rootView.findViewById(R.id.cykeldb_result_view);
                if (resultLinearLayout != null) {
                    // Old results and the bicycle tip button are cleared first so nothing stale
                    // stays on screen while validation runs or a request is pending.
                    resultLinearLayout.setVisibility(View.GONE);
                }

                rootView.findViewById(R.id.btn_bicycle_tip_police).setVisibility(View.GONE);

                // Exactly one branch of the cascade below sets verifiedSerial. Empty input fails
                // first; bicycles have only a maximum; car plates and car frame numbers each have
                // their own minimum and maximum from integer resources. Each failure shows one
                // toast and sends nothing.
                boolean verifiedSerial;
                boolean isBicycleSelected;
                String query = "";
                EditText searchEditText = rootView.findViewById(R.id.cykeldb_search_edittext);
                if (searchEditText != null) {
                    query = searchEditText.getText().toString();
                }

                // Read once here, so the request type follows the mode at the moment of the tap
                // even if the user switches mode while waiting.
                isBicycleSelected = bicycleButton.isSelected();
                if (query.equals("")) {
                    dk.dalvidex.util.AppUtils.showToast(rootView.getContext(), getString(R.string.empty_field));
                    verifiedSerial = false;
                } else if (isBicycleSelected) {

                    // Bicycle input has no minimum. Any non-empty query up to the maximum passes.
                    if (query.length() > getResources().getInteger(R.integer.serial_max_characters_bicycle)) {
                        dk.dalvidex.util.AppUtils.showToast(rootView.getContext(), String.format("Der kan højest søges på %d karakterer for cykler.", getResources().getInteger(R.integer.serial_max_characters_bicycle)));
                        verifiedSerial = false;

                    // OK
                    } else {
                        verifiedSerial = true;
                    }
                } else if (isRegistrationSelected(((RadioGroup) rootView.findViewById(R.id.cykeldb_radiobuttons)).getCheckedRadioButtonId())) {

                    if (query.length() < getResources().getInteger(R.integer.reg_min_characters_car)) {
                        showFormattedMessage("Søgning på nummerplader kræver mindst %d karakterer.", getResources().getInteger(R.integer.reg_min_characters_car));

                        verifiedSerial = false;

                    } else if (query.length() > getResources().getInteger(R.integer.reg_max_characters_car)) {
                        showFormattedMessage("Søgning på nummerplader kan højest være %d karakterer.", getResources().getInteger(R.integer.reg_max_characters_car));

                        verifiedSerial = false;

                    // OK
                    } else {
                        verifiedSerial = true;
                    }
                } else if (query.length() < getResources().getInteger(R.integer.serial_min_characters_car)) {
                    showFormattedMessage("Søgning på stelnumre kræver mindst %d karakterer.", getResources().getInteger(R.integer.serial_min_characters_car));

                    verifiedSerial = false;

                } else if (query.length() > getResources().getInteger(R.integer.serial_max_characters_car)) {
                    showFormattedMessage("Søgning på stelnumre kan højest være %d karakterer.", getResources().getInteger(R.integer.serial_max_characters_car));

                    verifiedSerial = false;

                // OK
                } else {
                    verifiedSerial = true;
                }

                // The intro text is hidden for good after the first valid search, because nothing
                // shown here makes it visible again.
                if (verifiedSerial) {
                    rootView.findViewById(R.id.textViewKosInfo).setVisibility(View.GONE);
                    AppUtils.hideKeyboard(getActivity());

                    // Held in finals so the callbacks below can restore the button and hide the
                    // spinner. Both onSuccess and onFailure do this first, in each mode.
                    final ProgressBar sProgress = rootView.findViewById(R.id.progressSearch);

                    if (sProgress != null) {
                        sProgress.setVisibility(View.VISIBLE);
                    }
                    final Button sButton = rootView.findViewById(R.id.btn_kos_search);

                    if (sButton != null) {
                        sButton.setVisibility(View.GONE);
                    }

                    if (isBicycleSelected) {
                        // onSuccess chooses one outcome in order: a server error, a found bicycle,
                        // or not found. The bicycle panel is shown and the car panel hidden before
                        // that choice, whichever outcome applies.
                        final BaseRequest.Callback bikeCb = new BaseRequest.Callback() {

                            @Override
                            public void onSuccess(BaseRequest request) {

                                if (sButton != null) {
                                    sButton.setVisibility(View.VISIBLE);
                                }

                                if (sProgress != null) {
                                    sProgress.setVisibility(View.GONE);
                                }

                                // The request's parsed result is cast to the bicycle response
                                // type. The error and search result parts are read from its
                                // status, and either may be null.
                                BikeSearchResponse bikeSearchResponse = (BikeSearchResponse) ((BikeSearchRequest) request).response.result;
                                ErrorInfo errorInfo = bikeSearchResponse.status.error;
                                SearchResultInfo searchResultInfo = bikeSearchResponse.status.searchResult;

                                LinearLayout llResultView = rootView.findViewById(R.id.cykeldb_result_view);
                                if (llResultView != null) {
                                    llResultView.setVisibility(View.VISIBLE);
                                }

                                LinearLayout llResultVehicle = rootView.findViewById(R.id.cykeldb_result_car);
                                if (llResultVehicle != null) {
                                    llResultVehicle.setVisibility(View.GONE);
                                }

                                LinearLayout llResultBicycle = rootView.findViewById(R.id.cykeldb_result_bicycle);
                                if (llResultBicycle != null) {
                                    llResultBicycle.setVisibility(View.VISIBLE);
                                }

                                // The triangle marker starts hidden, and only the found branch
                                // shows it again.
                                LinearLayout llResultTriangle = llResultBicycle.findViewById(R.id.bicycle_result_triangle);
                                if (llResultTriangle != null) {
                                    llResultTriangle.setVisibility(View.GONE);
                                }

                                TextView txtViewHeader = llResultBicycle.findViewById(R.id.cykeldb_result_bike_header);
                                TextView txtViewContent = llResultBicycle.findViewById(R.id.cykeldb_result_bike_content);
                                Button btnTipPolice = rootView.findViewById(R.id.btn_bicycle_tip_police);

                                // When a needed view is missing, or the fragment is no longer
                                // attached and getActivity() returns null, nothing is rendered
                                // beyond the visibility changes above.
                                if (llResultBicycle == null || btnTipPolice == null || getActivity() == null) {
                                } else if (errorInfo != null) {
                                    // The header shows the server's error description, and the tip
                                    // button stays hidden so no tip can follow an error.
                                    txtViewHeader.setText(errorInfo.description);
                                    btnTipPolice.setVisibility(View.GONE);
                                } else if (searchResultInfo != null && searchResultInfo.found) {

                                    // A found bicycle gets the highlighted border, the triangle, a
                                    // header made of the typed text plus the found phrase, HTML
                                    // content, and the tip button. The header reads the field at
                                    // response time, not the query that was sent.
                                    llResultView.setBackgroundResource(R.drawable.customborder_kos);
                                    llResultTriangle.setVisibility(View.VISIBLE);
                                    txtViewHeader.setText(((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).getText().toString() + " " +
                                            getActivity().getString(R.string.bicycle_found_header));
                                    txtViewContent.setText(Html.fromHtml(getActivity().getString(R.string.bicycle_found_txt)));
                                    btnTipPolice.setVisibility(View.VISIBLE);
                                } else {

                                    // Not found: plain border, header of typed text plus the
                                    // not-found phrase, and no tip button.
                                    llResultView.setBackgroundResource(R.drawable.customborder);
                                    txtViewHeader.setText(((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).getText().toString() + " " +
                                            Html.fromHtml(getActivity().getString(R.string.bicycle_not_found_header)));
                                    txtViewContent.setText(Html.fromHtml(getActivity().getString(R.string.bicycle_not_found_txt)));
                                    btnTipPolice.setVisibility(View.GONE);
                                }
                            }

                            // Restores the button first. The toast is skipped when getActivity() returns
                            // null.
                            @Override
                            public void onFailure(BaseRequest bikeRequest) {
                                if (sButton != null) {
                                    sButton.setVisibility(View.VISIBLE);
                                }

                                if (sProgress != null) {
                                    sProgress.setVisibility(View.GONE);
                                }

                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), bikeRequest.getErrorResId(), Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        // The request carries client info built from the activity, the raw
                        // unformatted query and the callback. It is queued on the queue
                        // RequestQueueProvider returns for a client from AppPrefs.
                        BikeSearchRequest searchRequest = new BikeSearchRequest(AppUtils.buildClientInfo(getActivity()), query, bikeCb);
                        RequestQueueProvider.getQueue(getActivity(), AppPrefs.createApiClient(getActivity())).enqueue(searchRequest);
                    } else if (carButton.isSelected()) {

                        // The car callback follows the same order: error, found, or not found. All
                        // rendering sits inside a try, so any exception, including a failed cast
                        // of the result, ends in a generic error toast and a hidden result view.
                        final BaseRequest.Callback carCb = new BaseRequest.Callback() {

                            @Override
                            public void onSuccess(BaseRequest request) {
                                if (sButton != null) {
                                    sButton.setVisibility(View.VISIBLE);
                                }

                                if (sProgress != null) {
                                    sProgress.setVisibility(View.GONE);
                                }
                                try {

                                    // Each car outcome below shows the car panel, hides the
                                    // bicycle panel and resets the triangle before deciding what
                                    // to render.
                                    CarSearchResponse searchResponse = (CarSearchResponse) ((CarSearchRequest) request).response.result;

                                    try {
                                        LinearLayout resultView = rootView.findViewById(R.id.cykeldb_result_view);
                                        if (resultView != null) {
                                            resultView.setVisibility(View.VISIBLE);
                                        }

                                        LinearLayout bicycleView = rootView.findViewById(R.id.cykeldb_result_bicycle);
                                        if (bicycleView != null) {
                                            bicycleView.setVisibility(View.GONE);
                                        }

                                        LinearLayout carView = rootView.findViewById(R.id.cykeldb_result_car);
                                        if (carView != null) {
                                            carView.setVisibility(View.VISIBLE);
                                        }

                                        LinearLayout llResultTriangle = carView.findViewById(R.id.vehicle_result_triangle);
                                        if (llResultTriangle != null) {
                                            llResultTriangle.setVisibility(View.GONE);
                                        }

                                        Button btnTipPolice = rootView.findViewById(R.id.btn_vehicle_tip_police);
                                        TextView txtViewPlate = carView.findViewById(R.id.vehicle_result_explaination_plate);
                                        TextView txtViewHeader = carView.findViewById(R.id.vehicle_result_explaination_header);
                                        TextView txtViewContent = carView.findViewById(R.id.vehicle_result_explaination_content);

                                        // Same guard as the bicycle callback: nothing is rendered
                                        // when a view is missing or the fragment is detached.
                                        if (carView == null || btnTipPolice == null || getActivity() == null) {
                                        } else if (searchResponse.error != null) {

                                            rootView.findViewById(R.id.vehicle_result_container).setVisibility(View.GONE);
                                            dk.dalvidex.util.AppUtils.showToast(rootView.getContext(), "Der skete en fejl: " + searchResponse.error.errorDescription);

                                            txtViewPlate.setVisibility(View.GONE);
                                            txtViewHeader.setVisibility(View.GONE);

                                            String errorCodeInfo = searchResponse.error.errorDescription;
                                            if (searchResponse.error.errorId == 2) {
                                                errorCodeInfo = getString(R.string.vehicle_search_error_id2);
                                            }
                                            txtViewContent.setVisibility(View.VISIBLE);
                                            txtViewContent.setText(errorCodeInfo);
                                            btnTipPolice.setVisibility(View.GONE);
                                        } else if (searchResponse.status != null && searchResponse.status.found) {

                                            // A found car shows every line, the details block and
                                            // the triangle. The plate line is the typed text
                                            // reformatted by formatSearchValue.
                                            resultView.setBackgroundResource(R.drawable.customborder_kos);
                                            rootView.findViewById(R.id.vehicle_result_container).setVisibility(View.VISIBLE);

                                            txtViewContent.setVisibility(View.VISIBLE);
                                            txtViewPlate.setVisibility(View.VISIBLE);
                                            txtViewHeader.setVisibility(View.VISIBLE);
                                            llResultTriangle.setVisibility(View.VISIBLE);

                                            txtViewPlate.setText(formatSearchValue(((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).getText().toString()));
                                            txtViewHeader.setText(getActivity().getString(R.string.vehicle_found_header));

                                            String foundDescriptionTxt = "";
                                            RadioGroup radioGroup = rootView.findViewById(R.id.cykeldb_radiobuttons);
                                            // The found text depends on the radio: the plate
                                            // choice gets the reg wording, and anything else,
                                            // including no choice, gets the frame wording.
                                            switch (radioGroup.getCheckedRadioButtonId()) {
                                                case R.id.cykeldb_radio_registration:
                                                    foundDescriptionTxt = getActivity().getString(R.string.vehicle_found_reg);
                                                    break;

                                                default:
                                                    foundDescriptionTxt = getActivity().getString(R.string.vehicle_found_frame);
                                                    break;
                                            }

                                            txtViewContent.setText(Html.fromHtml(foundDescriptionTxt));

                                            // Car info
                                            String fabrikat = searchResponse.status.make == null ? "" : searchResponse.status.make;
                                            String model = searchResponse.status.model == null ? "" : searchResponse.status.model;
                                            String aargang = searchResponse.status.year == null ? "" : searchResponse.status.year;
                                            String stelnummer = searchResponse.status.registrationNumber == null ? "" : searchResponse.status.registrationNumber;
                                            String regnummer = searchResponse.status.frameNumber == null ? "" : searchResponse.status.frameNumber;
                                            String farve = searchResponse.status.color == null ? "" : searchResponse.status.color;

                                            ((TextView) rootView.findViewById(R.id.vehicle_result_brand_content)).setText(fabrikat + " " + model);
                                            ((TextView) rootView.findViewById(R.id.vehicle_result_year_content)).setText(aargang);
                                            ((TextView) rootView.findViewById(R.id.vehicle_result_id_content)).setText(formatSearchValue(stelnummer));
                                            ((TextView) rootView.findViewById(R.id.vehicle_result_reg_content)).setText(regnummer);

                                            // Hide the color row when no color is present
                                            if (farve.length() == 0) {
                                                rootView.findViewById(R.id.vehicle_result_color_container).setVisibility(View.GONE);
                                            } else {
                                                rootView.findViewById(R.id.vehicle_result_color_container).setVisibility(View.VISIBLE);
                                                ((TextView) rootView.findViewById(R.id.vehicle_result_color_content)).setText(farve);
                                            }

                                            // Save car info for tipping police later
                                            StringBuilder sb = new StringBuilder();
                                            // Joined as key=value pairs with &. For example, make
                                            // "A", model "B" and every other field empty gives
                                            // "Fabrikat=A&Model=B&Årgang=&Registreringsnummer=null&Stelnummer=&Farve=".
                                            // Only the registration field turns empty into the
                                            // literal null.
                                            sb.append("Fabrikat=").append(fabrikat).append("&Model=").append(model).append("&Årgang=").append(aargang).append("&Registreringsnummer=").append(stelnummer.equals("") ? "null" : stelnummer).append("&Stelnummer=").append(regnummer).append("&Farve=").append(farve);
                                            vehicleInfo = sb.toString();

                                            btnTipPolice.setVisibility(View.VISIBLE);
                                        } else {
                                            // Not found: plain border, no details block or
                                            // content, only the formatted typed text and the
                                            // not-found header, and no tip button.
                                            resultView.setBackgroundResource(R.drawable.customborder);
                                            rootView.findViewById(R.id.vehicle_result_container).setVisibility(View.GONE);

                                            txtViewContent.setVisibility(View.GONE);
                                            txtViewPlate.setVisibility(View.VISIBLE);
                                            txtViewPlate.setText(formatSearchValue(((EditText) rootView.findViewById(R.id.cykeldb_search_edittext)).getText().toString()));
                                            txtViewHeader.setVisibility(View.VISIBLE);
                                            txtViewHeader.setText(Html.fromHtml(getActivity().getString(R.string.vehicle_not_found_header)));
                                            btnTipPolice.setVisibility(View.GONE);
                                        }
                                    } catch (Exception ee) {
                                        // Wrapping and rethrowing sends every rendering failure to
                                        // the outer catch, which owns the recovery.
                                        throw new Exception(ee);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The toast and the hidden result view leave no partly filled
                                    // panel on screen.
                                    dk.dalvidex.util.AppUtils.showToast(rootView.getContext(), getString(R.string.vehicle_search_error));

                                    LinearLayout resultView = rootView.findViewById(R.id.cykeldb_result_view);
                                    if (resultView != null) {
                                        resultView.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(BaseRequest carRequest) {
                                if (sButton != null) {
                                    sButton.setVisibility(View.VISIBLE);
                                }

                                if (sProgress != null) {
                                    sProgress.setVisibility(View.GONE);
                                }

                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), carRequest.getErrorResId(), Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        // Exactly one of plate and serial is set, following the same radio rule as
                        // validation. The other is sent as null, so with no radio checked the
                        // query is sent as a plate.
                        String plate = null;
                        String serial = null;

                        if (isRegistrationSelected(((RadioGroup) rootView.findViewById(R.id.cykeldb_radiobuttons)).getCheckedRadioButtonId())) {
                            plate = query;
                        } else {
                            serial = query;
                        }

                        CarSearchRequest searchRequest = new CarSearchRequest(AppUtils.buildClientInfo(getActivity()), plate, serial, carCb);
                        RequestQueueProvider.getQueue(getActivity(), AppPrefs.createApiClient(getActivity())).enqueue(searchRequest);
                    }
                }

            }
        });

        // Installs the library's touch handling on the scroll view that wraps the form, so touches
        // there can close the keyboard.
        AppUtils.setupHideKeyboardOnTouch(getActivity(), rootView.findViewById(R.id.fragment_bicycle_sv));

        return rootView;
    }
}
