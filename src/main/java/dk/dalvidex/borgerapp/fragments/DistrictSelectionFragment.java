/*
 * Lets the user pick a numbered district either by tapping a map image or by tapping an entry in a
 * horizontal list, and keeps the map overlay, the result text, the list highlight and the stored
 * preference in step. Map taps are scaled back into a 640-unit square and matched against fixed
 * rectangles. Both map taps and list taps end in selectDistrict, which stores the number and
 * redraws through updateSelectedImage. Numbers 1 to 12 have map overlays, while 13 and 14 can only
 * be chosen through two buttons, which are active only when the ShowAllDistricts argument is set.
 * The decoded bitmaps belong to the fragment and are recycled in onDestroy.
 */
package dk.dalvidex.borgerapp.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.adapter.DistrictAdapter;
import dk.dalvidex.borgerapp.api.PathNode;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.BitmapUtils;
import dk.dalvidex.borgerapp.utils.DistrictLinearLayoutManager;
import dk.dalvidex.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment containing the page with a interactive map enabling you to choose police district
 */
public class DistrictSelectionFragment extends Fragment {

    private static final String CLASS_NAME = DistrictSelectionFragment.class.getName();

    private View rootView;
    /**
     * Ratio of on-screen pixels to the 640-unit map space; it is recomputed from the touched
     * view's own size on every press, before it is used for hit testing.
     */
    private float scale;

    /**
     * When true, the district is read from and written to the temporary preference slot
     * (getKredsTmp/setKredsTmp) instead of the permanent one.
     */
    private boolean tempChoice = false;

    /**
     * Keep track of if we need to show all districts
     */
    private boolean showAllDistricts = false;

    /**
     * Full map bitmap shown under the overlay; it is kept in a field so onDestroy can recycle it.
     */
    private Bitmap allBitmap;

    /**
     * Overlay for the chosen district 1 to 12; it is recycled before each new decode and again in
     * onDestroy.
     */
    private Bitmap selectedBitmap;

    /**
     * Context used when saving the chosen district
     **/
    private Context context;

    /**
     * Side of the square coordinate space that districtRects is expressed in, and the target size
     * passed when decoding both map bitmaps.
     */
    private final int baseSize = 640;
    private RecyclerView recyclerView;
    private DistrictLinearLayoutManager layoutManager;
    DistrictAdapter adapter;

    /**
     * Hit areas in 640-unit map coordinates; index k stands for district k + 1. The touch loop
     * takes the first rectangle that contains the point, so array order decides any overlap.
     * Rect.contains treats the right and bottom edges as outside, so two rectangles that end and
     * start at x 472 never both match.
     */
    final Rect[] districtRects = new Rect[]{
            new Rect(160, 26, 382, 233),
            new Rect(225, 239, 362, 384),
            new Rect(46, 137, 190, 351),
            new Rect(149, 329, 241, 465),
            new Rect(68, 451, 238, 576),
            new Rect(235, 432, 354, 571),
            new Rect(362, 466, 491, 604),
            new Rect(351, 390, 472, 448),
            new Rect(453, 330, 533, 397),
            new Rect(472, 397, 511, 438),
            new Rect(512, 397, 560, 438),
            new Rect(544, 537, 617, 601)
    };


    protected static void noop() {
    }

    /**
     * Maps a finger press on the full map to a district; only ACTION_DOWN is consumed, and every
     * other action returns false.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (v == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Scales by the view's smaller side to match the square 640-unit space; for
                    // example, a 960 x 1280 view gives 960 / 640 = 1.5.
                    final int viewsize = Math.min(v.getWidth(), v.getHeight());
                    scale = (float) viewsize / baseSize;

                    Log.d(CLASS_NAME, "Multipplier: " + scale + "(" + viewsize + ")");
                    Log.d(CLASS_NAME, "Position: " + event.getX() + "," + event.getY());
                    Log.d(CLASS_NAME, "Position-mult: " + (event.getX() / scale) + "," + (event.getY() / scale));

                    // Converts touch pixels back to map units: a press at (450, 150) with scale
                    // 1.5 becomes (300, 100), which lies in the first rectangle (160..382,
                    // 26..233) and selects district 1.
                    final int x = Math.round(event.getX() / scale);
                    final int y = Math.round(event.getY() / scale);

                    // find reference
                    int clickedDistrict = 0;
                    // A value of 0 means no rectangle was hit; chooseDistrict ignores it, but the
                    // press is still consumed below.
                    for (int k = 0; k < districtRects.length; k++) {
                        if (districtRects[k].contains(x, y)) {
                            clickedDistrict = k + 1;
                            break;
                        }
                    }

                    // select
                    chooseDistrict(clickedDistrict);

                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Selects the district on the map and marks it in the district list.
     */
    private void chooseDistrict(final int districtNo) {
        // Shared by map taps and the 13/14 buttons: it stores and draws the district, then moves
        // the list highlight to the zero-based position (district 14 becomes position 13) and
        // redraws the list so the new highlight appears.
        if (districtNo > 0) {
            selectDistrict(districtNo);
            adapter.selectedPosition = districtNo - 1;
            scrollToDistrict(adapter.selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    private void selectDistrict(final int districtNo) {

        // Enable both
        rootView.findViewById(R.id.buttonDistrict13).setEnabled(true);
        // Both buttons are re-enabled first so that updateSelectedImage can then disable only the
        // one just chosen; otherwise a button disabled by an earlier choice would stay disabled.
        rootView.findViewById(R.id.buttonDistrict14).setEnabled(true);

        // The choice is stored at once on every selection, so the menu save action only has to
        // leave the screen.
        if (tempChoice) {
            AppPrefs.setKredsTmp(context, districtNo);

        } else {
            AppPrefs.setKreds(context, districtNo);
        }

        updateSelectedImage(districtNo);
    }

    /**
     * Redraws the overlay, the 13/14 button state and the result text for districtNo. Numbers 1 to
     * 12 load darkImages[districtNo - 1] (district 3 uses index 2); any other number, including 0,
     * 13 and 14, leaves the overlay empty. The result text indexes the politikredse array by
     * districtNo itself, as long as it is within the array's bounds.
     */
    private void updateSelectedImage(final int districtNo) {
        final int[] darkImages = new int[]{
                R.drawable.dark_kreds_1, R.drawable.dark_kreds_2, R.drawable.dark_kreds_3, R.drawable.dark_kreds_4,
                R.drawable.dark_kreds_5, R.drawable.dark_kreds_6, R.drawable.dark_kreds_7, R.drawable.dark_kreds_8,
                R.drawable.dark_kreds_9, R.drawable.dark_kreds_10, R.drawable.dark_kreds_11, R.drawable.dark_kreds_12,
        };

        // recycle any previous images
        if (selectedBitmap != null) {
            // Recycling before decoding the next overlay releases the old overlay's pixel memory
            // first.
            selectedBitmap.recycle();
        }

        final ImageView imageView = rootView.findViewById(R.id.imageViewDistrictSelected);
        // Clearing the view also covers 13, 14 and out-of-range numbers, which decode no overlay.
        imageView.setImageBitmap(null);

        if (districtNo > 0 && districtNo < 13) {
            selectedBitmap = BitmapUtils.decodeSampledResource(getResources(),
                    darkImages[districtNo - 1], baseSize, baseSize, Bitmap.Config.ARGB_8888);
            imageView.setImageBitmap(selectedBitmap);
        }

        // Disable the button of the chosen district, since this is where we are now
        if (districtNo == 13) {
            rootView.findViewById(R.id.buttonDistrict13).setEnabled(false);

        } else if (districtNo == 14) {
            rootView.findViewById(R.id.buttonDistrict14).setEnabled(false);
        }

        // Update text
        if (districtNo >= 0 && districtNo < getResources().getStringArray(R.array.politikredse).length) {
            ((TextView) rootView.findViewById(R.id.result)).setText(getResources().getStringArray(R.array.politikredse)[districtNo]);
        }
    }

    /**
     * Scrolls the list, not the map, to a zero-based adapter position.
     */
    private void scrollToDistrict(int position) {
        layoutManager.scrollToPosition(position);
    }

    /**
     * Reads the mode flags, then sets up the map, the buttons and the district list, and attaches
     * the map touch listener last. An arguments bundle is required, since getBoolean is called on
     * it directly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.d(CLASS_NAME, "onCreateView DistrictSelectionFragment, " + savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, so the save action appears.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();

        // Both flags read as false when their keys are absent.
        this.tempChoice = bundle.getBoolean("ArgModeTempChoice");
        this.showAllDistricts = bundle.getBoolean("ArgModeShowAllDistricts");

        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_districtselection, container, false);

        int w, h, scaleSize;
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        Log.d(CLASS_NAME, "Metrics: " + metrics.widthPixels + "," + metrics.heightPixels);

        w = metrics.widthPixels;
        h = metrics.heightPixels;

        scaleSize = Math.min(w, h);

        scale = (float) scaleSize / baseSize;

        Log.d(CLASS_NAME, "Multiplier: " + scale + "(" + scaleSize + ")");

        // Context used when saving the chosen district
        this.context = getActivity();

        final ImageView imageView = rootView.findViewById(R.id.imageViewDistrictAll);
        allBitmap = BitmapUtils.decodeSampledResource(getResources(),
                R.drawable.dk_light_all, baseSize, baseSize, Bitmap.Config.ARGB_8888);
        imageView.setImageBitmap(allBitmap);

        // init district with current
        int initDistrict = tempChoice ? AppPrefs.getKredsTmp(getActivity()) : AppPrefs.getKreds(getActivity());

        // Shows the stored district before the list or buttons are wired, using the slot chosen by
        // tempChoice.
        updateSelectedImage(initDistrict);

        // Only in this mode can 13 and 14 be chosen, because the map rectangles stop at district
        // 12.
        if (showAllDistricts) {
            // when showing all place view buttons, so user can navigate between all police districts
            rootView.findViewById(R.id.buttonDistrict13).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDistrict(13);
                }
            });

            rootView.findViewById(R.id.buttonDistrict14).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDistrict(14);
                }
            });
        } else {
            // on display: hide "all" buttons, making their touchable area none existent
            rootView.findViewById(R.id.buttonDistrict13).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.buttonDistrict14).setVisibility(View.INVISIBLE);
        }

        // Begin setting up the horizontal strip
        recyclerView = rootView.findViewById(R.id.recyclerview);
        // Horizontal strip whose positions are zero-based, one less than the district number.
        layoutManager = new DistrictLinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Wraps the politikredse string array in a PathNode and passes that node's children to the
        // adapter.
        PathNode districtRoot = new PathNode(
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.politikredse)))
        );
        // Zero-based starting highlight from the stored one-based district; a stored 5 gives
        // position 4.
        final int selectedPosition = initDistrict -1;
        adapter = new DistrictAdapter(districtRoot.children, selectedPosition);
        // A list tap converts the entry's zero-based index back to a district number (index 6
        // gives district 7). It then stores the number and redraws the map through selectDistrict,
        // and scrolls the list to that entry.
        adapter.listener = new DistrictAdapter.DistrictClickListener() {

            @Override
            public void onSelected(Object obj) {
                final PathNode element = (PathNode) obj;
                Log.d(CLASS_NAME, "Click district: " + element.name);

                // Update the selection in the recycler view
                adapter.notifyDataSetChanged();

                noop();

                // Update the map
                int oneBased = element.index + 1;
                selectDistrict(oneBased);
                scrollToDistrict(oneBased - 1);
            }
        };

        // set the selection in the district list to the current
        scrollToDistrict(selectedPosition);
        adapter.notifyDataSetChanged();

        recyclerView.setAdapter(adapter);

        AppUtils.setPoliceBoldFont(rootView.getContext(), (TextView) rootView.findViewById(R.id.result));
        ((ImageView) rootView.findViewById(R.id.imageViewDistrictAll)).setOnTouchListener(touchListener);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_district_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The save item only navigates back, because selectDistrict has already stored each choice
     * when it was made.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item action clicks
        switch (item.getItemId()) {
            case R.id.action_district_save:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recycles both bitmaps and clears the fields, so they cannot be drawn or recycled again
     * through these references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (selectedBitmap != null) {
            selectedBitmap.recycle();
        }
        selectedBitmap = null;

        if (allBitmap != null) {
            allBitmap.recycle();
        }
        allBitmap = null;
    }

}
