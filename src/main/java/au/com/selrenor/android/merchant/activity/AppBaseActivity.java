/*
 * Base for the app's activities: it records whether the activity is between onResume and onPause.
 * It registers the activity with MainThreadBus only in that span, so @Subscribe methods in
 * subclasses get events only while resumed. Loading and error dialog fragments are shown only
 * while resumed, so no fragment is shown once the activity is in the background.
 */
package au.com.selrenor.android.merchant.activity;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ProgressDialogFragment;

import app.core.MainThreadBus;

public abstract class AppBaseActivity extends AppCompatActivity {

    /**
     * Replaced only when the previous dialog is not showing, so one loading dialog is tracked at a
     * time. dismissAllowingStateLoss lets hideLoading run even after instance state was saved.
     */
    public ProgressDialogFragment loadingDialog;

    protected boolean resumed;

    public AppBaseActivity() {
        resumed = false;
    }

    @Override
    public void onPause() {
        resumed = false;
        MainThreadBus.instance.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        MainThreadBus.instance.register(this);
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    public void showLoading() {
        showLoadingDialog("Loading");
    }

    public void showLoadingDialog(String filterTag) {
        if (!resumed) {
            return;
        }

        if (loadingDialog != null && loadingDialog.getDialog() != null &&
                loadingDialog.getDialog().isShowing()) {
            return;
        }

        loadingDialog = new ProgressDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), filterTag);
    }

    public void showErrorResource(int messageResId) {
        showErrorResource(messageResId, false);
    }

    public void showErrorResource(int messageResId, boolean finishActivity) {
        showErrorDialog(getString(messageResId), finishActivity);
    }

    public void showError(CharSequence message) {
        showErrorDialog(message, false);
    }

    public void showErrorDialog(CharSequence message, boolean finishActivity) {
        if (!resumed) {
            return;
        }
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.configure(message, this, finishActivity);
        // The tag includes the message, so each different message gets its own fragment tag.
        fragment.show(getSupportFragmentManager(), "Error"+message);
    }
}
