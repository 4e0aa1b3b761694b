/*
 * Shows a landscape interstitial ad from the AdInfo, AdRequest and callback id passed as intent
 * extras. It uses either a full layout with a right-hand banner or a half layout with a cover
 * image or a looping video. onCreate restores the data, looks up the AdCallback, builds the
 * DownloadPresenter, inflates one layout and reports show and exposure; if any of these pieces is
 * missing, the activity finishes at once. Most clicks, whether from buttons, hot zones, the video,
 * a shake or the auto-transfer bubble, go through trackClick, which reports the click and then
 * launches, downloads or installs the app, or hands over to LandingHandler. A handler-driven
 * countdown tied to video playback, or a CountDownTimer for image material, drives the bubble;
 * onResume and onPause start and stop shake detection and playback.
 */
package com.tapsdk.tapad.stub.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.GlideException;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.config.ConfigManager;
import com.tapsdk.tapad.internal.AdShowRecorder;
import com.tapsdk.tapad.internal.ApkFileHelper;
import com.tapsdk.tapad.internal.CallbackRegistry;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.RewardPresenter;
import com.tapsdk.tapad.internal.animation.AngleShakeDetector;
import com.tapsdk.tapad.internal.animation.IconSpan;
import com.tapsdk.tapad.internal.animation.ShakeController;
import com.tapsdk.tapad.internal.animation.ShakeListener;
import com.tapsdk.tapad.internal.animation.sensor.DegreeShakeDetector;
import com.tapsdk.tapad.internal.animation.sensor.SpeedShakeDetector;
import com.tapsdk.tapad.internal.landing.LandingHandler;
import com.tapsdk.tapad.internal.tracker.TapADTrackerManager;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.internal.tracker.ViewExposureTracker;
import com.tapsdk.tapad.internal.ui.views.HotZoneFrameLayout;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.AppSizeUtils;
import com.tapsdk.tapad.internal.utils.AppUtils;
import com.tapsdk.tapad.internal.utils.DisplayUtils;
import com.tapsdk.tapad.internal.utils.InteractionUtils;
import com.tapsdk.tapad.internal.utils.MonitorUrlUtils;
import com.tapsdk.tapad.internal.utils.RxBus;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * 插屏图文横屏
 */
public class Stub_Interstitial_Graphic_Landscape_Activity extends Activity {
    /**
     * 更新视频时间间隔
     */
    public static final int MSG_TICK = 1;
    /**
     * Keys under which the launching code stores the ad data, the request and the callback
     * registry id in the intent extras; onCreate needs all three and finishes when any is absent.
     */
    private static final String DATA_KEY = "data";
    private static final String REQUEST_KEY = "request";
    private static final String CALLBACK_ID_KEY = "c_id";
    private static final String FINISH_ACTION = "receiver_action_finish";
    /**
     * Click type reported when the first press of the close or skip button is turned into a
     * transfer click instead of closing the ad.
     */
    public static final int CLICK_CLOSE_CODE = 10;

    /**
     * 广告数据
     */
    private AdInfo adInfo;
    /**
     * 广告回调
     */
    private CallbackRegistry.AdCallback adCallback;
    /**
     * 广告控件下载管理
     */
    private DownloadPresenter downloadPresenter;

    /**
     * startShakeDetection creates each of these lazily, once. The angle detector serves
     * single-axis shakes; the speed and degree detectors run together when useShakeSpeed is set.
     */
    private ShakeController shakeController;
    private AngleShakeDetector angleShakeDetector;
    private DegreeShakeDetector degreeShakeDetector;
    private SpeedShakeDetector speedShakeDetector;
    /**
     * Two copies of the same shake icon, 20 dp square, tinted green and white. They are built only
     * when shake is enabled. updateButtonState picks the green one for the open-app button and the
     * white one otherwise.
     */
    private Drawable greenArrowDrawable;
    private Drawable whiteArrowDrawable;

    /**
     * Video area of the half layout; it stays hidden until the player is prepared, when it
     * replaces the cover image.
     */
    private LinearLayout videoContainer;
    private ViewGroup bubbleView;

    private FrameLayout interactionFrameLayout;
    private FrameLayout downloadFrameLayout;
    private HotZoneFrameLayout fullZoneLayout;
    private HotZoneFrameLayout bannerHotZoneLayout;
    private LinearLayout masterLayout;
    private RelativeLayout rootLayout;
    private TextView countDownTextView;
    private TextView skipTextView;
    private TextView interactionTextView;
    private TextView scoreTextView;

    private ImageView coverImageView;
    private ImageView volumeImageView;
    private ImageView mediaPlayerImageView;
    private ProgressBar downloadProgressBar;
    private RelativeLayout scoreLayout;
    private VideoSurfaceView videoSurfaceView;

    /**
     * Created by playVideo and released in onDestroy; null means no player exists yet, which
     * playFirstVideo and initHalfLayout check before starting one.
     */
    private MediaPlayer mediaPlayer;


    /**
     * 是否开启摆一摆按钮
     */
    private boolean shakeEnabled = false;
    /**
     * 是否使用速度控制
     */
    private boolean useShakeSpeed = false;
    /**
     * 静音状态
     */
    private int volumeState = 0;
    /**
     * 是否播放
     */
    private boolean videoPlaying = true;
    /**
     * 视频是否准备完成
     */
    private boolean prepared = false;
    /**
     * While true, resumeVideo returns without touching the player or the countdown.
     */
    private boolean playbackSuspended = false;

    /**
     * 视频时间
     */
    private volatile int countdownSeconds = 5;
    private WeakReference<Stub_Interstitial_Graphic_Landscape_Activity> activityRef;
    /**
     * Set and cleared by the surface callbacks; pauseVideo uses it to decide whether the play flag
     * still reflects the user's own choice.
     */
    private boolean surfaceReady = false;
    private Disposable receiverSubscription = null;
    /**
     * Only created for image material (type 1), and cancelled in onDestroy.
     */
    private CountDownTimer bubbleTimer = null;
    /**
     * Created in onCreate only after the layout is built, so earlier callbacks such as the cover
     * image load must check it for null.
     */
    private ViewExposureTracker viewExposureTracker = null;
    /**
     * Bound to the looper of the thread that constructs the activity. Each MSG_TICK carries the
     * next seconds value in obj. While that value is zero or more, the handler shows it and posts
     * the following tick one second later. For example, starting from 15, the text reads 14 after
     * one second and 0 after fifteen, and the message carrying -1 finishes the activity after
     * sixteen.
     */
    private final Handler countdownHandler = new Handler(Looper.myLooper()) {
        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TICK) {
                countdownSeconds = (int) msg.obj;
                if (countdownSeconds >= 0) {
                    countDownTextView.setText(countdownSeconds + "秒");
                    scheduleCountdown();

                    // For video material (type 2), the auto-transfer bubble rides on this
                    // countdown instead of a CountDownTimer. It appears once the seconds equal
                    // bubbleWaitTime, provided the one-time passive transfer is unused and
                    // auto-wait transfer is enabled. It then prefixes the bubble text with the
                    // remaining seconds; with bubbleWaitTime 5 it reads 5 s, then 4 s, down to 0
                    // s.
                    if (adInfo.materialInfo.materialType == 2) {
                        if (bubbleView.getVisibility() == View.GONE && countdownSeconds == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                            bubbleView.setVisibility(View.VISIBLE);
                            bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Landscape_Activity.this, R.anim.tapad_dync_in_from_right));
                        }
                        if (bubbleView.getVisibility() == View.VISIBLE) {
                            TextView tv = bubbleView.findViewById(R.id.content);
                            tv.setText(String.format("%d s%s", countdownSeconds, adInfo.bubbleContent));
                        }
                    }
                } else {
                    // When the countdown runs out with the bubble still shown, the bubble is
                    // hidden, the one-time transfer flag is cleared and a click of type 11 is
                    // issued, so the transfer happens just before the activity closes.
                    if (bubbleView.getVisibility() == View.VISIBLE && adInfo.materialInfo.materialType == 2) {
                        bubbleView.setVisibility(View.GONE);
                        adInfo.isFirstPassiveTransfer = false;
                        trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 11);
                    }
                    // The activity closes as soon as the value drops below zero, whether or not a
                    // bubble was involved.
                    finish();
                }
            }
        }
    };

    /**
     * 获取链接上的callbackId
     */
    int callbackId = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 去掉菜单栏
        Window window = getWindow();
        // Full screen without a title bar, and the screen stays on while the ad is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 若不是Android 8 OREO, 则切换为横屏
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Landscape is requested only when the device is currently in portrait and the API
            // level is not 26; on API 26 the current orientation is kept.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // A weak reference lets the posted cover runnable and the finish-event subscriber reach
        // the activity without keeping it alive. Each instance holds its own reference, so those
        // callbacks act on the instance that made them.
        activityRef = new WeakReference<>(this);

        // 初始化动态资源
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // 广告数据恢复
            AdInfo aInfo = bundle.getParcelable(DATA_KEY);
            if (aInfo != null) {
                adInfo = aInfo;
                // Subscribes as soon as ad data exists, before the callback is checked, so a
                // finish event carrying this ad's trackId can close the activity; onDestroy
                // disposes it.
                subscribeFinishEvent();
                AdRequest request = bundle.getParcelable(REQUEST_KEY);
                if (request != null) {

                    // 回调恢复
                    callbackId = bundle.getInt(CALLBACK_ID_KEY, Integer.MIN_VALUE);
                    // Integer.MIN_VALUE is the default given to getInt, so it marks a missing
                    // callback id; the ad then closes without any callback being made.
                    if (callbackId == Integer.MIN_VALUE) {
                        TapADLogger.d("Stub_Standard_Portrait_Activity 未传入callbackId");
                    } else {

                        // 从桥接中获取RewardBridge对象
                        adCallback = CallbackRegistry.get(callbackId);
                        // If no callback is registered under this id, nothing can be reported, and
                        // the ad is closed.
                        if (adCallback != null) {

                            // Any exception while building the presenter or the layout is passed
                            // to onError and ends the activity before onAdShow, exposure and the
                            // valid-exposure tracker are set up.
                            try {

                                // 下载资源初始化
                                initDownloadPresenter(this, adInfo);

                                // 根据不同广告样式, 选择不同的资源
                                if (adInfo.renderStyles.layoutType == 0) {
                                    // layoutType 0 selects the full layout, whose skip button is
                                    // added to the content view; any other value selects the half
                                    // layout with its own root and video area.
                                    setContentView(R.layout.tapad_activity_interstitial_graphic_landscape_full);
                                    rootLayout = findViewById(R.id.interstitial_full_landscape);
                                    initFullLayout();
                                } else {
                                    setContentView(R.layout.tapad_activity_interstitial_graphic_landscape_half);
                                    rootLayout = findViewById(R.id.interstitial_half_landscape_inner);
                                    initHalfLayout();
                                }

                                adCallback.onAdShow();
                            } catch (Exception e1) {
                                adCallback.onError(e1);
                                e1.printStackTrace();
                                finish();
                                return;
                            }

                            // Must be set before onResume, because startShakeDetection reads it to
                            // choose which detectors to create.
                            useShakeSpeed = InteractionUtils.isMultiAxisShake(adInfo.btnInteractionInfo);
                            TapADTrackerObject trackerObject = adInfo.tapADTrackerObject;
                            // Exposure is reported here once, through the tracker object when its
                            // exposure tracker is enabled, otherwise by hitting the view monitor
                            // URLs with their headers.
                            if (trackerObject != null && trackerObject.exposureTrackerObject != null && trackerObject.exposureTrackerObject.enabled) {
                                adInfo.tapADTrackerObject.exposureTrackerObject.report(null);
                            } else {
                                TapADTrackerManager.getInstance().track(adInfo.viewMonitorUrls, (Map) null,
                                        adInfo.getViewMonitorHeaderListWrapper());
                            }

                            View contentView = findViewById(android.R.id.content);
                            if (contentView != null) {
                                // A separate valid-exposure check on the whole content view calls
                                // onAdValidShow. It is started only when the ad has a tracker
                                // object. The full layout's cover image load asks it to check
                                // again once the image is ready.
                                viewExposureTracker = new ViewExposureTracker(contentView, new ViewExposureTracker.Listener() {
                                    @Override
                                    public void onValidExposure() {
                                        if (adCallback != null) {
                                            adCallback.onAdValidShow();
                                        }
                                    }
                                });

                                TapADTrackerObject tapADTrackerObject = adInfo.tapADTrackerObject;
                                if (tapADTrackerObject != null) {
                                    viewExposureTracker.start(adInfo.tapADTrackerObject.exposureTrackerObject);
                                }
                            }
                            // A successful setup returns here; every failure above falls through
                            // to finish.
                            return;
                        } else {
                            TapADLogger.d("Stub_Standard_Portrait_Activity 获取rewardBridge异常");
                        }
                    }
                } else {
                    TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
                }
            } else {
                TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
            }
        } else {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入额外信息");
        }

        finish();
    }

    private void initDownloadPresenter(Activity activity, final AdInfo info) {

        // Download events redraw the interaction button. Reset, cancel and error restore the idle
        // look, while start and progress show the progress bar. Completion redraws the button and
        // immediately dispatches an install of the downloaded package.
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.Callback() {
            @Override
            public void onReset() {
                updateButtonState(true);
            }

            @Override
            public void onProgress(int p) {
                TapADLogger.d("updateDownloadProgress:" + p);
                updateButtonState(false);
            }

            @Override
            public void onCanceled() {
                updateButtonState(true);
            }

            @Override
            public void onDownloadStart() {
                TapADLogger.d("downloadStart---");
                updateButtonState(false);
            }

            @Override
            public void onDownloadComplete() {
                updateButtonState(false);
                downloadPresenter.dispatch(new DownloadPresenter.InstallAction(info));
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                updateButtonState(true);
            }
        });
    }

    private void initHalfLayout() {
        // Builds the half layout: banner views, a close button inside the root, app info links,
        // the ad logo and the bubble, then the cover, the first video and the click handlers. If
        // the material has neither a video nor an image, it returns right after setting the
        // description and leaves the cover, the video and all click listeners unset.
        bindBannerViews();
        addCloseButton(rootLayout, false);
        bindAppInfoViews();
        addLogoView(rootLayout);
        setupBubble();
        bubbleView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleView.setVisibility(View.GONE);
            }
        });
        TextView textView = findViewById(R.id.bottomSquareBannerDescriptionTextView);
        textView.setText(adInfo.materialInfo.description);
        List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;
        List<VideoInfo> videoInfoList = adInfo.materialInfo.videoInfoList;
        if (!videoInfoList.isEmpty()) {
            // The first video's cover takes priority over the first plain image.
            coverImageInfo = videoInfoList.get(0).coverImage;
        } else if (!imageInfoList.isEmpty()) {
            coverImageInfo = imageInfoList.get(0);
        } else {
            return;
        }

        // For video material, the countdown starts from the first video's duration instead of the
        // default 5 seconds.
        if (mediaPlayer == null && !videoInfoList.isEmpty()) {
            countdownSeconds = videoInfoList.get(0).duration;
            countDownTextView.setText(String.format("%s秒", countdownSeconds));
        }

        // 说明是竖图
        if (coverImageInfo.height > coverImageInfo.width && coverImageInfo.height > 0) {

            // Tall covers are loaded after the view is laid out, at 425 dp high and a width kept
            // in proportion. For a 600 by 1200 image the scale is 0.5, so the request is about
            // 212.5 by 425 dp, center-cropped. The activity is checked through the weak reference
            // because the posted runnable may run after it is gone.
            coverImageView.post(new Runnable() {
                @Override
                public void run() {
                    final float scaleHW = coverImageInfo.width * 1.0f / (coverImageInfo.height * 1.0f);
                    if (ActivityUtils.isAlive(activityRef.get())) {
                        Glide.with(activityRef.get())
                                .load(coverImageInfo.imageUrl)
                                .override(DisplayUtils.dpToPx(activityRef.get(), 425 * scaleHW), DisplayUtils.dpToPx(activityRef.get(), 425))
                                .centerCrop()
                                .into(coverImageView);
                    }
                }
            });
        } else {
            // Wide or square covers are requested at the pixel size given in the ad data.
            Glide.with(this)
                    .load(coverImageInfo.imageUrl)
                    .override(coverImageInfo.width, coverImageInfo.height)
                    .into(coverImageView);
        }

        // Starts a player only when the list has an entry and no player exists yet.
        playFirstVideo(videoInfoList);

        // The shake controller is not created until onResume, so this first redraw only sets the
        // button's text, colors and icon.
        updateButtonState(true);

        downloadFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadPresenter != null) {
                    downloadPresenter.dispatch(new DownloadPresenter.ProgressClickAction());
                }
            }
        });
        interactionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 0);
            }
        });
        // A tap anywhere on the root counts as click type 3 and goes straight to LandingHandler,
        // bypassing trackClick's download handling. It is ignored when the ad has no view
        // interaction info.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo == null || adInfo.viewInteractionInfo == null) {
                    return;
                }

                if (adInfo.tapADTrackerObject != null) {
                    adInfo.tapADTrackerObject.trackClick(3, null);
                } else {
                    TapADTrackerManager.getInstance().track(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo,
                            adInfo.getClickMonitorHeaderListWrapper());
                }

                LandingHandler.handleClick(Stub_Interstitial_Graphic_Landscape_Activity.this, true, adInfo, downloadPresenter);
            }
        });
        // Follows the same rule as the close button: the first press may become a transfer click
        // instead of closing.
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                    adInfo.isFirstPassiveTransfer = false;
                    bubbleView.setVisibility(View.GONE);
                    trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, CLICK_CLOSE_CODE);
                } else {
                    adCallback.onAdClose();
                    finish();
                }
            }
        });
        // The hot zone is shown and clickable only when enabled, and its taps count as click type
        // 1.
        boolean interactionEnable = InteractionUtils.isHotZoneEnabled(adInfo.btnInteractionInfo);
        bannerHotZoneLayout.setVisibility(interactionEnable ? View.VISIBLE : View.GONE);
        if (interactionEnable) {
            bannerHotZoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 1);
                }
            });
        }
    }

    /**
     * Cover used by the half layout; it is set in initHalfLayout and read later by the posted
     * sizing runnable.
     */
    private ImageInfo coverImageInfo;

    /**
     * 初始化全屏view
     */
    private void initFullLayout() {
        // Builds the full layout in this order: the skip button in the content view, app info, the
        // right-hand logo, the banner views, the bubble, optional shake icons, and a background
        // from the remote config. After that come the cover, title, description and app icon, then
        // the button state, the click handlers, the score and the hot zones.
        addCloseButton(null, true);
        bindAppInfoViews();
        bindRightLogo();

        fullZoneLayout = findViewById(R.id.interstitialFullZoneFrameLayout);
        bannerHotZoneLayout = findViewById(R.id.rightSquareBannerHotZoneFrameLayout);
        interactionTextView = findViewById(R.id.rightSquareBannerInteractionTextView);
        downloadProgressBar = findViewById(R.id.rightSquareBannerDownloadProgressBar);
        scoreLayout = findViewById(R.id.rightSquareBannerScoreRelativeLayout);
        scoreTextView = findViewById(R.id.rightSquareBannerRealScoreTextView);
        downloadFrameLayout = findViewById(R.id.rightSquareBannerDownloadFrameLayout);
        masterLayout = findViewById(R.id.rightBannerMasterLinearLayout);
        interactionFrameLayout = findViewById(R.id.rightSquareBannerInteractionFrameLayout);

        setupBubble();
        bubbleView.findViewById(R.id.close_btn).setOnClickListener(v -> bubbleView.setVisibility(View.GONE));

        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            greenArrowDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            greenArrowDrawable.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            greenArrowDrawable.setTint(getResources().getColor(R.color.tapad_color_green));

            whiteArrowDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            whiteArrowDrawable.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            whiteArrowDrawable.setTint(getResources().getColor(android.R.color.white));
        }
        ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
        String imageUrl = ConfigManager.getInstance().getBackgroundImageUrl();
        // The background image is loaded only when the config supplies a non-empty URL.
        if (imageUrl != null && imageUrl.length() > 0) {
            Glide.with(this).load(imageUrl).into(backgroundImageView);
        }
        ImageView coverImageView = findViewById(R.id.horizontalCoverImageView);
        List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;
        if (!imageInfoList.isEmpty()) {
            // 添加曝光监听
            Glide.with(this)
                    .load(imageInfoList.get(0).imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                       com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            // Once the cover is ready, the exposure tracker re-checks visibility;
                            // returning false lets Glide still put the image into the view.
                            if (viewExposureTracker != null) {
                                viewExposureTracker.check();
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(coverImageView);
        } else {
            // With no image, the first video's cover is shown. If the video list is also empty,
            // get(0) throws, and the catch in onCreate reports it through onError and finishes.
            Glide.with(this).load(adInfo.materialInfo.videoInfoList.get(0).coverImage.imageUrl).into(coverImageView);
        }
        TextView rightSquareBannerTitleTextView = findViewById(R.id.rightSquareBannerTitleTextView);
        rightSquareBannerTitleTextView.setText(adInfo.materialInfo.title);
        TextView rightSquareBannerDescriptionTextView = findViewById(R.id.rightSquareBannerDescriptionTextView);
        rightSquareBannerDescriptionTextView.setText(adInfo.materialInfo.description);
        ImageView rightSquareBannerIconImageView = findViewById(R.id.rightSquareBannerIconImageView);
        Glide.with(this).load(adInfo.appInfo.appIconImage.imageUrl).into(rightSquareBannerIconImageView);

        updateButtonState(true);
        downloadFrameLayout.setOnClickListener(v -> {
            if (downloadPresenter != null) {
                downloadPresenter.dispatch(new DownloadPresenter.ProgressClickAction());
            }
        });
        interactionTextView.setOnClickListener(v -> trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 0));
        // Same root tap handling as the half layout: click type 3, then LandingHandler.
        rootLayout.setOnClickListener(v -> {
            if (adInfo == null || adInfo.viewInteractionInfo == null) {
                return;
            }

            if (adInfo.tapADTrackerObject != null) {
                adInfo.tapADTrackerObject.trackClick(3, null);
            } else {
                TapADTrackerManager.getInstance().track(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo,
                        adInfo.getClickMonitorHeaderListWrapper());
            }

            LandingHandler.handleClick(Stub_Interstitial_Graphic_Landscape_Activity.this, true, adInfo, downloadPresenter);
        });
        // Runs after the first layout pass that gives the banner a height, and then removes
        // itself. If the banner is shorter than the bottom edge of the interaction button, the
        // score row is hidden to make room. Because this runs after the method returns, it
        // overrides the score visibility set below.
        masterLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (masterLayout.getHeight() > 0) {
                    masterLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // 空间不足以放下交互按钮时隐藏评分
                    if (masterLayout.getHeight() < interactionFrameLayout.getTop() + interactionFrameLayout.getHeight()) {
                        scoreLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        scoreLayout.setVisibility(adInfo.appInfo.tapScore > 0 ? View.VISIBLE : View.GONE);
        if (adInfo.appInfo.tapScore > 0) {
            try {
                // The pattern "#.0" keeps exactly one decimal and drops a zero integer part,
                // rounding half-even: 8.56 shows 8.6, 9 shows 9.0 and 0.5 shows .5. A formatting
                // failure leaves the text unchanged.
                DecimalFormat df = new DecimalFormat("#.0");
                String scoreFormat = df.format(adInfo.appInfo.tapScore);
                scoreTextView.setText(scoreFormat);
            } catch (Exception ignore) {
            }

        }

        // 整屏区域是否可点击
        boolean interactionEnable = InteractionUtils.isHotZoneEnabled(adInfo.btnInteractionInfo);
        // In the full layout, one switch controls both the whole-screen zone and the banner hot
        // zone, and both report click type 1.
        fullZoneLayout.setVisibility(interactionEnable ? View.VISIBLE : View.GONE);
        bannerHotZoneLayout.setVisibility(interactionEnable ? View.VISIBLE : View.GONE);
        if (interactionEnable) {
            fullZoneLayout.setOnClickListener(v -> trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 1));
            bannerHotZoneLayout.setOnClickListener(v -> trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 1));
        }
    }

    /**
     * 销毁消息订阅
     */
    private void disposeSubscription() {
        // Disposes only a live subscription, then clears the field so that subscribeFinishEvent
        // would subscribe again.
        if (receiverSubscription != null && !receiverSubscription.isDisposed()) {
            receiverSubscription.dispose();
        }
        receiverSubscription = null;
    }

    private void bindRightLogo() {
        TextView adLogoTextView = findViewById(R.id.rightSquareAdLogoTextView);
        ImageView adLogoImageView = findViewById(R.id.rightSquareAdLogoImageView);

        // The logo image shows only for logoStatus 1. The ad's own title is used only when it has
        // 1 to 4 characters; otherwise the default ads string is shown.
        adLogoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);
        String addString = getResources().getString(R.string.tapad_str_ads);

        adLogoTextView.setText(adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 &&
                adInfo.logoInfo.logoTitle.length() < 5 ? adInfo.logoInfo.logoTitle : addString);
    }

    private void addLogoView(ViewGroup parent) {
        // Inflated without a parent, so its layout params are supplied after adding: wrap-content
        // width, 12 dp high, pinned to the parent's top start corner.
        View logoView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tapad_logo_header, null);
        TextView adLogoTextView = logoView.findViewById(R.id.bottomSquareBannerAdLogoTextView);
        ImageView adLogoImageView = logoView.findViewById(R.id.bottomSquareBannerAdLogoImageView);

        adLogoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);
        String addString = getApplicationContext().getResources().getString(R.string.tapad_str_ads);

        adLogoTextView.setText(adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 &&
                adInfo.logoInfo.logoTitle.length() < 5 ? adInfo.logoInfo.logoTitle : addString);
        parent.addView(logoView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, 0, 0, 0);
        params.height = DisplayUtils.dpToPx(getApplicationContext(), 12);
        params.width = -2;
        logoView.setLayoutParams(params);
    }

    private void bindBannerViews() {
        // Looks up the half layout's views. The video widgets live inside the video container,
        // which starts hidden until playback is prepared.
        interactionTextView = findViewById(R.id.bottomSquareBannerInteractionTextView);
        downloadProgressBar = findViewById(R.id.bottomSquareBannerDownloadProgressBar);
        downloadFrameLayout = findViewById(R.id.bottomSquareBannerDownloadFrameLayout);
        coverImageView = findViewById(R.id.adCoverImage);
        bannerHotZoneLayout = findViewById(R.id.hotZoneFrameLayout);
        videoContainer = findViewById(R.id.video_surface);
        videoSurfaceView = videoContainer.findViewById(R.id.adsSurfaceView);
        volumeImageView = videoContainer.findViewById(R.id.volumeImageView);
        countDownTextView = videoContainer.findViewById(R.id.countDownTextView);
        skipTextView = videoContainer.findViewById(R.id.skipTextView);

        videoContainer.setVisibility(View.GONE);

        mediaPlayerImageView = findViewById(R.id.mediaPlayerImageView);

        // Shake icons are prepared here as in initFullLayout, and only when shake is enabled.
        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            greenArrowDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            greenArrowDrawable.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            greenArrowDrawable.setTint(getResources().getColor(R.color.tapad_color_green));

            whiteArrowDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            whiteArrowDrawable.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            whiteArrowDrawable.setTint(getResources().getColor(android.R.color.white));
        }
    }

    private void bindAppInfoViews() {
        TextView describeTextView = findViewById(R.id.describeTextView);
        TextView privacyTextView = findViewById(R.id.privacyTextView);
        TextView permissionTextView = findViewById(R.id.permissionTextView);
        TextView privacyVersionTextView = findViewById(R.id.privacyVersionTextView);
        TextView supplierTextView = findViewById(R.id.supplierTextView);

        // Each link row is shown only when its URL is non-empty, and a tap opens that URL through
        // LandingHandler together with the ad data.
        describeTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appDescUrl) ? View.GONE : View.VISIBLE);
        describeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingHandler.openUrl(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.appInfo.appDescUrl, adInfo);
            }
        });

        privacyTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy) ? View.GONE : View.VISIBLE);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingHandler.openUrl(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.appInfo.appPrivacyPolicy, adInfo);
            }
        });

        permissionTextView.setVisibility(!TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink) ? View.VISIBLE : View.GONE);
        permissionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingHandler.openUrl(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.appInfo.appPermissionsLink, adInfo);
            }
        });

        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
            // The version goes into the version title resource; a missing version or developer
            // leaves that text empty.
            privacyVersionTextView.setText(String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion));
        } else {
            privacyVersionTextView.setText("");
        }

        if (adInfo.appInfo.appDeveloper != null && adInfo.appInfo.appDeveloper.length() > 0) {
            supplierTextView.setText(adInfo.appInfo.appDeveloper);
        } else {
            supplierTextView.setText("");
        }
    }

    private void addCloseButton(ViewGroup parent, boolean hasSkip) {
        // In the full layout this is a 70 by 28 dp skip button at the top end with 18 dp margins.
        // In the half layout it is a 28 dp square close button at the top right of the parent with
        // 10 dp margins, and that branch needs a non-null parent. Margins and size are written
        // into the same params object after the view is added, and the final setLayoutParams
        // applies them.
        View closeButton = LayoutInflater.from(getApplicationContext()).inflate(hasSkip ? R.layout.tapad_skip : R.layout.tapad_close_button, null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the one-time passive transfer is unused and close transfer is enabled, the
                // first press hides the bubble and reports click type 10 instead of closing. The
                // next press calls onAdClose and finishes.
                if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                    adInfo.isFirstPassiveTransfer = false;
                    bubbleView.setVisibility(View.GONE);
                    trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, CLICK_CLOSE_CODE);
                } else {
                    adCallback.onAdClose();
                    finish();
                }
            }
        });

        ViewGroup.MarginLayoutParams params;
        if (hasSkip) {
            params = new FrameLayout.LayoutParams(-2, -2);
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.END;
            if (parent != null) {
                parent.addView(closeButton, params);
            } else {
                addContentView(closeButton, params);
            }
            params.setMargins(0, DisplayUtils.dpToPx(getApplicationContext(), 18), DisplayUtils.dpToPx(getApplicationContext(), 18), 0);
            params.height = DisplayUtils.dpToPx(getApplicationContext(), 28);
            params.width = DisplayUtils.dpToPx(getApplicationContext(), 70);
        } else {
            params = new RelativeLayout.LayoutParams(-2, -2);
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            parent.addView(closeButton, params);
            params.setMargins(0, DisplayUtils.dpToPx(getApplicationContext(), 10), DisplayUtils.dpToPx(getApplicationContext(), 10), 0);
            params.height = DisplayUtils.dpToPx(getApplicationContext(), 28);
            params.width = DisplayUtils.dpToPx(getApplicationContext(), 28);
        }

        closeButton.setLayoutParams(params);
    }

    /**
     * Volume state 0 means silent, and playback starts this way because volumeState begins at 0.
     */
    private void muteVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    /**
     * Reports a click of the given type, through the tracker object if present or through the
     * click monitor URLs tagged with that type, and then acts on it. For download-type buttons
     * (interactionType 1), an installed app is launched. Every other interaction type goes to
     * LandingHandler.
     */
    private void trackClick(Activity activity, int clickType) {

        TapADTrackerObject trackerObject = adInfo.tapADTrackerObject;
        if (trackerObject != null) {
            trackerObject.trackClick(clickType, null);
        } else {
            TapADTrackerManager.getInstance().track(MonitorUrlUtils.withClickType(adInfo.clickMonitorUrls, clickType), (Map) null,
                    adInfo.getClickMonitorHeaderListWrapper());
        }

        if (adInfo.btnInteractionInfo.interactionType == 1) {
            boolean installed = AppUtils.isInstalled(activity, adInfo.appInfo.packageName);
            if (installed) {
                if (!AppUtils.launch(activity, adInfo.appInfo.packageName)) {
                    TapADLogger.d("RightBannerView 打开异常");
                }
            } else {
                DownloadPresenter.DownloadState state = downloadPresenter.getState();
                // Among download states, STARTED ignores the click, and DEFAULT or ERROR start a
                // new download. Any other state installs the saved package when its file exists,
                // or retries the download when it does not.
                if (state != DownloadPresenter.DownloadState.DEFAULT && state != DownloadPresenter.DownloadState.ERROR) {
                    if (state == DownloadPresenter.DownloadState.STARTED) {
                        return;
                    }
                    File apkFile = ApkFileHelper.getApkFile(getApplicationContext(), adInfo);
                    if (apkFile.exists()) {
                        updateButtonState(false);
                        downloadPresenter.dispatch(new DownloadPresenter.InstallAction(adInfo));
                    } else {
                        downloadPresenter.dispatch(new DownloadPresenter.RetryDownloadAction(adInfo));
                    }
                } else {
                    updateButtonState(true);
                    downloadPresenter.dispatch(new DownloadPresenter.StartDownloadAction(adInfo));
                }
            }
        } else {
            LandingHandler.handleClick(activity, false, adInfo, downloadPresenter);
        }

    }

    private void setupBubble() {
        // Loads the bubble icon (the wait-interaction icon, falling back to the app icon) and its
        // description from the button interaction info. For image material (type 1) it also starts
        // the bubble timer; video material relies on the countdown handler instead.
        bubbleView = findViewById(R.id.bubbleView);
        if (adInfo.btnInteractionInfo != null) {
            String iconUrl = adInfo.btnInteractionInfo.extractWaitInteractionIconUrl();
            if (TextUtils.isEmpty(iconUrl)) {
                iconUrl = adInfo.appInfo.appIconImage.imageUrl;
            }
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this).load(iconUrl).into((ImageView) bubbleView.findViewById(R.id.icon_image));
            }
            String descriptionContent = adInfo.btnInteractionInfo.extractWaitInteractionDescription();
            if (!TextUtils.isEmpty(descriptionContent)) {
                ((TextView) bubbleView.findViewById(R.id.description)).setText(descriptionContent);
            }
        }
        if (adInfo.materialInfo.materialType == 1) {
            bubbleTimer = createBubbleTimer().start();
        }
    }

    private CountDownTimer createBubbleTimer() {
        // Runs for bubbleWaitTime + 1 seconds with one-second ticks, and the bubble may appear on
        // the tick whose remaining time floors to bubbleWaitTime. With a wait of 3 the timer lasts
        // 4,000 ms, and a tick at 3,400 ms reads as 3.
        return new CountDownTimer((adInfo.bubbleWaitTime + 1) * 1000L, 1000L) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millisUntilFinished) {
                if (bubbleView.getVisibility() == View.GONE && millisUntilFinished / 1000 == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                    bubbleView.setVisibility(View.VISIBLE);
                    bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Landscape_Activity.this, R.anim.tapad_dync_in_from_right));
                }
                if (bubbleView.getVisibility() == View.VISIBLE) {
                    TextView tv = bubbleView.findViewById(R.id.content);
                    tv.setText(String.format("%d s%s", millisUntilFinished / 1000, adInfo.bubbleContent));
                }
            }

            @Override
            public void onFinish() {
                // If the bubble is still visible at the end, it hides, the one-time flag clears
                // and click type 11 triggers the transfer. If the user had closed the bubble,
                // finishing does nothing.
                if (bubbleView.getVisibility() == View.VISIBLE) {
                    bubbleView.setVisibility(View.GONE);
                    adInfo.isFirstPassiveTransfer = false;
                    trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 11);
                }
            }
        };
    }

    private void setupVolumeToggle() {
        // Tapping the icon switches between silent (state 0) and the quiet level (state 1) and
        // updates the icon to match.
        volumeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeState == 0) {
                    volumeState = 1;
                    setQuietVolume();
                } else {
                    volumeState = 0;
                    muteVideo();
                }
                updateVolumeIcon();
            }
        });
    }

    private void setQuietVolume() {
        if (mediaPlayer != null) {
            // The quiet level is 0.09 on both channels, well below full volume.
            mediaPlayer.setVolume(0.09f, 0.09f);
        }
    }

    private void subscribeFinishEvent() {
        // The guard keeps a single subscription per activity even if this is called again.
        if (receiverSubscription != null) {
            return;
        }

        receiverSubscription = RxBus.getInstance().toObservable(BusEvent.class)
                .subscribe(new Consumer<BusEvent>() {
                    @Override
                    public void accept(BusEvent event) throws Exception {
                        Map<String, Object> data = event.getData();
                        if (data != null && data.containsKey("track_id")) {
                            String trackId = (String) data.get("track_id");
                            TapADLogger.d("receiver finish Interstitial message:" + trackId + ", adInfo trackId:" + adInfo.trackId);
                            // Only a non-empty trackId equal to this ad's own closes the activity,
                            // so events for other ads are ignored; the weak reference may already
                            // be cleared.
                            if (trackId != null && trackId.length() > 0 && trackId.equals(adInfo.trackId)) {
                                if (activityRef != null && activityRef.get() != null) {
                                    activityRef.get().finish();
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        TapADLogger.d("receiver finish Interstitial error:" + (throwable != null ? throwable.getMessage() : "no error message"));
                    }
                });
    }

    private void scheduleCountdown() {
        // Posts the next tick one second ahead, carrying the current value minus one. pauseVideo
        // removes pending ticks, so the countdown freezes together with the video.
        Message m = Message.obtain();
        m.what = MSG_TICK;
        m.obj = countdownSeconds - 1;
        countdownHandler.sendMessageDelayed(m, 1000L);
    }

    public void startShakeDetection(InteractionInfo info) {
        // Does nothing unless the interaction info enables shake. The detectors are configured
        // from the button interaction info, with the angle applied only when it is positive. The
        // method ends by redrawing the button, and that redraw is what actually starts the
        // controller with the chosen detectors.
        if (InteractionUtils.isShakeEnabled(info)) {

            if (shakeController == null) {
                shakeController = ShakeController.create(Stub_Interstitial_Graphic_Landscape_Activity.this, new ShakeListener() {
                    @Override
                    public void onDisabled() {
                        // Clearing shakeEnabled makes later button redraws drop the arrow and stop
                        // the controller.
                        shakeEnabled = false;
                    }

                    @Override
                    public void onShake(int clickType) {
                        trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, clickType);
                    }
                });
            }

            if (angleShakeDetector == null && !useShakeSpeed) {
                angleShakeDetector = new AngleShakeDetector();
                float shakeAngle = adInfo.btnInteractionInfo.extractShakeAngle();
                if (shakeAngle > 0) {
                    angleShakeDetector.setAngle(shakeAngle);
                }
            }

            if (speedShakeDetector == null && useShakeSpeed) {
                speedShakeDetector = new SpeedShakeDetector();
                speedShakeDetector.configure(adInfo.btnInteractionInfo.extractXShakeSpeedEnable(), adInfo.btnInteractionInfo.extractYShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractZShakeSpeedEnable(), adInfo.btnInteractionInfo.extractXShakeSpeed(),
                        adInfo.btnInteractionInfo.extractYShakeSpeed(), adInfo.btnInteractionInfo.extractZShakeSpeed());
            }
            if (degreeShakeDetector == null && useShakeSpeed) {
                degreeShakeDetector = new DegreeShakeDetector();
                degreeShakeDetector.configure(adInfo.btnInteractionInfo.extractXShakeDegreeEnable(), adInfo.btnInteractionInfo.extractYShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractZShakeDegreeEnable(), adInfo.btnInteractionInfo.extractXShakeDegree(),
                        adInfo.btnInteractionInfo.extractYShakeDegree(), adInfo.btnInteractionInfo.extractZShakeDegree());
            }
            updateButtonState(true);
        }
    }

    /**
     * 播放首条视频
     */
    public void playFirstVideo(List<VideoInfo> videoInfoList) {
        // Ignores a null or empty list and never replaces an existing player.
        if (videoInfoList != null && !videoInfoList.isEmpty() && mediaPlayer == null) {
            playVideo(adInfo, videoInfoList.get(0).videoUrl);
        }
    }

    /**
     * Sets the interaction button's text, colors and progress from the button type and the
     * download state. It then adds the shake arrow and starts the controller, or stops it.
     */
    public void updateButtonState(boolean animationEnable) {
        boolean showArrow = true;
        Drawable arrowDrawable = whiteArrowDrawable;

        if (adInfo.btnInteractionInfo.interactionType == 1) {
            DownloadPresenter.DownloadState state = downloadPresenter.getState();
            // An installed app gets the open label on a light green button, unless a download is
            // currently running.
            if (state != DownloadPresenter.DownloadState.STARTED &&
                    AppUtils.isInstalled(getApplicationContext(), adInfo.appInfo.packageName)) {
                interactionTextView.setText(R.string.tapad_banner_open);
                downloadFrameLayout.setVisibility(View.GONE);
                interactionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
                interactionTextView.setTextColor(getResources().getColor(R.color.tapad_color_green));
                arrowDrawable = greenArrowDrawable;
            } else {

                interactionTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
                interactionTextView.setTextColor(getResources().getColor(android.R.color.white));
                arrowDrawable = whiteArrowDrawable;

                int downloadProgress = downloadPresenter.getProgress();
                // Idle or failed downloads show a download label, with the size only when apkSize
                // is positive and appSize passes AppSizeUtils. A running download swaps the label
                // for the progress bar and drops the arrow. Any other state offers install.
                if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                    if (adInfo.appInfo.apkSize > 0 &&
                            AppSizeUtils.isValid(adInfo.appInfo.appSize)) {
                        interactionTextView.setText(String.format(getApplicationContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                    } else {
                        interactionTextView.setText(R.string.tapad_banner_download);
                    }

                    downloadFrameLayout.setVisibility(View.GONE);
                    interactionTextView.setVisibility(View.VISIBLE);
                } else if (state == DownloadPresenter.DownloadState.STARTED) {
                    downloadFrameLayout.setVisibility(View.VISIBLE);
                    // The bar is drawn at no less than 10, so a reported progress of 3 shows as
                    // 10.
                    downloadProgressBar.setProgress(Math.max(downloadProgress, 10));
                    interactionTextView.setVisibility(View.GONE);
                    showArrow = false;
                } else {
                    downloadFrameLayout.setVisibility(View.GONE);
                    interactionTextView.setVisibility(View.VISIBLE);
                    interactionTextView.setText(R.string.tapad_banner_install);
                }
            }
        } else {
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                interactionTextView.setText(adInfo.btnName);
            } else {
                interactionTextView.setText(R.string.tapad_banner_open);
            }
        }

        // The arrow appears only when the current state wants one and shake is still enabled. A
        // placeholder "$" is prepended and covered by an IconSpan, so the button reads as icon
        // then label. Angle detection is used for single-axis shakes, and speed and degree
        // detection together otherwise; without the arrow, the controller is stopped.
        if (Boolean.TRUE.equals(showArrow && shakeEnabled && adInfo != null && arrowDrawable != null)
                && InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo)) {
            IconSpan span = new IconSpan(arrowDrawable, 0, DisplayUtils.dpToPx(getApplicationContext(), 4));
            SpannableString spannableString = new SpannableString("$" + interactionTextView.getText().toString());
            spannableString.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            interactionTextView.setText(spannableString);

            if (shakeController != null) {
                if (!useShakeSpeed) {
                    shakeController.start(angleShakeDetector);
                } else {
                    shakeController.start(speedShakeDetector);
                    shakeController.start(degreeShakeDetector);
                }
            }
        } else if (shakeController != null) {
            shakeController.stop();
        }
    }

    public void stopShake() {
        if (shakeController != null) {
            // Errors while stopping are only printed, so onPause and onDestroy can carry on.
            try {
                shakeController.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The back key does nothing here. The ad closes through the close or skip button, the end of
     * the countdown or a matching finish event.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * For video material, this pauses the player, freezes the countdown and tells the download
     * presenter about the pause. The play icon is shown only when the play flag is false, that is,
     * when the user paused.
     */
    public void pauseVideo() {
        if (adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        // If the surface is not ready, the flag is forced true so that a later resume plays again;
        // otherwise it keeps the user's choice.
        videoPlaying = !surfaceReady || videoPlaying;

        if (mediaPlayerImageView == null) {
            return;
        }

        mediaPlayerImageView.setVisibility(videoPlaying ? View.GONE : View.VISIBLE);
        countdownHandler.removeMessages(MSG_TICK);

        downloadPresenter.dispatch(new RewardPresenter.VideoPauseAction());
    }

    /**
     * 释放掉播放器
     */
    public void releasePlayer() {
        // Stops and releases the player, then clears the field so later calls and callbacks see no
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Restarts playback and the countdown only when the player is prepared, the user has not
     * paused it and it is not already playing; the play icon is refreshed first.
     */
    public void resumeVideo() {
        if (adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }
        if (playbackSuspended) {
            return;
        }

        if (mediaPlayerImageView == null) {
            return;
        }

        mediaPlayerImageView.setVisibility(videoPlaying ? View.GONE : View.VISIBLE);

        if (prepared && videoPlaying && mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                scheduleCountdown();

                if (videoPlaying) {
                    downloadPresenter.dispatch(new RewardPresenter.VideoResumeAction());
                }
            }
        }
    }

    private void playVideo(AdInfo info, String videoUrl) {
        // Creates the player for the URL and prepares it asynchronously, attaching the display
        // once the surface exists. If setting the data source throws an IOException, the error is
        // only printed.
        setupVolumeToggle();
        try {
            mediaPlayer = new MediaPlayer();
            TapADLogger.d("ad video url:" + videoUrl);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(Stub_Interstitial_Graphic_Landscape_Activity.this, Uri.parse(videoUrl));

            videoSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);
                        if (!mediaPlayer.isPlaying()) {
                            TapADLogger.d("surfaceCreated inner");
                        }
                        surfaceReady = true;
                    }
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    surfaceReady = false;
                }
            });

            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // prepared must be set first, because resumeVideo starts nothing before it;
                    // this call starts playback and the countdown.
                    resumeVideo();
                    if (volumeState == 1) {
                        setQuietVolume();
                    } else {
                        muteVideo();
                    }

                    TapADTrackerManager.getInstance().track(info.videoViewMonitorUrls, (Map) null,
                            info.getVideoViewMonitorHeaderListWrapper());
                    // The cover stays visible while the video loads and is hidden only once the
                    // video is prepared.
                    videoContainer.setVisibility(View.VISIBLE);
                    coverImageView.setVisibility(View.GONE);

                    // 视频可循环播放
                    mediaPlayer.setLooping(true);
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // The surface is resized to the video's own dimensions, and zero sizes are
                    // ignored.
                    if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                        int videoWidth = mp.getVideoWidth();
                        int videoHeight = mp.getVideoHeight();
                        videoSurfaceView.adjustSize(videoWidth, videoHeight);
                    }
                }
            });

            videoSurfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When video clicks are enabled, a tap counts as click type 1; otherwise it
                    // toggles between pause and resume.
                    if (InteractionUtils.isVideoClickEnabled(info, info.btnInteractionInfo)) {
                        trackClick(Stub_Interstitial_Graphic_Landscape_Activity.this, 1);
                    } else {
                        videoPlaying = !videoPlaying;
                        if (!videoPlaying) {
                            pauseVideo();
                        } else {
                            resumeVideo();
                        }
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateVolumeIcon() {
        // State 1 shows the audio-open icon, and state 0 the muted icon.
        int res = volumeState == 1 ? R.drawable.tapad_ic_audio_open : R.drawable.tapad_ic_audio_mute;
        volumeImageView.setImageResource(res);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake detection and playback restart each time the activity comes back to the
        // foreground, and each resume records the show again.
        startShakeDetection(adInfo.btnInteractionInfo);
        resumeVideo();

        AdShowRecorder.getInstance().record(this, adInfo, true);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume, so the sensors and the video stop while the activity is in the
        // background.
        super.onPause();
        stopShake();
        pauseVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dropping the callback, the bus subscription, the shake detection, the player and the
        // bubble timer here ensures that none of them outlive the activity.
        super.onDestroy();
        if (adCallback != null) {
            adCallback = null;
        }
        disposeSubscription();
        stopShake();
        releasePlayer();
        if (bubbleTimer != null) {
            bubbleTimer.cancel();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
