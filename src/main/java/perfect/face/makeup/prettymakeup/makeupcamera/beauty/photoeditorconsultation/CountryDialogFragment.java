/*
 * Builds the country dialog's adapter from the shared country list, marking the country code
 * passed in the arguments as the current one.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.os.Bundle;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.controller.fragment.BaseCountryDialogFragment;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutionException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public class CountryDialogFragment extends BaseCountryDialogFragment {
    @Override
    protected void initAdapter() {
        // Without arguments no adapter is built here.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String currentCountry = bundle.getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            try {
                // Blocks the calling thread until the country list future completes, ignoring
                // interrupts. The current code is null when the argument key is absent.
                adapter = new CountryAdapter(getActivity(), Uninterruptibles.getUninterruptibly(CommonParams.getCountries()), currentCountry);
            } catch (ExecutionException e) {
                // If the country list future failed, no adapter is built and the failure is only
                // logged.
                Log.d("CountryDialogFragment", "", e);
            }
        }
    }
}
