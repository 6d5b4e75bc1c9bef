/*
 * Activity that shows one image full screen from a URL passed as an intent extra and closes when
 * the image is tapped. start() launches it with a fade transition. onCreate() sizes the ImageView
 * to the display, loads the image with the shared ImageLoader, and clears the view to transparent
 * while loading. The extra key written by start() must match the one read in onCreate().
 */
package dk.dalvidex.borgerapp.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dk.dalvidex.borgerapp.R;

/**
 * Displays a photo with tweet.
 *
 */
public class TweetImageDialog extends Activity {
    private ImageView imageView;
    private ImageLoader imageLoader;

    public TweetImageDialog() {
    }

    /**
     * context is cast to Activity to set the transition, so it must be an Activity.
     */
    public static void start(Context context, String tweetUrl) {
        Intent intent = new Intent(context, TweetImageDialog.class);
        intent.putExtra("dk.dalvidex.borgerapp.dialogs.tweeturl", tweetUrl);
        context.startActivity(intent);
        // Fade between the calling activity and the image.
        ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tweet_image);
        imageLoader = ImageLoader.getInstance();
        // getExtras() is non-null only when the intent carries extras, as it does when launched
        // through start().
        String tweetUrl = getIntent().getExtras().getString("dk.dalvidex.borgerapp.dialogs.tweeturl");

        imageView = findViewById(R.id.dialog_tweet_img);
        imageView.setClickable(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Gives the view the full display size in pixels, for example 1080 by 1920 on such a
        // screen. The LinearLayout parameters match the layout's parent type.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });
        // ImageLoader's singleton must be initialised with a configuration before displayImage()
        // is called.
        imageLoader.displayImage(tweetUrl, imageView, new SimpleImageLoadingListener() {

                @Override
                public final void onLoadingStarted(String url, View view) {
                    ((ImageView) view).setImageResource(android.R.color.transparent);
                    super.onLoadingStarted(url, view);
                }

                @Override
                public final void onLoadingComplete(String url, View view, Bitmap loadedImage) {
                }

            }
        );
    }



}
