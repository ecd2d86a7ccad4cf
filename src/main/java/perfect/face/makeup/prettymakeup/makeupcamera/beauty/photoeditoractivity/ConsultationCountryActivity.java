/*
 * Country picker for consultation mode that shows a CountryDialogFragment.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import com.cyberlink.beautycircle.controller.fragment.CountryPickerFragment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.CountryDialogFragment;

public class ConsultationCountryActivity extends CountryPickerActivity {

    @Override
    protected CountryPickerFragment createCountryFragment() {
        return new CountryDialogFragment();
    }

    @Override
    protected void clearCacheAndFinish() {
        super.clearCacheAndFinish();
        // Runs after the parent's cleanup and resets the consultation country saved through
        // ConsultationModeUnit.
        ConsultationModeUnit.saveCountry(this, "", 0L);
    }
}
