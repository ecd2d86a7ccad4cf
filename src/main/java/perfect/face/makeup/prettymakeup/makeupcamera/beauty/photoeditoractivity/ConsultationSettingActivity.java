/*
 * Shows the consultation settings page, with a back button, a row that opens the country screen
 * and a feedback row. When the page is built it loads the country list asynchronously and makes
 * sure some country is active. It applies the saved locale, or the first listed country if none is
 * saved, or US if the list can't be had. Each time the page is shown the row's label is set again
 * from the saved country name, so a change made on the country screen shows up on return.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.Country;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.LocaleHelper;

import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequester;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewBinder;

public class ConsultationSettingActivity extends FeedbackEntryActivity {
    /**
     * Holds the value view that bindGotoRow returns for the country row. It stays null until
     * initViews runs.
     */
    private TextView countryText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consultation_setting;
    }

    @Override
    protected String getPageName() {
         return "CONSULTATION_SETTING_PAGE_ACTIVITY";
    }

    @Override
    protected void initViews() {
        // The back button is optional in the layout, so the listener is attached only when the
        // view exists.
        if (findViewById(R.id.btn_setting_back) != null) {
            findViewById(R.id.btn_setting_back).setOnClickListener(backClickListener);
        }

        CallbackBinder.addCallback(CommonParams.getCountries(), new FutureCallback<List<Country>>() {
                    @Override
                    public void onSuccess(List<Country> result) {
                        // An empty list goes down the failure path, so it gets the same US
                        // fallback as a failed download.
                        if (CollectionUtils.isEmpty(result)) {
                            onFailure(new YMKNetworkAPI.DownloadFailedException());
                            return;
                        }
                        Country activated;
                        Locale activatedLocale;
                        if (!TextUtils.isEmpty(CommonParams.getCountryCode())) {
                            // A country is already set: build it from the saved locale.
                            activatedLocale = new Locale(CommonParams.getLocaleLanguage(), CommonParams.getLocaleCountry());
                            activated = new Country(activatedLocale, LocaleHelper.getCurrentLocale());
                        } else {
                            // Nothing set yet: use the first country of the list.
                            activated = result.get(0);
                        }
                        // The comparison ignores case. When the saved code already equals the
                        // chosen country's code nothing is reset. Otherwise, for example with no
                        // code saved, the first listed country gets applied.
                        if (!CommonParams.getCountryCode().equalsIgnoreCase(activated.getCode())) {
                            // The SKU reload is passed as the completion callback, so it runs only
                            // after the country switch reports back, not right away.
                            ConsultationCountryActivity.setCountry(activated, support.openSession(0L, 0), new Runnable() {
                                @Override
                                public void run() {
                                    SkuRequester.loadSkuData(ConsultationSettingActivity.this);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // On failure, if no country is set yet, it falls back to US with no
                        // callback, so no SKU reload follows.
                        if (TextUtils.isEmpty(CommonParams.getCountryCode())) {
                            ConsultationCountryActivity.setCountry(new Country(Locale.US,Locale.US), support.openSession(0L, 0), null);
                        }
                    }
        });

        // The value view returned for the country row is kept so that onShown can write the
        // current country name into it.
        countryText = ViewBinder.bindGotoRow(findViewById(R.id.btn_change_country), R.string.setting_countries, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ConsultationCountryActivity.class);
                startActivity(intent);
            }
        });

        ViewBinder.bindGotoRow(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, feedbackClickListener2);

        // The feedback row is made visible here in code, whatever visibility the layout gives it.
        findViewById(R.id.btn_send_feedback).setVisibility(View.VISIBLE);

    }

    @Override
    protected void onShown() {
        super.onShown();

        // Guards against bindGotoRow having returned null, or initViews not having run before the
        // page is shown.
        if (countryText != null) {
            countryText.setText(CommonParams.getCountryName());
        }

    }

}
