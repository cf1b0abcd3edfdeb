/*
 * Subscribes each screen to EventBus between onStart and onStop and reacts to chip events. Status,
 * completion, interruption and errors close the shared progress dialog, and calibration progress
 * updates it. showProgressDialog and hideProgressDialog post their work to the UI thread, so
 * Bluetooth and network callbacks can call them from any thread. Because the dialog is static, one
 * screen may close a dialog that another screen opened. The toolbar's chip status text is set
 * through ToolbarHelper.
 */
package ru.peldenia.tunit.ui.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ru.peldenia.tunit.R;
import ru.peldenia.tunit.bluetooth.events.EventBluetoothStatusReceived;
import ru.peldenia.tunit.bluetooth.events.calibrating.EventBluetoothCalibratingCompleted;
import ru.peldenia.tunit.bluetooth.events.calibrating.EventBluetoothCalibratingInterrupted;
import ru.peldenia.tunit.bluetooth.events.calibrating.EventBluetoothCalibratingProgress;
import ru.peldenia.tunit.bluetooth.events.errors.EventBluetoothError;
import ru.peldenia.tunit.utils.ToolbarHelper;

/**
 * Base of the screens: receives the chip's events while it is shown, and owns the shared progress
 * dialog.
 */
public class BaseFragment extends Fragment {

    // The home buttons flip in once per run.
    private static boolean showAnim = true;

    /**
     * Static, so one progress dialog is shared by every screen, and any screen can close it.
     */
    private static Dialog progressDialog;
    /**
     * Time the last text message was shown, or 0 while none is pending; the delayed close checks
     * it, so a newer message or a numeric update cancels an older timeout.
     */
    private long lastProgressShowed = 0;

    @Override
    public void onStart() {
        super.onStart();
        // Checked first because registering a subscriber that is already registered makes EventBus
        // throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // From here until the next onStart, events are not delivered to this screen.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public boolean isShowAnim() {
        return showAnim;
    }

    /**
     * Static, so once any screen turns it off, every later screen also sees false until the
     * process restarts.
     */
    public void disableAnim() {
        showAnim = false;
    }

    public void hideProgressDialog() {
        // The dialog is checked again on the UI thread, because another posted task may close or
        // replace it before this one runs.
        if (progressDialog != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Numeric text sets the bar and the calibrating text; other text is shown as is and closes
     * the dialog after 30 s; null or empty text leaves a bare spinner.
     */
    public void showProgressDialog(final String progress) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared so that a pending 30-second close from an earlier text message does
                    // nothing; the catch below sets it again for new text.
                    lastProgressShowed = 0;
                    // A dialog still on screen is reused, so successive updates change one dialog
                    // instead of stacking new ones.
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = new Dialog(getActivity(), R.style.AppTheme);
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setContentView(R.layout.progress_dialog);
                        // Not cancelable: only hideProgressDialog closes it, which the chip events
                        // and the server callbacks call.
                        progressDialog.setCancelable(false);
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#aa000000")));
                        progressDialog.show();
                    }
                    View container = progressDialog.findViewById(R.id.rl_progress_container);
                    ProgressBar bar = (ProgressBar) progressDialog.findViewById(R.id.pb_calibrating);
                    TextView description = (TextView) progressDialog.findViewById(R.id.tv_progress_description);
                    // Screens pass empty text while they wait on the chip or the server.
                    if (progress == null || progress.isEmpty()) {
                        container.setVisibility(View.GONE);
                        return;
                    }
                    container.setVisibility(View.VISIBLE);
                    try {
                        // Text such as "42" sets the bar to 42 and fills the calibrating string
                        // with 42. Text such as "Done" throws NumberFormatException and takes the
                        // message branch.
                        bar.setProgress(Integer.valueOf(progress));
                        description.setText(getString(R.string.calibrating, progress));
                    } catch (NumberFormatException e) {
                        bar.setProgress(0);
                        description.setText(progress);
                        lastProgressShowed = System.currentTimeMillis();
                        // new Handler() binds to the UI thread's looper, because this code runs
                        // inside runOnUiThread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A message shown at time T stores T, and at T+30000 the check
                                // passes and closes the dialog. If a numeric update reset it to 0,
                                // or a later message moved it to T+5000, nothing closes.
                                if (lastProgressShowed != 0 && lastProgressShowed + 30000 <= System.currentTimeMillis()) {
                                    hideProgressDialog();
                                }
                            }
                        }, 30000);
                    }
                }
            });
        }
    }

    public void showStatusModeSet() {
        // Changes a view, so it must run on the UI thread, as the error handler arranges.
        ToolbarHelper.getInstance().getChipStatus().setText(R.string.status_mode_set);
    }

    public void showStatusConnectingProblem() {
        ToolbarHelper.getInstance().getChipStatus().setText(R.string.status_connecting_problem);
    }

    /**
     * Subclasses override this to refresh their views and call super so that the dialog still
     * closes.
     */
    @Subscribe
    public void onEvent(EventBluetoothStatusReceived event) {
        hideProgressDialog();
    }

    @Subscribe
    public void onEvent(EventBluetoothError event) {
        // The close posts itself to the UI thread, so it is called directly; the status text is
        // posted here because EventBus delivers on the posting thread.
        hideProgressDialog();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStatusConnectingProblem();
                }
            });
        }
    }

    @Subscribe
    public void onEvent(EventBluetoothCalibratingProgress event) {
        // Passed as text so that showProgressDialog takes the numeric branch; for example, 57 sets
        // the bar to 57.
        showProgressDialog(String.valueOf(event.getProgress()));
    }

    @Subscribe
    public void onEvent(EventBluetoothCalibratingCompleted event) {
        hideProgressDialog();
    }

    @Subscribe
    public void onEvent(EventBluetoothCalibratingInterrupted event) {
        hideProgressDialog();
    }
}
