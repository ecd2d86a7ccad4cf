/*
 * Full-screen dialog for one saved skin-care record. It loads the record's photo, runs skin
 * analysis on it in a SkinAnalysisTask and shows the overlay image with per-category scores.
 * Tapping a score row re-renders only that layer from the stored original through switchImage.
 * Long-pressing the image shows the original until the finger lifts. onCreate initialises the
 * skin-care engine and dismiss releases it and recycles the result bitmap. The delete button
 * removes the record locally or on the server, and isDeleted reports the outcome to the caller.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.youcammakeup.jniproxy.FaceInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTask.TaskError;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SkinCareDiaryEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;

import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

public class SkinCareDetailDialog extends BaseDialog implements DialogInterface.OnShowListener {
    private final PhotoEditorHost photoHelper;
    /**
     * Saved record whose photo, scores and date are shown; deleting mutates it in place.
     */
    private final SkinCareDaily.SkinRecord record;
    /**
     * Category to highlight first; it picks both the initial render layers and the selected row.
     */
    private final SkinCareDaily.Score score;
    private ImageView detailImage;
    private View scoreRegion;
    private View backButton;
    private View scorePanel;
    /**
     * Overlay currently shown. SkinAnalysisTask and switchImage write it, touch-up restores it and
     * dismiss recycles it.
     */
    Bitmap resultBitmap;
    /**
     * Package-private so SkinAnalysisTask can make it clickable along with the score rows.
     */
    View skinHealthView;
    private View deleteButton;
    private TextView totalScoreText;
    private TextView skinHealthText;
    private final ClickThrottle clickThrottle = new ClickThrottle();
    /**
     * Indexed by SkinCareDaily.Score ordinal, so the array length must match the number of Score
     * values and the order of SkinCareDaily.SCORE_VIEW_IDS.
     */
    final ScoreRow[] scoreRows = new ScoreRow[5];
    /**
     * Re-renders the image for the tapped category. Tapping the row already selected does nothing.
     * Otherwise the controls stay disabled until showImage re-enables them after rendering. Any
     * view not matched to a single category, such as the total row or the skin-health view,
     * selects all four layers. buildParameters runs with select true, so the highlight moves
     * before the render finishes.
     */
    private final View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }
            setControlsEnabled(false);

            SkinCare.SkinAnalysisParameters parameters;
            String tag;
            if (v == scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
                parameters = buildParameters(true, false, false, false, true);
                tag = "wrinkle";
            } else if (v == scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getView()) {
                parameters = buildParameters(false, true, false, false, true);
                tag = "spot";
            } else if (v == scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
                parameters = buildParameters(false, false, true, false, true);
                tag = "texture";
            } else if (v == scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
                parameters = buildParameters(false, false, false, true, true);
                tag = "dark_circle";
            } else {
                parameters = buildParameters(true, true, true, true, true);
                tag = "all";
            }
            switchImage(parameters, makeupResult);
            SkinCareDiaryEvent.operation(tag).source("diary_preview").send();
        }
    };

    /**
     * Long press swaps in the unprocessed photo from makeupResult, and touchListener swaps the
     * overlay back when the finger lifts.
     */
    private View.OnLongClickListener originalPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Display original image
            detailImage.setImageBitmap(makeupResult.image);
            SkinCareDiaryEvent.operation("view_original").source("diary_preview").send();
            return false;
        }
    };

    /**
     * Returns false so the view still handles the touch itself and can detect the long press that
     * shows the original.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP restores the overlay, for example when a long press ends.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                // Display result image
                detailImage.setImageBitmap(resultBitmap);
            }
            return false;
        }
    };

    /**
     * Set once the record is removed locally or remotely; read through isDeleted.
     */
    private boolean deleted;
    /**
     * Holds the original photo, detected faces and report from SkinAnalysisTask, and switchImage
     * renders from its image and faces. Null until the first analysis stores it.
     */
    LiveMakeupCtrl.MakeupResult makeupResult;

    public SkinCareDetailDialog(Activity activity, SkinCareDaily.SkinRecord record, PhotoEditorHost photoHelper, SkinCareDaily.Score score) {
        super(activity, R.layout.dialog_new_skin_care_detail);
        this.record = record;
        this.photoHelper = photoHelper;
        this.score = score;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VenusHelper.getInstance().initSkinCare(true);
        bindViews();
        // The image load waits for onShow, so the views bound above exist before any Glide result
        // arrives.
        setOnShowListener(this);
        SkinCareDiaryEvent.operation("show").source("diary_preview").send();
    }

    private void bindViews() {
        scoreRegion = findViewById(R.id.skinScoreRegion);
        backButton = findViewById(R.id.skinCareDetailBackButton);
        detailImage = (ImageView) findViewById(R.id.detail_image);
        scorePanel = findViewById(R.id.scorePanel);
        deleteButton = findViewById(R.id.skinCareDetailDeleteButton);
        totalScoreText = (TextView) findViewById(R.id.totalScore);
        skinHealthText = (TextView) findViewById(R.id.skinHealthText);
        skinHealthView = findViewById(R.id.skinHealth);
        // Hidden until showReport fills in the scores.
        scorePanel.setVisibility(View.INVISIBLE);
        // Row i binds SCORE_VIEW_IDS[i], so each ScoreRow's index matches its Score ordinal.
        for (int i = 0; i < scoreRows.length; i++) {
            scoreRows[i] = new ScoreRow(findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]));
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        deleteButton.setOnClickListener(clickThrottle.wrap(deleteClickListener));
    }

    @Override
    public void onShow(DialogInterface dialog) {
        loadDetailImage();
    }

    @Override
    public void dismiss() {
        // The bitmap is recycled only after the dialog is dismissed, and nulling it keeps later
        // callers from using the recycled bitmap.
        super.dismiss();
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        VenusHelper.getInstance().releaseSkinCare();
    }

    private void loadDetailImage() {
        // Show no internet dialog if the URL is null
        if (record.originalUrl == null) {
            // OK dismisses the detail dialog, because nothing can be shown without a URL.
            new AlertDialog.AlertDialogBuilder(getHostActivity())
                    .noTitle()
                    .positiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .message(R.string.network_not_available)
                    .show();
            return;
        }
        // Opened before loading and closed by whichever runnable reports the result or error. A
        // retry after a load failure opens a fresh one.
        final Session session = photoHelper.openSession(500L, 0);
        Glide.with(getHostActivity())
                .asBitmap()
                .load(record.originalUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(final Bitmap bitmap, final Object model, final Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
                        AppContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (detailImage != null) {
                                    // A recycled bitmap is only reported; it is still set on the
                                    // view.
                                    if (bitmap.isRecycled()) {
                                        Log.reportIssue("FABRIC_CANT_DRAW_TAG", "SkinCareDetailDialog Glide load onResourceReady - resource isRecycled");
                                    }
                                    detailImage.setImageBitmap(bitmap);
                                }
                            }
                        });

                        // Generate result image
                        SkinCare.SkinAnalysisParameters parameters;
                        // Uses select false here because showReport applies the row highlights
                        // later, once the rows have values.
                        switch (score) {
                            case WRINKLE:
                                parameters = buildParameters(true, false, false, false, false);
                                break;
                            case SPOT:
                                parameters = buildParameters(false, true, false, false, false);
                                break;
                            case TEXTURE:
                                parameters = buildParameters(false, false, true, false, false);
                                break;
                            case DARK_CIRCLE:
                                parameters = buildParameters(false, false, false, true, false);
                                break;
                            default:
                                parameters = buildParameters(true, true, true, true, false);
                                break;
                        }

                        // The scores and skin age shown come from the saved record, not from the
                        // new analysis.
                        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
                        report.spot_report = record.spot;
                        report.texture_report = record.texture;
                        report.wrinkle_report = record.wrinkle;
                        report.dark_circle_report = record.darkCircle;
                        report.total_score = record.totalScore;
                        report.skin_age = record.skinAge;

                        generateReport(session, bitmap, parameters, report, score);
                        // Returning false lets Glide also deliver the bitmap to its target.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, final boolean isFirstResource) {
                        // Closes the session first. With a network it offers a retry, which
                        // reloads and opens a new session, or cancel; offline, OK only dismisses.
                        AppContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                session.close();
                                if (NetworkStateChecker.isAvailable(AppContext.get())) {
                                    new AlertDialog.AlertDialogBuilder(getHostActivity())
                                            .noTitle()
                                            .positiveButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    loadDetailImage();
                                                }
                                            })
                                            .negativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dismiss();
                                                }
                                            })
                                            .message(R.string.network_not_available)
                                            .show();
                                } else {
                                    new AlertDialog.AlertDialogBuilder(getHostActivity())
                                            .noTitle()
                                            .positiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dismiss();
                                                }
                                            })
                                            .message(R.string.network_not_available)
                                            .show();
                                }
                            }
                        });
                        return false;
                    }
                })
                .submit();
    }

    /**
     * Fills the score panel. A null report shows "- -" for the total and the age and zero on every
     * row. The highlighted row follows the given score, and the default case selects the total
     * view.
     */
    void showReport(SkinCare.SkinAnalysisReport report, SkinCareDaily.Score score) {
        totalScoreText.setText(report != null ? String.valueOf(report.total_score) : "- -");
        TextView ageText = (TextView) findViewById(R.id.skinAge);
        ageText.setText(report != null ? String.valueOf(report.skin_age) : "- -");
        // Date and time of the record, or empty when there is no record.
        String dateText = record != null ? (DateUtils.formatDate(record.date) + " " + DateUtils.formatTime(record.date)) : "";
        ((TextView) findViewById(R.id.skinDetailTime)).setText(dateText);
        if (scorePanel != null) {
            scorePanel.setVisibility(View.VISIBLE);
        }
        if (report != null) {
            setScores(true,
                    report.total_score,
                    report.spot_report,
                    report.wrinkle_report,
                    report.texture_report,
                    report.dark_circle_report);
        } else {
            setScores(true, 0, 0, 0, 0, 0);
        }

        switch (score) {
            case WRINKLE:
                updateScoreSelection(true, false, false, false);
                break;
            case SPOT:
                updateScoreSelection(false, true, false, false);
                break;
            case TEXTURE:
                updateScoreSelection(false, false, true, false);
                break;
            case DARK_CIRCLE:
                updateScoreSelection(false, false, false, true);
                break;
            default:
                updateScoreSelection(true, true, true, true);
                break;
        }
    }

    /**
     * Arguments follow the order total, spot, wrinkle, texture, dark circle, as showReport passes
     * them; the total row is always active.
     */
    private void setScores(boolean animated, int total, int spot, int wrinkled, int texture, int darkCircle) {
        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setScore(total, animated);
        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setActive(true);
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setScore(spot, animated);
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setActive(spot != 0);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkled, animated);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setActive(spot != 0);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(texture, animated);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setActive(spot != 0);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircle, animated);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setActive(spot != 0);
    }

    /**
     * Skips null views and wraps each listener with the shared click throttle.
     */
    void bindClickListeners(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(clickThrottle.wrap(scoreClickListener));
            }
        }
    }

    /**
     * Toggles the back button and the four category rows together. Pressed state is cleared before
     * disabling, so no row stays drawn as pressed.
     */
    private void setControlsEnabled(boolean enabled) {
        ViewGroupHelper helper = ViewGroupHelper.of(backButton,
                scoreRows[SkinCareDaily.Score.SPOT.ordinal()].getView(),
                scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].getView(),
                scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].getView(),
                scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView());
        if (!enabled) {
            helper.setPressed(false);
        }
        helper.setEnabled(enabled);
    }

    /**
     * Builds analysis parameters with acne always off. With select true it also moves the row
     * highlight to match; for example, (false, true, false, false, true) enables only spots and
     * selects the spot row.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle, boolean select) {
        if (select)
            updateScoreSelection(wrinkle, spot, texture, darkCircle);
        return SkinCare.SkinAnalysisParameters.builder()
                .acne(false)
                .wrinkle(wrinkle)
                .spot(spot)
                .texture(texture)
                .darkCircle(darkCircle);
    }

    private void updateScoreSelection(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
        // All four on means the total view: individual rows are deselected, and only the total row
        // and the skin-health view are selected. For example, wrinkle alone selects the wrinkle
        // row, leaves the total unselected and turns the shadows on.
        boolean all = wrinkle && spot && texture && darkCircle;
        scoreRows[SkinCareDaily.Score.SPOT.ordinal()].setSelected(spot && !all, true);
        scoreRows[SkinCareDaily.Score.WRINKLE.ordinal()].setSelected(wrinkle && !all, true);
        scoreRows[SkinCareDaily.Score.TEXTURE.ordinal()].setSelected(texture && !all, true);
        scoreRows[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelected(darkCircle && !all, true);

        scoreRows[SkinCareDaily.Score.ALL.ordinal()].setSelected(all, true);
        skinHealthView.setSelected(all);
        if (all) {
            // Shadows are removed when the total is selected and drawn in black, with radius 2 and
            // offset 1,1, otherwise.
            skinHealthText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            totalScoreText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        } else {
            skinHealthText.setShadowLayer(2.f, 1, 1, Color.BLACK);
            totalScoreText.setShadowLayer(2.f, 1, 1, Color.BLACK);
        }
    }

    /**
     * Renders a new overlay from makeupResult's original pixels with the given layers, under a
     * fresh Session. Missing input or any failure falls back to the original photo. Each path ends
     * in showResult, which closes the session and calls showImage to re-enable the controls.
     */
    private void switchImage(final SkinCare.SkinAnalysisParameters parameters, final LiveMakeupCtrl.MakeupResult result) {
        final Session session = photoHelper.openSession(500L, 0);
        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected void onDone(Bitmap product) {
                resultBitmap = product;
                // A null render still stores null in resultBitmap, then shows the original photo
                // instead.
                product = resultBitmap != null ? product : makeupResult.image;
                showResult(product);
            }

            @Override
            protected Bitmap run(Void input) throws TaskError {
                // Needs parameters plus a result with at least one face and an image. Otherwise
                // null sends onDone to the original-photo fallback.
                if (null != parameters && null != result && !CollectionUtils.isEmpty(result.faces) && null != result.image) {
                    int[] argb;
                    int imgW = result.image.getWidth();
                    int imgH = result.image.getHeight();
                    argb = new int[imgW * imgH];
                    result.image.getPixels(argb, 0, imgW, 0, 0, imgW, imgH);
                    return renderImage(imgW, imgH, parameters, argb);
                }
                return null;
            }

            @Override
            protected void onTaskError(TaskError e) {
                super.onTaskError(e);
                showResult(makeupResult.image);
            }

            @Override
            protected void onError(int result) {
                super.onError(result);
                Log.e("SkinCareDetailDialog", "Switch image fail : " + String.valueOf(result));
                showResult(makeupResult.image);
            }

            // Closes the session and updates the views on the UI thread; nothing runs if the host
            // activity is gone.
            private void showResult(final Bitmap result) {
                Activity activity = getHostActivity();
                if (null != activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            session.close();
                            showImage(result);
                        }
                    });
                }
            }
        }.execute(null);
    }

    /**
     * A null product keeps the current picture and its listeners. The score region still appears
     * and the controls are re-enabled, ending the busy state from scoreClickListener.
     */
    void showImage(Bitmap product) {
        if (product != null) {
            detailImage.setImageBitmap(product);
            // Long-press and touch listeners are attached only once there is an overlay to toggle
            // against.
            detailImage.setOnLongClickListener(originalPressListener);
            detailImage.setOnTouchListener(touchListener);
        }
        scoreRegion.setVisibility(View.VISIBLE);
        setControlsEnabled(true);
    }

    /**
     * Runs the analysis task on the loaded bitmap. The task calls back into analyzeSkin and
     * renderImage, and its runnables call showReport and showImage.
     */
    private void generateReport(Session session, final Bitmap bitmap, final SkinCare.SkinAnalysisParameters parameters, final SkinCare.SkinAnalysisReport report, final SkinCareDaily.Score score) {
        new SkinAnalysisTask(this, bitmap, parameters, report, session, score)
                .execute(null);
    }

    boolean analyzeSkin(int imgW, int imgH, int[] argb, Rect faceRect, final FaceInfo faceInfo) {
        // Zero sizes, an empty pixel array, or a missing face rect or face info give false, which
        // SkinAnalysisTask turns into the -1000 error.
        if (0 == imgW || 0 == imgH || null == argb || 0 == argb.length || null == faceRect || null == faceInfo) {
            Log.e("SkinCareDetailDialog", "[getSkinAnalysisReport] The input parameter is wrong");
            return false;
        }
        // Stride is imgW * 4 bytes because each ARGB int takes four bytes; for example, width 720
        // gives 2880.
        return VenusHelper.getInstance().analyzeSkin(argb, imgW, imgH, imgW * 4, faceRect, false, new SkinCare.SkinAnalysisReport(), faceInfo);
    }

    final boolean checkEngineReady() {
        return VenusHelper.getInstance().waitUntilReady(50);
    }

    Bitmap renderImage(int imgW, int imgH, SkinCare.SkinAnalysisParameters parameters, int[] argb) {
        // Zero width or height yields null, which callers treat as no overlay.
        if (0 == imgW || 0 == imgH) {
            Log.e("SkinCareDetailDialog", "[getSkinCareDetailImage] The input parameter is wrong");
            return null;
        }
        // Draws the chosen layers into argb in place, then copies the array into a new ARGB_8888
        // bitmap for the caller.
        VenusHelper.getInstance().drawSkinAnalysis(argb, imgW, imgH, imgW * 4, parameters);
        Bitmap bitmapOut = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
        bitmapOut.setPixels(argb, 0, imgW, 0, 0, imgW, imgH);
        return bitmapOut;
    }

    /**
     * Asks for confirmation, then reloads the one-day record list to find the record's uid by
     * date. A record with no uid is deleted only on the device.
     */
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SkinCareDiaryEvent.operation("delete").source("diary_preview").send();
            new AlertDialog.AlertDialogBuilder(getHostActivity())
                    .noTitle()
                    .positiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                                @Override
                                public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecordList) throws Exception {
                                    // A stored record with the same date supplies the uid;
                                    // otherwise the record keeps its own uid, which may be null.
                                    SkinCareDaily.SkinRecord recordUid = skinRecordList.get(record.date);
                                    if (!skinRecordList.isEmpty() && null != recordUid) {
                                        record.uid = recordUid.uid;
                                    }

                                    if (null == record.uid) {
                                        // Local files are deleted before the URLs are blanked,
                                        // because deleteLocalFiles reads those URLs to find them.
                                        deleteLocalFiles(record);
                                        record.avatarUrl = Uri.parse("");
                                        record.originalUrl = Uri.parse("");
                                        // The record is kept but flagged and saved, rather than
                                        // removed from the store.
                                        record.isDeleted = true;
                                        SkinCareDaily.putRecord(record);
                                        SkinCareDaily.saveRecords();
                                        deleted = true;
                                        dismiss();
                                    } else {
                                        // Remote deletion needs the network. Offline, only an
                                        // alert is shown and the dialog stays open.
                                        if (!NetworkStateChecker.isAvailable(AppContext.get())) {
                                            new AlertDialog.AlertDialogBuilder(getHostActivity())
                                                    .noTitle()
                                                    .positiveButton(R.string.dialog_Ok, null)
                                                    .message(R.string.network_not_available)
                                                    .show();
                                        } else {
                                            deleteRemoteRecord(record.uid);
                                        }
                                    }
                                }
                            });
                        }
                    })
                    .negativeButton(R.string.common_Cancel, null)
                    .message(R.string.skin_care_delete_photo_dialog_title)
                    .show();
        }
    };

    /**
     * Deletes the record on the server under the current account token; only success sets deleted
     * and closes the dialog.
     */
    private void deleteRemoteRecord(final String recordUid) {
        NetworkUser.deleteData(AccountManager.getAccountToken(), "SkinCare", recordUid)
                .done(new PromisedTask.Callback<Void>(){
                    @Override
                    protected void onDone(Void product) {
                        deleted = true;
                        dismiss();
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                    }
                });
    }

    private void deleteLocalFiles(SkinCareDaily.SkinRecord record) {
        if (record == null) {
            return;
        }

        // URL strings are used as file paths, and files that do not exist are skipped.
        File originalFile = new File(record.originalUrl.toString());
        if (originalFile.exists())
            originalFile.delete();

        File avatarFile = new File(record.avatarUrl.toString());
        if (avatarFile.exists())
            avatarFile.delete();
    }

    /**
     * Lets the caller check, after dismissal, whether the record was removed.
     */
    public boolean isDeleted() {
        return deleted;
    }

    // Score row that shows a full or empty progress and a selection state
    class ScoreRow extends SkinCareDaily.ScoreViewHolder {
        ScoreRow(View root) {
            super(root);
        }

        @Override
        public void updateProgress(int score, boolean animated) {
            // Any positive score fills the bar to the same fixed value and zero or less empties
            // it, so the bar shows whether a score exists, not its size.
            if (score > 0) {
                progressBar.setProgress(51 + 51);
            } else {
                progressBar.setProgress(0);
            }
        }

        @Override
        public void setSelected(boolean selected, boolean animated) {
            // Changes the selection only when it actually differs, and does nothing when the row
            // has no score view.
            if (scoreView != null && selected != scoreView.isSelected()) {
                scoreView.setSelected(selected);
            }
        }
    }
}
