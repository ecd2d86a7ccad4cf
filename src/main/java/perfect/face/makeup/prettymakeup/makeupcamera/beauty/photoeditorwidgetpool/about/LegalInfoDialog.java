/*
 * Shows a two-item list dialog; the tapped position picks a URL format resource, which is filled
 * with the locale parameter and opened in the web viewer with the tapped label as title.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pf.common.utility.LocaleHelper;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;

/**
 * The legal information of the app, shown from the about page: its terms of service and privacy
 * policy, each opened in the web viewer.
 */
public class LegalInfoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CharSequence[] items = {getString(R.string.bc_user_profile_terms), getString(R.string.bc_user_profile_privacy)};
        // Position 0 opens the terms URL and any other position the privacy policy, so the order
        // of items must match.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_page_legal_information)
                .setItems(items, (dialog, which) -> open(which == 0 ? R.string.bc_url_terms_of_service : R.string.bc_url_privacy_policy,
                        items[which].toString()))
                .create();
    }

    private void open(int urlResId, String title) {
        // The fragment can be detached before a tap arrives; with no activity the tap is dropped.
        if (getActivity() == null) {
            return;
        }
        // The URL resource is a format string whose placeholder takes the locale parameter.
        startActivity(new Intent(getActivity(), WebViewerExActivity.class)
                .putExtra("RedirectUrl", String.format(getString(urlResId), LocaleHelper.getLocaleParam()))
                .putExtra("Title", title));
    }
}
