/*
 * Top toolbar of the library picker, which shows the current album's name and the back, camera,
 * delete and cancel controls. onCreateView finds the views, wires the three click listeners and
 * registers with StatusManager so the title follows the current image id, and onDestroyView
 * unregisters it. The host calls setViewType after the view exists; that picks which controls show
 * and hands the right-button state to updateToolbar. The camera button appears only when
 * cameraReady is set and the current mode asks for it. Pressing it records an analytics event,
 * relaunches the camera with the activity's extras and finishes the activity, while back is
 * delegated to the LibraryViewFragment.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLivePhotoEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSelectPhotoEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.AlbumRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

public class TopBarFragment extends Fragment implements StatusManager.ImageIdObserver {
    /**
     * Created once when the class loads, so it stays the same for the life of the process.
     */
    public static final UUID uuid = UUID.randomUUID();

    private TextView titleView;
    public enum ViewType { PHOTO_VIEW, ALBUM_VIEW, PHOTO_ZOOM_VIEW }
    public enum RightButtonAction { NONE, SELECT, CANCEL }

    private ViewType viewType;
    private View backButtonContainer;
    private View backTextButton;
    private View cameraButton;
    private View deleteButton;
    private TextView rightCancelText;
    private RightButtonListener rightButtonListener;
    private RightButtonAction rightButtonAction = RightButtonAction.NONE;

    /**
     * cameraAllowed is kept so that PHOTO_ZOOM_VIEW can reapply it later; cameraReady gates every
     * camera visibility update and starts false, so the button stays hidden until it is set.
     */
    private boolean cameraAllowed;
    private boolean cameraReady;

    public interface RightButtonListener {
        void onRightButtonAction(RightButtonAction action);
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleBackClick();
        }
    };

    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the analytics event depends on the mode; every case then falls through to the
            // same relaunch below.
            switch (viewType) {
            case PHOTO_ZOOM_VIEW:
                {
                    new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.LiveCam).send();
                    break;
                }
            case PHOTO_VIEW:
                {
                    new YMKSelectPhotoEvent.EventBuilder(YMKSelectPhotoEvent.Operation.LIVE_CAM,
                            YMKSelectPhotoEvent.Page.SELECT_PHOTO).send();
                    break;
                }
            case ALBUM_VIEW:
                {
                    new YMKSelectPhotoEvent.EventBuilder(YMKSelectPhotoEvent.Operation.LIVE_CAM,
                            YMKSelectPhotoEvent.Page.ALBUM).send();
                    break;
                }
            }

            returnToLauncher();
        }
    };

    private final View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The current action is passed, so one listener can tell SELECT from CANCEL; with no
            // listener set, a click does nothing.
            if (rightButtonListener != null) {
                rightButtonListener.onRightButtonAction(rightButtonAction);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // if camera not ready, hide it
        if (!cameraReady)
            updateCameraButton(false);
    }

    public void handleBackClick() {
        // A detached fragment makes requireNonNull throw, and a missing LibraryViewFragment makes
        // handleBack fail on null; both end in the catch, so back just logs.
        try {
            LibraryViewFragment libraryViewFragment = (LibraryViewFragment)Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryViewFragment.handleBack();
        }
        catch(Exception e) {
            Log.e("TopBarFragment", "handleButtonBackClicked " + e);
        }
    }

    public void returnToLauncher() {
        Activity activity = getActivity();

        // A fragment that is not attached has no intent to copy, so nothing is launched.
        if (activity == null) {
            return;
        }

        String backTargetClass = Globals.getContext().getString(R.string.BACK_TARGET_CLASS);

        // The new intent carries every extra of the current activity's intent, plus the launcher
        // as back target and a flag to keep the current setting.
        Intent intent = new Intent()
                .putExtras(activity.getIntent())
                .putExtra(backTargetClass, LauncherActivity.class)
                .putExtra("KEEP_CURRENT_SETTING", true);

        //发送回非相机页，重置下source为相册
        if(intent.getExtras()!=null&&intent.getExtras().get("Source")==null){
            YMKLiveCamEvent.Source.ALBUM_CAM.writeTo(intent);
        }
        //若带回了下载的bundleId，需重置一下intent
        if(intent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE")){
            intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        }
        // The activity is finished after the camera starts, so the picker is not left behind it.
        ActivityHelper.launchCamera(activity,intent);

        activity.finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_bar, container, false);

        titleView = view.findViewById(R.id.moduleTitle);

        // The title is filled in once now; the observer keeps it current afterwards, and
        // onDestroyView removes it.
        updateTitle(StatusManager.getCurrent().getImageId());
        StatusManager.getCurrent().addImageIdObserver(this);

        backButtonContainer = view.findViewById(R.id.topToolBarBackBtnContainer);
        backButtonContainer.setOnClickListener(backClickListener);

        backTextButton = view.findViewById(R.id.topToolBarBackTextBtn);
        backTextButton.setOnClickListener(backClickListener);

        cameraButton = view.findViewById(R.id.topToolBarCameraBtn);
        cameraButton.setOnClickListener(cameraClickListener);

        deleteButton = view.findViewById(R.id.topToolBarDeleteBtn);
        deleteButton.setOnClickListener(rightClickListener);

        rightCancelText = view.findViewById(R.id.topToolBarRightCancelText);
        rightCancelText.setOnClickListener(rightClickListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        StatusManager.getCurrent().removeImageIdObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Globals.watchForLeak(this);
    }

    @Override
    public void onImageIdChanged(long il) {
        // Use currentimageid instead of EVENT data!!!!
        if (StatusManager.getCurrent().getImageId() != il)
            return;

        // Events for an id that is no longer current are dropped above, so only the live image id
        // reaches the title.
        updateTitle(il);
    }

    private void updateTitle(long id)
    {
        // Before onCreateView has run there is no title view, so updates are ignored.
        if (titleView == null)
            return;

        // An id of -1 gets the generic title; so does an album that is missing or has a null or
        // empty name, while an album named "Trip" shows "Trip".
        if (id == -1) {
            titleView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
        } else {
            AlbumRecord al = DatabaseManager.getDataAccessor().getAlbum(id);
            String s = null;
            if (al != null)
                s = al.getName();

            if (s == null || s.isEmpty())
                titleView.setText(AppContext.get().getString(R.string.LibraryView_Makeup_title));
            else
                titleView.setText(s);
        }
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;

        // onCreateView must have run, or the view fields are null. In each case
        // setRightButtonAction runs last, and its updateToolbar call sets the final state of the
        // delete button, the cancel text and the back container.
        switch (viewType) {
        case PHOTO_ZOOM_VIEW:
            backButtonContainer.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.INVISIBLE);
            // In zoom view the camera follows cameraAllowed; for example, allowed true with
            // cameraReady false still leaves it GONE.
            updateCameraButton(cameraAllowed);
            backTextButton.setVisibility(View.VISIBLE);
            setRightButtonAction(RightButtonAction.NONE);
            break;
        case PHOTO_VIEW:
            backButtonContainer.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            updateCameraButton(true);
            backTextButton.setVisibility(View.GONE);
            setRightButtonAction(RightButtonAction.SELECT);
            break;
        case ALBUM_VIEW:
            backButtonContainer.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            updateCameraButton(true);
            backTextButton.setVisibility(View.GONE);
            rightCancelText.setVisibility(View.INVISIBLE);
            setRightButtonAction(RightButtonAction.NONE);
            break;
        }
    }

    private void updateCameraButton(boolean show) {
        // GONE unless both flags are true, so an unready camera never shows, whatever the caller
        // asks.
        cameraButton.setVisibility(cameraReady && show ? View.VISIBLE : View.GONE);
    }

    public void performCameraClick() {
        // Goes through cameraClickListener, so it records the event, relaunches the camera and
        // finishes the activity just as a tap would.
        cameraButton.performClick();
    }

    public void setRightButtonAction(RightButtonAction newAction) {
        // Views must exist, because updateToolbar touches them straight away.
        rightButtonAction = newAction;
        updateToolbar();
    }

    public void setRightButtonListener(RightButtonListener listener) {
        rightButtonListener = listener;
    }

    private void updateToolbar() {
        // based on view type and right button action
        if (viewType == ViewType.PHOTO_VIEW) {
            ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.topToolBarRightCancelText);

            switch (rightButtonAction) {
            case SELECT:
                deleteButton.setVisibility(View.VISIBLE);
                rightCancelText.setVisibility(View.GONE);
                backButtonContainer.setVisibility(View.VISIBLE);
                updateCameraButton(true);
                return;
            case CANCEL:
                deleteButton.setVisibility(View.GONE);
                rightCancelText.setVisibility(View.VISIBLE);
                // While cancelling, back is made INVISIBLE and the camera is hidden, so only the
                // cancel text ends the selection state.
                backButtonContainer.setVisibility(View.INVISIBLE);
                updateCameraButton(false);
                return;
            default:
                break;
            }
        }

        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.topToolBarApplyBtnContainer);

        deleteButton.setVisibility(View.GONE);
        rightCancelText.setVisibility(View.GONE);
        backButtonContainer.setVisibility(View.VISIBLE);
    }

    /* Enable / Disable Camera Button according to flag */
    public void setCameraAllowed(boolean allowed) {
        // Stored for later zoom-view switches and applied at once, still subject to cameraReady.
        cameraAllowed = allowed;
        updateCameraButton(allowed);
    }

    public void setCameraReady(boolean ready) {
        // This only records the flag; the button changes at the next updateCameraButton call, such
        // as from setViewType or onResume.
        cameraReady = ready;
    }
}
