/*
 * Sends the stored tip and then its optional photo, while a spinner that the user cannot cancel is
 * shown. onCreateDialog() loads the tip, blanks identity fields for anonymous tips and enqueues a
 * CreateTipRequest. If that request succeeds, the response has an image URL and image bytes are
 * stored, it also enqueues a Base64 ImageUploadRequest. Each outcome reaches handleResult() as
 * "success" or "networkerror". The field request holds whichever request is in flight so Back can
 * cancel it. The field finished decides in onDestroy() whether the activity re-enables its send
 * button or finishes.
 */
package dk.dalvidex.borgerapp.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import dk.dalvidex.network.Request;
import dk.dalvidex.network.RequestQueueProvider;
import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.activities.TipPoliceActivity;
import dk.dalvidex.borgerapp.api.BaseRequest;
import dk.dalvidex.borgerapp.api.CreateTipRequest;
import dk.dalvidex.borgerapp.api.ImageUploadRequest;
import dk.dalvidex.borgerapp.api.Tip;
import dk.dalvidex.borgerapp.api.TipStorage;
import dk.dalvidex.borgerapp.network.NetworkChecker;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.borgerapp.utils.FileUtils;

import java.io.File;

/**
 * Dialog fragment that show a progress dialog while submitting the tip.
 * When that's complete show a success dialog and clear the app data, or show an error toast on failure.
 *
 */
@SuppressLint("ValidFragment")
public class TipPoliceSendDialog extends DialogFragment {

	final static String TAG = TipPoliceSendDialog.class.getName();
    /**
     * Read in onDestroy(). True re-enables the send button, and false finishes TipPoliceActivity. It stays
     * false until a result or Back sets it.
     */
    boolean finished = false;
    /**
     * Set in onCreateDialog() and read only by handleResult() to pick the success text.
     */
    private boolean isBicycle = false;
private boolean isVehicle = false;
    /**
     * The request currently queued: first the tip, then the image upload. Each callback sets it
     * back to null.
     */
    Request request = null;

    public TipPoliceSendDialog() {
    }

    /**
     * Built in onCreateDialog() and returned as this fragment's dialog. Every result path
     * dismisses it, so handleResult() depends on onCreateDialog() having run first.
     */
    public ProgressDialog progressDialog;

    /**
     * Acts only on "success" or "networkerror". Any other string does nothing.
     */
    public final void handleResult(String result) {
        if (result.equals("success")) {
            Spanned message;
            // Vehicle text wins over bicycle text. Both flags are set in onCreateDialog() from the tip type.
            if (isVehicle) {
                message = Html.fromHtml(getActivity().getString(R.string.tippolice_done_vehicle_info_txt));
            } else if (isBicycle) {
                message = Html.fromHtml(getActivity().getString(R.string.tippolice_done_bicycle_info_txt));
            } else {
                message = Html.fromHtml(getActivity().getString(R.string.tippolice_done_info_txt));
            }

            // Closes the result dialog and then the progress dialog. Dismissing the fragment's own
            // dialog removes the fragment, which leads to onDestroy().
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            progressDialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.tippolice_confirm_whathappensnow_info_title);
            builder.setMessage(message);
            // Only the OK button closes this dialog.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.general_ok_button, listener);
            builder.show();
            // Kept false after success so that onDestroy() finishes the activity instead of returning to
            // the confirm page.
            finished = false;

            // Deletes every entry in the app's data directory, the parent of the cache directory,
            // except "lib" and "shared_prefs", then does the same under the external cache
            // directory's parent. For example, cache, files, databases, lib and shared_prefs leave
            // lib and shared_prefs behind. The work runs on a new thread so the deletion does not
            // block the UI.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Context context = getActivity();
                    try {
                        File cacheDir = context.getCacheDir();
                        File appDir = new File(cacheDir.getParent());
                        if (appDir.exists()) {
                            String[] children = appDir.list();
                            for (String s : children) {
                                if (!s.equals("lib") &&
                                        !s.equals("shared_prefs")) {
                                    FileUtils.deleteRecursively(new File(appDir, s));
                                }
                            }
                        }
                    } catch (NullPointerException npe) {
                    }
                    // This block is separate, so an exception in the internal pass still lets this
                    // pass run. getExternalCacheDir() returns null when external storage is
                    // unavailable, which the catch turns into a skipped pass.
                    try {
                        File cacheDir = context.getExternalCacheDir();
                        File appDir = new File(cacheDir.getParent());
                        if (appDir.exists()) {
                            String[] children = appDir.list();
                            for (String s : children) {
                                if (!s.equals("lib") &&
                                        !s.equals("shared_prefs")) {
                                    FileUtils.deleteRecursively(new File(appDir, s));
                                }
                            }
                        }
                    } catch (NullPointerException npe) {
                    }
                }
            };
            new Thread(task).start();
        } else if (result.equals("networkerror")) {

            // Tells an offline device apart from a server failure so that each gets its own toast.
            // Both set finished to true, so onDestroy() re-enables the send button for another try
            // instead of closing the activity.
            try {
                NetworkChecker networkChecker = new NetworkChecker(getActivity());
                boolean online = networkChecker.isOnline();
                if (!online) {
                    Toast.makeText(getActivity(), R.string.geneal_error_network_tip_txt, Toast.LENGTH_LONG).show();
                    finished = true;
                    progressDialog.dismiss();
                } else {
                    finished = true;
                    Toast.makeText(getActivity(), R.string.general_error_server_txt, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            } catch (NullPointerException npe) {
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        TipStorage tipStorage = new TipStorage(getActivity());
        final Tip tip = tipStorage.loadTip();
        // "03" sets the vehicle flag and "02" the bicycle flag, and any other type sets neither.
        // tipType must not be null.
        if (tip.tipType.equals("03")) {
        	isVehicle = true;
        } else if (tip.tipType.equals("02")) {
            isBicycle = true;
        }

        // mark name, email, phone and position as empty, if the tip should be anonymous
        if (tip.anonymous) {
			// Clears these fields on the loaded copy before it is sent. The coordinates object
			// must exist, since its location is written to.
			tip.name = "";
			tip.email = "";
			tip.phone = "";
			tip.coordinates.location.latitude = 0.0f;
			tip.coordinates.location.longitude = 0.0f;
        }

        CreateTipRequest tipRequest = new CreateTipRequest(AppUtils.buildClientInfo(getActivity()), tip, new BaseRequest.Callback() {
            @Override
            public void onSuccess(BaseRequest t) {
            	request = null;
                CreateTipRequest createTipRequest = (CreateTipRequest) t;
                CreateTipRequest.CreateTipResponse response = (CreateTipRequest.CreateTipResponse) createTipRequest.response.result;
                String imgUploadUrl = response.billedUrl;
                // The photo is uploaded only when the server returned an upload URL and an image
                // is stored. Otherwise the created tip alone counts as success.
                if (imgUploadUrl != null && new TipStorage(getActivity()).loadImageBytes() != null) {
                    // Send the image data.
                    // Do that by creating a new ImageUploadRequest.
                    byte[] image = new TipStorage(getActivity()).loadImageBytes();
                    // NO_WRAP produces one line with no line breaks.
                    String base64Img = Base64.encodeToString(image, Base64.NO_WRAP);
                    if (base64Img == null) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.tippolice_error_photo_load_txt), Toast.LENGTH_LONG).show();
                        // The tip itself was already created, so this path re-enables sending
                        // through finished without calling handleResult().
                        finished = true;
                        progressDialog.dismiss();
                        return;
                    }
                    ImageUploadRequest imageUploadRequest = new ImageUploadRequest(imgUploadUrl, AppUtils.buildClientInfo(getActivity()), base64Img, new BaseRequest.Callback() {
                        @Override
                        public void onSuccess(BaseRequest t) {
                        	request = null;
                            ImageUploadRequest imageUploadRequest = (ImageUploadRequest) t;
                            ImageUploadRequest.ImageUploadResponse imageUploadResponse = (ImageUploadRequest.ImageUploadResponse) imageUploadRequest.response.result;
                            // A response whose result flag is false is handled as a network error.
                            if (imageUploadResponse.result) {
                                handleResult("success");
                            } else {
                                handleResult("networkerror");
                            }
                        }

                        @Override
                        public void onFailure(BaseRequest t) {
                            request = null;
                            handleResult("networkerror");
                        }
                    });
                    // Stored before enqueueing so that pressing Back from now on cancels the
                    // upload rather than the finished tip request.
                    request = imageUploadRequest;
                    RequestQueueProvider.getQueue(getActivity(), AppPrefs.createApiClient(getActivity())).enqueue(imageUploadRequest);
                } else {
                    handleResult("success");
                }
            }

            @Override
            public void onFailure(BaseRequest t) {
                request = null;
                handleResult("networkerror");
                }
        });
        // Stored before enqueueing so the Back handler has a request to cancel.
        this.request = tipRequest;
        RequestQueueProvider.getQueue(getActivity(), AppPrefs.createApiClient(getActivity())).enqueue(tipRequest);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.tippolice_dialog_send);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
        // Consumes every key by returning true. Because the dialog cannot be cancelled, this is
        // the only way Back takes effect: it marks finished, cancels the current request and
        // dismisses the spinner.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finished = true;
                    RequestQueueProvider.getQueue(getActivity(), AppPrefs.createApiClient(getActivity())).cancel(request);
                    progressDialog.dismiss();
                }
                return true;
            }
        });
        return progressDialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
    }
    
    @Override
    public final void onPause() {
        super.onPause();
    }
    @Override	
	public final void onDestroy() { 
		super.onDestroy();
		// The host activity must be a TipPoliceActivity for this cast.
		TipPoliceActivity tipActivity = (TipPoliceActivity) this.getActivity();
		if(finished){
			View sendTipButton = tipActivity.findViewById(R.id.btn_tippolice_send);
			sendTipButton.setEnabled(true); // Re-enable button
		}else{
			tipActivity.finish();
		}
	 }


}
