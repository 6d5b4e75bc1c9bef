/*
 * Shows a district's news items in a list, read from a JSON cache file that a background
 * NewsRequest fills. onResume clears the list and calls fetchNews, except when the user is coming
 * back from the image dialog or from a tweet opened elsewhere. fetchNews shows the cached file at
 * once if it is under an hour old, then always enqueues a request whose success callback reloads
 * the list from the refreshed file. The swipe gesture and the reload button both go through
 * fetchNews again, and onStop cancels any request still held in pendingRequest.
 */
package dk.dalvidex.borgerapp.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.activities.DistrictSelectionActivity;
import dk.dalvidex.borgerapp.adapter.TweetAdapter;
import dk.dalvidex.borgerapp.api.BaseRequest;
import dk.dalvidex.borgerapp.api.NewsRequest;
import dk.dalvidex.borgerapp.dialogs.TweetImageDialog;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.network.Request;
import dk.dalvidex.network.RequestQueueProvider;
import dk.dalvidex.util.FileObjectLoader;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class TweetFragment extends Fragment {

    private static final String LOG_TAG = TweetFragment.class.getName();

    /**
     * Set by the adapter's listener just before leaving the screen; onResume reads both to decide
     * whether to reload, then clears them.
     */
    private boolean imageDialogShown = false;
    private boolean tweetOpened = false;

    private ImageLoader imageLoader;
    private TextView selectedDistrictText;
    private ListView tweetList;
    private ProgressBar progressBar;
    private Button reloadButton;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Implemented inside loadFromCache and handed to TweetAdapter, which calls it when an image or
     * a tweet is chosen.
     */
    public interface TweetListener {
        void openImage(String url);

        void openTweet(String userName, String statusId);
    }

    /**
     * The news request in flight, or null; onStop cancels it through the same queue it was
     * enqueued on.
     */
    private Request pendingRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TweetFragment.class.getSimpleName(), "onCreateView TweetFragment, " + savedInstanceState);

        // Images are cached on disk and in memory, scaled exactly to their view, rotated by their
        // EXIF data and decoded as RGB_565, which takes two bytes per pixel instead of four.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true);

        DisplayImageOptions opts = optionsBuilder.build();

        //memory cache
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getActivity());
        // WeakMemoryCache holds bitmaps through weak references, so the garbage collector may drop
        // them under memory pressure and they are then loaded again.
        ImageLoaderConfiguration config = configBuilder
                .defaultDisplayImageOptions(opts)
                .memoryCache(new WeakMemoryCache())
                .build();

        //init
        imageLoader = ImageLoader.getInstance();
        // ImageLoader.getInstance() is a process-wide singleton, so this configuration is shared
        // with every other user of it, and init runs again each time the view is created.
        imageLoader.init(config);

        //add views
        View v = inflater.inflate(R.layout.fragment_tweets, container, false);

        progressBar = v.findViewById(R.id.dr_area_progressbar);
        swipeRefresh = v.findViewById(R.id.swipe_refresh_layout);

        reloadButton = v.findViewById(R.id.dr_area_reload_btn);
        // Hidden until a failed request or a failed cache load shows it.
        reloadButton.setVisibility(View.GONE);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                reloadButton.setVisibility(View.GONE);
                // The spinner stays on until one of the fetch callbacks turns it off.
                swipeRefresh.setRefreshing(true);
                fetchNews();

            }
        });

        selectedDistrictText = v.findViewById(R.id.dr_area_selected);

        dk.dalvidex.util.AppUtils.setPoliceBoldFont(v.getContext(), selectedDistrictText);
        selectedDistrictText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tapping the district title scrolls the list back to the first item.
                tweetList.smoothScrollToPosition(0);

            }
        });

        tweetList = v.findViewById(R.id.dr_area_reportlist);

        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here rather than in onCreateView's body; swipeRefresh is already assigned by the
        // time this runs.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                fetchNews();
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (pendingRequest != null) {

            // Cancelling on stop stops the queue from delivering a result to a fragment that is no
            // longer visible.
            RequestQueueProvider.getQueue(getActivity(), AppPrefs.createApiClient(getActivity())).cancel(pendingRequest);

        }
        pendingRequest = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the image dialog or an opened tweet keeps the current list
        if (!tweetOpened && !imageDialogShown) {

            // Clearing the adapter and the title keeps the previous district's items off screen
            // while the new fetch runs; loadFromCache fills both again.
            tweetList.setAdapter(null);
            selectedDistrictText.setText("");
            fetchNews();

        }

        // Reset on every resume, so a later return from some other screen reloads the list as
        // usual.
        imageDialogShown = false;
        tweetOpened = false;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Start fetching news in backend
     * <p/>
     * Response is saved to the cache file: {@link #cacheFile()}
     *
     * @see #loadFromCache()
     */
    private void fetchNews() {

        int kreds = getDistrictNumber();
        // A stored district of -1 sends the user to DistrictSelectionActivity, and nothing is
        // fetched.
        if (kreds == -1) {
            DistrictSelectionActivity.start(getActivity(), false);
            return;
        }

        boolean cacheExists = false;
        Log.d(LOG_TAG, "Check cache: " + cacheFile().getAbsolutePath());
        Log.d(LOG_TAG, "Check cache: " + cacheFile().lastModified());
        // File.lastModified() returns 0 for a file that does not exist, so only an existing file
        // is checked for age.
        if (cacheFile().lastModified() != 0) {

            Date lastUpdatedDate = new Date();
            long diff = lastUpdatedDate.getTime() - cacheFile().lastModified();

            // Example: a file written 30 minutes ago gives diff 1,800,000 ms, which is within
            // 3,600,000 and is shown at once; a file two hours old is deleted instead.
            if (diff <= 60 * 60 * 1000) { // 1 hour
                cacheExists = true;
                Date newDate = new Date(diff);

                Log.d(LOG_TAG, "File is not old! " + newDate);

            } else {
                cacheExists = false;
                Date newDate = new Date(diff);
                Log.d(LOG_TAG, "File is old! " + newDate);
                FileUtils.deleteQuietly(cacheFile());
            }

        }
        // A fresh cache is shown immediately, but the network request below is still sent, and its
        // success replaces the list.
        if (cacheExists) {
            loadFromCache();
        }
        BaseRequest.Callback fetchCallback = new BaseRequest.Callback() {

            @Override
            public void onSuccess(BaseRequest request) {

                // The request has written the cache file by now, so reloading from it shows the
                // new items.
                pendingRequest = null;
                loadFromCache();
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

            }

            @Override
            public void onFailure(BaseRequest request) {

                pendingRequest = null;
                // getActivity() returns null once the fragment is detached, so the toast is
                // skipped then.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), request.getErrorResId(), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                reloadButton.setVisibility(View.VISIBLE);

            }

        };

        // Formatting as two digits and parsing back gives the same number for non-negative
        // districts, for example 7 becomes "07" and then 7.
        Request request = new NewsRequest(AppUtils.buildClientInfo(getActivity()),
                Long.parseLong(String.format("%02d", kreds)),
                cacheFile().getAbsolutePath(),
                fetchCallback);

        // Kept so onStop() can cancel it. Both callbacks clear it once they run.
        pendingRequest = request;
        RequestQueueProvider.getQueue(getActivity(), AppPrefs.createApiClient(getActivity())).enqueue(request);

    }

    /**
     * One cache file per district in the app's cache directory, for example district 3 maps to
     * news_03.json; it needs the fragment to be attached.
     */
    private File cacheFile() {

        return new File(getActivity().getCacheDir(), String.format(Locale.getDefault(), "news_%02d.json", getDistrictNumber()));

    }

    /**
     * @return Kreds selected by user or 1 as fallback
     */
    private int getDistrictNumber() {

        // A stored value of 0 falls back to district 1; every other value is returned unchanged,
        // including -1.
        int kreds = AppPrefs.getKreds(getActivity());
        if (kreds == 0) kreds = 1;

        return kreds;

    }

    public void loadFromCache() {

        try {

            Log.d(LOG_TAG, "Load tweets for district: " + getDistrictNumber());
            int id = 0;

            try {
                id = getDistrictNumber();
            } catch (NumberFormatException e) {
                // no need to handle, id is default to 0
            }

            // The id indexes R.array.politikredse, so anything outside 0 to 14 is shown as the
            // entry at index 1.
            if (id < 0 || id >= 15) {
                id = 1;
            }

            selectedDistrictText.setText(getActivity().getResources().getStringArray(R.array.politikredse)[id]);

            FileObjectLoader loader = new FileObjectLoader();
            // Load the tweets from file
            NewsRequest.NewsResponse parsedResponse = (NewsRequest.NewsResponse) loader.loadObject(cacheFile().getAbsolutePath(), NewsRequest.NewsResponse.class);

            // A null result from the loader counts as a failed load, like a thrown exception.
            if (parsedResponse != null) {

                final TweetAdapter adapter = new TweetAdapter(getActivity(), parsedResponse, imageLoader, new TweetListener() {

                    @Override
                    public void openImage(String url) {
                        // Set before leaving, so the next onResume() keeps the current list.
                        imageDialogShown = true;
                        TweetImageDialog.start(getActivity(), url);
                    }

                    @Override
                    public void openTweet(String userName, String statusId) {
                        tweetOpened = true;
                        // Builds the public status URL from user name and status id and opens it
                        // in whatever app handles ACTION_VIEW.
                        String url = String.format("https://twitter.com/%s/status/%s", userName, statusId);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        TweetFragment.this.startActivity(intent);
                    }
                });
                tweetList.setAdapter(adapter);
                reloadButton.setVisibility(View.GONE);

            } else {
                showError();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Json file parsing fail: " + e);
            showError();
        }

    }

    private void showError() {

        // The catch covers getActivity() being null once the fragment is detached, in which case
        // nothing is shown.
        try {
            dk.dalvidex.util.AppUtils.showToast(getActivity(), getActivity().getString(R.string.news_error));
            reloadButton.setVisibility(View.VISIBLE);
            selectedDistrictText.setText("");
        } catch (NullPointerException npe) { // something is null
        }
    }
}
