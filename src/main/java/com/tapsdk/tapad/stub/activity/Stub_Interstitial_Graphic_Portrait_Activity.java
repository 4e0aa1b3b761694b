/*
 * Shows an interstitial ad in a portrait-only activity, either as a full-screen image layout or as
 * a half-screen card that can play a looping video under a countdown. onCreate reads the ad, the
 * request and a callback id from the intent extras and looks up the registered callback. It builds
 * a DownloadPresenter, then builds the layout chosen by renderStyles.layoutType, and reports show,
 * exposure and valid-exposure events. Button, hot-zone, shake and passive-transfer clicks mostly
 * go through performAction, which tracks the click and then launches, downloads or installs the
 * app, or hands off to LandingHandler. The presenter calls back into updateActionButton on each
 * download state change, and lifecycle callbacks start or stop the countdown, bubble timer, shake
 * controller, media player and RxBus subscription.
 */
package com.tapsdk.tapad.stub.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.config.ConfigManager;
import com.tapsdk.tapad.exceptions.AdRenderException;
import com.tapsdk.tapad.internal.AdShowRecorder;
import com.tapsdk.tapad.internal.CallbackRegistry;
import com.tapsdk.tapad.internal.ApkFileHelper;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.RewardPresenter;
import com.tapsdk.tapad.internal.animation.AngleShakeDetector;
import com.tapsdk.tapad.internal.animation.IconSpan;
import com.tapsdk.tapad.internal.animation.ShakeListener;
import com.tapsdk.tapad.internal.animation.ShakeController;
import com.tapsdk.tapad.internal.animation.sensor.DegreeShakeDetector;
import com.tapsdk.tapad.internal.animation.sensor.SpeedShakeDetector;
import com.tapsdk.tapad.internal.landing.LandingHandler;
import com.tapsdk.tapad.internal.tracker.ViewExposureTracker;
import com.tapsdk.tapad.internal.tracker.TapADTrackerManager;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.internal.ui.views.HotZoneFrameLayout;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.AppUtils;
import com.tapsdk.tapad.internal.utils.DisplayUtils;
import com.tapsdk.tapad.internal.utils.InteractionUtils;
import com.tapsdk.tapad.internal.utils.MonitorUrlUtils;
import com.tapsdk.tapad.internal.utils.RxBus;
import com.tapsdk.tapad.internal.utils.AppSizeUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class Stub_Interstitial_Graphic_Portrait_Activity extends Activity {
    /**
     * Extra keys read by onCreate. The activity finishes early when the data, request or callback
     * id extra is missing.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_REQUEST = "request";
    private static final String KEY_CALLBACK_ID = "c_id";
    private static final String KEY_RECEIVER_ACTION_FINISH = "receiver_action_finish";

    /**
     * Message code shared by scheduleCountdown, uiHandler and pauseVideo. Removing messages with
     * this code freezes the countdown.
     */
    public static final int STATE_COUNTDOWN_TICK = 1;
    public static final int COUNTDOWN_MAX = 10;

    private TextView interactionText;
    private ProgressBar downloadProgress;
    private RelativeLayout scoreLayout;
    private TextView scoreText;
    private FrameLayout downloadFrame;
    /**
     * Tap zones that route to performAction with click type 1. fullZoneLayout exists only in the
     * full-screen layout, while hotZoneLayout is bound in both layouts.
     */
    private HotZoneFrameLayout hotZoneLayout;
    private HotZoneFrameLayout fullZoneLayout;
    /**
     * Cover used by the half-screen layout. It is the first video's cover when videos exist,
     * otherwise the first image.
     */
    private ImageInfo coverInfo;
    /**
     * Passive-transfer bubble, bound by bindBubbleView in both layouts. The countdown handler and
     * the bubble timer only change its text or fire its action while it is VISIBLE, so hiding it
     * stops both paths.
     */
    private ViewGroup bubbleView;

    /**
     * Created once by startShakeAnimation and reused on later resumes. updateActionButton starts
     * the chosen detectors on it and stops it again.
     */
    private ShakeController shakeHelper;
    private AngleShakeDetector angleShakeDetector;
    /**
     * Tinted shake icons, 20dp square, created only when shake is enabled. updateActionButton
     * picks green for the installed "open" state and white otherwise.
     */
    private Drawable shakeDrawableGreen;
    private Drawable shakeDrawableWhite;
    private AdInfo adInfo;
    private CallbackRegistry.AdCallback adListener;
    private RelativeLayout halfInnerLayout;
    private TextView countDownText;
    private TextView skipText;
    private LinearLayout videoContainer;
    private VideoSurfaceView videoSurface;
    private ImageView adCoverImage;
    private ImageView volumeImage;

    private ImageView mediaPlayerImage;

    /**
     * Seconds left on the half-screen countdown. It starts at 5, is replaced by the first video's
     * duration, and is rewritten by every tick that uiHandler handles.
     */
    private volatile int countdownSeconds = 5;
    /**
     * True between surfaceCreated and surfaceDestroyed. pauseVideo reads it to tell a user pause
     * from a pause that happens before the surface exists.
     */
    private boolean surfaceReady = false;
    /**
     * Volume toggle state: 0 means muted and 1 means low volume (0.09). It is applied in
     * onPrepared and on each tap of the volume icon.
     */
    private int volumeState = 0;
    /**
     * Play intent the user sets by tapping the video when video clicks do not trigger an action.
     * resumeVideo does nothing while it is false.
     */
    private boolean videoPlaying = true;
    private DownloadPresenter downloadPresenter;
    /**
     * Set once the player reports prepared. Until then resumeVideo only updates the overlay and
     * never starts playback or the countdown.
     */
    private boolean videoPrepared = false;
    private MediaPlayer mediaPlayer;

    /**
     * Handler on the looper of the thread that constructs the activity. Countdown ticks therefore
     * run on that thread, next to view updates.
     */
    private final Handler uiHandler = new Handler(Looper.myLooper()) {
        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // msg.obj carries the new seconds value, one less than the value when the tick was
            // scheduled. Each handled tick schedules the next one, so only one tick is pending at
            // a time. With a duration of 15, the screen shows 14 down to 0 and finishes when -1
            // arrives, about 15 seconds after playback starts.
            switch (msg.what) {
                case STATE_COUNTDOWN_TICK:
                    countdownSeconds = (int) msg.obj;
                    if (countdownSeconds >= 0) {
                        countDownText.setText(countdownSeconds + "秒");
                        scheduleCountdown();

                        /*
                         * 被动转化
                         */
                        if (adInfo.materialInfo.materialType == 2) {
                            // For materialType 2 the bubble is driven by this countdown instead of
                            // bubbleTimer. It appears only once, on the tick equal to
                            // bubbleWaitTime, and only while no passive transfer has happened and
                            // auto-wait transfer is enabled. With bubbleWaitTime 3 it slides in at
                            // 3 and then counts down "3 s", "2 s", "1 s", "0 s" followed by
                            // bubbleContent.
                            if (bubbleView.getVisibility() == View.GONE && countdownSeconds == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                                bubbleView.setVisibility(View.VISIBLE);
                                bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Portrait_Activity.this, R.anim
                                        .tapad_dync_in_from_right));
                            }
                            // The label is refreshed on every tick while the bubble is visible,
                            // including the tick that first showed it.
                            if (bubbleView.getVisibility() == View.VISIBLE) {
                                ((TextView) bubbleView.findViewById(R.id.content)).setText(String.format("%d s%s", countdownSeconds, adInfo
                                        .bubbleContent));
                            }
                        }

                    } else {
                        //被动转化
                        if (bubbleView.getVisibility() == View.VISIBLE && adInfo.materialInfo.materialType == 2) {
                            // When time runs out with the bubble still showing, the bubble is
                            // hidden and isFirstPassiveTransfer is cleared so the close and skip
                            // buttons close normally afterwards. Click type 11 is then performed
                            // before the screen finishes.
                            bubbleView.setVisibility(View.GONE);
                            adInfo.isFirstPassiveTransfer = false;
                            performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 11);
                        }
                        // The screen finishes at the end of the countdown in every case; onAdClose
                        // is not called on this path.
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private boolean shakeEnabled = false;
    private boolean flagUnused = false;

    private DegreeShakeDetector degreeShakeDetector;
    private SpeedShakeDetector speedShakeDetector;
    private boolean useShakeSpeed = false;
    int callbackId = 0;
    private Disposable finishSubscription = null;
    private ViewExposureTracker exposureTracker;

    /**
     * Back presses are swallowed. The ad leaves only through close or skip, the countdown, or a
     * matching finish event.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去除title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //去除状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Except on Android O, a landscape launch is switched to portrait here.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Set before subscribing, because the finish event handler reaches the activity only
        // through this reference.
        activityRef = new WeakReference<>(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Each missing input ends the screen before any callback is known, so none of these early
        // exits reports onError.
        if (bundle == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入额外信息");
            finish();
            return;
        }
        adInfo = bundle.getParcelable(KEY_DATA);
        if (adInfo == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
            finish();
            return;
        }

        // Subscribed once adInfo is known, because the handler compares event track ids against
        // adInfo.trackId. If a later check finishes the activity, onDestroy disposes the
        // subscription.
        subscribeFinishEvent();

        AdRequest adRequest = bundle.getParcelable(KEY_REQUEST);
        if (adRequest == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
            finish();
            return;
        }
        // Integer.MIN_VALUE marks an absent callback id, since 0 could be a real id.
        callbackId = bundle.getInt(KEY_CALLBACK_ID, Integer.MIN_VALUE);

        if (callbackId == Integer.MIN_VALUE) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入callbackId");
            finish();
            return;
        }

        // The callback comes from the registry by id. With no entry there is nowhere to report
        // events, so the screen closes quietly.
        adListener = CallbackRegistry.get(callbackId);
        if (adListener == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 获取rewardBridge异常");
            finish();
            return;
        }
        // onAdShow fires only after the chosen layout has been built. Any exception while building
        // is sent to onError and the screen finishes before exposure tracking starts.
        try {
            // The presenter must exist before the layout is built, because updateActionButton
            // reads its state during init.
            initDownloadPresenter(this, adInfo);
            //全屏样式
            if (adInfo.renderStyles.layoutType == 0) {
                // layoutType 0 selects the full-screen layout; every other value falls through to
                // the half-screen card.
                setContentView(R.layout.tapad_activity_interstital_graphic_portrait_full);
                initFull();

            } else {
                //半屏样式
                setContentView(R.layout.tapad_activity_interstital_graphic_portrait_half);
                // halfInnerLayout has to be bound before initHalf, because the close button, the
                // logo and the card click handler attach to it.
                halfInnerLayout = findViewById(R.id.interstitial_half_portait_inner);
                initHalf();
            }
            adListener.onAdShow();
        } catch (Exception e) {
            adListener.onError(e);
            e.printStackTrace();
            finish();
            return;
        }

        // Chooses between the angle detector and the speed plus degree detectors. This is set
        // before onResume calls startShakeAnimation, which creates the detectors.
        useShakeSpeed = InteractionUtils.isMultiAxisShake(adInfo.btnInteractionInfo);
        TapADTrackerObject tapADTrackerObject = adInfo.tapADTrackerObject;
        // Exposure is reported through the tracker object when it is present and enabled;
        // otherwise the plain view monitor URLs are hit with their headers.
        if (tapADTrackerObject != null && tapADTrackerObject.exposureTrackerObject != null && tapADTrackerObject.exposureTrackerObject.enabled) {
            tapADTrackerObject.exposureTrackerObject.report(null);
        } else {
            TapADTrackerManager.getInstance().track(adInfo.viewMonitorUrls, (Map) null, adInfo.getViewMonitorHeaderListWrapper());
        }
        // 追踪广告可见性
        View rootView = findViewById(android.R.id.content);
        // Watches the content root for a valid exposure and forwards it as onAdValidShow. The null
        // check on adListener matters because onDestroy clears that field.
        if (rootView != null) {
            exposureTracker = new ViewExposureTracker(rootView, new ViewExposureTracker.Listener() {
                @Override
                public void onValidExposure() {
                    if (Stub_Interstitial_Graphic_Portrait_Activity.this.adListener != null) {
                        Stub_Interstitial_Graphic_Portrait_Activity.this.adListener.onAdValidShow();
                    }

                }
            });
            // Tracking starts only when a tracker object exists. In the full layout, the cover
            // image load also calls check() once the image is drawn.
            if (adInfo.tapADTrackerObject != null) exposureTracker.start(adInfo.tapADTrackerObject.exposureTrackerObject);
        }
    }

    /**
     * Weak, so the finish event can reach the screen without the field keeping a destroyed
     * activity alive.
     */
    private WeakReference<Stub_Interstitial_Graphic_Portrait_Activity> activityRef;
    /**
     * Bubble countdown for materialType 1 only. onDestroy cancels it so its onFinish cannot
     * perform a click on a destroyed screen.
     */
    private CountDownTimer bubbleTimer = null;

    private void performAction(Activity activity, int type) {
        // The click type is passed on to the tracker, or stamped into the click monitor URLs,
        // before any action is taken. Every caller is tracked, even when the action that follows
        // does nothing.
        TapADTrackerObject tapADTrackerObject = adInfo.tapADTrackerObject;
        if (tapADTrackerObject != null) {
            tapADTrackerObject.trackClick(type, null);
        } else {
            TapADTrackerManager.getInstance().track(MonitorUrlUtils.withClickType(adInfo.clickMonitorUrls, type), (Map) null, adInfo.getClickMonitorHeaderListWrapper());
        }
        // interactionType 1 is the app path. An installed app is launched; otherwise the download
        // state decides the step. DEFAULT or ERROR starts a download, STARTED does nothing, and
        // any other state installs when the APK file is on disk or retries the download when it is
        // not.
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            if (AppUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
                if (!AppUtils.launch(activity, adInfo.appInfo.packageName)) {
                    TapADLogger.d("BottomBannerView 打开异常");
                }
            } else {
                DownloadPresenter.DownloadState state = downloadPresenter.getState();
                if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                    // The button is redrawn before the start action is dispatched, so it reflects
                    // the state at the moment of the click.
                    updateActionButton(true);
                    downloadPresenter.dispatch(new DownloadPresenter.StartDownloadAction(adInfo));
                } else if (state != DownloadPresenter.DownloadState.STARTED) {
                    if (ApkFileHelper.getApkFile(getApplicationContext(), adInfo).exists()) {
                        updateActionButton(false);
                        downloadPresenter.dispatch(new DownloadPresenter.InstallAction(adInfo));
                    } else {
                        downloadPresenter.dispatch(new DownloadPresenter.RetryDownloadAction(adInfo));
                    }
                }
            }

        } else {
            // Every other interaction type is handed to LandingHandler. The false flag here
            // differs from the banner and card taps, which pass true.
            LandingHandler.handleClick(activity, false, adInfo, downloadPresenter);
        }
    }

    private void initDownloadPresenter(final Activity activity, final AdInfo adInfo) {
        // Each callback redraws the action button so it follows the presenter's state. Completion
        // also dispatches an install straight away, with no further tap needed.
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.Callback() {
            @Override
            public void onReset() {
                updateActionButton(true);
            }

            @Override
            public void onProgress(int progress) {
                TapADLogger.d("updateDownloadProgress:" + progress);
                updateActionButton(false);
            }

            @Override
            public void onCanceled() {
                updateActionButton(true);
            }

            @Override
            public void onDownloadStart() {
                TapADLogger.d("downloadStart---");
                updateActionButton(false);
            }

            @Override
            public void onDownloadComplete() {
                updateActionButton(false);
                downloadPresenter.dispatch(new DownloadPresenter.InstallAction(adInfo));
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                updateActionButton(true);
            }
        });
    }

    private void addLogoView(ViewGroup relativeLayout) {
        // Logo header for the half-screen card, pinned to the card's top start at 12dp high. The
        // logo image shows only when logoStatus is 1. logoTitle replaces the default label only
        // when it is 1 to 4 characters long, so "AD" is used but a 9-character title falls back to
        // the resource string.
        View logoView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tapad_logo_header, null);
        TextView logoTextView = logoView.findViewById(R.id.bottomSquareBannerAdLogoTextView);
        ImageView logoImageView = logoView.findViewById(R.id.bottomSquareBannerAdLogoImageView);
        logoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);
        String tips = getApplicationContext().getResources().getString(R.string.tapad_str_ads);
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            tips = adInfo.logoInfo.logoTitle;
        }
        logoTextView.setText(tips);
        relativeLayout.addView(logoView);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.height = DisplayUtils.dpToPx(getApplicationContext(), 12);
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        logoView.setLayoutParams(layoutParams);
    }

    private void addCloseButton(ViewGroup relativeLayout, boolean solidColor) {
        // solidColor picks the 70x28dp skip view at the top end with 18dp margins. It goes into
        // the given parent, or onto the content root via addContentView when the parent is null,
        // as in the full layout. Otherwise a 28x28dp close button sits at the top right of the
        // relative parent with 10dp margins. The params are changed after addView, so the final
        // setLayoutParams is what applies the margins and size.
        View closeView = LayoutInflater.from(getApplicationContext()).inflate(solidColor ? R.layout.tapad_skip : R.layout.tapad_close_button, null);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the first passive transfer is still pending and close transfer is enabled,
                // the first press performs click type 10 instead of closing. A later press closes
                // and reports onAdClose.
                if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                    adInfo.isFirstPassiveTransfer = false;
                    bubbleView.setVisibility(View.GONE);
                    performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 10);
                } else {
                    adListener.onAdClose();
                    finish();
                }
            }
        });
        ViewGroup.MarginLayoutParams layoutParams;
        if (solidColor) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.END | Gravity.TOP;
            if (relativeLayout != null) {
                relativeLayout.addView(closeView, layoutParams);
            } else {
                addContentView(closeView, layoutParams);
            }
            ((FrameLayout.LayoutParams) layoutParams).setMargins(0, DisplayUtils.dpToPx(getApplicationContext(), 18), DisplayUtils.dpToPx(getApplicationContext(), 18), 0);
            ((FrameLayout.LayoutParams) layoutParams).height = DisplayUtils.dpToPx(getApplicationContext(), 28);
            ((FrameLayout.LayoutParams) layoutParams).width = DisplayUtils.dpToPx(getApplicationContext(), 70);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayout.addView(closeView, layoutParams);
            ((RelativeLayout.LayoutParams) layoutParams).setMargins(0, DisplayUtils.dpToPx(getApplicationContext(), 10), DisplayUtils.dpToPx(getApplicationContext(), 10), 0);
            ((RelativeLayout.LayoutParams) layoutParams).height = DisplayUtils.dpToPx(getApplicationContext(), 28);
            ((RelativeLayout.LayoutParams) layoutParams).width = DisplayUtils.dpToPx(getApplicationContext(), 28);
        }
        closeView.setLayoutParams(layoutParams);
    }

    private void playVideo(final AdInfo adInfo, String videoUrl, final Activity activity) {
        // Creates the player, points it at the video URL and prepares it asynchronously. The
        // surface callback attaches the display whenever the surface exists, and onPrepared starts
        // playback. An IOException from setDataSource is only printed, so the cover stays and the
        // countdown never starts.
        bindVolumeButton();
        try {
            mediaPlayer = new MediaPlayer();
            TapADLogger.d("ad video url:" + videoUrl);
            mediaPlayer.reset();
            //设置数据源
            mediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
            videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    // The null check covers a surface created after the player was released.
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
                    // Marking the player prepared before resuming lets resumeVideo pass its
                    // videoPrepared guard. The video then replaces the cover and starts at the volume
                    // that volumeState shows.
                    videoPrepared = true;
                    resumeVideo();
                    if (volumeState == 1) {
                        setVolumeLow();
                    } else {
                        muteVideo();
                    }

                    // The video view monitor URLs are tracked each time the player reports
                    // prepared.
                    TapADTrackerManager.getInstance().track(adInfo.videoViewMonitorUrls, (Map) null, adInfo.getVideoViewMonitorHeaderListWrapper());
                    videoContainer.setVisibility(View.VISIBLE);
                    adCoverImage.setVisibility(View.GONE);


                    // Looping keeps the video running until the countdown ends, so video
                    // completion never closes the screen.
                    mediaPlayer.setLooping(true);
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Only positive reported dimensions are passed to the surface for resizing;
                    // zero sizes are ignored.
                    if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                        int videoWidth = mp.getVideoWidth();
                        int videoHeight = mp.getVideoHeight();
                        videoSurface.adjustSize(videoWidth, videoHeight);
                    }
                }
            });

            videoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When video clicks are enabled, a tap counts as click type 1. Otherwise the
                    // tap toggles videoPlaying and pauses or resumes, which also freezes or
                    // restarts the countdown.
                    if (InteractionUtils.isVideoClickEnabled(adInfo, adInfo.btnInteractionInfo)) {
                        performAction(activity, 1);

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

    private void muteVideo() {
        if (mediaPlayer != null) {
            // Zero on both channels keeps the player running silently.
            mediaPlayer.setVolume(0, 0);
        }
    }

    private void bindAppInfoViews() {

        TextView describeTextView = findViewById(R.id.describeTextView);
        TextView privacyTextView = findViewById(R.id.privacyTextView);
        TextView permissionTextView = findViewById(R.id.permissionTextView);
        TextView privacyVersionTextView = findViewById(R.id.privacyVersionTextView);
        TextView supplierTextView = findViewById(R.id.supplierTextView);
        describeTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appDescUrl) ? View.GONE : View.VISIBLE);
        describeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingHandler.openUrl(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.appInfo.appDescUrl, adInfo);
            }
        });
        privacyTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy) ? View.GONE : View.VISIBLE);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingHandler.openUrl(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.appInfo.appPrivacyPolicy, adInfo);
            }
        });
        permissionTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink) ? View.GONE : View.VISIBLE);
        permissionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LandingHandler.openUrl(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.appInfo.appPermissionsLink, adInfo);
            }
        });

        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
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

    private void bindLogoViews() {
        // Same logo rules as addLogoView, applied to the logo views that the full-screen layout
        // already contains.
        TextView logoTextView = findViewById(R.id.bottomSquareBannerAdLogoTextView);
        ImageView logoImageView = findViewById(R.id.bottomSquareBannerAdLogoImageView);
        logoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);
        String tips = getResources().getString(R.string.tapad_str_ads);
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            tips = adInfo.logoInfo.logoTitle;
        }
        logoTextView.setText(tips);
    }

    private CountDownTimer createBubbleTimer() {
        // The timer runs bubbleWaitTime + 1 seconds and ticks each second. Seconds are
        // whole-second quotients, so 4990 ms reads as 4. The bubble appears on the tick whose
        // quotient equals bubbleWaitTime, under the same passive-transfer flags as the countdown
        // handler.
        return new CountDownTimer(1000L * (adInfo.bubbleWaitTime + 1), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (bubbleView.getVisibility() == View.GONE && millisUntilFinished / 1000 == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                    bubbleView.setVisibility(View.VISIBLE);
                    bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Portrait_Activity.this, R.anim
                            .tapad_dync_in_from_right));
                }

                if (bubbleView.getVisibility() == View.VISIBLE) {
                    ((TextView) bubbleView.findViewById(R.id.content)).setText(String.format("%d s%s", millisUntilFinished / 1000, adInfo.bubbleContent));
                }

            }

            @Override
            public void onFinish() {
                // If the bubble is still visible at the end, click type 11 is performed once and
                // the flag is cleared. Unlike the video countdown, this does not finish the
                // screen.
                if (bubbleView.getVisibility() == View.VISIBLE) {
                    bubbleView.setVisibility(View.GONE);
                    adInfo.isFirstPassiveTransfer = false;
                    performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 11);
                }
            }
        };
    }

    private void bindBubbleView() {
        // Icon falls back from the wait-interaction icon to the app icon and is skipped when both
        // are empty. materialType 1 starts bubbleTimer here, while type 2 is left to the video
        // countdown handler.
        bubbleView = findViewById(R.id.bubbleView);
        if (adInfo.btnInteractionInfo != null) {
            String icon = adInfo.btnInteractionInfo.extractWaitInteractionIconUrl();
            if (TextUtils.isEmpty(icon)) {
                icon = adInfo.appInfo.appIconImage.imageUrl;
            }
            if (!TextUtils.isEmpty(icon)) {
                Glide.with(this).load(icon).into((ImageView) bubbleView.findViewById(R.id.icon_image));
            }
            String description = adInfo.btnInteractionInfo.extractWaitInteractionDescription();
            if (!TextUtils.isEmpty(description)) {
                TextView textView = bubbleView.findViewById(R.id.description);
                textView.setText(description);
            }
        }

        if (adInfo.materialInfo.materialType == 1) {
            bubbleTimer = createBubbleTimer();
            bubbleTimer.start();
        }
    }

    private void initFullLayout() throws AdRenderException {
        // The full layout passes no parent, so the skip view is added on top of the content root.
        addCloseButton(null, true);
        bindAppInfoViews();
        bindLogoViews();
        View buttomBannerView = findViewById(R.id.bottomBannerView);
        interactionText = findViewById(R.id.bottomSquareBannerInteractionTextView);
        downloadProgress = findViewById(R.id.bottomSquareBannerDownloadProgressBar);
        scoreLayout = findViewById(R.id.bottomSquareBannerScoreRelativeLayout);
        scoreText = findViewById(R.id.bottomSquareBannerRealScoreTextView);
        downloadFrame = findViewById(R.id.bottomSquareBannerDownloadFrameLayout);
        hotZoneLayout = findViewById(R.id.interstitialViewHotZoneFrameLayout);
        fullZoneLayout = findViewById(R.id.interstitialFullZoneFrameLayout);
        bindBubbleView();

        // Closing the bubble only hides it. Both timer paths then stop touching it and no passive
        // transfer fires.
        bubbleView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleView.setVisibility(View.GONE);
            }
        });

        ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
        // The background comes from config and is skipped when the URL is empty.
        String url = ConfigManager.getInstance().getBackgroundImageUrl();
        if (url != null && url.length() > 0) {
            Glide.with(this).load(url).into(backgroundImageView);
        }

        ImageView adCoverImage = findViewById(R.id.verticalCoverImageView);
        // The first image is preferred, and its load listener prompts an exposure check once it is
        // drawn. Without images, the first video's cover is shown instead, with no listener.
        if (!adInfo.materialInfo.imageInfoList.isEmpty()) {
            Glide.with(this).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean
                        isFirstResource) {
                    if (exposureTracker != null) {
                        exposureTracker.check();
                    }
                    return false;
                }
            }).into(adCoverImage);
        } else {
            Glide.with(this).load(adInfo.materialInfo.videoInfoList.get(0).coverImage.imageUrl).into(adCoverImage);
        }

        TextView titleTextView = findViewById(R.id.bottomSquareBannerTitleTextView);
        titleTextView.setText(adInfo.materialInfo.title);
        TextView descriptionTextView = findViewById(R.id.bottomSquareBannerDescriptionTextView);
        descriptionTextView.setText(adInfo.materialInfo.description);
        ImageView iconImageView = findViewById(R.id.bottomSquareBannerIconImageView);
        Glide.with(this).load(adInfo.appInfo.appIconImage.imageUrl).into(iconImageView);

        // The two drawables are only created when shake is enabled; updateActionButton skips the
        // icon whenever its drawable is null.
        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            shakeDrawableGreen = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            shakeDrawableGreen.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            shakeDrawableGreen.setTint(getResources().getColor(R.color.tapad_color_green));
            shakeDrawableWhite = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            shakeDrawableWhite.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            shakeDrawableWhite.setTint(getResources().getColor(android.R.color.white));
        }

        // First draw of the button, taken from the presenter's current state.
        updateActionButton(true);

        // The score row is shown only for scores above zero. "#.0" keeps one decimal and drops a
        // leading zero, so 4.56 shows "4.6" and 0.8 shows ".8".
        scoreLayout.setVisibility(adInfo.appInfo.tapScore > 0 ? View.VISIBLE : View.GONE);
        if (adInfo.appInfo.tapScore > 0) {
            try {
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                String temp = decimalFormat.format(adInfo.appInfo.tapScore);
                scoreText.setText(temp);
            } catch (Exception e) {
            }
        }
        // A banner tap only acts when viewInteractionInfo is set. It tracks click type 3, or the
        // click URLs with that info, and then opens the landing flow directly rather than going
        // through performAction.
        buttomBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo != null) {
                    if (adInfo.viewInteractionInfo != null) {
                        if (adInfo.tapADTrackerObject != null) {
                            adInfo.tapADTrackerObject.trackClick(3, null);
                        } else {
                            TapADTrackerManager.getInstance().track(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo
                                    .getClickMonitorHeaderListWrapper());
                        }

                        LandingHandler.handleClick(Stub_Interstitial_Graphic_Portrait_Activity.this, true, adInfo, downloadPresenter);
                    }
                }
            }
        });

        // The action text counts as click type 0.
        interactionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 0);
            }
        });

        // While a download runs, the progress frame replaces the text and taps go to the presenter
        // as a progress click.
        downloadFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadPresenter != null) {
                    TapADLogger.e("downloadPresenter.cancel");
                    downloadPresenter.dispatch(new DownloadPresenter.ProgressClickAction());
                }
            }
        });

        // Both zones share one flag: they are visible and clickable only when hot zones are
        // enabled.
        boolean interactionEnabled = InteractionUtils.isHotZoneEnabled(adInfo.btnInteractionInfo);
        hotZoneLayout.setVisibility(interactionEnabled ? View.VISIBLE : View.GONE);

        if (interactionEnabled) {
            hotZoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 1);
                }
            });
        }

        fullZoneLayout.setVisibility(interactionEnabled ? View.VISIBLE : View.GONE);

        if (interactionEnabled) {
            fullZoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 1);
                }
            });
        }
    }

    private void initHalfLayout() {
        // The half card starts with the video container hidden. onPrepared swaps it in for the
        // cover, so the cover is what shows until the video is ready or when it fails.
        addCloseButton(halfInnerLayout, false);
        bindAppInfoViews();
        addLogoView(halfInnerLayout);

        interactionText = findViewById(R.id.bottomSquareBannerInteractionTextView);
        downloadProgress = findViewById(R.id.bottomSquareBannerDownloadProgressBar);
        scoreLayout = findViewById(R.id.bottomSquareBannerScoreRelativeLayout);
        scoreText = findViewById(R.id.bottomSquareBannerRealScoreTextView);
        downloadFrame = findViewById(R.id.bottomSquareBannerDownloadFrameLayout);
        adCoverImage = findViewById(R.id.adCoverImage);
        videoContainer = findViewById(R.id.video_surface);
        videoSurface = videoContainer.findViewById(R.id.adsSurfaceView);
        volumeImage = videoContainer.findViewById(R.id.volumeImageView);
        countDownText = videoContainer.findViewById(R.id.countDownTextView);
        skipText = videoContainer.findViewById(R.id.skipTextView);
        videoContainer.setVisibility(View.GONE);

        hotZoneLayout = findViewById(R.id.hotZoneFrameLayout);
        mediaPlayerImage = findViewById(R.id.mediaPlayerImageView);
        bindBubbleView();

        bubbleView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleView.setVisibility(View.GONE);
            }
        });

        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            shakeDrawableGreen = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            shakeDrawableGreen.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            shakeDrawableGreen.setTint(getResources().getColor(R.color.tapad_color_green));
            shakeDrawableWhite = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            shakeDrawableWhite.setBounds(0, 0, DisplayUtils.dpToPx(getApplicationContext(), 20), DisplayUtils.dpToPx(getApplicationContext(), 20));
            shakeDrawableWhite.setTint(getResources().getColor(android.R.color.white));
        }

        TextView titleTextView = findViewById(R.id.bottomSquareBannerTitleTextView);
        titleTextView.setText(adInfo.materialInfo.title);
        TextView descriptionTextView = findViewById(R.id.bottomSquareBannerDescriptionTextView);
        descriptionTextView.setText(adInfo.materialInfo.description);
        ImageView iconImageView = findViewById(R.id.bottomSquareBannerIconImageView);
        Glide.with(this).load(adInfo.appInfo.appIconImage.imageUrl).centerCrop().into(iconImageView);
        List<VideoInfo> videoInfoList = adInfo.materialInfo.videoInfoList;
        List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;
        if (!videoInfoList.isEmpty()) {
            coverInfo = videoInfoList.get(0).coverImage;
        } else if (!imageInfoList.isEmpty()) {
            coverInfo = imageInfoList.get(0);
        }
        // The countdown starts from the first video's duration. For example 15 shows "15秒" until
        // playback starts ticking.
        if (mediaPlayer == null && !videoInfoList.isEmpty()) {
            countdownSeconds = videoInfoList.get(0).duration;
            countDownText.setText(String.format("%s秒", countdownSeconds));
        }
        // 图片为竖屏素材
        if (coverInfo.height > coverInfo.width && coverInfo.height > 0 && mediaPlayer == null) {
            // Tall covers are loaded 300·ratio dp wide and 300dp high. A 720×1280 cover gives
            // ratio 0.5625, so 168.75dp by 300dp.
            adCoverImage.post(new Runnable() {
                @Override
                public void run() {
                    float ratio = (float) coverInfo.width / coverInfo.height;
                    if (ActivityUtils.isAlive(Stub_Interstitial_Graphic_Portrait_Activity.this)) {
                        Glide.with(Stub_Interstitial_Graphic_Portrait_Activity.this)
                                .load(coverInfo.imageUrl)
                                .override(DisplayUtils.dpToPx(Stub_Interstitial_Graphic_Portrait_Activity.this, 300 * ratio), DisplayUtils.dpToPx(Stub_Interstitial_Graphic_Portrait_Activity.this, 300))
                                .centerCrop().into(adCoverImage);
                    }
                }
            });
        } else {
            // Posting defers the load until the image view has been laid out, so getWidth and
            // getHeight are its measured size. The alive check skips Glide if the screen is
            // already gone.
            adCoverImage.post(new Runnable() {
                @Override
                public void run() {
                    if (ActivityUtils.isAlive(Stub_Interstitial_Graphic_Portrait_Activity.this)) {
                        Glide.with(Stub_Interstitial_Graphic_Portrait_Activity.this)
                                .load(coverInfo.imageUrl)
                                .override(adCoverImage.getWidth(), adCoverImage.getHeight())
                                .into(adCoverImage);
                    }
                }
            });
        }

        // Starts video only when the list is non-empty and no player exists yet.
        playVideoIfAvailable(videoInfoList, this);

        // Redraws the button after the card's views are bound, because updateActionButton writes
        // to interactionText and downloadFrame.
        updateActionButton(true);

        downloadFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadPresenter != null) {
                    downloadPresenter.dispatch(new DownloadPresenter.ProgressClickAction());
                }
            }
        });

        interactionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 0);
            }
        });

        // A tap on the card follows the banner rule: only with viewInteractionInfo, tracked as
        // click type 3, then the landing flow.
        halfInnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo.viewInteractionInfo != null) {
                    if (adInfo.tapADTrackerObject != null) {
                        adInfo.tapADTrackerObject.trackClick(3, null);
                    } else {
                        TapADTrackerManager.getInstance().track(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo, adInfo
                                .getClickMonitorHeaderListWrapper());
                    }

                    LandingHandler.handleClick(Stub_Interstitial_Graphic_Portrait_Activity.this, true, adInfo, downloadPresenter);
                }
            }
        });

        // Skip follows the same first-press rule as the close button: one passive transfer with
        // click type 10, then a normal close.
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //被动转化
                if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                    adInfo.isFirstPassiveTransfer = false;
                    bubbleView.setVisibility(View.GONE);
                    performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 10);
                } else {
                    adListener.onAdClose();
                    finish();
                }
            }
        });

        scoreLayout.setVisibility(adInfo.appInfo.tapScore > 0 ? View.VISIBLE : View.GONE);
        if (adInfo.appInfo.tapScore > 0) {
            try {
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                String temp = decimalFormat.format(adInfo.appInfo.tapScore);
                scoreText.setText(temp);
            } catch (Exception e) {
            }
        }

        // The half card has only the hot zone, under the same flag and click type 1 as the full
        // layout.
        boolean interactionEnabled = InteractionUtils.isHotZoneEnabled(adInfo.btnInteractionInfo);
        hotZoneLayout.setVisibility(interactionEnabled ? View.VISIBLE : View.GONE);
        if (interactionEnabled) {
            hotZoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, 1);
                }
            });
        }
    }

    private void bindVolumeButton() {
        // Toggles between muted (0) and low (1) and swaps the icon to match. The player starts
        // muted because volumeState starts at 0.
        volumeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeState == 0) {
                    volumeState = 1;
                    setVolumeLow();
                } else {
                    volumeState = 0;
                    muteVideo();
                }
                updateVolumeIcon();
            }
        });
    }

    private void setVolumeLow() {
        if (mediaPlayer != null) {
            // 0.09 on both channels is the only non-zero volume used here.
            mediaPlayer.setVolume(0.09f, 0.09f);
        }
    }

    private void subscribeFinishEvent() {
        // Guards against a second subscription. Only BusEvent events whose "track_id" equals this
        // ad's trackId finish the screen; events without it, or with an empty or different id, are
        // ignored, and stream errors are only logged.
        if (this.finishSubscription != null) {
            return;
        }
        finishSubscription = RxBus.getInstance().toObservable(BusEvent.class)
                .subscribe(new Consumer<BusEvent>() {
                    @Override
                    public void accept(BusEvent event) throws Exception {

                        Map<String, Object> map = event.getData();
                        if (map != null && map.containsKey("track_id")) {
                            String trackId = (String) map.get("track_id");
                            TapADLogger.d("receive finish Interstitial message:" + trackId + ", adInfo trackId:" + adInfo.trackId);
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
                        TapADLogger.d("receive finish Interstitial error:" + (throwable != null ? throwable.getMessage() : "no error message"));
                    }
                });
    }

    private void scheduleCountdown() {
        // Queues the next tick one second ahead with one second less. From 5, a message carrying 4
        // arrives after 1000 ms.
        Message msg = Message.obtain();
        msg.what = STATE_COUNTDOWN_TICK;
        msg.obj = countdownSeconds - 1;
        uiHandler.sendMessageDelayed(msg, 1000);
    }

    private void initFull() {
        initFullLayout();
    }

    private void initHalf() {
        initHalfLayout();
    }

    private void disposeSubscription() {
        // Clears the field after disposing, so subscribeFinishEvent would subscribe again if
        // called later.
        if (finishSubscription != null && !finishSubscription.isDisposed()) {
            finishSubscription.dispose();
            finishSubscription = null;
        }
    }

    private void updateVolumeIcon() {
        // Shows the open-audio icon only in the low-volume state.
        volumeImage.setImageResource(volumeState == 1 ? R.drawable.tapad_ic_audio_open : R.drawable.tapad_ic_audio_mute);

    }

    public void startShakeAnimation(final InteractionInfo interactionInfo) {
        // Runs on every resume and creates the controller and detectors only once. onDisabled
        // clears shakeEnabled, so the next redraw drops the icon and stops shaking; onShake passes
        // the controller's action code to performAction. A single-axis setup uses the angle
        // detector with the configured angle, left at its default when that angle is not positive.
        // A multi-axis setup configures speed and degree detectors per axis.
        if (InteractionUtils.isShakeEnabled(interactionInfo)) {
            if (shakeHelper == null) {
                shakeHelper = ShakeController.create(this, new ShakeListener() {
                    @Override
                    public void onDisabled() {
                        shakeEnabled = false;
                    }

                    @Override
                    public void onShake(int action) {
                        performAction(Stub_Interstitial_Graphic_Portrait_Activity.this, action);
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
                speedShakeDetector.configure(adInfo.btnInteractionInfo.extractXShakeSpeedEnable(), adInfo.btnInteractionInfo.extractYShakeSpeedEnable(), adInfo.btnInteractionInfo.extractZShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractXShakeSpeed(), adInfo.btnInteractionInfo.extractYShakeSpeed(), adInfo.btnInteractionInfo.extractZShakeSpeed());
            }
            if (degreeShakeDetector == null && useShakeSpeed) {
                degreeShakeDetector = new DegreeShakeDetector();
                degreeShakeDetector.configure(adInfo.btnInteractionInfo.extractXShakeDegreeEnable(), adInfo.btnInteractionInfo.extractYShakeDegreeEnable(), adInfo.btnInteractionInfo.extractZShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractXShakeDegree(), adInfo.btnInteractionInfo.extractYShakeDegree(), adInfo.btnInteractionInfo.extractZShakeDegree());
            }

            // The redraw at the end is what actually starts the detectors on the controller.
            this.updateActionButton(true);
        }
    }

    public void playVideoIfAvailable(List<VideoInfo> videoInfoList, Activity activity) {
        // Does nothing without videos or when a player already exists, so each screen gets at most
        // one player.
        if (videoInfoList != null && !videoInfoList.isEmpty()) {
            if (mediaPlayer != null) {
                return;
            }
            playVideo(adInfo, videoInfoList.get(0).videoUrl, activity);
        }
    }

    public void updateActionButton(boolean invalidBtn) {
        // For the app path the label follows the download state. An installed app that is not
        // downloading shows "open" in light green with the green shake icon. DEFAULT or ERROR
        // shows download, with the size when apkSize is positive and appSize is valid. STARTED
        // shows the progress frame at a floor of 10, so 3% draws as 10. Any other state shows
        // install. Other interaction types use btnName or "open".
        boolean shouldScaleUpDownloadString = true;
        Drawable drawable = shakeDrawableWhite;

        if (adInfo.btnInteractionInfo.interactionType == 1) {
            DownloadPresenter.DownloadState state = downloadPresenter.getState();
            if (state != DownloadPresenter.DownloadState.STARTED
                    && AppUtils.isInstalled(getApplicationContext(),
                    adInfo.appInfo.packageName)) {
                interactionText.setText(R.string.tapad_banner_open);
                downloadFrame.setVisibility(View.GONE);
                interactionText.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
                int greenColorValue = getResources().getColor(R.color.tapad_color_green);
                interactionText.setTextColor(greenColorValue);
                drawable = shakeDrawableGreen;
            } else {
                interactionText.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
                interactionText.setTextColor(getResources().getColor(android.R.color.white));
                drawable = shakeDrawableWhite;

                int downloadProgressValue = downloadPresenter.getProgress();

                if (state == DownloadPresenter.DownloadState.DEFAULT
                        || state == DownloadPresenter.DownloadState.ERROR) {
                    //还未开始下载
                    if (adInfo.appInfo.apkSize > 0
                            && AppSizeUtils.isValid(adInfo.appInfo.appSize)) {
                        interactionText.setText(String.format(getApplicationContext().getString(R.string.tapad_banner_download_with_size),
                                adInfo.appInfo.appSize));

                    } else {
                        interactionText.setText(R.string.tapad_banner_download);
                    }
                    downloadFrame.setVisibility(View.GONE);
                    interactionText.setVisibility(View.VISIBLE);
                } else if (state == DownloadPresenter.DownloadState.STARTED) {
                    downloadFrame.setVisibility(View.VISIBLE);
                    downloadProgress.setProgress(Math.max(downloadProgressValue, 10));
                    interactionText.setVisibility(View.GONE);
                    shouldScaleUpDownloadString = false;
                } else {
                    downloadFrame.setVisibility(View.GONE);
                    interactionText.setVisibility(View.VISIBLE);
                    interactionText.setText(R.string.tapad_banner_install);
                }
            }


        } else {
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                interactionText.setText(adInfo.btnName);
            } else {
                interactionText.setText(R.string.tapad_banner_open);
            }
        }
        // The shake icon and detectors run only when shake is still enabled, a drawable exists and
        // the progress frame is not showing. During a download, or after onDisabled, the
        // controller is stopped instead.
        if (Boolean.TRUE.equals(shouldScaleUpDownloadString && shakeEnabled && adInfo != null && drawable != null) && InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo)) {

            IconSpan span = new IconSpan(drawable, 0, DisplayUtils.dpToPx(getApplicationContext(), 4));
            // A "$" placeholder is prepended and then covered by the icon span, so "Download"
            // becomes an icon followed by the label.
            SpannableString spannableString = new SpannableString("$" + interactionText.getText()
                    .toString());
            spannableString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            interactionText.setText(spannableString);

            if (shakeHelper != null) {
                // Multi-axis mode runs the speed and degree detectors together on the same
                // controller.
                if (useShakeSpeed) {
                    shakeHelper.start(speedShakeDetector);
                    shakeHelper.start(degreeShakeDetector);
                } else {
                    shakeHelper.start(angleShakeDetector);
                }
            }
        } else {
            if (shakeHelper != null) {
                shakeHelper.stop();
            }
        }
    }

    public void stopShakeAnimation() {
        // Errors from stopping the controller are swallowed, because this also runs from onPause
        // and onDestroy.
        if (shakeHelper != null) {
            try {
                shakeHelper.stop();
            } catch (Exception e) {
            }
        }
    }

    public void pauseVideo() {
        // Does nothing for image-only ads.
        if (adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        // If the surface does not exist, videoPlaying is forced to true, so a lifecycle pause is
        // not taken as a user pause and the play overlay stays hidden. With the surface ready the
        // user's choice is kept.
        videoPlaying = !surfaceReady || videoPlaying;

        if (mediaPlayerImage == null) {
            return;
        }
        mediaPlayerImage.setVisibility(videoPlaying ? View.GONE : View.VISIBLE);
        // Removing pending ticks freezes the countdown at its current value until resumeVideo
        // schedules again.
        if (uiHandler != null) {
            uiHandler.removeMessages(STATE_COUNTDOWN_TICK);
        }
        downloadPresenter.dispatch(new RewardPresenter.VideoPauseAction());
    }

    public void releasePlayer() {
        // Nulling the field lets playVideoIfAvailable build a new player if it is called later.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void resumeVideo() {
        if (adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }

        if (mediaPlayerImage == null) {
            return;
        }

        // The overlay is updated even before the player is prepared. Playback and the countdown
        // wait until the player is prepared and the user has not paused.
        mediaPlayerImage.setVisibility(videoPlaying ? View.GONE : View.VISIBLE);
        if (!videoPrepared) {
            return;
        }
        if (!videoPlaying) {
            return;
        }

        if (mediaPlayer != null) {
            // The countdown is rescheduled only when the player actually starts, so a repeated
            // resume while already playing adds no extra ticks.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                scheduleCountdown();
                if (videoPlaying) {
                    downloadPresenter.dispatch(new RewardPresenter.VideoResumeAction());
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops the exposure tracker from reporting onAdValidShow after
        // destroy. The bubble timer is cancelled so its onFinish cannot perform a click
        // afterwards.
        if (adListener != null) {
            adListener = null;
        }
        disposeSubscription();
        stopShakeAnimation();
        releasePlayer();
        if (bubbleTimer != null) {
            bubbleTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops shake detection and pauses the video and the countdown;
        // onResume restarts both.
        super.onPause();
        stopShakeAnimation();
        pauseVideo();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake starts first, so its redraw runs before playback resumes. The show is recorded on
        // every resume, not only the first.
        startShakeAnimation(adInfo.btnInteractionInfo);
        resumeVideo();
        AdShowRecorder.getInstance().record(this, adInfo, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
