/*
 * Builds the start screen: it inflates the layout, hides the 112 container once EulaChecker
 * reports the EULA as accepted, fixes the server to the production URL, sizes four grid buttons,
 * and wires the disclaimer, the 114 call row and an offline warning. All of this setup runs in
 * onCreateView each time the view is created. onResume only checks the static
 * NetworkChecker.forceUpdate flag and shows ForceUpdateDialog while it is set.
 */
package dk.dalvidex.borgerapp.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.dialogs.EulaChecker;
import dk.dalvidex.borgerapp.dialogs.ForceUpdateDialog;
import dk.dalvidex.borgerapp.network.NetworkChecker;
import dk.dalvidex.design.CustomButton;

/**
 * A fragment representing the button menu on start. Contains a large photo with 4 buttons
 */
public final class StartPageFragment extends Fragment {

    /**
     * Base URL of the server.
     */
    public String apiUrl;

    /**
     * Name of the server environment.
     */
    public String environment;

    /**
     * Keep track on the parent view
     */
    private View rootView;

    /**
     * Keep track of the banner
     */
    private ImageView banner;

    /**
     * Keep track on the disclaimer button
     */
    private Button disclaimerButton;

    /**
     * Keep track of the server toggle
     */
    private ImageView serverToggle;


    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_startside, container, false);

        // Bring the banner at the top to the front
        ImageView bannerImage = rootView.findViewById(R.id.startpage_banner);
        // Any exception from bringToFront is swallowed, so banner ordering cannot stop the rest of
        // the screen from being built.
        try {
            bannerImage.bringToFront();
        } catch (Exception ignored)  {
            //fail safe does nothing
        }

        // hide the 112 container when the EULA check says so
        if (new EulaChecker(getActivity()).isEulaAccepted()) {
            // INVISIBLE keeps the container's space in the layout, so the rest of the screen does
            // not shift.
            rootView.findViewById(R.id.startpage_112_container).setVisibility(View.INVISIBLE);
        }

        // Built from the application context; it is used below only for the isOnline check.
        NetworkChecker networkChecker = new NetworkChecker(getActivity().getApplicationContext());

        // Use the PROD server
        apiUrl = getString(R.string.api_url_base_prod);
        // Set to the PROD URL and name again on every view creation.
        environment = "PROD";

        // Size of the buttons is a third of the smallest screen dimension
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int minimum = Math.min(width, height);
        // For example, a 1080 x 1920 screen gives a minimum of 1080 and 360 px buttons; the int
        // cast drops any fraction.
        int buttonSize = (int) (minimum / 3f);


        CustomButton btn = rootView.findViewById(R.id.btn_frontpage_tippolice);
        // The cast requires each button's parent to be a support GridLayout; setLayoutParams is
        // called so the changed size actually triggers a new layout.
        GridLayout.LayoutParams buttonParams = (GridLayout.LayoutParams) btn.getLayoutParams();
        buttonParams.width = buttonSize;
        buttonParams.height = buttonSize;
        btn.setLayoutParams(buttonParams);

        btn = rootView.findViewById(R.id.btn_frontpage_bicycle);
        buttonParams = (GridLayout.LayoutParams) btn.getLayoutParams();
        buttonParams.width = buttonSize;
        buttonParams.height = buttonSize;
        btn.setLayoutParams(buttonParams);

        btn = rootView.findViewById(R.id.btn_frontpage_policestations);
        buttonParams = (GridLayout.LayoutParams) btn.getLayoutParams();
        buttonParams.width = buttonSize;
        buttonParams.height = buttonSize;
        btn.setLayoutParams(buttonParams);

        btn = rootView.findViewById(R.id.btn_frontpage_dr);
        buttonParams = (GridLayout.LayoutParams) btn.getLayoutParams();
        buttonParams.width = buttonSize;
        buttonParams.height = buttonSize;
        btn.setLayoutParams(buttonParams);

        this.serverToggle = rootView.findViewById(R.id.frontpage_iv_toggle_server);

        banner = rootView.findViewById(R.id.startpage_banner);

        disclaimerButton = rootView.findViewById(R.id.btn_frontpage_disclaimer);
        disclaimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is empty; the checker supplies the activity used below and is the
                // state handed to DisclaimerOkListener.
                EulaChecker eulaChecker = new EulaChecker(getActivity(), new MainActivity.Callback() {
                    @Override
                    public void onAction() {

                    }
                });

                // Show the disclaimer with clickable links
                String title = eulaChecker.activity.getString(R.string.title_disclaimer_txt);
                // The disclaimer string holds HTML markup, which Html.fromHtml turns into styled
                // spans.
                Spanned message = Html.fromHtml(eulaChecker.activity.getString(R.string.app_disclaimer_txt));
                AlertDialog dialog = new AlertDialog.Builder(eulaChecker.activity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new EulaChecker.DisclaimerOkListener(eulaChecker))
                        .create();
                // The message view is looked up only after show(), since an AlertDialog builds its
                // content views when it is shown; LinkMovementMethod then makes the link spans
                // respond to taps.
                dialog.show();
                Linkify.addLinks((TextView) dialog.findViewById(android.R.id.message), Linkify.ALL);
                ((TextView) dialog.findViewById(android.R.id.message))
                        .setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        // Keep track of network connection
        if (!networkChecker.isOnline()) {
            // The OK button has no action of its own, so tapping it only closes the dialog.
            DialogInterface.OnClickListener noop = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                }
            };
            // Connectivity is checked once per view creation; going offline later triggers nothing
            // here.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.general_error_network_txt);
            builder.setMessage(getString(R.string.general_error_network_info_txt));
            builder.setPositiveButton(R.string.general_ok_button, noop);
            builder.show();
        }

        ((LinearLayout) rootView.findViewById(R.id.btn_frontpage_call_114))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with 114 filled in and leaves placing the
                        // call to the user, so no call permission is needed.
                        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:114"));
                        startActivity(intent);
                    }
                });

        new EulaChecker(getActivity()).getPackageInfo();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on every resume, so the force-update dialog appears again each time the screen returns
     * while the static flag stays set.
     */
    @Override
    public void onResume() {
        super.onResume();

        // if district is already loaded. show force update.
        if (NetworkChecker.forceUpdate) {
            new ForceUpdateDialog(getActivity()).showForceUpdateDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
