/*
 * Hosts a TweetFragment under the news title with the district menu. onCreate sets menuResId
 * before the base class builds the menu, adds the fragment only on first creation, and styles the
 * title. The district item opens DistrictSelectionActivity; other items, including up, fall
 * through to BaseActivity's handling.
 */
package dk.dalvidex.borgerapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.fragments.TweetFragment;

public class TweetsHolderActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before BaseActivity's onCreateOptionsMenu inflates it.
        menuResId = R.menu.menu_district;
        setContentView(R.layout.contentframe_tweets);
        
        // After recreation the fragment manager restores the fragment, so a new one is only added
        // on the first creation.
        if (savedInstanceState == null) {
            TweetFragment tweetFragment = new TweetFragment();
            
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.contentframe_tweets, tweetFragment);
            ft.addToBackStack(null);
            ft.commit();
        }

        setStyledTitle(R.string.title_news_txt);
    }

	/**
	 * context must be an Activity because the forward slide is applied through a cast.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, TweetsHolderActivity.class);
		context.startActivity(intent);
		overrideSlideTransition((Activity)context);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_district: {
				// Returning true marks the item as handled, so the base class never sees it.
				DistrictSelectionActivity.start(this, false);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

}
