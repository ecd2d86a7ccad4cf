/*
 * Shows one acne record as three result photos (slot 0 left, 1 front, 2 right), each with its own
 * grades, browsed by arrow buttons or horizontal flings. onCreate wires the views, fills the
 * grades for the starting index, and starts three Glide loads into resultBitmaps. The image and
 * arrows update only after all three bitmaps have arrived. Delete, once confirmed, reloads the
 * 1-day records to find the record's uid. Without a uid, the local files are removed and the
 * record is saved as deleted and synced. With a uid, the server is asked to delete it when the
 * network is available. The caller can read isDataChanged and getRecord after the dialog closes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.DateFormatUtils;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import io.reactivex.functions.Consumer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.AcneCameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.AcneDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;

import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

public class AcneDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {

    private final Activity activity;

    private View backButton;
    private View deleteButton;
    private final ClickThrottle clickThrottle = new ClickThrottle();
    private final AcneDaily.AcneRecord record;
    private final PhotoEditorHost host;

    private ImageView detailImage;
    private View previousButton;
    private View nextButton;
    private TextView timeText;
    private View gradeTipView;
    private TextView gradeTextSample;
    /**
     * Indexed by AcneDaily.Score ordinal in populateGrades; the view at index 0 is built with the
     * flag true.
     */
    private final AcneDaily.GradeView[] gradeViews = new AcneDaily.GradeView[4];
    private GestureDetector gestureDetector;
    /**
     * Slots 0, 1 and 2 hold the left, front and right result images, the same order used by the
     * populateGrades cases.
     */
    private final Bitmap[] resultBitmaps = new Bitmap[3];
    /**
     * Index of the photo shown, 0 to 2. The constructor replaces the default of 1, and
     * showPrevious and showNext clamp it back into range.
     */
    private int currentIndex = 1;

    /**
     * Set once a delete is carried out. On the remote path it is set when the request is sent,
     * before the server answers.
     */
    private boolean dataChanged;

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            (new AlertDialog.AlertDialogBuilder(getHostActivity()))
                .hideTitle()
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // remove the local files, or the remote record
                        AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {
                            @Override
                            public void accept(TreeMap<Date, AcneDaily.AcneRecord> records) throws Exception {
                                // Looked up by date; a stored uid replaces the one on this record
                                // object.
                                AcneDaily.AcneRecord storedRecord = records.get(record.date);
                                if (!records.isEmpty() && storedRecord != null) {
                                    record.uid = storedRecord.uid;
                                }

                                if (TextUtils.isEmpty(record.uid)) {
                                    // delete local resource
                                    deleteLocalFiles(record);
                                    // The paths are blanked so the saved record no longer points
                                    // at the deleted files. The result-image paths are blanked as
                                    // well, although deleteLocalFiles does not remove those files.
                                    record.frontFaceOriImg = "";
                                    record.frontFaceThumbnail = "";
                                    record.frontFaceResultImg = "";
                                    record.leftFaceOriImg = "";
                                    record.leftFaceThumbnail = "";
                                    record.leftFaceResultImg = "";
                                    record.rightFaceOriImg = "";
                                    record.rightFaceThumbnail = "";
                                    record.rightFaceResultImg = "";
                                    // The record is kept, marked as deleted, then saved and synced
                                    // instead of being dropped from the store.
                                    record.isDeleted = true;
                                    AcneDaily.updateRecord(record);
                                    AcneDaily.save();
                                    AcneDaily.syncRecord(record);
                                    dataChanged = true;
                                    dismiss();
                                    return;
                                }

                                // With no network, an alert is shown, the dialog stays open and
                                // dataChanged is left unchanged.
                                if (!NetworkStateChecker.isAvailable(AppContext.get())) {
                                    new AlertDialog.AlertDialogBuilder(getHostActivity())
                                        .hideTitle()
                                        .setPositiveButton(R.string.dialog_Ok, null)
                                        .setMessage(R.string.network_not_available)
                                        .show();
                                    return;
                                }

                                // delete remote record
                                deleteRemoteRecord(record.uid);
                                // Dismissal happens later, in deleteRemoteRecord's onDone.
                                dataChanged = true;
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.common_Cancel, null)
                .setMessage(R.string.delete_acne_photo)
                .show();
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // The return value is ignored, because onDetailTouch returns true to the view no
            // matter what, so the detector still receives the whole gesture.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the sign of the horizontal speed matters; a speed of exactly 0 changes nothing
            // but still counts as handled.
            if (velocityX < 0) {
                showNext(); // fling to left, show next photo
            } else if (velocityX > 0) {
                showPrevious(); // fling to right, show previous photo
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };

    /**
     * index chooses the starting photo and grade set and is expected to be 0, 1 or 2.
     */
    public AcneDetailDialog(Activity context, PhotoEditorHost host, AcneDaily.AcneRecord record, int index) {
        super(context, R.layout.dialog_acne_detail);
        this.activity = context;
        this.record = record;
        this.host = host;
        this.currentIndex = index;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backButton = findViewById(R.id.backBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        detailImage = findViewById(R.id.detail_image);
        detailImage.setOnTouchListener((v, event) -> onDetailTouch(v, event));

        previousButton = findViewById(R.id.switchPrevious);
        nextButton = findViewById(R.id.switchNext);

        for (int i = 0; i < gradeViews.length; i++) {
            // Each grade view wraps the view found by the id at the same position in
            // AcneCameraCtrl.scoreViewIds.
            gradeViews[i] = new AcneDaily.GradeView(findViewById(AcneCameraCtrl.scoreViewIds[i]), i == 0);
        }

        gradeTextSample = findViewById(R.id.gradeTextSample);
        // The hidden sample is styled by setGradeText. After its first layout, its resulting text
        // size is copied to all four grade views, and the listener removes itself so this happens
        // only once.
        AcneCameraCtrl.setGradeText(gradeTextSample);
        gradeTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                gradeTextSample.removeOnLayoutChangeListener(this);
                float textSize = gradeTextSample.getTextSize();
                for (AcneDaily.GradeView gradeView : gradeViews) {
                    gradeView.setTextSize(textSize);
                }
            }
        });

        backButton.setOnClickListener(view -> onBackClicked(view));
        // The throttle drops rapid repeated taps, so only one confirmation dialog opens at a time.
        deleteButton.setOnClickListener(clickThrottle.wrap(deleteClickListener));

        previousButton.setOnClickListener(view -> onPreviousClicked(view));
        nextButton.setOnClickListener(view -> onNextClicked(view));

        timeText = findViewById(R.id.acneDetailTime);
        timeText.setText(DateFormatUtils.formatDate(record.date) + " " + DateFormatUtils.formatTime(record.date));

        gradeTipView = findViewById(R.id.gradeTip);
        gradeTipView.setOnClickListener(view -> onGradeTipClicked(view));

        // Grades are filled at once; the photo waits for all three loads to finish.
        populateGrades();
        gestureDetector = new GestureDetector(activity, gestureListener);
        loadResultImage(0, record.leftFaceResultImg);
        loadResultImage(1, record.frontFaceResultImg);
        loadResultImage(2, record.rightFaceResultImg);
    }

    private boolean onDetailTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Every touch is consumed so the detector receives the full stream from down to up and can
        // report flings.
        return true;
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    private void onPreviousClicked(View view) {
        showPrevious();
    }

    private void onNextClicked(View view) {
        showNext();
    }

    private void onGradeTipClicked(View view) {
        int[] location = new int[2];
        gradeTipView.getLocationInWindow(location);
        // The bubble is anchored at the horizontal centre and top edge of the tip view, in window
        // coordinates.
        new AcneGeaTipBubbleDialog(activity, location[0] + gradeTipView.getWidth() / 2, location[1]).show();
    }

    private void populateGrades() {
        gradeViews[AcneDaily.Score.GEA.ordinal()].setGrade(record.geaGrade);
        // The GEA grade is the same on every side; the other three grades come from the chosen
        // side. An index outside 0 to 2 leaves those three views as they were.
        switch (currentIndex) {
            case 0:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.leftFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.leftFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.leftFacePigmentedMark);
                break;
            case 1:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.frontFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.frontFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.frontFacePigmentedMark);
                break;
            case 2:
                gradeViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(record.rightFacePimple);
                gradeViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(record.rightFaceBlackhead);
                gradeViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(record.rightFacePigmentedMark);
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void loadResultImage(int index, String url) {
        Glide.with(activity)
            .asBitmap()
            .load(url)
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // The loads can finish in any order. Each one fills its own slot, and nothing
                    // is shown until all three slots are non-null.
                    resultBitmaps[index] = resource;
                    if (resultBitmaps[0] == null || resultBitmaps[1] == null || resultBitmaps[2] == null) {
                        return;
                    }
                    // Uses the index current when the last load arrives, so a swipe made earlier
                    // still shows the right photo. Previous is hidden at 0 and next is hidden at
                    // 2.
                    detailImage.setImageBitmap(resultBitmaps[currentIndex]);

                    switch (currentIndex) {
                        case 0:
                            previousButton.setVisibility(View.INVISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            previousButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            });
    }

    private void deleteRemoteRecord(String uid) {
        // Deletes the record of type "Acne" under the current access token. The dialog is
        // dismissed only on success; on error only the base handler runs and the dialog stays
        // open.
        NetworkUser.deleteRecord(AccountManager.getAccessToken(), "Acne", uid)
         .then(new PromisedTask.TaskCallback<Void>() {
            @Override
            protected void onDone(Void result) {
                dismiss();
            }

            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
            }
        });
    }

    /**
     * Only the original images and thumbnails are deleted here, not the result images.
     */
    private void deleteLocalFiles(AcneDaily.AcneRecord record) {
        //delete local resource
        if (record == null) {
            return;
        }

        deleteFile(record.frontFaceOriImg);
        deleteFile(record.leftFaceOriImg);
        deleteFile(record.rightFaceOriImg);
        deleteFile(record.frontFaceThumbnail);
        deleteFile(record.leftFaceThumbnail);
        deleteFile(record.rightFaceThumbnail);
    }

    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // The boolean result of delete is ignored, and missing files are skipped.
            file.delete();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {

    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public AcneDaily.AcneRecord getRecord() {
        return record;
    }

    private void showPrevious() {
        // Example: at 1 the index becomes 0, the left grades and image are shown, and next
        // reappears. At 0 it becomes -1, is reset to 0 with nothing redrawn, and previous stays
        // hidden. A slot whose load has not finished is null and clears the image.
        if (--currentIndex >= 0) {
            populateGrades();
            nextButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(resultBitmaps[currentIndex]);
        } else {
            currentIndex = 0;
        }
        if (currentIndex == 0) {
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    private void showNext() {
        // Example: at 1 the index becomes 2, the right grades and image are shown, and next is
        // hidden. At 2 it becomes 3, populateGrades matches no case so the grades stay, the index
        // is reset to 2 and next stays hidden.
        currentIndex++;
        populateGrades();
        if (currentIndex < resultBitmaps.length) {
            previousButton.setVisibility(View.VISIBLE);
            detailImage.setImageBitmap(resultBitmaps[currentIndex]);
        } else {
            currentIndex = resultBitmaps.length - 1;
        }
        if (currentIndex == resultBitmaps.length - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }
}
