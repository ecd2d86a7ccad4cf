/*
 * Screen for posting the current makeup look: it shows a thumbnail and a read-only list of the
 * look's details, and collects a title, a category and tags. On share it checks the input, gets an
 * account token, loads the look template, and uploads the look effect file when needed. It then
 * opens the share-in screen with a filled ShareInParam. The flags shareStarted and shareInProgress
 * tie the steps together. shareInProgress blocks a second launch until the result for request
 * 48166 arrives, and shareStarted makes onStart close this screen on return. A ContestID extra
 * other than -1 switches to contest mode.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.controller.adapter.TagAdapters;
import com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.cyberlink.beautycircle.controller.clflurry.CreatePostUsage;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.LookType;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.model.network.CategoryNetworkHelper;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.android.ActivityWatcher;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;

import java.util.ArrayList;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKShareLooksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.DetailAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.LookTemplateLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.ContestShare;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;

import ui.dialogs.AlertDialog;
import ui.dialogs.BackPressListener;

public class LookSharingActivity extends BaseFragmentActivity {
    /**
     * Read from the "Guid" extra and passed to ShareLookTask as its second constructor argument.
     */
    private String guid;

    /**
     * Overlay opened by showLoading through openEmptySession; hideLoading closes whichever overlay
     * was opened last.
     */
    private OverlayController loadingDialog;
    /**
     * Holds only the most recent network task, either the category fetch or the look upload, so
     * hideLoading can cancel just that one.
     */
    private PromisedTask<?, ?, ?> pendingTask;

    private View shareButton;
    private EditText titleInput;
    private View arrowDown;
    private View clickMask;
    private ListView categoryMenu;
    private CategoryAdapter categoryAdapter;
    private TextView categoryNameView;

    private RecyclerView postTagsMenu;
    /**
     * Replaced as a whole list by setTags. It is sent as the post keywords, and its size goes into
     * the SHARE event.
     */
    private ArrayList<String> tags = new ArrayList<>();

    /**
     * -1 means no contest; isContest compares against this value.
     */
    private long contestId;
    private String contestTitle;
    private String contestDescription;
    /**
     * Set once the share-in screen has been launched, so the next onStart finishes this activity.
     */
    private boolean shareStarted;
    /**
     * Stops shareToContest from launching the share-in screen twice; it is cleared only by a
     * result for request 48166.
     */
    private boolean shareInProgress;
    /**
     * Stays NONE unless the intent carries a LOOK_TYPE extra.
     */
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_sharing);
        // checkSession returns true when the editing state is not ready. In that case it has
        // already started the launcher and finished, so initUi must not run and touch views.
        if (checkSession()) {
            return;
        }
        initUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session is checked again each time the screen becomes visible. After a share was
        // launched, coming back here closes the screen instead of showing the form again.
        checkSession();
        if (shareStarted) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // For request 48169 with RESULT_OK, a non-null "smartTags" list replaces the current tags;
        // a null list leaves them unchanged.
        if (requestCode == 48169 && resultCode == RESULT_OK) {
            final ArrayList<String> tags = data.getStringArrayListExtra("smartTags");
            if (tags != null) {
                setTags(tags);
            }
        } else if (requestCode == 48166) {
            // Any result for request 48166, whatever its resultCode, allows sharing again.
            shareInProgress = false;
        }
    }

    @Override
    public void performBackPressed() {
        // Back presses after onStop are ignored. Otherwise the overlay is closed and the pending
        // network task is cancelled after the normal back handling.
        if (isStopped()) {
            return;
        }
        super.performBackPressed();
        hideLoading();
    }

    private void initUi() {
        // The title-edited flag is reset before the SHOW event, so a title edit is counted only
        // for this visit.
        YMKShareLooksEvent.setTitleEdited(false);
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHOW.getValue()).send();

        guid = getIntent().getStringExtra("Guid");
        if (getIntent().hasExtra("LOOK_TYPE")) {
            this.lookType = PanelDataCenter.LookType.fromString(getIntent().getStringExtra("LOOK_TYPE"));
        }
        // A missing ContestID extra gives -1, which isContest treats as a normal share.
        this.contestId = getIntent().getLongExtra("ContestID", -1L);
        this.contestTitle = getIntent().getStringExtra("ContestTitle");
        this.contestDescription = getIntent().getStringExtra("ContestDescription");
        // In contest mode the header texts change. When the contest feature is on, the category
        // row is hidden, because that path shares without uploading and so usually without a
        // category.
        if (isContest()) {
            ((TextView) findViewById(R.id.share_your_look)).setText(R.string.contest_submission);
            ((TextView) findViewById(R.id.descriptionText)).setText(R.string.share_to_beauty_circle_look_contest);
            if (ContestShare.isFeatureEnabled()) {
                findViewById(R.id.look_category).setVisibility(View.GONE);
            }
        }
        loadThumbnail();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        // The details list is built from the current edit state with editing turned off, so it
        // only displays the look.
        final DetailAdapter detailAdapter = new DetailAdapter(this, KernelFacade.getCurrentDataEditCenter());
        detailAdapter.setEditable(false);
        LookTemplateLoader.addAllViews(detailAdapter, (ViewGroup) findViewById(R.id.details_layout));
        shareButton = findViewById(R.id.share_to);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The overlay goes up first, which makes the share button unclickable. Each early
                // return below calls hideLoading to undo that.
                showLoading();
                // Checks run in this order: empty title, then no network, then an empty effect
                // list. Only the first failing check shows its dialog.
                if (titleInput.getText().toString().isEmpty()) {
                    new AlertDialog.AlertDialogBuilder(LookSharingActivity.this)
                            .noTitle()
                            .setMessage(R.string.save_my_look_empty_name_warning)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    hideLoading();
                    return;
                }
                if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new AlertDialog.AlertDialogBuilder(LookSharingActivity.this).noTitle()
                            .setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, null).show();
                    hideLoading();
                    return;
                } else if (KernelFacade.getCurrentDataEditCenter().getEffectList().isEmpty()) {
                    new AlertDialog.AlertDialogBuilder(LookSharingActivity.this).noTitle()
                            .setMessage(R.string.post_unsuccessdul_please_try_again)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .show();
                    hideLoading();
                    return;
                }

                // The event records the shown category name and the number of tags at the moment
                // of sharing.
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHARE.getValue(),
                        categoryNameView.getText().toString(), tags.size()).send();

                // The watcher hides the overlay on its first activity event and stops watching, so
                // it reacts only once.
                new ActivityWatcher(LookSharingActivity.this) {
                    @Override
                    protected void onActivityEvent() {
                        stopWatching();
                        hideLoading();
                    }
                };

                // Static usage fields are set before the token flow begins, so later events read
                // these values.
                CreatePostUsage.postSource = "create_post_ymk";
                // The flow runs onTokenReady, then the template load, then onTemplateReady. From
                // there it either calls shareToContest directly (contest feature on) or calls
                // uploadLookEffect, which calls shareToContest with the uploaded URL. Token
                // failure or cancellation only logs and hides the overlay.
                class ShareLookTask extends ContestShare.ShareAccountCallback {
                    /**
                     * This token is tied to the activity. It guards the template callback and is
                     * checked again before and after the upload, so work stops once the activity
                     * can no longer take results.
                     */
                    private final PromisedTaskUtils.TokenTask tokenTask = PermissionChecker.forActivity(activity);

                    ShareLookTask(Activity activity, String filePath, PanelDataCenter.LookType lookType) {
                        super(activity, filePath, lookType);
                    }

                    @Override
                    public void onTokenReady() {
                        CallbackBinder.addCallback(
                                // get My Look image
                                LookTemplateLoader.loadTemplate(lookGuid, lookType, activity, KernelFacade.getCurrentDataEditCenter()),
                                PermissionChecker.guard(tokenTask, new CallbackAdapter() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        onTemplateReady((LookTemplateLoader.LookTemplateResult) result);
                                    }

                                    public void onTemplateReady(final LookTemplateLoader.LookTemplateResult result) {
                                        // Stored on the task so uploadLookEffect and
                                        // shareToContest can read its images, URLs and state.
                                        ShareLookTask.this.template = result;
                                        if (isContest() && ContestShare.isFeatureEnabled()) {
                                            ShareLookTask.this.shareToContest((Uri) null);
                                        } else {
                                            ShareLookTask.this.uploadLookEffect();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        Log.e("LookSharingActivity", "getMyLookImage", t);
                                        // A failed template load only logs and removes the
                                        // overlay; the user can tap share again.
                                        hideLoading();
                                    }
                                }));
                    }

                    @Override
                    protected void uploadLookEffect() {
                        // A complete template skips the upload. shareToContest(null) still builds
                        // a full look post, because it checks isComplete as well as the URL.
                        if (template.isComplete()) {
                            // Don't need to upload Look again
                            shareToContest(null);
                            return;
                        }
                        final FileMetadata fileMetadata = new FileMetadata();
                        final NetworkFile.UploadRequest uploadRequest = NetworkFile.createUploadRequest(template.template, fileMetadata);
                        // Stops without sharing when no upload request could be built from the
                        // template, or when the token task no longer passes.
                        if (uploadRequest == null || !tokenTask.pass()) {
                            return;
                        }
                        // The upload is kept in pendingTask so hideLoading can cancel it. On
                        // success its original URL becomes the look URL of the post.
                        pendingTask = NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, uploadRequest)
                                .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                                    @Override
                                    public NetworkFile.UploadFileResult run(final NetworkFile.UploadFileResult uploadFileResult) {
                                        // A null result or a failed token check skips sharing. The
                                        // result is passed on unchanged either way.
                                        if (uploadFileResult != null && tokenTask.pass()) {
                                            shareToContest(uploadFileResult.originalUrl);
                                        }
                                        return uploadFileResult;
                                    }

                                    @Override
                                    public void onError(final int errorCode) {
                                        super.onError(errorCode);
                                        // Upload errors end the loading state; nothing is shared.
                                        hideLoading();
                                    }
                                });
                    }

                    @Override
                    protected void shareToContest(final Uri lookUrl) {
                        // The first call wins, and later calls return at once until request 48166
                        // reports back.
                        if (shareInProgress) {
                            return;
                        }
                        shareInProgress = true;
                        final ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
                        param.title = titleInput.getText().toString();
                        param.description = contestDescription;
                        // The main image always comes from the template; sub images start empty
                        // and are filled only for a look post.
                        param.imageUri = template.imageUrl;
                        param.subImageUriList = new ArrayList<>();
                        param.postType = "NORMAL";
                        param.keywords = tags;
                        param.showCreatedPost = true;
                        // A null lookUrl with an incomplete template, as on the direct contest
                        // path, gives a "NORMAL" post with just the main image. A non-null lookUrl
                        // or a complete template gives "YMK_LOOK", with the two detail images, the
                        // external look URL and the selected category.
                        if (lookUrl != null || template.isComplete()) {
                            addSubImage(param, template.lookDetailsUrl);
                            addSubImage(param, template.productDetailsUrl);
                            param.extLookUrl = buildLookUrl(lookUrl);
                            param.postType = "YMK_LOOK";
                            // The category is set only when categories loaded with at least one
                            // item, because getSelected indexes into the list.
                            if (categoryAdapter != null && categoryAdapter.getCount() > 0) {
                                param.lookTypeId = categoryAdapter.getSelected().id;
                            }
                        }
                        // The category type is always "SELFIE". contestId is sent only in contest
                        // mode, and the static source field records where the post came from.
                        param.categoryType = "SELFIE";
                        if (isContest()) {
                            param.contestId = contestId;
                            BC_CreatePost_From_UsageEvent.from = "contest";
                        } else {
                            // no-contest case
                            BC_CreatePost_From_UsageEvent.from = "result_page";
                        }
                        param.noResizeSubPost = true;
                        // noResizeSubPost is always true, and premLook copies the template's
                        // purchased flag.
                        param.premLook = template.purchased;
                        Intents.startShareIn(LookSharingActivity.this, null, param);
                        // Set right after the launch so that returning to this screen via onStart
                        // finishes it.
                        shareStarted = true;
                    }

                    @Override
                    public void onTokenFail() {
                        Log.d("LookSharingActivity", "Get AccountToken Fail");
                        hideLoading();
                    }

                    @Override
                    public void onTokenCancel() {
                        Log.i("LookSharingActivity", "Get AccountToken Cancel");
                        hideLoading();
                    }
                }
                // Built with the look GUID and type read in initUi. The account manager answers
                // through one of the token callbacks above, with a prompt string about uploading a
                // look.
                final ShareLookTask shareLookTask = new ShareLookTask(LookSharingActivity.this, guid, LookSharingActivity.this.lookType);
                AccountManager.getAccountToken(LookSharingActivity.this, ResourceUtils.getString(R.string.bc_promote_register_title_upload_look), shareLookTask);
            }
        });
        titleInput = (EditText) findViewById(R.id.about);
        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Per listener instance, so the field is cleared only once during the activity's life.
            private boolean cleared;

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Every focus change, gained or lost, marks the title as edited and sends a
                // POST_TITLE event.
                YMKShareLooksEvent.setTitleEdited(true);
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.POST_TITLE.getValue()).send();
                // The first focus change empties the field once, including any contest title set
                // below.
                if (!cleared) {
                    titleInput.getText().clear();
                    cleared = true;
                }
                // Losing focus hides the soft keyboard; a missing input service is skipped.
                if (view == titleInput && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(),
                                0);
                    }
                }
            }
        });
        // In contest mode the contest title is put in as the starting text.
        if (!TextUtils.isEmpty(contestTitle)) {
            titleInput.setText(contestTitle);
        }

        arrowDown = findViewById(R.id.arrow_down);
        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.CATEGORY.getValue()).send();
                showCategoryMenu();
            }
        });

        clickMask = findViewById(R.id.click_mask);
        clickMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideCategoryMenu();
            }
        });
        categoryMenu = (ListView) findViewById(R.id.category_menu);
        // A tap stores the row as the selected index and shows its name. The menu only has an
        // adapter when categories were loaded, so categoryAdapter is non-null here.
        categoryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Adapter adapter = categoryMenu.getAdapter();
                categoryAdapter.setSelectedIndex(position);
                categoryNameView.setText(((LookType) adapter.getItem(position)).name);
                hideCategoryMenu();
            }
        });

        postTagsMenu = (RecyclerView) findViewById(R.id.post_tags_menu);
        // Each touch is fed to the gesture detector, so a single tap anywhere on the tag list
        // opens the picker. The base class returns false, so the list still scrolls.
        postTagsMenu.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            private final GestureDetector gestureDetector;

            {
                gestureDetector = new GestureDetector(postTagsMenu.getContext(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapUp(MotionEvent e) {
                                openTagPicker();
                                return true;
                            }
                        });
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return super.onInterceptTouchEvent(rv, e);
            }
        });
        findViewById(R.id.add_tag_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openTagPicker();
            }
        });
        // The menu starts hidden. Categories load last because loadCategories calls showLoading,
        // which needs shareButton already set.
        hideCategoryMenu();
        loadCategories();
    }

    void showLoading() {
        // Disabling the button prevents a second share while a task is running.
        shareButton.setClickable(false);
        loadingDialog = (OverlayController) openEmptySession();
        // The views found for R.id.back are passed to the overlay.
        loadingDialog.attachView(ViewGroupHelper.findViews(this, Integer.valueOf(R.id.back)));
        loadingDialog.setVisible(true);
        // Back presses inside the overlay are sent to the activity's own back handling, and false
        // is returned.
        loadingDialog.setDialog(new BackPressListener() {
            @Override
            public boolean onBackPressed() {
                LookSharingActivity.this.onBackPressed();
                return false;
            }
        });
    }

    /**
     * Can be called many times from different paths. Null checks cover the case where nothing was
     * opened, and it cancels whatever pendingTask holds at that point.
     */
    void hideLoading() {
        shareButton.setClickable(true);
        if (loadingDialog != null) {
            loadingDialog.close();
        }
        if (pendingTask != null) {
            pendingTask.cancel(false);
        }
    }

    private void updateTagAdapter() {
        // A new adapter is made over the current tags list each time, because setTags swaps the
        // list reference.
        TagAdapters.TagListAdapter tagListAdapter = new TagAdapters.TagListAdapter(this, tags);
        postTagsMenu.setAdapter(tagListAdapter);
    }

    private boolean isContest() {
        return contestId != -1L;
    }

    /**
     * The overlay is opened before the bitmap request and closed on both success and failure, so
     * it never stays up.
     */
    private void loadThumbnail() {
        openEmptySession();
        CallbackBinder.addCallback(Stylist.getInstance().createLookBitmap(PermissionChecker.forActivity(this), false), new CallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                showThumbnail((Bitmap) result);
            }

            public void showThumbnail(final Bitmap bitmap) {
                ((ImageView) LookSharingActivity.this.findViewById(org.webrtc.R.id.image)).setImageBitmap(bitmap);
                LookSharingActivity.this.closeEmptySession();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("LookSharingActivity", "getMyLookThumbnail", t);
                LookSharingActivity.this.closeEmptySession();
            }
        });
    }

    private void loadCategories() {
        // The label is blank until categories arrive.
        this.categoryNameView = (TextView) findViewById(R.id.category_name);
        categoryNameView.setText(null);
        // The share button stays disabled while categories load.
        showLoading();
        pendingTask = CategoryNetworkHelper.getLookTypes().then(new PromisedTask<NetworkCommon.ListResult<LookType>, Void, NetworkCommon.ListResult<LookType>>() {
            @Override
            protected synchronized void onDone(final NetworkCommon.ListResult<LookType> result) {
                hideLoading();
                // The adapter is created even for an empty or missing list, so categoryAdapter is
                // non-null after any finished load. The menu gets it only when there is at least
                // one item.
                categoryAdapter = new CategoryAdapter(result.items);
                if (CollectionUtils.isEmpty(result.items)) {
                    return;
                }
                // The first category is the default selection; tapping a row in the menu changes
                // both the shown name and this index.
                categoryAdapter.setSelectedIndex(0);
                categoryMenu.setAdapter(categoryAdapter);
                // For example, items [Party, Daily] give index 0 and the label "Party".
                categoryNameView.setText(categoryAdapter.getSelected().name);
            }

            @Override
            protected void onError(final int errorCode) {
                super.onError(errorCode);
                Log.d("LookSharingActivity", "initializeCategory::errorCode=" + errorCode);
                hideLoading();
            }

            @Override
            public NetworkCommon.ListResult<LookType> run(NetworkCommon.ListResult<LookType> result) {
                // Passes the list result through unchanged, so onDone receives it.
                return result;
            }
        });
    }

    private void showCategoryMenu() {
        // The mask covers the screen, so a tap outside the menu reaches clickMask and closes it.
        clickMask.setVisibility(View.VISIBLE);
        categoryMenu.setVisibility(View.VISIBLE);
        arrowDown.setActivated(true);

        View row = findViewById(R.id.look_details);
        int[] location = new int[2];
        // The menu's top margin is set to the window y of the details row. A row at y=640 gives a
        // 640 px top margin, so the list opens at that row.
        row.getLocationInWindow(location);

        // The menu's parent must be a RelativeLayout, or this cast fails.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) categoryMenu.getLayoutParams();
        layoutParams.setMargins(0, location[1], 0, 0);
        categoryMenu.setLayoutParams(layoutParams);
    }

    private void hideCategoryMenu() {
        clickMask.setVisibility(View.GONE);
        categoryMenu.setVisibility(View.GONE);
        arrowDown.setActivated(false);
    }

    /**
     * The result is true when the editing state is not ready. In that case the launcher has been
     * started and this activity finished, so callers must stop.
     */
    private boolean checkSession() {
        boolean sessionOk = KernelFacade.isCurrentStateReady();
        if (!sessionOk) {
            Log.e("LookSharingActivity", "Cake.isSessionInitialized() is false", new Throwable());
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
        }
        return !sessionOk;
    }

    private void setTags(final ArrayList<String> tags) {
        // Keeps the list it receives rather than a copy, then rebuilds the adapter.
        this.tags = tags;
        updateTagAdapter();
        // The hint shows only when no tags are selected.
        findViewById(R.id.add_tag_hint).setVisibility(this.tags.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openTagPicker() {
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.ADD_TAGS.getValue()).send();
        // The current tags are passed so the picker starts from the present selection.
        Intents.startTagPicker(LookSharingActivity.this, tags);
    }

    /**
     * Keeps the list reference it is given. selectedIndex starts at 0, and getSelected indexes
     * straight into the list, so it throws on an empty list.
     */
    private static final class CategoryAdapter extends BaseAdapter {
        private final List<LookType> items;
        private int selectedIndex;

        public CategoryAdapter(final List<LookType> items) {
            this.items = items;
        }

        public void setSelectedIndex(final int position) {
            selectedIndex = position;
        }

        public LookType getSelected() {
            return getLookType(selectedIndex);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return getLookType(position);
        }

        public LookType getLookType(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The id is just the row position, because LookType ids are not used here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled rows are reused, and only the name text is set again.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_share_look_category, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.category_name)).setText(getLookType(position).name);
            return convertView;
        }
    }
}
