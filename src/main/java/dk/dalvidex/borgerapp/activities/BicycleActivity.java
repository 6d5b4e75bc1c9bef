package dk.dalvidex.borgerapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.fragments.BicycleSearchFragment;

/**
 * Hosts one BicycleSearchFragment in the contentframe_bicycle container.
 */
public class BicycleActivity extends BaseActivity {

    private Fragment mContentFragment;

    /**
     * The context must be an Activity, or the cast below throws.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, BicycleActivity.class));
        overrideSlideTransition((Activity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contentframe_bicycle);

        // After recreation the fragment manager restores the fragment, so a new one is only added
        // on the first creation.
        if (savedInstanceState == null) {
            // Create a new Fragment to be placed in the activity layout
            mContentFragment = new BicycleSearchFragment();

            // The transaction goes on the back stack, so the first back press pops the fragment
            // instead of finishing the activity.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.contentframe_bicycle, mContentFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        setStyledTitle(R.string.title_bicycle_txt);
    }
}
