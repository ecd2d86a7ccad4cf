/*
 * Bottom toolbar fragment that shows a horizontal, expandable makeup menu (a Looks button plus
 * mouth, face, eye, hair and accessory groups) and turns taps on it into feature room panels. The
 * instance initializer builds one SubItemClickListener per beauty mode, or one per subtype for
 * FACE_CONTOUR; each listener registers itself in an EnumMap, and the menu items are then built
 * from those maps. A sub item tap goes through itemClickListener, which may first show a free
 * trial dialog, then a delayed holder click, then SubItemClickListener.enter, which waits for the
 * SKU data and the current panel's task info before enterFeatureRoom updates StatusManager and
 * swaps the panel. enterCurrentPanel picks the first room from a template, a SKU try-it URL, a
 * color picker deep link or the lipstick default, waiting for the face scan when needed.
 * StatusManager's legacy flag, menuScrollable and firstLaunch are shared across these paths and
 * keep entries from overlapping.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UriUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.guard.TokenTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Meri_Add_Wali_Class;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CrossType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAllFeaturesClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKFeatureRoomOperationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomPageView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.BusyIndicatorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.Analytics;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ConfigValues;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.FreeTrialPromotionDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.BeautifierTaskProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ReadyStateProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.EarringsPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.EyeWearPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.HairBandAccessoryPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.HatPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.NecklaceAccessoryPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautify.toggle.BlemishRemovalPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautify.toggle.RedEyeRemovalPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.NoseContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.EyeBagPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.EyeEnlargerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.EyeSparklePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.FaceReshaperPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.ShineRemovalPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.SkinSmoothPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.TeethWhitenPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.blush.BlushPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes.EyelashesPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceHighlightPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facepaint.FacePaintPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.foundation.FaceFoundationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick.LipstickPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig.WigPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu.ActionItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu.ButtonItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu.GroupItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu.MakeupMenuAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu.MenuItemAnimator;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu.SpacerItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.makeupmenu.SubItem;

import ui.dialogs.BusyIndicatorDialog;

/**
 * Implements FlexibleAdapter's item click callback for group and action items, while sub items are
 * driven by their own listeners. iconCtrl, menuView and menuAdapter stay null until
 * onActivityCreated runs initMenu, so no enterPanel, enterLooks or menu click may happen before
 * that.
 */
public class MakeupMenuBottomToolbar extends BaseBottomToolbar implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener
{
    /**
     * Assigned in onActivityCreated after initMenu. SubItemClickListener.onClick calls
     * ADD_Chalao_Counter on it after every sub item entry attempt, so sub item clicks rely on
     * onActivityCreated having run.
     */
    Meri_Add_Wali_Class meraAD;

	/**
	 * Handles the Looks button, which is the adapter item at position 0.
	 */
	private class LooksClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
            // Tapping Looks while already in LOOKS mode does nothing, so repeated taps do not
            // reset the look or resend analytics.
            if (StatusManager.getCurrent().getMakeupMode() != MakeupMode.LOOKS)
				enterLooks();
		}
	}

	/**
	 * Waits for the current panel's beautify future to finish, then exports the photo and hands it
	 * to another app through launchCoverGirl.
	 */
	private class CoverGirlClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// A null result means the fragment no longer has a top toolbar, and the click is then
			// dropped without opening a busy session.
			final TopToolBar top = getTopToolBar();
			if (top == null)
			{
				return;
			}
            // The busy session covers the wait for the beautify future and is closed in onComplete
            // just before the hand-off starts.
            Session session = openBusySession();
			ListenableFuture<BeautifierTaskInfo> resultFuture = top.getBeautifyFuture();
			// The callback is wrapped by PermissionChecker.guard with the activity's check token,
			// so it is tied to the activity the click came from.
			CallbackBinder.addCallback(resultFuture, PermissionChecker.guard(PermissionChecker.check(getActivity()), new CallbackAdapter<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo result) {
                }

                @Override
                public void onComplete() {
                    session.close();
                    launchCoverGirl();
                }

                @Override
                public void onFailure(Throwable t) {
                }
            }));
		}

		/**
		 * Converts any Throwable from requireTopToolBar into null after a debug log, so callers
		 * only need a null check.
		 */
		private TopToolBar getTopToolBar()
		{
			try
			{
				return MakeupMenuBottomToolbar.this.requireTopToolBar();
			}
			catch (Throwable ignore)
			{
				Log.debug("MakeupMenuBottomToolbar", "Fragment destroyed.", ignore);
			}
			return null;
		}

		/**
		 * Marks EditViewActivity as having launched another app before leaving, then restores the
		 * top toolbar once the share future settles, including the immediately cancelled cases
		 * returned when the app is missing or has no matching activity.
		 */
		private void launchCoverGirl()
		{
			EditViewActivity.launchedOtherApp = true;
			ListenableFuture<Exporter.ExportResult> resultFuture = startActivity("xxxxxxxxxxxxxxxxxx",
					"xxxxxxxxxxxxxxxxxx.action.CollagePreLoad", null, "lobby_covergirl");
			CallbackBinder.addCallback(resultFuture, PermissionChecker.guard(PermissionChecker.check(getActivity()), new CallbackAdapter<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                }

                @Override
                public void onComplete() {
                    TopToolBar top = getTopToolBar();
                    if (top != null) {
                        top.restore();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                }
            }));

			// The feature click event is sent on every tap, whichever of the three outcomes
			// startActivity takes.
			new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.COVER_GIRL).send();
		}

		// Exports the current photo and shares it to the given app, or opens its store page when unavailable.
		private ListenableFuture<Exporter.ExportResult> startActivity(String packageName, String action, String mimeType, String source)
		{
			// The cast assumes the host activity is a BaseFragmentActivity; it is only used as a
			// BusyIndicatorHost on the installed-and-matching path.
			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
			// Three outcomes: package missing opens the store page; package present with no
			// activity for this action and MIME type launches the package's main intent; otherwise
			// the photo is exported and sent explicitly to the matched activity.
			if (PackageUtils.isInstalled(Globals.getContext(), packageName))
			{
				ActivityInfo info = PackageUtils.findActivity(Globals.getContext().getPackageManager(), packageName, action,
						Intent.CATEGORY_DEFAULT, mimeType);
				// No activity matched the action, category and MIME type, so the package's launch
				// intent is started and a cancelled future is returned because nothing was
				// exported.
				if (info == null)
				{
					Intent launchIntent = Globals.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
					MakeupMenuBottomToolbar.this.startActivity(launchIntent);
					return Futures.immediateCancelledFuture();
				}
				// The busy indicator stays up during the export and is closed in onComplete
				// whether the export succeeded or failed.
				Session session = ((BusyIndicatorHost) Objects.requireNonNull(activity)).showBusyIndicator(0L, 0);
				// Export options follow the user's chosen export quality from KernelFacade
				// settings.
				Exporter.ExportOptions options = ViewEngine.getInstance().getExportOptions(KernelFacade.settings.getExportQuality());
				// The future returned to the caller is the export future with the share callbacks
				// attached, so the caller's restore runs after the export settles.
				return CallbackBinder.addCallback(Exporter.exportImage(StatusManager.getCurrent().getImageId(), null, options),
						new CallbackAdapter<Exporter.ExportResult>() {
					@Override
					public void onSuccess(Exporter.ExportResult result) {
						// The intent targets the matched class explicitly, carries the exported
						// file both as a content URI in EXTRA_STREAM and as a file URI string
						// under PHOTO_URI, and grants read permission so the receiver can open the
						// content URI.
						Intent intent = new Intent().setClassName(info.packageName, info.name)
								.addCategory(Intent.CATEGORY_DEFAULT).setAction(Intent.ACTION_SEND)
								.setType(mimeType).putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(Uri.fromFile(result.getFile())))
								.putExtra("PHOTO_URI", Uri.fromFile(result.getFile()).toString())
								.putExtra("CrossType", CrossType.YMK_LOBBY_COVERGILR.getValue())
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// If the explicit target cannot be started, the user is sent to the store
						// page instead of seeing an error.
						try {
							MakeupMenuBottomToolbar.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Analytics.openStorePage(getActivity(), packageName, "ymk", source);
						}
					}

					// An export failure also falls back to the store page, with the same source
					// tag used for analytics.
					@Override
					public void onFailure(Throwable t) {
						Analytics.openStorePage(getActivity(), packageName, "ymk", source);
					}

					@Override
					public void onComplete() {
						session.close();
					}
				});
			}
			// Reached only when the package is not installed.
			Analytics.openStorePage(getActivity(), packageName, "ymk", source);
			return Futures.immediateCancelledFuture();
		}
	}

	/**
	 * Opens the nail deep link when its package is installed, and otherwise opens the store page.
	 */
	private class NailClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			EditViewActivity.launchedOtherApp = true;
			if (PackageUtils.isInstalled(Globals.getContext(), "xxxxxxxxxxxxxx"))
			{
                // The CrossType query parameter tells the receiving app which entry point launched
                // it.
                Uri uri = Uri.parse("ycn://action_modelhand?CrossType=" + CrossType.YMK_LOBBY_NAIL.getValue());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// The package can be installed but still have no handler for this URI, in which
				// case the store page is shown as with a missing package.
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					Analytics.openStorePage(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
				}
			}
			else
			{
				Analytics.openStorePage(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
			}

			// Sent whichever way the tap was handled.
			new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.NAILS).send();
		}
	}

    /**
     * Flags the hand-off to another app, opens the deep link through Intents.openDeepLink with the
     * ymk and lobby_ycf source tags, then records the click.
     */
    private class FunCamClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            EditViewActivity.launchedOtherApp = true;
            Intents.openDeepLink(getActivity(), Uri.parse("ycf://action_funcam?CrossType=" + CrossType.YMK_LOBBY_YCF.getValue()),
                    "ymk", "lobby_ycf");
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.FUN_CAM).send();
        }
    }


	/** Base class for sub item click listeners */
	abstract class SubItemClickListener implements View.OnClickListener
	{
		/**
		 * Stays NONE for listeners keyed by beauty mode; only the FACE_CONTOUR listeners set it,
		 * and it then selects the panel class and the analytics name.
		 */
		ItemSubType subItemType = ItemSubType.NONE;
		final BeautyMode beautyMode;

		/**
		 * Constructing a listener registers it in beautyModeClickListeners as a side effect, and a
		 * second listener for the same mode would replace the first. The menu builder reads this
		 * map, so listeners must be constructed before their SubItems.
		 */
		SubItemClickListener(BeautyMode beautyMode)
		{
			this.beautyMode = beautyMode;
			beautyModeClickListeners.put(beautyMode, this);
		}

		/**
		 * Registers only in subTypeClickListeners, keyed by subtype, so FACE_CONTOUR has no entry
		 * in beautyModeClickListeners and getClickListener treats it separately.
		 */
		SubItemClickListener(BeautyMode beautyMode, ItemSubType subItemType)
		{
			this.beautyMode = beautyMode;
			subTypeClickListeners.put(subItemType, this);
			this.subItemType = subItemType;
		}

		/**
		 * Maps the listener's beauty mode to the panel class that enterFeatureRoom instantiates.
		 * FACE_CONTOUR splits by subtype: HIGHLIGHT gives FaceHighlightPanel and any other subtype
		 * gives FaceContourPanel. Modes with no case, such as MUSTACHE, return null, and
		 * enterFeatureRoom then throws through requireNonNull.
		 */
		private Class<? extends EditingSessionPanel> getPanelClass()
		{
			switch (this.beautyMode)
			{
				case BLUSH:
					return BlushPanel.class;
				case SKIN_TONER:
					return FaceFoundationPanel.class;
				case SHINE_REMOVAL:
					return ShineRemovalPanel.class;
				case SKIN_SMOOTHER:
					return SkinSmoothPanel.class;
				case BLEMISH_REMOVAL:
					return BlemishRemovalPanel.class;
				case CONTOUR_NOSE:
					return NoseContourPanel.class;
				case FACE_CONTOUR:
					if (subItemType == ItemSubType.HIGHLIGHT)
						return FaceHighlightPanel.class;
					else
						return FaceContourPanel.class;
				case FACE_RESHAPER:
					return FaceReshaperPanel.class;
				case FACE_ART:
					return FacePaintPanel.class;
				case EYE_LINES:
					return EyelinerPanel.class;
				case EYE_LASHES:
					return EyelashesPanel2.class;
				case EYE_SHADOW:
					return EyeShadowPanel.class;
				case EYE_ENLARGER:
					return EyeEnlargerPanel.class;
				case EYE_BAG_REMOVAL:
					return EyeBagPanel.class;
				case RED_EYE_REMOVAL:
					return RedEyeRemovalPanel.class;
				case EYE_BROW:
					return EyebrowsPanel.class;
				case EYE_CONTACT:
					return EyeColorPanel.class;
				case DOUBLE_EYELID:
					return DoubleEyelidPanel.class;
				case EYE_SPARKLE:
					return EyeSparklePanel.class;
				case LIP_STICK:
					return LipstickPanel.class;
				case TEETH_WHITENER:
					return TeethWhitenPanel.class;
				case WIG:
					return WigPanel.class;
				case HAIR_DYE:
					return HairDyePanel.class;
				case EYE_WEAR:
					return EyeWearPanel.class;
				case HAIR_BAND:
					return HairBandAccessoryPanel.class;
				case NECKLACE:
					return NecklaceAccessoryPanel.class;
				case EARRINGS:
					return EarringsPanel.class;
				case HAT:
					return HatPanel.class;
			}
			return null;
		}

		@Override
		public final void onClick(View v)
		{
			// The icon controller is told about the tap before entry starts, and the
			// ADD_Chalao_Counter call runs afterwards whether or not enter actually switched
			// rooms.
			iconCtrl.onButtonClicked(v);
            enter();
			meraAD.ADD_Chalao_Counter();
		}

		/**
		 * Opens a session first, so every path below must close it: the callback path, the
		 * same-room path and the blocked path. Entry needs the activity and the fragment to pass
		 * the permission check, the current panel to be loaded, and the legacy flag to be true.
		 * The flag is cleared here and set back only after enterFeatureRoom finishes, so a second
		 * tap while an entry is pending only closes its session. For example, with LIP_STICK/NONE
		 * current, tapping lipstick again just closes the session, while tapping teeth whitener
		 * starts the async entry.
		 */
		private void enter()
		{

			Log.debug("MakeupMenuBottomToolbar", "subItem onClick then call enter()");
            Session session = getEditViewActivity() != null ? getEditViewActivity().openSession() : Session.NONE;
            TokenTask tokenTask = PermissionChecker.guard(PermissionChecker.check(getActivity()),PermissionChecker.check(MakeupMenuBottomToolbar.this));
            // The tip view is hidden whenever the permission check passes, even if the entry is
            // then refused because the panel is not ready or another entry is pending.
            if (tokenTask.pass())
                getTipView().hide();
			if (tokenTask.pass() && isPanelReady() && StatusManager.getCurrent().getLegacyFlag())
			{
				// Re-selecting the room that is already open is a no-op apart from closing the
				// session.
				if (StatusManager.getCurrent().getBeautyMode() != beautyMode || StatusManager.getCurrent().getItemSubType() != subItemType)
				{
					StatusManager.getCurrent().setLegacyFlag(false);
					Log.debug("MakeupMenuBottomToolbar", "Call createInitLocalSkuFuture()");

					final Session editSession = session;

					// Two async steps: the SKU future yields the mode name once SKU data for this
					// feature is ready, and transformAsync then waits for the current panel's
					// beautifier task info, so the old panel finishes loading before it is
					// replaced.
					ListenableFuture<String> skuFuture = getSkuFuture();
					ListenableFuture<BeautifierTaskInfo> future = FluentFuture2.from(skuFuture).transformAsync((String skuId) -> ensureSkuReady(skuId));
					// The callback is guarded by the same token and runs on the main thread
					// because it starts activities and commits fragment transactions.
					CallbackBinder.addCallback(future, PermissionChecker.guard(tokenTask, new CallbackAdapter<BeautifierTaskInfo>()
					{
						@Override
						public void onComplete()
						{
                            // The log treats an image id of -1 as no image loaded, and the user is
                            // sent to LauncherActivity.
                            if (StatusManager.getCurrent().getImageId() == -1L) {
                                Log.debug("MakeupMenuBottomToolbar", "ImageID is -1, let user go to LauncherActivity");
                                editSession.close();
                                Intent intent = new Intent(getEditViewActivity(), LauncherActivity.class);
                                startActivity(intent);
                            }
                            enterFeatureRoom();
                            editSession.close();
						}

					}), CallingThread.MAIN);
				}
				else
				{
					session.close();
				}
			}
			else
			{
				session.close();
			}
		}

		/**
		 * Resolves to the current panel's task info through getBeautifierTaskFuture, or to a
		 * cancelled future when there is no top toolbar or current panel.
		 */
		private ListenableFuture ensureSkuReady(String skuId) throws Exception
		{
			return getBeautifierTaskFuture();
		}

		/**
		 * Returns a cancelled future when the activity fails its permission check. Modes whose
		 * feature type is missing from SkuManager2.getDefaultLanguages resolve at once with the
		 * mode name. The others subscribe to the SKU ready notifier for the feature type and the
		 * current display name.
		 */
		private ListenableFuture<String> getSkuFuture()
		{
            final EditViewActivity activity = getEditViewActivity();
            if (!PermissionChecker.check(activity).pass())
				return Futures.immediateCancelledFuture();

			List<String> featureTypeNames = SkuManager2.getDefaultLanguages();
			if (!featureTypeNames.contains(beautyMode.getFeatureType().toString()))
			{
				// Just return the beauty mode
				return Futures.immediateFuture(beautyMode.name());
			}
			else
			{
				// Wait for sku ready and return the beauty mode
				Log.debug("MakeupMenuBottomToolbar", "To subscribe waitForSkuReady, type: " + beautyMode.getFeatureType() + ", language: " + DisplayNameResolver.resolveDisplayName());
                SettableFuture<String> future = SettableFuture.create();
				// onSkuReady runs in doFinally, so the future is completed when the wait ends
				// normally, with an error (reported through RxErrorHandlers.DEFAULT) or on
				// disposal. The disposable is handed to the activity, and observeOn makes the
				// future complete on the Android main thread.
				activity.addDisposable(SkuManager2.getReadyNotifier().waitForSkuReady(beautyMode.getFeatureType().toString(), DisplayNameResolver.resolveDisplayName())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(() -> onSkuReady(future)).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxErrorHandlers.DEFAULT));
				return future;
			}
		}

		/**
		 * The value is the mode name, matching the immediate branch. A repeated set on an already
		 * completed SettableFuture has no effect.
		 */
		private void onSkuReady(SettableFuture<String> future) throws Exception
		{
			Log.debug("MakeupMenuBottomToolbar", "waitForSkuReady done, mBeautyMode.name(): " + beautyMode.name());
			future.set(beautyMode.name());
		}

		/**
		 * Runs on the main thread after entry is accepted. It stores the new mode and subtype
		 * first so that the adapter refresh draws the new selection, builds the panel, applies a
		 * fresh ConfigValues, switches the makeup mode only if it differs, and commits the panel
		 * replacement, allowing state loss so a commit after the activity saved its state does not
		 * throw.
		 */
		private void enterFeatureRoom()
		{
			Log.debug("MakeupMenuBottomToolbar", "enterFeatureRoom");

			StatusManager.getCurrent().setBeautyMode(this.beautyMode);
			StatusManager.getCurrent().setItemSubType(this.subItemType);

			menuAdapter.notifyDataSetChanged();

			EditingSessionPanel panel;
			try
			{
				// Reflection needs each panel class to have an accessible no-argument constructor;
				// a null class or an instantiation failure is rethrown unchecked through
				// ExceptionUtils.propagate.
				panel = Objects.requireNonNull(getPanelClass()).newInstance();
			}
			catch (Throwable e)
			{
				throw ExceptionUtils.propagate(e);
			}
			ConfigValues values = new ConfigValues.ConfigValuesBuilder().setEntryType(-1).setEntryIndex(-1).setEntryItem(-1).setFlags(4).setAnalyticsSource(-1).build();
			StatusManager.applyConfig(values);

			if (StatusManager.getCurrent().getMakeupMode() != this.beautyMode.getMakeupMode())
			{
				StatusManager.getCurrent().setMakeupMode(this.beautyMode.getMakeupMode(), true);
			}
			getEditViewActivity().replacePanel(panel).commitAllowingStateLoss();

			// The legacy flag is set back to true only in this UI-thread runnable, after the panel
			// replacement has been committed, so enter() cannot start another switch before then.
			Globals.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					clearIconState();
					StatusManager.getCurrent().setLegacyFlag(true);
					onFeatureRoomEntered();
				}
			});
			// The activity is told which mode was entered after the panel commit has been issued.
			EditViewActivity activity = getEditViewActivity();
			if (activity != null)
			{
				activity.onEnterFeatureRoom(this.beautyMode);
			}
		}

		/**
		 * Sends the feature room name; FACE_CONTOUR is split by subtype into highlight or contour
		 * pattern names.
		 */
		private void onFeatureRoomEntered()
		{
			String beautyModeName;
			beautyModeName = beautyMode.getEventFeature().getName();

			if (beautyMode == BeautyMode.FACE_CONTOUR)
			{
				beautyModeName =  subItemType == ItemSubType.HIGHLIGHT ?
						YMKFeatures.EventFeature.FaceHighlight.getName() :
						YMKFeatures.EventFeature.FaceContourPattern.getName();
			}

			YMKFeatureRoomOperationEvent.sendFeatureName(beautyModeName);
            // The first launch is not logged as a click.
            if(firstLaunch){
                firstLaunch = false;
                return;
            }
            logClick();
		}

        /**
         * Each anonymous listener made in the instance initializer supplies its own click event.
         */
        abstract void logClick();
    }

    /**
     * Returns early when the requested mode and subtype are already current, so callers can
     * request the open room without side effects. Otherwise the matching group is expanded and
     * scrolled into view before the listener's enter runs. Modes with no registered listener make
     * getClickListener return null.
     */
    private void enterPanel(BeautyMode beautyMode, ItemSubType subItemType) {
        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)", new NotAnError());
        BeautyMode nowBeautyMode = StatusManager.getCurrent().getBeautyMode();
        ItemSubType nowSubType = StatusManager.getCurrent().getItemSubType();
        if (nowBeautyMode == beautyMode && nowSubType == subItemType) {
            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::return");
            return;
        }
        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::beautyMode=" + beautyMode);
        selectGroup(beautyMode, subItemType);
        getClickListener(beautyMode, subItemType).enter();
    }

    /**
     * Shorthand for entering a room with no subtype.
     */
    public void enterPanel(MakeupMode makeupMode, BeautyMode beautyMode) {
        enterPanel(makeupMode, beautyMode, ItemSubType.NONE);
    }

    /**
     * A null or UNDEFINED beauty mode is only valid for LOOKS and throws AssertionError otherwise.
     * Looks is entered only if the prior mode was not LOOKS. For a concrete mode, the makeup mode
     * is stored before the panel entry, and busySessions.panelSession, filled by
     * enterCurrentPanel, is closed right after the entry has been started.
     */
    public void enterPanel(MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType subItemType) {
        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)", new NotAnError());

        MakeupMode priorMode = StatusManager.getCurrent().getMakeupMode();

        if (beautyMode == BeautyMode.UNDEFINED || beautyMode == null) {
            if (makeupMode != MakeupMode.LOOKS)
                throw new AssertionError("Should not be here!");
            if (priorMode != MakeupMode.LOOKS) {
                // Uses the same ConfigValues as enterFeatureRoom, so the Looks entry resets the
                // entry settings in the same way as a room entry.
                ConfigValues values = new ConfigValues.ConfigValuesBuilder().setEntryType(-1).setEntryIndex(-1).setEntryItem(-1).setFlags(4).setAnalyticsSource(-1).build();
                StatusManager.applyConfig(values);
                new FeatureRoomPageView(YMKFeatures.EventFeature.Looks).send();
                enterLooks();
            }
            Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::LOOKS");
            return;
        }
        StatusManager.getCurrent().setMakeupMode(makeupMode, false);
        enterPanel(beautyMode, subItemType);
        EditViewActivity.BusySessions busySessions = getBusySessions();
        if (busySessions != null)
            busySessions.panelSession.close();
        Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::beautyMode=" + beautyMode);
    }

	/**
	 * Requires an attached activity and a created view, because requireNonNull throws otherwise,
	 * which is why it is called from onActivityCreated.
	 */
	private void initMenu()
	{
		iconCtrl = new NewIconCtrl(Objects.requireNonNull(getActivity()).getWindow().getDecorView());
		menuView = (RecyclerView) Objects.requireNonNull(getView()).findViewById(R.id.makeupMenu);
        menuAdapter = new MakeupMenuAdapter(menuItems, this);
		// Expanding one group collapses whichever group was open, so at most one group shows its
		// sub items.
		menuAdapter.setAutoCollapseOnExpand(true);
		menuAdapter.setAnimateToLimit(Integer.MAX_VALUE);
		menuAdapter.setAnimationOnScrolling(true).setAnimationOnReverseScrolling(true);

		SmoothScrollLinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {

			// Scrolling is blocked while a deferred sub item click is pending.
			@Override
			public boolean canScrollHorizontally()
			{
				return super.canScrollHorizontally() && menuScrollable;
			}
		};
		menuView.setLayoutManager(layoutManager);
		menuView.setItemAnimator(new MenuItemAnimator(new LinearInterpolator()));
		menuView.setAdapter(menuAdapter);
		// A pool size of zero for GroupItem.VIEW_TYPE stops group views from being kept in the
		// shared pool, so each group view is created again rather than taken from it.
		menuView.getRecycledViewPool().setMaxRecycledViews(GroupItem.VIEW_TYPE, 0);

		// Expands whichever items the adapter marks for start-up, before any panel is entered.
		menuAdapter.expandItemsAtStartUp();

        YMKSavingPageEvent.setPageType(YMKSavingPageEvent.PageType.MAKEUP);
	}
	
	/**
	 * True when the editor already shows a feature room panel (restored or entered before), so the
	 * default panel is not entered over it.
	 */
	private static boolean needSwitchFeatureRoom(android.app.Activity activity) {
		// Only checks whether any fragment sits in editViewPanelContainer, not which feature it
		// shows.
		return activity instanceof android.support.v4.app.FragmentActivity
				&& ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer) != null;
	}

	/**
	 * Null when the host is not an EditViewActivity, and callers then skip their session handling.
	 */
	private EditViewActivity.BusySessions getBusySessions() {
        return getEditViewActivity() == null ? null : getEditViewActivity().getBusySessions();
	}

    /**
     * Chooses the first room when the editor opens. It returns early without an EditViewActivity
     * or busy sessions, and closes the load and launch sessions without entering anything when a
     * panel already exists. Otherwise a busy indicator with a 30 s timeout (TimeUnit gives 30000
     * ms) is added to panelSession; the public enterPanel, a same-room check or a failed face scan
     * closes it.
     */
    public void enterCurrentPanel() {
		Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()", new NotAnError());

		final EditViewActivity editViewActivity = (EditViewActivity) getActivity();
		if (editViewActivity == null) {
			Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::editViewActivity == null");
			return;
		}
		final EditViewActivity.BusySessions busySessions = getBusySessions();
		if (busySessions == null) {
			Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::busySessions == null");
			return;
		}

		if (needSwitchFeatureRoom(getActivity())) {
			busySessions.loadSession.close();
			busySessions.launchSession.close();
			Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::needSwitchFeatureRoom");
			return;
		}

		Session session = editViewActivity.showBusyIndicator(TimeUnit.SECONDS.toMillis(30), BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
		// panelSession takes over from loadSession and launchSession, which are closed next, so
		// some busy indicator covers the whole hand-off.
		busySessions.panelSession.add(session);
		busySessions.loadSession.close();
		busySessions.launchSession.close();

		final ColorPickerUnit.ColorPickerSelection colorPicker = ColorPickerUnit.parseDeepLink(getActivity());
		final DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
		// An accessory template may arrive without a beauty mode, so the mode is taken from the
		// template found by its type GUID; a missing template throws through requireNonNull. The
		// useTemplate object itself is updated.
		if (useTemplate != null && useTemplate.makeupMode == MakeupMode.ACCESSORY && useTemplate.beautyMode == BeautyMode.UNDEFINED) {
			useTemplate.beautyMode = Objects.requireNonNull(PanelDataCenter.findTemplate(useTemplate.typeGUID)).getBeautyMode();
			Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::useTemplate=" + useTemplate);
		}
		// A SKU try-it URL is only read when no beauty mode is set yet. Between the three sources,
		// useTemplate wins over skuTryItUrl, which wins over colorPicker.
		final SkuTemplateUtils.SkuTryItUrl skuTryItUrl = (StatusManager.getCurrent().getBeautyMode() == BeautyMode.UNDEFINED)
				? SkuTemplateUtils.getSkuTryItUrl(getActivity()) : null;

		final ImageStateInfo imageInfo = StatusManager.getCurrent().getStatusInfo(StatusManager.getCurrent().getImageId());

		if (useTemplate == null && skuTryItUrl == null && colorPicker == null) {

			if (imageInfo != null && imageInfo.selectedIndex != -2) { // If faces are detected, we can directly enter lip stick.
				enterPanel(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
			} else {
				// 1. If busy dialog is canceled, we should close busySessions.panelSession and return immediately.
				// 2. If there is no face returned from backend, we should close busySessions.panelSession and return immediately.
				// 3. If there is any face returned from backend, then we enter the lip stick panel.
				editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
					@Override
					public void onScanFaceComplete(ImageStateInfo imageInfo, boolean shiftFace) {
						editViewActivity.removeScanFaceCompleteObserver(this);
						if (imageInfo == null) {
							busySessions.panelSession.close();
							Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 2");
							return;
						}
						enterPanel(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
					}
				});
			}
		} else {
			
			if (imageInfo != null && imageInfo.selectedIndex != -2) { // If faces are detected, we can directly enter the use template.
				final MakeupMode nowMakeupMode = StatusManager.getCurrent().getMakeupMode();
				final BeautyMode nowBeautyMode = StatusManager.getCurrent().getBeautyMode();
				if (useTemplate != null) {
					// The template's room is already open, so only the busy session is closed.
					if (nowMakeupMode == useTemplate.makeupMode && useTemplate.beautyMode == nowBeautyMode) {
						Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 1");
						busySessions.panelSession.close();
					} else {
						enterPanel(useTemplate.makeupMode, useTemplate.beautyMode);
					}
				} else if (skuTryItUrl != null) {
					Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 2");
					// Both the makeup mode and the beauty mode come from the SKU type in the URL.
					final MakeupMode makeupMode = SkuTemplateUtils.getBeautyMode(skuTryItUrl.type).getMakeupMode();
					final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(skuTryItUrl.type);
					if (nowMakeupMode == makeupMode && nowBeautyMode == beautyMode) {
						Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
						busySessions.panelSession.close();
					} else {
						final Intent intent = editViewActivity.getIntent();
						ItemSubType itemSubType = ItemSubType.NONE;
						// A non-empty subType extra in the launching intent takes precedence over
						// the subtype name of the SKU given by skuGuid; with neither, the subtype
						// stays NONE.
						if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("subType"))) {
							// get subType by received intent
							itemSubType = ItemSubType.fromName(beautyMode, intent.getStringExtra("subType"));
						} else if (!TextUtils.isEmpty(skuTryItUrl.skuGuid)) {
							// get subType by skuGuid
							itemSubType = ItemSubType.fromName(
									beautyMode, SkuManager2.getInstance().getSku(skuTryItUrl.skuGuid, SkuController.findSkuType(skuTryItUrl.skuGuid)).getSubTypeName());
						}
						enterPanel(makeupMode, beautyMode, itemSubType);
					}
				} else {
					Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
					final MakeupMode makeupMode = colorPicker.getMode().getMakeupMode();
					final BeautyMode beautyMode = colorPicker.getMode();
					if (nowMakeupMode == makeupMode && nowBeautyMode == beautyMode) {
						Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
						busySessions.panelSession.close();
					} else {
						enterPanel(makeupMode, beautyMode);
					}
				}
			} else {
				// 1. If busy dialog is canceled, we should close busySessions.panelSession and return immediately.
				// 2. If there is no face returned from backend, we should close busySessions.panelSession and return immediately.
				// 3. If there is any face returned from backend, then we enter the requested panel.
				editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
					@Override
					public void onScanFaceComplete(ImageStateInfo imageInfo, boolean shiftFace) {
						editViewActivity.removeScanFaceCompleteObserver(this);
						if (imageInfo == null) {
							busySessions.panelSession.close();
							Log.debug("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 1");
							return;
						}
						if (useTemplate != null) {
							// Asking for the room that is already open is harmless here: the
							// private enterPanel returns early and the public overload still
							// closes panelSession.
							enterPanel(useTemplate.makeupMode, useTemplate.beautyMode);
						} else if (skuTryItUrl != null) {
							// This deferred path enters with ItemSubType.NONE and does not read
							// the intent extra or the SKU subtype as the immediate branch does.
							enterPanel(SkuTemplateUtils.getBeautyMode(skuTryItUrl.type).getMakeupMode(),
									SkuTemplateUtils.getBeautyMode(skuTryItUrl.type));
						} else {
							enterPanel(colorPicker.getMode().getMakeupMode(), colorPicker.getMode());
						}
					}
				});
			}
		}
	}


	/**
	 * Created in initMenu from the window's decor view; it is notified of sub item taps and
	 * refreshed by clearIconState.
	 */
	private NewIconCtrl iconCtrl;

    /**
     * The horizontal RecyclerView found in initMenu; clickLater and onItemClick post work to it.
     */
    private RecyclerView menuView;

    /**
     * Built in initMenu over menuItems and refreshed by enterFeatureRoom and enterLooks.
     */
    private MakeupMenuAdapter menuAdapter;

	@Override
    protected int getLayoutId()
	{
		// The layout must contain the makeupMenu RecyclerView that initMenu looks up.
		return R.layout.bottom_toolbar_main_menu_flattened;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// initMenu runs after the superclass so that getView and getActivity are available, and
		// meraAD is created after the menu.
		super.onActivityCreated(savedInstanceState);
		initMenu();
        meraAD = new Meri_Add_Wali_Class(this.getActivity());
	}

	@Override
	protected void onMakeupModeChanged(MakeupMode mode)
	{
		// Icon state is refreshed for every concrete room mode, but not for UNDEFINED or LOOKS.
		if (mode != MakeupMode.UNDEFINED && mode != MakeupMode.LOOKS)
			clearIconState();
	}

	private void clearIconState()
	{
		iconCtrl.refreshVisibility();
	}

	/**
	 * Hides the tip, then returns at once if the activity fails its permission check. Otherwise it
	 * disables interaction and waits for the current panel's task info, then collapses the open
	 * group and resets to Looks once the activity is idle. The StatusManager mode is set to LOOKS
	 * and the beauty mode to UNDEFINED, and positions 0 (the Looks button) and selectedPosition
	 * are redrawn.
	 */
	private void enterLooks()
	{
        getTipView().hide();
		final EditViewActivity activity = getEditViewActivity();
        final TokenTask token = PermissionChecker.check(activity);
		if (!token.pass())
			return;
		activity.setInteractionEnabled(false);
		CallbackBinder.addCallback(getBeautifierTaskFuture(), PermissionChecker.guard(token, new CallbackAdapter<BeautifierTaskInfo>() {

            @Override
            public void onSuccess(BeautifierTaskInfo result) {

            }

			@Override
			public void onComplete()
			{
				if (token.pass())
				{
					// selectedPosition holds the group last centered by centerOnPosition, which is
					// the open group when one is expanded.
					if (menuAdapter.isExpanded(selectedPosition))
						menuAdapter.collapse(selectedPosition);
					// The reset is deferred until the activity is idle and guarded by the same
					// token, so it is skipped if the check no longer passes at that point.
					activity.runWhenIdle(PermissionChecker.guard(token, new Runnable() {
						@Override
						public void run()
						{
							activity.resetToLooks();
							StatusManager.getCurrent().setMakeupMode(MakeupMode.LOOKS, true);
							StatusManager.getCurrent().setBeautyMode(BeautyMode.UNDEFINED);

							menuAdapter.notifyItemChanged(0);
							menuAdapter.notifyItemChanged(selectedPosition);

							YMKFeatureRoomOperationEvent.sendFeatureName(YMKFeatures.EventFeature.Looks.getName());

                            // The first launch is not logged as a click.
                            if(firstLaunch)
                                firstLaunch = false;
                            else{
                                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Looks).send();
                            }
                        }
					}));
				}
			}

			@Override
			public void onFailure(Throwable e)
			{
			}
		}));
	}

	/**
	 * FACE_CONTOUR listeners are keyed by subtype, and an unregistered subtype falls back to
	 * CONTOUR; for example, FACE_CONTOUR with NONE returns the contour listener. Every other mode
	 * ignores the subtype and returns null if no listener was registered.
	 */
	private SubItemClickListener getClickListener(BeautyMode beautyMode, ItemSubType itemSubType)
	{
		if (beautyMode == BeautyMode.FACE_CONTOUR)
		{
			if (subTypeClickListeners.get(itemSubType) == null)
				itemSubType = ItemSubType.CONTOUR;
			return subTypeClickListeners.get(itemSubType);
		}
		return beautyModeClickListeners.get(beautyMode);
	}

	/**
	 * Resolves to the current panel's loadTaskInfo, or to an immediately cancelled future when the
	 * toolbar or the panel is missing, so callers always have a future to wait on.
	 */
	private ListenableFuture<BeautifierTaskInfo> getBeautifierTaskFuture()
	{
		TopToolBar top;
		try
		{
			top = requireTopToolBar();
		}
		catch (Throwable e)
		{
			Log.debug("MakeupMenuBottomToolbar", "Fragment destroyed.", e);
			top = null;
		}
		if (top != null)
		{
			BeautifierTaskProvider panel = top.getCurrentPanel();
			if (panel != null)
				return panel.loadTaskInfo();
		}
		return Futures.immediateCancelledFuture();
	}

	/**
	 * Defaults to true; it is false only when the current panel implements ReadyStateProvider and
	 * has not finished loading, so a missing toolbar or panel does not block entry.
	 */
	private boolean isPanelReady()
	{
		TopToolBar top;
		try
		{
			top = requireTopToolBar();
		}
		catch (Throwable e)
		{
			Log.debug("MakeupMenuBottomToolbar", "Fragment destroyed.", e);
			top = null;
		}
		if (top != null)
		{
			BeautifierTaskProvider panel = top.getCurrentPanel();
			if (panel instanceof ReadyStateProvider)
				return ((ReadyStateProvider) panel).isLoaded();
		}
		return true;
	}

    /**
     * Adapter position of the last centered group; it starts at 0, the Looks button, and can
     * become -1 when centerOnPosition gets an unknown position.
     */
    private int selectedPosition = 0;

	/**
	 * The first room entered, whether Looks or a feature room, is not logged as a click, and the
	 * flag is then cleared for good.
	 */
	private boolean firstLaunch = true;

    /**
     * Cleared by clickLater while a delayed sub item click is pending and set again in
     * onMenuAnimationFinished after a group expands; the layout manager refuses horizontal
     * scrolling while it is false.
     */
    private boolean menuScrollable = true;

    /**
     * One instance is shared by all five groups and is set in the instance initializer.
     */
    private GroupItem.ItemClickListener itemClickListener;

    /**
     * Both maps must stay declared above the initializer block: initializers run in textual order,
     * and the listener constructors in that block put entries into these maps.
     */
    private final Map<ItemSubType, SubItemClickListener> subTypeClickListeners = new EnumMap<>(ItemSubType.class);

    /**
     * Holds one listener per beauty mode; FACE_CONTOUR is absent because its listeners live in
     * subTypeClickListeners.
     */
    private final Map<BeautyMode, MakeupMenuBottomToolbar.SubItemClickListener> beautyModeClickListeners = new EnumMap<>(BeautyMode.class);

    /**
     * Assigned once, at the end of the initializer block, as an unmodifiable list; the local list
     * inside the block shadows this field while it is being built.
     */
    private final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems;
	{

		// Every mode here gets a listener, but MUSTACHE gets no SubItem in the menu below and no
		// panel class in getPanelClass.
		BeautyMode[] NGBeautyModes = {
				BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.SHINE_REMOVAL, BeautyMode.SKIN_SMOOTHER,
				BeautyMode.BLEMISH_REMOVAL, BeautyMode.CONTOUR_NOSE,
				BeautyMode.FACE_CONTOUR,
				BeautyMode.FACE_RESHAPER, BeautyMode.FACE_ART, BeautyMode.MUSTACHE,

				BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_SHADOW,
				BeautyMode.EYE_ENLARGER, BeautyMode.EYE_BAG_REMOVAL, BeautyMode.RED_EYE_REMOVAL, BeautyMode.EYE_BROW,
				BeautyMode.EYE_CONTACT, BeautyMode.DOUBLE_EYELID, BeautyMode.EYE_SPARKLE,

				BeautyMode.LIP_STICK, BeautyMode.TEETH_WHITENER,

				BeautyMode.WIG, BeautyMode.HAIR_DYE,

				BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT};

		// The listeners are not kept in local variables; they stay reachable only through the two
		// maps they register in.
		for (BeautyMode beautyMode : NGBeautyModes)
		{
			if (beautyMode == BeautyMode.FACE_CONTOUR)
			{
				// FACE_CONTOUR gets two listeners, one per subtype, so highlight and contour open
				// different panels and log different events.
				new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT) {

					@Override
					void logClick() {
						new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
					}
				};

				new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR) {
					@Override
					void logClick() {
						new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
					}

				};
			}
			else
			{
				// The anonymous class captures the loop variable, which is effectively final
				// within each pass, so each listener logs its own mode's event.
				new SubItemClickListener(beautyMode) {
					@Override
					void logClick() {
						new YMKAllFeaturesClicksEvent.FeatureClickEvent(beautyMode.getEventFeature()).send();
					}
				};
			}
		}

        // Runs the sub item click at once unless the activity passes its check, the user is not
        // subscribed and the current edit data has a non-empty try-look SKU guid. In that case a
        // FreeTrialPromotionDialog is shown first: Sign up opens the web store without running the
        // click, and Later runs it once the activity is ready.
        itemClickListener = new GroupItem.ItemClickListener() {
			@Override
            public void onSubItemClick(final int position, final eu.davidea.viewholders.ExpandableViewHolder holder) {
				final Runnable r = () -> clickLater(holder);
		        String skuGuid;
		        if (PermissionChecker.check(getActivity()).pass()
				        && !IAPInfo.getInstance().isSubscribed()
				        && !TextUtils.isEmpty(KernelFacade.getCurrentDataEditCenter().getTryLookSkuGuid())) {
			        skuGuid = KernelFacade.getCurrentDataEditCenter().getTryLookSkuGuid();
		        } else {
			        r.run();
			        return;
		        }
		        FreeTrialPromotionDialog dialog = new FreeTrialPromotionDialog(Objects.requireNonNull(getActivity()), skuGuid);
		        dialog.setSignUpListener(view -> onSignUpClicked(view));
		        dialog.setLaterListener(view -> onLaterClicked(r, view));
		        dialog.show();
			}

			// Disables scrolling and scroll animations so the menu holds still, then clicks after
			// 200 ms; onMenuAnimationFinished turns both back on only on the expanded path.
			private void clickLater(eu.davidea.viewholders.ExpandableViewHolder holder) {
				menuScrollable = false;

				menuAdapter.setAnimationOnScrolling(false).setAnimationOnReverseScrolling(false);

		        // Delay click to prevent block scroll animation
		        menuView.postDelayed(() -> performClick(holder), 200L);
	        }

	        private void performClick(eu.davidea.viewholders.ExpandableViewHolder holder) {
		        // Feeds the click back through the view holder's own handler, as if the user had
		        // tapped the item view.
		        holder.onClick(holder.itemView);
			}

			// The source tag passed to buildStoreUrl identifies the try-look popup.
			private void onSignUpClicked(View v) {
				ActivityHelper.openWebStore(getActivity(), IAPWebStoreHelper.buildStoreUrl("photoedit_try_look_popup"));
			}

			// Keeps a busy session open while waiting for the activity to become ready and closes
			// it in doFinally on every outcome; the deferred click runs on the ready signal.
			private void onLaterClicked(Runnable r, View v) {
				final Session session = openBusySession();
		        getEditViewActivity().awaitReady()
				        .doFinally(session::close)
				        .subscribe(RxConsumers.of(r::run));
			}
		};

		List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems = new LinkedList<>();
		// Added first, so the Looks button is adapter position 0, which enterLooks and
		// selectedPosition rely on.
		ButtonItem looks = new ButtonItem(R.drawable.image_selector_bottombar_main_looks_btn,
				R.string.makeup_mode_looks,
				new LooksClickListener(), MakeupMode.LOOKS);
		// The order of addSubItem calls matters: after a group expands, onMenuAnimationFinished
		// clicks sub item 0, for example lipstick for mouth, skin smoother for face, eye liner for
		// eye, hair dye for hair and eyewear for accessories.
		GroupItem mouth = new GroupItem(R.drawable.image_selector_group_mouse,
				R.string.makeup_mode_mouth, MakeupMode.MOUTH, YMKSavingPageEvent.Operation.MOUTH);
		mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_lip_color,
				R.string.beautifier_lip_stick,
				beautyModeClickListeners.get(BeautyMode.LIP_STICK),
				BeautyMode.LIP_STICK, mouth));
		mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_teeth,
				R.string.beautifier_teeth_whitener,
				beautyModeClickListeners.get(BeautyMode.TEETH_WHITENER),
				BeautyMode.TEETH_WHITENER, mouth));

		GroupItem face = new GroupItem(R.drawable.image_selector_group_face,
				R.string.makeup_mode_face, MakeupMode.FACE, YMKSavingPageEvent.Operation.FACE);
		face.addSubItem(new SubItem(R.drawable.image_selector_face_smoothener,
				R.string.beautifier_skin_smoothen,
				beautyModeClickListeners.get(BeautyMode.SKIN_SMOOTHER),
				BeautyMode.SKIN_SMOOTHER, face));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_foundation,
				R.string.beautifier_skin_whiten,
				beautyModeClickListeners.get(BeautyMode.SKIN_TONER),
				BeautyMode.SKIN_TONER, face));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_blush,
				R.string.beautifier_complexion,
				beautyModeClickListeners.get(BeautyMode.BLUSH),
				BeautyMode.BLUSH, face));
		// The contour and highlight entries take their listeners from subTypeClickListeners and
		// pass their subtype, so scrollToSubItem can tell them apart within the same beauty mode.
		face.addSubItem(new SubItem(R.drawable.image_selector_face_contour,
				R.string.beautifier_face_contour,
				subTypeClickListeners.get(ItemSubType.CONTOUR),
				BeautyMode.FACE_CONTOUR, face, ItemSubType.CONTOUR));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_highlight,
				R.string.beautifier_face_highlight,
				subTypeClickListeners.get(ItemSubType.HIGHLIGHT),
				BeautyMode.FACE_CONTOUR, face, ItemSubType.HIGHLIGHT));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_paint,
				R.string.beautifier_face_art,
				beautyModeClickListeners.get(BeautyMode.FACE_ART),
				BeautyMode.FACE_ART, face));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_shapere,
				R.string.beautifier_face_reshape,
				beautyModeClickListeners.get(BeautyMode.FACE_RESHAPER),
				BeautyMode.FACE_RESHAPER, face));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_nose,
				R.string.beautifier_contour_nose,
				beautyModeClickListeners.get(BeautyMode.CONTOUR_NOSE),
				BeautyMode.CONTOUR_NOSE, face));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_blemish,
				R.string.beautifier_pimple,
				beautyModeClickListeners.get(BeautyMode.BLEMISH_REMOVAL),
				BeautyMode.BLEMISH_REMOVAL, face));
		face.addSubItem(new SubItem(R.drawable.image_selector_face_shine,
				R.string.beautifier_oil_removal,
				beautyModeClickListeners.get(BeautyMode.SHINE_REMOVAL),
				BeautyMode.SHINE_REMOVAL, face));

		GroupItem eye = new GroupItem(R.drawable.image_selector_group_eye,
				R.string.makeup_mode_eye, MakeupMode.EYE, YMKSavingPageEvent.Operation.EYE);
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_liner,
				R.string.beautifier_eye_lines,
				beautyModeClickListeners.get(BeautyMode.EYE_LINES),
				BeautyMode.EYE_LINES, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lashes,
				R.string.beautifier_eye_lashes,
				beautyModeClickListeners.get(BeautyMode.EYE_LASHES),
				BeautyMode.EYE_LASHES, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_shadow,
				R.string.beautifier_eye_shadow,
				beautyModeClickListeners.get(BeautyMode.EYE_SHADOW),
				BeautyMode.EYE_SHADOW, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brows,
				R.string.beautifier_eye_brow,
				beautyModeClickListeners.get(BeautyMode.EYE_BROW),
				BeautyMode.EYE_BROW, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_contact,
				R.string.beautifier_eye_contact,
				beautyModeClickListeners.get(BeautyMode.EYE_CONTACT),
				BeautyMode.EYE_CONTACT, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_bag,
				R.string.beautifier_eye_bag,
				beautyModeClickListeners.get(BeautyMode.EYE_BAG_REMOVAL),
				BeautyMode.EYE_BAG_REMOVAL, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_enlarge,
				R.string.beautifier_enlarge_eye,
				beautyModeClickListeners.get(BeautyMode.EYE_ENLARGER),
				BeautyMode.EYE_ENLARGER, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brighten,
				R.string.beautifier_sparkle_eye,
				beautyModeClickListeners.get(BeautyMode.EYE_SPARKLE),
				BeautyMode.EYE_SPARKLE, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lid,
				R.string.beautifier_eyelid,
				beautyModeClickListeners.get(BeautyMode.DOUBLE_EYELID),
				BeautyMode.DOUBLE_EYELID, eye));
		eye.addSubItem(new SubItem(R.drawable.image_selector_eye_red_eye,
				R.string.beautifier_red_eye,
				beautyModeClickListeners.get(BeautyMode.RED_EYE_REMOVAL),
				BeautyMode.RED_EYE_REMOVAL, eye));

		GroupItem hair = new GroupItem(R.drawable.image_selector_group_hair,
				R.string.makeup_mode_hair, MakeupMode.WIG, YMKSavingPageEvent.Operation.HAIR);
		hair.addSubItem(new SubItem(R.drawable.image_selector_hair_color,
				R.string.beautifier_hair_color,
				beautyModeClickListeners.get(BeautyMode.HAIR_DYE),
				BeautyMode.HAIR_DYE, hair));
		hair.addSubItem(new SubItem(R.drawable.image_selector_hair_style,
				R.string.beautifier_hair_style,
				beautyModeClickListeners.get(BeautyMode.WIG),
				BeautyMode.WIG, hair));

		GroupItem accessories = new GroupItem(R.drawable.image_selector_group_accessories,
				R.string.makeup_mode_accessories, MakeupMode.ACCESSORY, YMKSavingPageEvent.Operation.ACCESSORIES);
		accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_eyewear,
				R.string.accessories_eyewear,
				beautyModeClickListeners.get(BeautyMode.EYE_WEAR),
				BeautyMode.EYE_WEAR, accessories));
		accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hair_band,
				R.string.accessories_hair_band,
				beautyModeClickListeners.get(BeautyMode.HAIR_BAND),
				BeautyMode.HAIR_BAND, accessories));
		accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_necklace,
				R.string.accessories_necklace,
				beautyModeClickListeners.get(BeautyMode.NECKLACE),
				BeautyMode.NECKLACE, accessories));
		accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_earrings,
				R.string.accessories_earrings,
				beautyModeClickListeners.get(BeautyMode.EARRINGS),
				BeautyMode.EARRINGS, accessories));
		accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hat,
				R.string.accessories_hat,
				beautyModeClickListeners.get(BeautyMode.HAT),
				BeautyMode.HAT, accessories));

		// Every group shares one itemClickListener, so the free trial check and the delayed click
		// apply to all sub items.
		mouth.setItemClickListener(itemClickListener);
		face.setItemClickListener(itemClickListener);
		eye.setItemClickListener(itemClickListener);
		hair.setItemClickListener(itemClickListener);
		accessories.setItemClickListener(itemClickListener);

		// Collapsed positions follow this order: Looks 0, mouth 1, face 2, eye 3, hair 4,
		// accessories 5, then the spacer when it is added.
		menuItems.add(looks);
		menuItems.add(mouth);
		menuItems.add(face);
		menuItems.add(eye);
		menuItems.add(hair);
		menuItems.add(accessories);

		if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
			// The promotion buttons are built but not added to the menu.
			new ButtonItem(R.drawable.image_selector_bottombar_main_ycp_promotion_btn,
					R.string.makeup_ycp_promotion, new CoverGirlClickListener(), true);
			new ButtonItem(R.drawable.image_selector_bottombar_main_ycn_promotion_btn,
					R.string.makeup_ycn_promotion, new NailClickListener(), true);
			new ButtonItem(R.drawable.feature_room_fun_cam_btn_gif,
					R.string.install_ycf, new FunCamClickListener(), true);
			// The trailing spacer is added only outside consultation mode.
			menuItems.add(new SpacerItem());
		}
		// The adapter in initMenu receives this list, so the set of top-level items is fixed once
		// the fragment is built.
		this.menuItems = Collections.unmodifiableList(menuItems);
	}

	@Override
	public boolean onItemClick(View view, int position) {
        // Always returns false. An action item is clicked programmatically only while the tip view
        // is showing, and the tip is then hidden.
        eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = menuAdapter.getItem(position);
        if (item instanceof ActionItem && !getTipView().isHidden()) {
			((ActionItem) item).performClick();
			getTipView().hide();
			return false;
		} else if (item instanceof GroupItem) {
            GroupItem group = (GroupItem) item;
            // The expanded state read during this click decides, once the animations end, whether
            // the first sub item is auto-clicked; a session is held until then.
            boolean isExpand = group.isExpanded();
	        Session busy = (getEditViewActivity() != null)? getEditViewActivity().openSession(): Session.NONE;
	        // Posted so that the adapter's expand or collapse has been queued before waiting for
	        // the animations to finish.
	        menuView.post(() -> waitForMenuAnimation(isExpand, group, busy));
			if (isExpand) {
				// An expanded group is scrolled into view and its saving page operation event is
				// sent.
				centerOnPosition(position);
                new YMKSavingPageEvent(group.getOperation()).send();
            }
			return false;
		}
		return false;
	}

	// Handles the group click once the expand/collapse animation has finished.
	private void waitForMenuAnimation(boolean expanded, GroupItem group, Session busy) {
        // The cast relies on initMenu having installed a MenuItemAnimator on this RecyclerView.
        MenuItemAnimator menuAnimator = ((MenuItemAnimator) menuAdapter.getRecyclerView().getItemAnimator());
        menuAnimator.runAfterAnimations(() -> onMenuAnimationFinished(expanded, group, menuAnimator, busy));
    }

	private void onMenuAnimationFinished(boolean expanded, GroupItem group, MenuItemAnimator menuAnimator, Session busy) {
		Log.debug("MakeupMenuBottomToolbar", "onItemClick#menuAnimator.onAnimationsFinished");
		// On expansion, sub item 0 is clicked to open its room, and scrolling and scroll
		// animations are restored, undoing clickLater. Collapsing the EYE group instead posts a
		// full adapter refresh. The busy session from onItemClick is closed in every branch.
		if (expanded) {
            // After expanded, emulate the first subitem clicked.
			SubItem subItem = (SubItem) group.getSubItem(0);
			subItem.performClick();
            menuAnimator.b((RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) null);
			// Re-enable scrolling.
			menuScrollable = true;
			menuAdapter.setAnimationOnScrolling(true).setAnimationOnReverseScrolling(true);
		} else if (group.getMakeupMode() == MakeupMode.EYE) {
			menuView.post(() -> refreshMenuScroll());
		}
		busy.close();
	}

	private void refreshMenuScroll() {
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Stores the position as selectedPosition before scrolling, then scrolls that item to an
	 * offset of the t36dp dimension from the start. Negative positions are clamped for the scroll
	 * only; for example, -1 scrolls to 0 but selectedPosition keeps -1.
	 */
	private void centerOnPosition(int position)
	{
		selectedPosition = position;
		LinearLayoutManager layoutManager = (LinearLayoutManager) menuView.getLayoutManager();
		int scrollPosition = Math.max(position, 0);
		layoutManager.scrollToPositionWithOffset(scrollPosition, ResourceUtils.getDimensionPixelSize(R.dimen.t36dp));
	}

	/**
	 * With a null or NONE subtype, the first sub item with the same beauty mode is used; otherwise
	 * the subtype must match, which separates contour from highlight. The retry helper handles
	 * items that are not yet laid out.
	 */
	private void scrollToSubItem(GroupItem group, BeautyMode beautyMode, ItemSubType itemSubType)
	{
		for (SubItem subItem : group.getSubItems())
		{
			if (itemSubType == null || itemSubType == ItemSubType.NONE) {
				if (subItem.getBeautyMode() == beautyMode) {
					RecyclerViewHelper.scrollToPositionWithRetry(menuView, menuAdapter.getGlobalPositionOf(subItem));
					break;
				}
			} else {
				if (subItem.getItemSubType() == itemSubType) {
					RecyclerViewHelper.scrollToPositionWithRetry(menuView, menuAdapter.getGlobalPositionOf(subItem));
					break;
				}
			}
		}
	}

	/**
	 * Expands the first group whose makeup mode matches the beauty mode's, which collapses any
	 * other open group, centers it and scrolls to the sub item. Modes with no matching group, such
	 * as LOOKS, change nothing.
	 */
	private void selectGroup(BeautyMode beautyMode, ItemSubType itemSubType)
	{
		for (eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder> item : menuItems)
		{
			if (item instanceof GroupItem)
			{
				GroupItem group = (GroupItem) item;
				if (beautyMode.getMakeupMode() == group.getMakeupMode())
				{
					menuAdapter.expand(group);
					centerOnPosition(menuAdapter.getGlobalPositionOf((eu.davidea.flexibleadapter.items.IFlexible) group));
					scrollToSubItem(group, beautyMode, itemSubType);
					break;
				}
			}
		}
	}
}
