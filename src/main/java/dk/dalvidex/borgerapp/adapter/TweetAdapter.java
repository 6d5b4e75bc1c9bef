/*
 * Builds the rows of a ListView from a NewsResponse, one row per tweet: a time stamp, the author's
 * name and picture, the text with hashtags in bold dark blue, and any attached images. Rows are
 * recycled through a TweetViewHolder kept in the row's tag, so getView resets every view it uses
 * on each call. Images are fetched by the shared ImageLoader through loadImage, which blanks the
 * target view and switches an optional spinner on and off. Tapping the date, author, text or
 * avatar calls the TweetListener's openTweet with that tweet's screen name and id, and tapping an
 * attached image calls openImage with its URL.
 */
package dk.dalvidex.borgerapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.api.NewsRequest.NewsResponse;
import dk.dalvidex.borgerapp.api.NewsRequest.NewsResponse.Tweet;
import dk.dalvidex.borgerapp.api.NewsRequest.NewsResponse.Tweet.Hashtag;
import dk.dalvidex.borgerapp.api.NewsRequest.NewsResponse.Tweet.TweetMedia;
import dk.dalvidex.borgerapp.fragments.TweetFragment.TweetListener;
import dk.dalvidex.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * This class populates the rows of the tweet list
 */
public final class TweetAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private NewsResponse tweetList;
    private TweetListener linkListener;
    ImageLoader imageLoader;
    /**
     * Reference moment taken once, in the constructor. Dates are compared against it, so "an
     * earlier day" means earlier than the day the adapter was built.
     */
    Calendar today;

    public TweetAdapter(Context context, NewsResponse tweets, ImageLoader loader, TweetListener listener) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tweetList = tweets;
        imageLoader = loader;
        this.linkListener = listener;

        today = Calendar.getInstance();
    }

    /**
     * Returns a copy of the text in which each hashtag has a bold span and a colour span.
     * lastIndexOf finds only the last occurrence of each tag. The span starts one character before
     * it to take in the preceding '#', unless the tag sits at index 0. Example: in "Trafik
     * #politi" the tag "politi" is found at 8, so both spans cover 7 to 14, which is "#politi".
     */
    private static SpannableStringBuilder highlightMatches(Context appContext,
                                                           ArrayList<Hashtag> hashtagsInTweet, String tweetText) {
        SpannableStringBuilder styledText = new SpannableStringBuilder(tweetText);

        for (Hashtag h : hashtagsInTweet) {
            //Styling of all hashtags
            int color = appContext.getResources().getColor(
                    R.color.dalvidex_darkblue);

            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            styledText.setSpan(boldStyle,
                    tweetText.lastIndexOf(h.tag) == 0 ? 0 : tweetText.lastIndexOf(h.tag) - 1,
                    tweetText.lastIndexOf(h.tag) + h.tag.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            styledText.setSpan(
                    fcs,
                    tweetText.lastIndexOf(h.tag) == 0 ? 0 : tweetText.lastIndexOf(h.tag) - 1,
                    tweetText.lastIndexOf(h.tag) + h.tag.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return styledText;
    }

    private void loadImage(ImageView imgHandle, final ProgressBar progressSpinner, String imgUrl) {
        imageLoader.displayImage(imgUrl, imgHandle, new SimpleImageLoadingListener() {
            @Override
            public final void onLoadingStarted(String imageUri, View view) {
                ImageView imgHandle = (ImageView) view;
                // Clears whatever a recycled ImageView still shows while the new image is loading.
                imgHandle.setImageResource(android.R.color.transparent);

                // The spinner is optional; the avatar is loaded with null, so these steps are
                // skipped for it.
                if (progressSpinner != null) {
                    progressSpinner.setVisibility(View.VISIBLE);
                }

                super.onLoadingStarted(imageUri, view);
            }

            @Override
            public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (progressSpinner != null) {
                    progressSpinner.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public final int getCount() {
        // A response with no tweet list counts as an empty list.
        if (tweetList.tweets != null) {
            return tweetList.tweets.size();
        } else
            return 0;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public final View getView(int position, View convertView,
                              ViewGroup parent) {
        TweetViewHolder holder;
        // A new row is inflated and its child views are looked up once; when a row is reused, the
        // holder comes back from the row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lv_tweets_content, null);

            holder = new TweetViewHolder();

            holder.imageContainer = convertView.findViewById(R.id.tweetImageContainer);

            holder.dateView = convertView
                    .findViewById(R.id.tvTweetDate);
            holder.authorImage = convertView
                    .findViewById(R.id.tvTweetAuthorImage);
            holder.authorView = convertView
                    .findViewById(R.id.tvTweetAuthor);
            holder.contentView = convertView
                    .findViewById(R.id.tvTweetContent);

            convertView.setTag(holder);
        } else
            holder = (TweetViewHolder) convertView.getTag();

        // Parses the created date with a pattern of date, a literal T, the time and a numeric zone
        // offset such as +0100.
        Calendar createdDate = AppUtils.parseDate(tweetList.tweets.get(position).createdDate,
                "yyyy-MM-dd'T'HH:mm:ssZ");
        Calendar localDate = Calendar.getInstance();
        localDate.setTime(createdDate.getTime());
        StringBuilder dateText = new StringBuilder();
        // Tweets from an earlier day of this year get a day/month prefix
        if (today.get(Calendar.YEAR) == createdDate.get(Calendar.YEAR)
                && createdDate.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) {
            dateText.append(localDate.get(Calendar.DAY_OF_MONTH));
            dateText.append("/");
            // Calendar months start at 0, so one is added. A tweet from 5 March viewed on a later
            // day of that year starts with "5/3 ". One from the same day or from another year
            // shows only the hour and minute, each passed through AppUtils.formatTwoDigits.
            dateText.append(localDate.get(Calendar.MONTH) + 1);
            dateText.append(" ");
        }
        holder.dateView.setText(dateText
                .append(AppUtils.formatTwoDigits(localDate.get(Calendar.HOUR_OF_DAY)))
                .append(":")
                .append(AppUtils.formatTwoDigits(localDate.get(Calendar.MINUTE)))
                .toString());

        // Each clickable view carries its tweet as a tag, and the listener made on this bind reads
        // the tag, so a recycled row opens the tweet it shows now.
        holder.dateView.setTag(tweetList.tweets.get(position));
        holder.dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkListener.openTweet(((Tweet) v.getTag()).screenName, String.valueOf(((Tweet) v.getTag()).tweetId));
            }
        });

        holder.authorView.setText(tweetList.tweets.get(position).screenName + "");
        holder.authorView.setTag(tweetList.tweets.get(position));
        holder.authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkListener.openTweet(((Tweet) v.getTag()).screenName, String.valueOf(((Tweet) v.getTag()).tweetId));
            }
        });

        SpannableStringBuilder tweetTextString = new SpannableStringBuilder();

        if (tweetList.tweets.get(position).hashtags != null) {
            // Html.fromHtml decodes the markup and entities. Its result is turned into a plain
            // string so hashtag positions are searched in the visible text, not in the raw HTML.
            String htmlParsedString = Html.fromHtml(tweetList.tweets.get(position).text).toString();

            tweetTextString = highlightMatches(convertView.getContext(), tweetList.tweets.get(position).hashtags, htmlParsedString);

        } else {
            // Without hashtags, the Spanned from Html.fromHtml is appended unchanged and keeps any
            // styling it produced.
            tweetTextString.append(Html.fromHtml(tweetList.tweets.get(position).text));
        }

        holder.contentView.setText(tweetTextString);
        holder.contentView.setTag(tweetList.tweets.get(position));
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkListener.openTweet(((Tweet) v.getTag()).screenName, String.valueOf(((Tweet) v.getTag()).tweetId));
            }
        });

        loadImage(holder.authorImage, null, tweetList.tweets.get(position).profileImageUrl);
        holder.authorImage.setTag(tweetList.tweets.get(position));
        holder.authorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkListener.openTweet(((Tweet) v.getTag()).screenName, String.valueOf(((Tweet) v.getTag()).tweetId));
            }
        });

        if (tweetList.tweets.get(position).mediaList != null) {
            if (holder.imageContainer != null) {
                // A recycled row still holds the previous tweet's image views, so the container is
                // emptied before the current media are added.
                holder.imageContainer.removeAllViews();
            }

            for (TweetMedia tMedia : tweetList.tweets.get(position).mediaList) {
                View imageView = inflater.inflate(
                        R.layout.lv_tweet_image_container, null);
                ProgressBar progressSpinner = imageView
                        .findViewById(R.id.tvTweetSpinner);
                // Stays hidden until loadImage's onLoadingStarted shows it, and is hidden again
                // when loading completes.
                progressSpinner.setVisibility(View.GONE);

                ImageView tweetImage = imageView
                        .findViewById(R.id.tvTweetImage);
                // The media URL is kept as the tag so the click handler can pass it to openImage.
                tweetImage.setTag(tMedia.url);

                tweetImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        linkListener.openImage(v.getTag().toString());
                    }
                });

                holder.imageContainer.addView(imageView);
                loadImage(tweetImage, progressSpinner, tMedia.url);
                imageView.setVisibility(View.VISIBLE);
            }
            holder.imageContainer.setVisibility(View.VISIBLE);
        } else {
            // Rows without media hide the container. Its child views are not removed here, only
            // hidden.
            holder.imageContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private final class TweetViewHolder {
        TextView dateView, authorView, contentView;
        ImageView authorImage;
        LinearLayout imageContainer;
    }
}
