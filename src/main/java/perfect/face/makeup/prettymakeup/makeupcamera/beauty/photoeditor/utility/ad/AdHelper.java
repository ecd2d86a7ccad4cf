/*
 * Wraps one fragment's banner ad behind attach, onShow, onHide, onDestroy and a loaded-state
 * stream. create returns a do-nothing helper while AdController.isAdEnabled() is false, otherwise
 * a FragmentAdHelper that drives an AdController. FragmentAdHelper tracks visibility through
 * onShow and onHide, shares one timer across all instances to re-show the ad, and on onDestroy
 * releases its controller and unhooks that timer's task.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.IntervalTimer;
import com.pf.common.utility.PermissionChecker;
import com.pfAD.AdData;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

public abstract class AdHelper
{
    public static AdHelper create(Fragment fragment)
    {
        if (!AdController.isAdEnabled())
        {
            return new NoOpAdHelper();
        }
        return new FragmentAdHelper(fragment);
    }

    public abstract void attach(View view);

    public abstract void onDestroy();

    public abstract void onShow();

    public abstract void onHide();

    public abstract Observable<Boolean> observeLoaded();

    private static class NoOpAdHelper extends AdHelper
    {
        @Override
        public void attach(View view)
        {
        }

        @Override
        public void onDestroy()
        {
        }

        @Override
        public void onShow()
        {
        }

        @Override
        public void onHide()
        {
        }

        @Override
        public Observable<Boolean> observeLoaded()
        {
            // Returns null instead of an Observable, so callers must check before subscribing.
            return null;
        }
    }

    private static class FragmentAdHelper extends AdHelper
    {
        private final Fragment fragment;
        private boolean shown;
        private boolean pendingShow;
        private boolean adReady;
        private AdController adController;
        /**
         * Reads adController when it runs, so once onDestroy nulls it the task does nothing; the
         * fragment's permission check must also pass.
         */
        private final Runnable refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (FragmentAdHelper.this.adController != null && PermissionChecker.of(FragmentAdHelper.this.fragment).pass())
                {
                    FragmentAdHelper.this.adController.show();
                }
            }
        };
        /**
         * Keeps only the latest value and replays it to each new subscriber, so one that
         * subscribes after observeLoaded returns still sees it.
         */
        private final ReplaySubject<Boolean> loadedSubject = ReplaySubject.createWithSize(1);

        /**
         * Static, so one timer built with 30000L serves all instances; each constructor's setTask
         * replaces the task of the helper made before it.
         */
        private static final IntervalTimer refreshTimer = new IntervalTimer(30000L);

        private boolean refreshPending;

        private final AdListener2 adListener = new AdListener2()
        {};

        public FragmentAdHelper(Fragment fragment)
        {
            this.adController = new AdController();
            this.fragment = fragment;
            refreshTimer.setTask(refreshTask);
        }

        @Override
        public Observable<Boolean> observeLoaded()
        {
            // Passes a null activity and the listener as the request (AdListener2 is an
            // AdRequest2), then drops the listener at once.
            adController.initAd(null, adListener, AdInitParams.getBannerParams(), false);
            adController.removeAdListener(adListener);
            AdData view = adController.getAdView();
            // A loaded ad sets adReady for attach and emits nothing; otherwise, because isAdFree()
            // returns false, false is emitted.
            if (view != null && view.isLoaded())
            {
                adReady = true;
            }
            else if (!AdController.isAdFree())
            {
                loadedSubject.onNext(Boolean.valueOf(false));
            }
            return loadedSubject;
        }

        @Override
        public void attach(View containerView)
        {
            ViewGroup adViewContainer = (ViewGroup) containerView.findViewById(R.id.SimpleNativeAdContainer);
            if ((AdController.isAdEnabled()) && (adController != null))
            {
                // Life period 0; the listener is hooked here only if observeLoaded found a loaded
                // ad.
                adController.attachAdToView(adViewContainer, containerView, 0);
                if (adReady)
                {
                    adController.setAdListener(adListener);
                }
            }
        }

        @Override
        public void onShow()
        {
            logEvent("Launcher Show");
            shown = true;
            if (adController == null)
            {
                return;
            }
            if (refreshPending)
            {
                refreshPending = false;
                refreshTimer.reset();
                // The refresh runs right away instead of waiting for the timer.
                refreshTask.run();
            }
            else if (pendingShow)
            {
                tryShowAd();
            }
            else
            {
                adController.setAdListener(adListener);
            }
        }

        @Override
        public void onHide()
        {
            shown = false;
            logEvent("Launcher Hide");
            // Stops the shared timer, so no refresh fires while hidden.
            refreshTimer.stop();
        }

        @Override
        public void onDestroy()
        {
            if (adController != null)
            {
                adController.destroy((Activity) null);
                // Nulling the field makes refreshTask, attach and onShow skip the controller from
                // here on.
                adController = null;
            }
            // Clears the task on the shared timer, which also removes a task set by another live
            // helper.
            refreshTimer.setTask(null);
        }

        private void tryShowAd()
        {
            // Starts the timer only when the fragment is visible and a show is pending.
            if ((shown) && (pendingShow))
            {
                refreshTimer.start();
            }
        }

        private static void logEvent(String name)
        {
        }
    }
}
