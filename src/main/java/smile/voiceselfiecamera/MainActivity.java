/*
 * Runs the main camera screen. onResume opens a front or back camera and sets its picture size,
 * flash and focus from saved settings, then adds a CameraPreview surface and a FaceOverlayView to
 * the camera_view frame. takePicture hides the controls and shows the wait panel, and
 * onPictureReady then swaps the wait panel for the share panel. From there, accept either rescans
 * the saved file or, for an image-capture request, hands the picture back to the caller. Settings
 * live in static fields that loadPreferences reads in onCreate and savePreferences writes in
 * onStop and onDestroy. Button listeners are detached while a capture or teardown is pending and
 * reattached afterwards.
 */
package smile.voiceselfiecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Settings are static, so they live as long as the process and not just this instance. recreate in
 * the camera-switch handler relies on that: the new instance reads cameraFacing directly, and also
 * gets it back from preferences.
 */
public class MainActivity extends Activity {

	// control panel
	public ImageButton albumButton;
	/**
	 * Holder of the current previewView; replaced every time onResume builds a new preview
	 * surface.
	 */
	private SurfaceHolder surfaceHolder;
	private LinearLayout mainPanel;
	private LinearLayout secondaryPanelFirst;
	private LinearLayout secondaryPanelSecond;
	private ImageButton fastDetectButton;
	public ImageButton infoButton;
	public ImageButton downloadProButton;
	public ImageButton downloadPro2Button;
	public ImageButton helpButton;
	public ImageButton cameraOrEditButton;
	public LinearLayout waitPanel;
	public LinearLayout sharePanel;
	private ImageButton cancelButton;
	private ImageButton acceptButton;
	private ImageButton shareButton;
	private ImageButton printButton;
	private ImageButton cameraSwitchButton;
	public Button resolutionButton;
	public ImageButton flashButton;
	public LinearLayout flashPanel;
	private ImageButton flashOnButton;
	private ImageButton flashOffButton;
	private ImageButton flashAutoButton;
	public LinearLayout resolutionPanel;
	public RelativeLayout pointFacePanel;
	public ImageView cameraIcon;
	private TextView pointFaceText;
	private View controlPanelView;

	/**
	 * RGB_565 bitmap sized to the preview the camera accepted; a new one is allocated on every
	 * successful onResume.
	 */
	public Bitmap previewBitmap;
	/**
	 * Picture shown in the share panel; null when no picture is pending. Discard and accept
	 * recycle it and set it to null, except when it is returned inline in a result intent.
	 */
	public Bitmap capturedBitmap;
	/**
	 * File tied to the current capture; discardPicture deletes it and the accept handler passes
	 * its path to the media scanner.
	 */
	public File capturedFile;


	// memory and size settings
	private static int memoryClassMb = 16;
	/**
	 * Width pairs chosen in onCreate: a memory class of 24 MB or more selects the high preview and
	 * picture widths (800 and 1024), anything less the low ones (320 and 640). memoryClassMb
	 * starts at 16 and is replaced by the value ActivityManager reports.
	 */
	private static int lowPictureWidth = 640;
	private static int highPictureWidth = 1024;
	private static int lowPreviewWidth = 320;
	private static int highPreviewWidth = 800;
	/**
	 * Preview width handed to setSizeLimits together with three quarters of it as the height, so
	 * 800 gives 600 and 320 gives 240; pictureWidth caps the decode width in loadBitmap.
	 */
	private static int previewWidth = lowPreviewWidth;
	private static int pictureWidth = lowPictureWidth;
	/**
	 * Folder and name prefixes are read from string resources in onCreate; createPictureFile needs
	 * them set before it runs.
	 */
	public static String picturesDirName;
	public static String filePrefix;
	public static String originalFilePrefix;
	public static int faceCountLimit = 150;
	final private int faceSizeMax = 1200;
	/**
	 * One of the three detection timings that setDetectSpeed rewrites together with detectInterval
	 * and detectTimeout.
	 */
	public int detectIntervalLong = 1200;
	public int focusY = -1;
	public boolean faceDetected = false;
	/**
	 * Set to true whenever the preview has to be rebuilt: after returning from another activity,
	 * after discard or accept, and when onResume finds the wait panel still showing.
	 */
	public boolean needsPreviewRestart = true;
	public long lastTapTime = 0;
	public long lastFaceTime = 0;
	public boolean autoFocusEnabled = true;
	/**
	 * Persisted under set_qhelp_show with the other settings.
	 */
	private static int helpShownCount = 1;
	/**
	 * -10 marks a stream volume that was never stored; onResume replaces it with the controller's
	 * default for that stream before applying it.
	 */
	private static int musicVolume = -10;
	private static int systemVolume = -10;
	/**
	 * Levels found when the camera was opened; onPause writes them back after storing the screen's
	 * own levels in musicVolume and systemVolume.
	 */
	private static int savedMusicVolume = -10;
	private static int savedSystemVolume = -10;
	/**
	 * Replaced with the current epoch milliseconds on each createPictureFile call and used as the
	 * middle of the file name.
	 */
	private static String timestamp = "0";
	public VolumeController volumeController;


	// statics
	public static int resolutionX = 0;
	/**
	 * Saved picture size; if either coordinate is 0, no size has been chosen, and onResume falls
	 * back to the first supported size.
	 */
	public static int resolutionY = 0;
	/**
	 * Index of the camera that the open methods managed to open; computeCameraRotation and the
	 * shutter-sound check read it.
	 */
	public static int cameraId = 0;
	/**
	 * onResume tries this side first and rewrites the value when only the other side opens.
	 */
	public static int cameraFacing = 2;//2 - back, 1 - front
	public static String flashMode = Camera.Parameters.FLASH_MODE_OFF;
	/**
	 * Counts back presses that leave the screen; onBackPressed resets it to 0 once it reaches 4.
	 */
	public static int startCount = 1;
	public static boolean showEvaluation = true;
	public static int detectSpeed = 1;//1 - normal, 2 - fast
	public int touchX;
	public int touchY;
	public long lastCaptureTime;
	public boolean isBusy;


	// faces
	public FaceCircle[] faceCircles = new FaceCircle[10];
	public FaceCircle previousCircle;
	public FaceCircle smoothedCircle;
	public FaceCircle focusCircle;
	float rawX;
	float rawY;
	float radius;
	float centerX;
	float centerY;
	float sourceX;
	float sourceY;
	float secondX;
	float secondY;
	float secondRadius;
	/**
	 * Survives recreation under the key addEyedst. When non-zero, it times ratio gives the focus
	 * circle radius in updateFocusCircle.
	 */
	float eyeDistance = 0;
	/**
	 * Running values for the averaging in updateSmoothedCircle. They start at 0, so the first
	 * smoothed circle gets half the new values: a radius of 40 becomes 20.
	 */
	float prevRadius = 0;
	float prevCenterX = 0;
	float prevCenterY = 0;
	/**
	 * Toggled by the camera-or-edit button, which also swaps that button's icon.
	 */
	boolean editMode = true;
	boolean showGuides = true;
	/**
	 * Memory for isFaceInside: true once a face has been inside the target box, which lets it
	 * stray by faceMargin without counting as out.
	 */
	private boolean wasInFace = false;
	/**
	 * Recomputed on every isFaceInside call as a tenth of the target width.
	 */
	private int faceMargin = 10;
	private int hitRadius = 7;
	private int hitRadiusWide = 12;
	private int currentHitRadius = hitRadius;
	private double lastDistance = 0;
	private double lastAngle = 0;
	private double maxDistance = 100000;
	private boolean faceLocked = false;
	/**
	 * Timing pairs applied by setDetectSpeed. Fast speed sets detectInterval, detectTimeout and
	 * detectIntervalLong to 500, 600 and 600; normal speed sets them to 1200, 2500 and 1200.
	 */
	private final int fastDetectWait = 600;
	private final int normalDetectWait = 2500;
	private final int fastShortWait = 500;
	private final int normalShortWait = 1200;
	private final int fastHoldTime = 600;


	// listeners
	private View.OnClickListener buttonClickListener = new ControlClickListener(
			this);
	/**
	 * Callback objects built once per instance, each holding this activity; takePicture passes the
	 * shutter and picture callbacks to the camera.
	 */
	private final Camera.ShutterCallback shutterCallback = new ShutterListener(
			this);
	private Camera.PictureCallback pictureCallback = new PictureListener(
			this);
	private MediaScannerConnection.MediaScannerConnectionClient mediaScanClient = new MediaScanClient(
			this);
	/**
	 * Client for the connection that scanFile opens; it is given this activity when it is built.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient scanFileClient = new ScanFileClient(
			this);


	// params
	public Camera.Parameters cameraParams;
	/**
	 * Wraps the cameraParams built in onResume; the flash handlers push its getParameters result
	 * back to the open camera.
	 */
	public CameraParamsHelper paramsHelper;
	/**
	 * Null after releaseCamera in onPause until onResume opens a camera again; the flash handlers
	 * and takePicture need it open.
	 */
	public Camera camera;
	public CameraPreview previewView;
	public FaceOverlayView overlayView;
	public PointF touchPoint = new PointF(0, 0);
	public Float faceAngle = 0.0F;
	/**
	 * Reset to 0 together with faceSteps whenever a picture is discarded or accepted.
	 */
	public int pendingX = 0;
	/**
	 * Preview size read back from the camera after setParameters, so it holds the size the camera
	 * kept rather than the size requested.
	 */
	public int previewWidthPx = 0;
	public int previewHeightPx = 0;
	public int faceSteps = 0;
	/**
	 * A value of -1 in focusX or focusY means there is no tapped focus point, so updateFocusCircle
	 * centres the circle in its bounds.
	 */
	public int focusX = -1;
	FaceDetector.Face[] detectedFaces = new FaceDetector.Face[10];
	/**
	 * Degrees given to setDisplayOrientation, to applyPreviewSize and to the bitmap transform in
	 * loadBitmap.
	 */
	public int displayRotation;
	public int detectInterval = 1200;
	public int detectTimeout = 2500;


	// helpers
	public Intent launchIntent;
	/**
	 * Kept in a field so onStop can dismiss it before the activity stops.
	 */
	public Dialog infoDialog;
	public Dialog consentDialog;
	public String lastSavedPath;
	public String scanPath;
	public MediaScannerConnection mediaScannerA;
	/**
	 * Only one scan connection is held at a time; scanFile disconnects the previous one before
	 * opening a new one.
	 */
	public MediaScannerConnection mediaScanner;


	// admob ad interstitial
	InterstitialAd mInterstitialAdMob;

	/**
	 * Builds the interstitial with the unit id from resources. Closing an ad starts loadAdmobAd,
	 * so a fresh ad is loading for the next show.
	 */
	private InterstitialAd createAdmobFullAd() {
		InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				loadAdmobAd();
			}

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdOpened() {
			}
		});
		return interstitialAd;
	}

	/**
	 * Needs mInterstitialAdMob to be assigned first; onCreate builds it on the line just before
	 * its first call.
	 */
	private void loadAdmobAd() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		mInterstitialAdMob.loadAd(adRequest);
	}

	/**
	 * Shows the ad only when it has finished loading and does nothing otherwise, so callers need
	 * no checks of their own.
	 */
	private void ShowGoogleInterstitial() {
		if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
			mInterstitialAdMob.show();
		}
	}

	/**
	 * Stores the speed, swaps the toggle icon and sets the three timings. A value other than 1 or
	 * 2 is still stored, but the icon and timings stay as they were.
	 */
	void setDetectSpeed(int speed) {
		detectSpeed = speed;
		switch (speed) {
			case 1:
				fastDetectButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_detect_normal));
				detectInterval = normalShortWait;
				detectTimeout = normalDetectWait;
				detectIntervalLong = normalShortWait;
				break;
			case 2:
				fastDetectButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_detect_fast));
				detectInterval = fastShortWait;
				detectTimeout = fastDetectWait;
				detectIntervalLong = fastHoldTime;
				break;
			default:
				break;
		}
	}

	/**
	 * Centres the toast and halves its default x and y offsets.
	 */
	public static void showToast(Context context, String text,
								 int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

	/**
	 * Posts a PreviewSizeRunnable to the camera_view frame. The resize therefore runs later on the
	 * UI thread, after the current call returns, and not inline.
	 */
	public void applyPreviewSize(int width, int height, final int rotation,
								 final boolean animateAlpha) {
		final FrameLayout container = (FrameLayout) findViewById(R.id.camera_view);

		container.post(new PreviewSizeRunnable(this, rotation, width, height, container, animateAlpha));
	}

	/**
	 * Attaches the one shared ControlClickListener to all sixteen control buttons. It must run
	 * after onCreate has looked the views up, because it does not check for null. The album button
	 * keeps the listener it got in onCreate.
	 */
	public void setButtonListeners() {
		fastDetectButton.setOnClickListener(buttonClickListener);
		infoButton.setOnClickListener(buttonClickListener);
		downloadProButton.setOnClickListener(buttonClickListener);
		downloadPro2Button.setOnClickListener(buttonClickListener);
		helpButton.setOnClickListener(buttonClickListener);
		cameraOrEditButton.setOnClickListener(buttonClickListener);
		cameraSwitchButton.setOnClickListener(buttonClickListener);
		resolutionButton.setOnClickListener(buttonClickListener);
		flashButton.setOnClickListener(buttonClickListener);
		flashOffButton.setOnClickListener(buttonClickListener);
		flashAutoButton.setOnClickListener(buttonClickListener);
		flashOnButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);
		acceptButton.setOnClickListener(buttonClickListener);
		shareButton.setOnClickListener(buttonClickListener);
		printButton.setOnClickListener(buttonClickListener);
	}

	/**
	 * Null-safe counterpart that detaches the same sixteen buttons. Taps then do nothing while a
	 * capture, a result hand-off or a pause is in progress.
	 */
	public void clearButtonListeners() {
		if (fastDetectButton != null) {
			fastDetectButton.setOnClickListener(null);
		}

		if (infoButton != null) {
			infoButton.setOnClickListener(null);
		}

		if (downloadProButton != null) {
			downloadProButton.setOnClickListener(null);
		}

		if (downloadPro2Button != null) {
			downloadPro2Button.setOnClickListener(null);
		}

		if (helpButton != null) {
			helpButton.setOnClickListener(null);
		}

		if (cameraOrEditButton != null) {
			cameraOrEditButton.setOnClickListener(null);
		}

		if (cameraSwitchButton != null) {
			cameraSwitchButton.setOnClickListener(null);
		}

		if (resolutionButton != null) {
			resolutionButton.setOnClickListener(null);
		}

		if (flashButton != null) {
			flashButton.setOnClickListener(null);
		}

		if (flashOffButton != null) {
			flashOffButton.setOnClickListener(null);
		}

		if (flashAutoButton != null) {
			flashAutoButton.setOnClickListener(null);
		}

		if (flashOnButton != null) {
			flashOnButton.setOnClickListener(null);
		}

		if (cancelButton != null) {
			cancelButton.setOnClickListener(null);
		}

		if (acceptButton != null) {
			acceptButton.setOnClickListener(null);
		}

		if (shareButton != null) {
			shareButton.setOnClickListener(null);
		}

		if (printButton != null) {
			printButton.setOnClickListener(null);
		}
	}

	/**
	 * Returns true when the folder under external storage already exists or mkdirs creates it,
	 * parents included.
	 */
	private static boolean createDirectory(String dirName) {
		File dir = new File(
				Environment.getExternalStorageDirectory(), dirName);
		return dir.exists() || dir.mkdirs();
	}

	// Returns a new timestamped picture file, or null when the folder cannot be created
	public static File createPictureFile() {
		File pictureFile;

		if (!createDirectory(picturesDirName)) {
			pictureFile = null;
		} else {
			// The name is the prefix, then the epoch milliseconds, then .jpg; two calls in the
			// same millisecond produce the same name.
			timestamp = "" + System.currentTimeMillis();
			pictureFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + picturesDirName + "/",
					filePrefix + timestamp + ".jpg");
		}

		return pictureFile;
	}

	/**
	 * Stores the path in scanPath before connecting, so it is in place for the scanFileClient
	 * built with this activity.
	 */
	public void scanFile(String path) {
		this.scanPath = path;
		if (mediaScanner != null) {
			this.mediaScanner.disconnect();
		}
		this.mediaScanner = new MediaScannerConnection(this,
				this.scanFileClient);
		this.mediaScanner.connect();
	}

	/**
	 * Each key falls back to the static's current value, so a first run keeps the declared
	 * defaults. The ten keys match savePreferences one for one.
	 */
	private void loadPreferences() {
		SharedPreferences localSharedPreferences = getSharedPreferences(getResources().getString(R.string.prefsname), MODE_PRIVATE);

		cameraFacing = localSharedPreferences.getInt("set_camera_front_back",
				cameraFacing);
		flashMode = localSharedPreferences.getString("set_camera_flash",
				flashMode);
		resolutionX = localSharedPreferences.getInt("resolution_cam_x",
				resolutionX);
		resolutionY = localSharedPreferences.getInt("resolution_cam_y",
				resolutionY);
		helpShownCount = localSharedPreferences.getInt("set_qhelp_show",
				helpShownCount);
		startCount = localSharedPreferences.getInt("set_app_startednum",
				startCount);
		showEvaluation = localSharedPreferences.getBoolean("set_app_showeval",
				showEvaluation);
		musicVolume = localSharedPreferences.getInt("set_stream_volume_music",
				musicVolume);
		systemVolume = localSharedPreferences.getInt("set_stream_volume_system",
				systemVolume);
		detectSpeed = localSharedPreferences.getInt("set_face_detect_speed",
				detectSpeed);
	}

	/**
	 * Back goes through three cases. With all four panels gone, the screen is left. With the share
	 * panel up, the pending picture is discarded. With the flash, resolution or wait panel up, the
	 * flash and resolution panels close and StartingActivity starts.
	 */
	@SuppressLint("WrongConstant")
	@Override
	public void onBackPressed() {
		if ((flashPanel.getVisibility() == View.GONE)
				&& (resolutionPanel.getVisibility() == View.GONE)
				&& (sharePanel.getVisibility() == View.GONE)
				&& (waitPanel.getVisibility() == View.GONE)) {
			// Starting at 1, the count is 4 on the fourth exit. That press resets it to 0 and,
			// while showEvaluation is true, is swallowed without leaving.
			if (startCount >= 4) {
				startCount = 0;

				if (showEvaluation) {
					return;
				}
			}

			super.onBackPressed();
			startCount += 1;
		} else {
			// Share-panel check comes first, so a visible share panel always means discard, even
			// if another panel also shows.
			if (sharePanel.getVisibility() != View.GONE) {
				discardPicture();
			} else {
				flashPanel.setVisibility(View.GONE);
				resolutionPanel.setVisibility(View.GONE);
				flashButton.setSelected(false);
				resolutionButton.setSelected(false);

				startActivity(new Intent(this,
						StartingActivity.class));
			}
		}
	}

	/**
	 * Any return from a launched activity, whatever its request or result code, brings the
	 * controls back and flags the preview for restart.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		showControls();
		needsPreviewRestart = true;
	}

	/**
	 * Sets up the window, ads, preferences and view lookups only. The camera is opened in
	 * onResume, so every lookup here has to finish before the first resume.
	 */
	@SuppressLint("WrongConstant")
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Restores the eye distance stored by onSaveInstanceState under the same key.
		if (savedInstance != null) {
			this.eyeDistance = savedInstance.getFloat("addEyedst");
		}

		// Window features have to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Memory class in megabytes; the check at the end of onCreate uses it to choose between
		// the low and high widths.
		ActivityManager manager = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE);
		memoryClassMb = manager.getMemoryClass();

		setContentView(R.layout.activity_main);
		// Ads
		mInterstitialAdMob = createAdmobFullAd();
		// Starts loading the first interstitial, so the first show can find it ready.
		loadAdmobAd();
		// Loads the settings before onResume uses cameraFacing, flashMode, the saved resolution
		// and the volumes.
		loadPreferences();

		this.launchIntent = getIntent();
		if (this.launchIntent != null) {
			Bundle extras = this.launchIntent.getExtras();
			if (extras != null) {
				extras.getString("com.fueneco.from");
			}
			String actionName = this.launchIntent.getAction();
			if ((actionName != null)
					&& (actionName.equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
				ComponentName callingActivity = getCallingActivity();
				if (callingActivity != null) {
					callingActivity.getPackageName();
				}
			}
		}

		FrameLayout controlView = (FrameLayout) findViewById(R.id.control_view);
		// The inflated control panel goes into control_view before the lookups below; findViewById
		// searches the whole content view, and this panel is part of it.
		this.controlPanelView = getLayoutInflater().inflate(R.layout.control_panel, null);
		controlView.addView(this.controlPanelView);
		// Naming strings used by createPictureFile.
		picturesDirName = getResources().getString(R.string.dirForPictures);
		filePrefix = getResources().getString(R.string.fileNamePrefix);
		originalFilePrefix = getResources().getString(R.string.fileNamePrefixOriginal);

		// control panel and buttons
		this.albumButton = (ImageButton) findViewById(R.id.myalbum1);
		this.albumButton.setOnClickListener(new AlbumClickListener(this));
		this.mainPanel = (LinearLayout) findViewById(R.id.lll1_main);
		this.secondaryPanelFirst = (LinearLayout) findViewById(R.id.lll1_main_secondary_first);
		this.secondaryPanelSecond = (LinearLayout) findViewById(R.id.lll1_main_secondary_second);
		this.fastDetectButton = (ImageButton) findViewById(R.id.btl1_fast_detect);
		this.infoButton = (ImageButton) findViewById(R.id.btl1_info);
		this.downloadProButton = (ImageButton) findViewById(R.id.btl1_download_pro);
		this.downloadPro2Button = (ImageButton) findViewById(R.id.btl1_download_pro2);
		this.helpButton = (ImageButton) findViewById(R.id.btl1_help);
		this.cameraOrEditButton = (ImageButton) findViewById(R.id.btl1_cam_or_edit);
		this.waitPanel = (LinearLayout) findViewById(R.id.lll1_wait);
		this.sharePanel = (LinearLayout) findViewById(R.id.lll1_share);
		this.cancelButton = (ImageButton) findViewById(R.id.btl1s_cancel);
		this.acceptButton = (ImageButton) findViewById(R.id.btl1s_accept);
		this.shareButton = (ImageButton) findViewById(R.id.btl1s_share);
		this.printButton = (ImageButton) findViewById(R.id.btl1s_print);

		// PrintManager exists only from KitKat on, so the print button is hidden on older
		// versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.printButton.setVisibility(View.GONE);
		}

		this.cameraSwitchButton = (ImageButton) findViewById(R.id.btl1_camera_switch);
		this.resolutionButton = (Button) findViewById(R.id.btl1_camera_resolution);
		this.flashButton = (ImageButton) findViewById(R.id.btl1_camera_flash);
		this.flashPanel = (LinearLayout) findViewById(R.id.lll3_flash);
		this.flashOffButton = (ImageButton) findViewById(R.id.btl3_flash_off);
		this.flashAutoButton = (ImageButton) findViewById(R.id.btl3_flash_auto);
		this.flashOnButton = (ImageButton) findViewById(R.id.btl3_flash_on);
		this.resolutionPanel = (LinearLayout) findViewById(R.id.lll3_resolution);
		this.pointFacePanel = (RelativeLayout) findViewById(R.id.rll1_point_face);
		this.pointFaceText = (TextView) findViewById(R.id.tv1_point_face);
		this.cameraIcon = (ImageView) findViewById(R.id.iv1_camera_icon);

		// Check memory
		if (memoryClassMb >= 24) {
			// The chosen widths are static, so they carry over into every later onResume and
			// loadBitmap call.
			previewWidth = highPreviewWidth;
			pictureWidth = highPictureWidth;
		} else {
			previewWidth = lowPreviewWidth;
			pictureWidth = lowPictureWidth;
		}
	}

	/**
	 * Called with the camera once a capture finishes. With a bitmap, the preview frame takes the
	 * bitmap's size with no rotation and the wait panel gives way to the share panel. Without one,
	 * the preview restarts, a low-memory toast shows and the controls return.
	 */
	@SuppressLint("WrongConstant")
	public void onPictureReady(Camera camera) {
		if (this.capturedBitmap != null) {
			this.applyPreviewSize(this.capturedBitmap.getWidth(), this.capturedBitmap.getHeight(), 0, false);
			Canvas canvas = new Canvas(this.capturedBitmap);
			Rect bounds = new Rect();
			bounds.set(0, 0, this.capturedBitmap.getWidth(), this.capturedBitmap.getHeight());
			float offsetX = 0f;
			float offsetY = 0f;
			// For example, a 1024x768 picture over a 512x512 overlay gives ratioW 2 and ratioH
			// 1.5. Since 2 > 1.5, offsetX = (1024 - 512 * 1.5) / 2 = 128 and offsetY stays 0.
			float ratioW = (float) this.capturedBitmap.getWidth() / this.overlayView.getWidth();
			float ratioH = (float) this.capturedBitmap.getHeight() / this.overlayView.getHeight();

			if (ratioW > ratioH) {
				offsetX = (this.capturedBitmap.getWidth() - this.overlayView.getWidth() * ratioH) / 2f;
			} else {
				offsetY = (this.capturedBitmap.getHeight() - this.overlayView.getHeight() * ratioW) / 2f;
			}

			// After at least one face step, the second circle's position and radius become the
			// drawn ones before invalidate redraws the overlay.
			if (this.faceSteps > 0) {
				this.rawX = this.secondX;
				this.rawY = this.secondY;
				this.radius = this.secondRadius;
			}

			this.overlayView.invalidate();
			this.waitPanel.setVisibility(View.GONE);
			this.sharePanel.setVisibility(View.VISIBLE);
		} else {
			camera.startPreview();
			showToast(this, getResources().getString(R.string.error_not_enough_memory), Toast.LENGTH_LONG);
			showControls();
		}

		// Listeners were cleared in takePicture; the share panel, or the live controls, take
		// taps again.
		setButtonListeners();
	}

	/**
	 * Releases the camera before removing its views, so the preview callback is detached and the
	 * camera is free for other apps while this screen is not in front.
	 */
	@Override
	protected void onPause() {
		releaseCamera();
		clearButtonListeners();

		FrameLayout previewContainer = (FrameLayout) findViewById(R.id.camera_view);
		previewContainer.removeAllViews();

		// Keeps the screen's current levels, which onStop saves, and then writes back the levels
		// found when the camera was opened.
		if (volumeController != null) {
			musicVolume = volumeController.getVolume(AudioManager.STREAM_MUSIC);
			systemVolume = volumeController.getVolume(AudioManager.STREAM_SYSTEM);

			volumeController.setVolume(AudioManager.STREAM_MUSIC, savedMusicVolume);
			volumeController.setVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume);
			volumeController.restoreVolumes();
		}

		super.onPause();
	}

	/**
	 * Rebuilds the whole camera pipeline on every resume, because onPause released the camera and
	 * removed the preview and overlay views.
	 */
	@SuppressLint({"NewApi", "WrongConstant"})
	@Override
	protected void onResume() {
		super.onResume();

		// AdvanceFeature
		if (getResources()
				.getString(R.string.enable_advancedfeatures)
				.equals("true")) {
			fastDetectButton.setVisibility(View.VISIBLE);
			downloadProButton.setVisibility(View.GONE);
			downloadPro2Button.setVisibility(View.GONE);

			// The saved speed counts only when the advanced-features string is exactly "true".
			// Otherwise the speed is forced to 1, and that 1 is what savePreferences writes next.
			setDetectSpeed(detectSpeed);
		} else {
			fastDetectButton.setVisibility(View.GONE);
			downloadProButton.setVisibility(View.GONE);
			downloadPro2Button.setVisibility(View.GONE);

			setDetectSpeed(1);
		}

		// Below 10 MB free, or with storage not mounted, the activity finishes. finish only
		// schedules the teardown, so the rest of onResume still runs.
		if (!isStorageMounted() || (getFreeSpaceMb() < 10)) {
			showToast(this, getResources().getString(
					R.string.external_storage_error), Toast.LENGTH_LONG);
			this.finish();
		}

		if (this.hasCameraFeature()) {
			// Tries the preferred side first and falls back to the other, rewriting cameraFacing
			// so the side that opened is the one saved. For example, 2 on a front-only device
			// opens the front camera and sets 1. Any other value leaves camera null and reaches
			// finish.
			if (cameraFacing == 2) {
				camera = openBackCamera();

				if (camera == null) {
					camera = openFrontCamera();
					cameraFacing = 1;
				}
			} else if (cameraFacing == 1) {
				camera = openFrontCamera();

				if (camera == null) {
					camera = openBackCamera();
					cameraFacing = 2;
				}
			}

			if (camera != null) {
				// Keep the shutter sound on where it can be disabled (Android 4.2+)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// Uses the cameraId recorded by whichever open method succeeded.
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, cameraInfo);

					if (cameraInfo.canDisableShutterSound) {
						camera.enableShutterSound(true);
					}
				}

				// Rotation is computed from cameraId, which was set while opening, so the open has
				// to happen first.
				displayRotation = computeCameraRotation(this, cameraId);

				// Get camera parameters
				cameraParams = camera.getParameters();
				// NV21 preview frames and JPEG output at quality 90.
				cameraParams.setPreviewFormat(ImageFormat.NV21);
				cameraParams.setPictureFormat(ImageFormat.JPEG);
				cameraParams.setJpegQuality(90);

				paramsHelper = new CameraParamsHelper(cameraParams);
				// For example, a previewWidth of 800 passes 800 and 600 to setSizeLimits; the last
				// argument is 0.
				paramsHelper.setSizeLimits(previewWidth, Math.round(previewWidth * 0.75f), 0);

				List<Camera.Size> resolutions = paramsHelper.getSupportedSizes();

				// The saved size is used only when it is non-zero and appears in the helper's
				// list; Camera.Size equality compares width and height. Otherwise the first listed
				// size is applied, so the list must not be empty. The button text puts the height
				// on its own line, for example 1024x, then 768.
				if (resolutions.contains(camera.new Size(resolutionX, resolutionY)) && resolutionX != 0 && resolutionY != 0) {
					cameraParams.setPictureSize(resolutionX, resolutionY);
					resolutionButton.setText(resolutionX + "x\n" + resolutionY);
				} else {
					cameraParams.setPictureSize(resolutions.get(0).width, resolutions.get(0).height);
					resolutionButton.setText(resolutions.get(0).width + "x\n" + resolutions.get(0).height);
				}

				// Cleared first so repeated resumes do not pile up duplicate size buttons.
				resolutionPanel.removeAllViews();

				// One button per supported size, each with a ResolutionClickListener bound to that
				// size.
				for (final Camera.Size size : resolutions) {
					Button btn = new Button(this, null, R.layout.selector_mybutton_style);
					btn.setClickable(false);
					btn.setPadding(BitmapUtils.dpToPx(3, this), BitmapUtils.dpToPx(10, this), BitmapUtils.dpToPx(3, this),
							BitmapUtils.dpToPx(10, this));
					btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					btn.setTypeface(null, Typeface.BOLD);
					btn.setGravity(Gravity.CENTER);
					btn.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					btn.setText(size.width + "x" + size.height);
					resolutionPanel.addView(btn);

					btn.setOnClickListener(new ResolutionClickListener(this, size));
				}

				// Set flash
				if (paramsHelper.supportsFlash()) {
					// pickFlashMode gets the saved mode followed by the on and off modes, and the
					// mode it returns chooses the icon.
					updateFlashIcon(paramsHelper.pickFlashMode(flashMode, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF));
					flashButton.setVisibility(View.VISIBLE);
				} else {
					flashButton.setVisibility(View.GONE);
				}

				// focus
				List<String> focusModes = cameraParams.getSupportedFocusModes();

				// Continuous-picture focus is set only when the camera lists it; the null check
				// covers a missing list.
				if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}


				// Apply camera parameters
				camera.setParameters(cameraParams);
				// All parameters go to the camera in one setParameters call before the display
				// orientation is set. The preview size is then read from the camera itself.
				camera.setDisplayOrientation(displayRotation);

				previewWidthPx = camera.getParameters().getPreviewSize().width;
				previewHeightPx = camera.getParameters().getPreviewSize().height;

				// While a captured picture is showing, the frame keeps the picture-sized layout
				// that onPictureReady set.
				if (sharePanel.getVisibility() != View.VISIBLE) {
					applyPreviewSize(previewWidthPx, previewHeightPx, displayRotation, true);
				}

				// Allocated at the accepted preview size; for example, 800x600 at two bytes per
				// pixel in RGB_565 is 960,000 bytes.
				previewBitmap = Bitmap.createBitmap(previewWidthPx, previewHeightPx,
						Bitmap.Config.RGB_565);

				// If the wait panel is still up, a capture was cut short by a pause; the controls
				// come back and the preview is flagged for restart.
				if (waitPanel.getVisibility() == View.VISIBLE) {
					showControls();
					needsPreviewRestart = true;
				}

				// The preview view acts as its own holder callback. The push-buffer type matters
				// only on versions before Honeycomb and is ignored after that.
				previewView = new CameraPreview(this, this);

				surfaceHolder = previewView.getHolder();
				surfaceHolder.addCallback(previewView);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				try {
					overlayView = new FaceOverlayView(this, this);
				} catch (Throwable localThrowable) {
				}

				// The preview is added first and the overlay second, so the overlay draws on top
				// of the camera image.
				FrameLayout previewFrame = (FrameLayout) findViewById(R.id.camera_view);
				previewFrame.addView(previewView);
				previewFrame.addView(overlayView);

				// Change volume of music
				volumeController = new VolumeController(this);
				volumeController.capture();
				savedMusicVolume = volumeController.getVolume(AudioManager.STREAM_MUSIC);
				savedSystemVolume = volumeController.getVolume(AudioManager.STREAM_SYSTEM);

				// A value of -10 means no level has been stored yet, so the stream's default is
				// applied instead.
				if (musicVolume == -10) {
					musicVolume = volumeController.getDefaultVolume(AudioManager.STREAM_MUSIC);
				}

				volumeController.setVolume(AudioManager.STREAM_MUSIC, musicVolume);

				if (systemVolume == -10) {
					systemVolume = volumeController.getDefaultVolume(AudioManager.STREAM_SYSTEM);
				}

				volumeController.setVolume(AudioManager.STREAM_SYSTEM, systemVolume);

				// Text camera point
				if (cameraFacing == 2) {
					pointFaceText.setText(getResources().getString(R.string.point_camera_back));
				} else {
					pointFaceText.setText(getResources().getString(R.string.point_camera_front));
				}

				// Listeners are attached only after camera setup has succeeded.
				setButtonListeners();
			} else {
				// Neither side opened; the open methods have already shown their toast.
				finish();
			}
		} else {
			showToast(this, getResources().getString(
					R.string.error_no_camera_detected), Toast.LENGTH_LONG);
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!getResources().getString(R.string.enable_euconsent).equals("true")) {
		}
	}

	/**
	 * Saved under the same key that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat("addEyedst", this.eyeDistance);
	}

	/**
	 * Dismisses any open dialogs so their windows do not outlive the stopped activity, clears the
	 * preview views, and saves the settings.
	 */
	@Override
	protected void onStop() {
		if (consentDialog != null) {
			consentDialog.dismiss();
		}
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
		FrameLayout previewContainer = (FrameLayout) findViewById(R.id.camera_view);
		previewContainer.removeAllViews();
		savePreferences();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		savePreferences();
		super.onDestroy();
	}

	/**
	 * Returns the direction from one circle to the other in degrees, from 0 up to but not
	 * including 360, taken from atan of the absolute slope. For example, dx -3 and dy 3 give 45,
	 * and a negative dx with a non-negative dy maps it to 180 - 45 = 135. A dx of 0 starts at 90,
	 * so dy -5 ends at 270.
	 */
	public float angleBetween(FaceCircle from, FaceCircle to) {
		float dx = to.getX() - from.getX();
		float dy = to.getY() - from.getY();
		float angle;
		if (dx != 0.0F)
			angle = (float) Math.toDegrees(Math.atan(Math.abs(dy)
					/ Math.abs(dx)));
		else
			angle = 90.0F;

		// Map the first-quadrant angle to the quadrant of the direction vector
		if (dx != Math.abs(dx) || dy != Math.abs(dy)) {
			// A zero component counts as non-negative here, because 0 equals its own absolute
			// value.
			if (dx != Math.abs(dx) && dy == Math.abs(dy))
				angle = 180.0F - angle;
			else if (dx != Math.abs(dx) && dy != Math.abs(dy))
				angle += 180.0F;
			else if (dx == Math.abs(dx) && dy != Math.abs(dy))
				angle = 360.0F - angle;
		}
		return angle;
	}

	/**
	 * Listeners are cleared first so no second tap can arrive before onPictureReady reattaches
	 * them. Every control panel is hidden and the wait panel shown.
	 */
	@SuppressLint("WrongConstant")
	public void takePicture() {
		clearButtonListeners();
		StatusBarHelper.hideStatusBar(this);
		this.pointFacePanel.setVisibility(View.GONE);
		this.flashButton.setSelected(false);
		this.resolutionButton.setSelected(false);
		this.flashPanel.setVisibility(View.GONE);
		this.resolutionPanel.setVisibility(View.GONE);
		this.mainPanel.setVisibility(View.GONE);
		this.secondaryPanelFirst.setVisibility(View.GONE);
		this.secondaryPanelSecond.setVisibility(View.GONE);
		this.waitPanel.setVisibility(View.VISIBLE);
		this.sharePanel.setVisibility(View.GONE);
		this.cameraIcon.setVisibility(View.GONE);
		this.shareButton.setVisibility(View.GONE);

		// For an image-capture request the picture goes back to the caller, so share and print
		// stay hidden.
		if (this.launchIntent != null) {
			if (this.launchIntent.getAction() != null) {
				if (this.launchIntent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
					this.shareButton.setVisibility(View.GONE);
					this.printButton.setVisibility(View.GONE);
				}
			}
		}

		// Needs an open, previewing camera. Results arrive through shutterCallback and then
		// pictureCallback, with no raw-data callback.
		this.camera.takePicture(this.shutterCallback, null, this.pictureCallback);
	}

	/**
	 * Brings back the live-camera layout: the three control panels and the camera icon, with the
	 * wait and share panels gone and the status bar shown.
	 */
	@SuppressLint("WrongConstant")
	public void showControls() {
		this.mainPanel.setVisibility(View.VISIBLE);
		this.secondaryPanelFirst.setVisibility(View.VISIBLE);
		this.secondaryPanelSecond.setVisibility(View.VISIBLE);
		this.waitPanel.setVisibility(View.GONE);
		this.sharePanel.setVisibility(View.GONE);
		this.cameraIcon.setVisibility(View.VISIBLE);
		StatusBarHelper.showStatusBar(this);
	}

	/**
	 * Deletes the pending file without checking it, so capturedFile must be set. The preview
	 * callback is reattached before startPreview; a failure there is only logged.
	 */
	public void discardPicture() {
		clearButtonListeners();
		this.capturedFile.delete();

		if (this.capturedBitmap != null) {
			this.capturedBitmap.recycle();
		}

		this.capturedBitmap = null;

		showControls();

		this.faceSteps = 0;
		this.pendingX = 0;

		try {
			this.camera.setPreviewCallback(this.previewView);
			this.camera.startPreview();
		} catch (Throwable localThrowable) {
			Log.d("BackCameraSelfieTag", "Error setting camera preview: " + localThrowable.getMessage());
		}

		setButtonListeners();
		this.needsPreviewRestart = true;
		applyPreviewSize(previewWidthPx, previewHeightPx, this.displayRotation, false);
	}

	/**
	 * Free bytes divided twice by 1024; for example, 15,728,640 bytes gives 15.
	 */
	public long getFreeSpaceMb() {
		return Environment.getExternalStorageDirectory().getFreeSpace() / 1024L / 1024L;
	}

	public boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the device declares either a back or a front camera feature.
	 */
	private boolean hasCameraFeature() {
		boolean hasCamera = false;
		PackageManager pm = getPackageManager();

		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			hasCamera = true;
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			hasCamera = true;
		}

		return hasCamera;
	}

	/**
	 * Scans the camera indexes for the first front-facing camera that opens, records its index in
	 * cameraId and returns it. A toast appears and null is returned when none opens or the device
	 * reports no cameras.
	 */
	private Camera openFrontCamera() {
		Camera cam = null;
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		int numCams = Camera.getNumberOfCameras();
		int i;
		if (numCams > 0) {
			i = 0;

			while (i < numCams) {
				Camera.getCameraInfo(i, camInfo);

				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						cam = Camera.open(i);
					} catch (Throwable localThrowable1) {
						i += 1;
						continue;
					}

					try {
						cameraId = i;
					} catch (Throwable localThrowable2) {
						continue;
					}

					break;
				}

				i += 1;
			}

			if (cam == null) {
				showToast(this, this.getResources().getString(
						R.string.error_no_front_facing_camera_detected), Toast.LENGTH_LONG);
			}

			return cam;
		}

		showToast(this, this.getResources().getString(
				R.string.error_no_camera_detected), Toast.LENGTH_LONG);
		return cam;
	}

	/**
	 * Same scan for back-facing cameras; continue moves to the next index through the loop
	 * increment.
	 */
	private Camera openBackCamera() {
		Camera cam = null;
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		int numCams = Camera.getNumberOfCameras();

		if (numCams > 0) {
			for (int camId = 0;; ++camId) {
				if (camId >= numCams)
					break;

				Camera.getCameraInfo(camId, camInfo);

				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					try {
						cam = Camera.open(camId);
					} catch (Throwable localThrowable1) {
						continue;
					}

					try {
						cameraId = camId;
					} catch (Throwable localThrowable2) {
						continue;
					}

					break;
				}
			}

			if (cam == null) {
				showToast(this, this.getResources().getString(
						R.string.error_no_back_facing_camera_detected), Toast.LENGTH_LONG);
			}

			return cam;
		}

		showToast(this, this.getResources().getString(
				R.string.error_no_camera_detected), Toast.LENGTH_LONG);
		return cam;
	}

	/**
	 * The preview callback is removed before stopPreview and release, so no frame is delivered to
	 * a released camera. Setting the field to null makes a second call do nothing.
	 */
	private void releaseCamera() {
		if (this.camera != null) {
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
	}

	/**
	 * Sensor orientation minus display rotation, with no front-camera handling.
	 */
	public int computeDisplayOrientation(Activity activity, int cameraId) {
		int rotate = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				rotate = 90;

				break;
			case Surface.ROTATION_180:
				rotate = 180;

				break;
			case Surface.ROTATION_270:
				rotate = 270;

				break;
			case Surface.ROTATION_0:
				break;
		}

		// Adding 360 before the modulo keeps the result non-negative: orientation 90 at
		// ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
		return ((cameraInfo.orientation - rotate) + 360) % 360;
	}

	/**
	 * Returns the value for setDisplayOrientation. It covers 0, 90, 180 and 270 display rotations
	 * and treats front and back cameras differently.
	 */
	public int computeCameraRotation(Activity activity, int cameraId) {
		int rotate = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				rotate = 90;

				break;
			case Surface.ROTATION_180:
				rotate = 180;

				break;
			case Surface.ROTATION_270:
				rotate = 270;

				break;
			case Surface.ROTATION_0:
				break;
		}

		int result;

		// For the front camera, rotation is added and the result taken from 360 to offset the
		// mirror image. For example, orientation 270 at ROTATION_0 gives 270, then (360 - 270) %
		// 360 = 90.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + rotate) % 360;
			result = (360 - result) % 360;
		} else {
			result = ((cameraInfo.orientation - rotate) + 360) % 360;
		}

		return result;
	}

	/**
	 * Writes the same ten keys that loadPreferences reads.
	 */
	public void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences(getResources()
				.getString(R.string.prefsname), MODE_PRIVATE).edit();
		editor.putInt("set_camera_front_back", cameraFacing);
		editor.putString("set_camera_flash", flashMode);
		editor.putInt("resolution_cam_x", resolutionX);
		editor.putInt("resolution_cam_y", resolutionY);
		editor.putInt("set_qhelp_show", helpShownCount);
		editor.putInt("set_app_startednum", startCount);
		editor.putBoolean("set_app_showeval", showEvaluation);
		editor.putInt("set_stream_volume_music", musicVolume);
		editor.putInt("set_stream_volume_system", systemVolume);
		editor.putInt("set_face_detect_speed", detectSpeed);
		// commit writes synchronously, so the camera-switch handler's recreate finds the new
		// facing already stored.
		editor.commit();
	}

	/**
	 * Decodes the image at up to pictureWidth in ARGB_8888, sized by the memory class, then
	 * transforms it with displayRotation. The front camera passes true as the first flag and the
	 * back camera false; any other facing returns null.
	 */
	public Bitmap loadBitmap(Context context, Uri imageUri) {
		Bitmap finalBitmap;

		if (cameraFacing == 2) {
			finalBitmap = BitmapUtils.transform(
					BitmapUtils.decodeScaled(memoryClassMb, imageUri, context, pictureWidth,
							Bitmap.Config.ARGB_8888), displayRotation, false, true);
		} else if (cameraFacing == 1) {
			finalBitmap = BitmapUtils.transform(
					BitmapUtils.decodeScaled(memoryClassMb, imageUri, context, pictureWidth,
							Bitmap.Config.ARGB_8888), displayRotation, true, true);
		} else {
			finalBitmap = null;
		}

		return finalBitmap;
	}

	/**
	 * Unrecognised modes leave the icon unchanged.
	 */
	public void updateFlashIcon(String mode) {
		// Each mode is compared by calling equals on the constant, so a null mode leaves the icon
		// as it is.
		if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode)) {
			flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_auto));
		} else if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
			flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
		} else if (Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
			flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
		}
	}

	/**
	 * Resets the circle, then sets its radius and centre and attaches the bounds.
	 */
	public void updateFocusCircle(FaceCircle circle, Rect bounds, float ratio, float offsetX, float offsetY) {
		circle.reset();

		// Without an eye distance, the radius is a fifth of the shorter bounds side; 400x300
		// bounds give 60.
		if (this.eyeDistance != 0.0F) {
			this.radius = (this.eyeDistance * ratio);
		} else if (bounds.width() < bounds.height()) {
			this.radius = (bounds.width() / 5.0F);
		} else {
			this.radius = (bounds.height() / 5.0F);
		}

		this.centerX = (bounds.width() / 2);
		this.centerY = (bounds.height() / 2);

		// Both focus coordinates have to be non-negative to use the tapped point scaled by ratio;
		// otherwise the centre is half the bounds' width and height, with integer division.
		if ((this.focusX >= 0) && (this.focusY >= 0)) {
			circle.setRadius((int) this.radius);
			circle.setCenter((int) (this.focusX * ratio), (int) (this.focusY * ratio));
		} else {
			circle.setRadius((int) this.radius);
			circle.setCenter((int) this.centerX, (int) this.centerY);
		}

		circle.setBounds(bounds);
	}

	/**
	 * Maps the source point from detector space to view space. radius has to hold the unscaled
	 * value on entry, because it is multiplied in place and two calls would scale it twice.
	 */
	public void updateSmoothedCircle(FaceCircle circle, Rect bounds,
									 float ratio, float offsetX, float offsetY,
									 boolean smooth) {
		circle.reset();
		this.rawX = this.sourceX;
		this.rawY = this.sourceY;
		this.radius *= ratio;
		// For example, source (100, 80), ratio 2, offsets (128, 0) and radius 30 give centre (328,
		// 160) and radius 60.
		this.centerX = (this.rawX * ratio + offsetX);
		this.centerY = (this.rawY * ratio + offsetY);

		// With smoothing, each value is averaged with the previous one and stored for the next
		// call: previous (320, 150, 50) and new (328, 160, 60) give (324, 155, 55).
		if (smooth) {
			this.radius = ((this.prevRadius + this.radius) / 2.0F);
			this.centerX = ((this.prevCenterX + this.centerX) / 2.0F);
			this.centerY = ((this.prevCenterY + this.centerY) / 2.0F);
			this.prevRadius = this.radius;
			this.prevCenterX = this.centerX;
			this.prevCenterY = this.centerY;
		}

		circle.setRadius((int) this.radius);
		circle.setCenter((int) this.centerX, (int) this.centerY);
		circle.setBounds(bounds);
	}

	// Inside the box, or still within a tenth-of-width margin once it has been entered
	public boolean isFaceInside(FaceCircle face, FaceCircle target) {
		// Example with a target at left 100, top 100, 200x200: the margin is 20. A face at x 150
		// counts as entered. Later, x 310 is still inside, but x 330 is out and clears the flag. A
		// face first seen at 310 is out.
		boolean inside = true;
		this.faceMargin = ((int) (target.width / 10.0F));

		if ((face.getX() >= target.left)
				&& (face.getY() >= target.top)
				&& (face.getX() <= target.left + target.width)
				&& (face.getY() <= target.top + target.height)) {
			this.wasInFace = true;
		} else if ((!this.wasInFace)
				|| (face.getX() < target.left - this.faceMargin)
				|| (face.getY() < target.top - this.faceMargin)
				|| (face.getX() > target.left + target.width + this.faceMargin)
				|| (face.getY() > target.top + target.height + this.faceMargin)) {
			this.wasInFace = false;
			inside = false;
		}

		return inside;
	}

	/**
	 * Straight-line distance between the two circle positions: points 3 apart in x and 4 in y give
	 * 5.
	 */
	public double distanceBetween(FaceCircle first, FaceCircle second) {
		return Math.sqrt(Math.pow(first.getX() - second.getX(),
				2.0D)
				+ Math.pow(first.getY() - second.getY(), 2.0D));
	}

	/**
	 * Opens MyCreationActivity and then shows the interstitial if one has loaded.
	 */
	class AlbumClickListener implements View.OnClickListener {
		final MainActivity activity;


		AlbumClickListener(MainActivity mainactivity) {
			activity = mainactivity;
		}

		@Override
		public void onClick(View view) {
			activity.startActivity(new Intent(activity,
					MyCreationActivity.class));
			MainActivity.this.ShowGoogleInterstitial();
		}
	}

	/**
	 * One handler serves every control button and picks its action from the clicked view's id.
	 */
	class ControlClickListener implements View.OnClickListener {

		final MainActivity activity;

		ControlClickListener(MainActivity mainactivity) {
			activity = mainactivity;
		}

		@Override
		@SuppressLint("WrongConstant")
		public void onClick(View view) {
			// Unknown ids fall into the default branch and do nothing.
			switch (view.getId()) {
				default:
					break;

				// Flips between normal and fast; any stored value other than 1 switches to normal.
				case R.id.btl1_fast_detect:
					if (detectSpeed == 1) { // normal
						activity.setDetectSpeed(2); // fast
					} else { // 2
						activity.setDetectSpeed(1); // normal
					}

					break;

				// Closes the other panels, then shows the app name and version in a dialog kept in
				// infoDialog so onStop can dismiss it.
				case R.id.btl1_info:
					activity.sharePanel.setVisibility(View.GONE);
					activity.waitPanel.setVisibility(View.GONE);
					activity.flashButton.setSelected(false);
					activity.resolutionButton.setSelected(false);
					activity.flashPanel.setVisibility(View.GONE);
					activity.resolutionPanel.setVisibility(View.GONE);

					TextView versionText = new TextView(activity);
					versionText.setPadding(BitmapUtils.dpToPx(24, activity), BitmapUtils.dpToPx(16, activity),
							BitmapUtils.dpToPx(24, activity), BitmapUtils.dpToPx(16, activity));

					// If the package lookup fails, the failure is logged and the dialog shows an
					// empty text view.
					try {
						versionText.setText(activity.getString(R.string.version, activity.getPackageManager()
								.getPackageInfo(activity.getPackageName(), 0).versionName));
					} catch (PackageManager.NameNotFoundException e) {
						Log.d("BackCameraSelfieTag", "No package info: " + e.getMessage());
					}

					// Each tap builds a new dialog and overwrites the field.
					activity.infoDialog = new Dialog(activity);
					activity.infoDialog.setTitle(R.string.app_name);
					activity.infoDialog.setContentView(versionText);
					activity.infoDialog.show();
					break;

				case R.id.btl1_help:
					activity.sharePanel.setVisibility(View.GONE);
					activity.waitPanel.setVisibility(View.GONE);
					activity.flashButton.setSelected(false);
					activity.resolutionButton.setSelected(false);
					activity.flashPanel.setVisibility(View.GONE);
					activity.resolutionPanel.setVisibility(View.GONE);
					activity.startActivity(new Intent(activity, HelpActivity.class));
					break;

				// Flips editMode and shows the matching icon.
				case R.id.btl1_cam_or_edit:
					if (activity.editMode) {
						activity.editMode = false;
						activity.cameraOrEditButton.setImageDrawable(activity.getResources().getDrawable(
								R.drawable.ic_move));
					} else {
						activity.editMode = true;
						activity.cameraOrEditButton.setImageDrawable(activity.getResources().getDrawable(
								R.drawable.ic_movenew));
					}

					break;


				// The resolution and flash panels are mutually exclusive: opening one closes the
				// other and clears its selected state.
				case R.id.btl1_camera_resolution:
					activity.sharePanel.setVisibility(View.GONE);
					activity.waitPanel.setVisibility(View.GONE);
					activity.flashButton.setSelected(false);
					activity.flashPanel.setVisibility(View.GONE);

					if (activity.resolutionPanel.getVisibility() == View.GONE) {
						activity.resolutionButton.setSelected(true);
						activity.resolutionPanel.setVisibility(View.VISIBLE);
					} else {
						activity.resolutionButton.setSelected(false);
						activity.resolutionPanel.setVisibility(View.GONE);
					}

					break;

				case R.id.btl1_camera_flash:
					activity.sharePanel.setVisibility(View.GONE);
					activity.waitPanel.setVisibility(View.GONE);
					activity.resolutionButton.setSelected(false);
					activity.resolutionPanel.setVisibility(View.GONE);

					if (activity.flashPanel.getVisibility() == View.GONE) {
						activity.flashButton.setSelected(true);
						activity.flashPanel.setVisibility(View.VISIBLE);
					} else {
						activity.flashButton.setSelected(false);
						activity.flashPanel.setVisibility(View.GONE);
					}

					break;

				// Flips the facing and commits it, then recreates the activity so onResume opens
				// the other side. Before Honeycomb, the launch intent is started again instead.
				// Either way, a loaded interstitial is shown.
				case R.id.btl1_camera_switch:
					activity.flashButton.setSelected(false);
					activity.flashPanel.setVisibility(View.GONE);

					if (cameraFacing == 2) {
						cameraFacing = 1;
					} else {
						cameraFacing = 2;
					}

					// The new facing has to be saved before recreate, because the new instance's
					// onCreate reloads preferences.
					activity.savePreferences();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						activity.recreate();
						MainActivity.this.ShowGoogleInterstitial();
					} else {
						Intent intent = activity.getIntent();
						activity.startActivity(intent);
						MainActivity.this.ShowGoogleInterstitial();
					}
					break;

				// Each flash choice sets the static flashMode, passes modes to pickFlashMode,
				// shows the mode it returns, and sends the helper's parameters to the open camera.
				case R.id.btl3_flash_off:
					activity.flashButton.setSelected(false);
					activity.flashPanel.setVisibility(View.GONE);
					flashMode = Camera.Parameters.FLASH_MODE_OFF;
					activity.updateFlashIcon(activity.paramsHelper.pickFlashMode(flashMode));
					activity.camera.setParameters(activity.paramsHelper.getParameters());
					break;

				case R.id.btl3_flash_auto:
					activity.flashButton.setSelected(false);
					activity.flashPanel.setVisibility(View.GONE);
					flashMode = Camera.Parameters.FLASH_MODE_AUTO;
					activity.updateFlashIcon(activity.paramsHelper.pickFlashMode(flashMode,
							Camera.Parameters.FLASH_MODE_ON));
					activity.camera.setParameters(activity.paramsHelper.getParameters());
					break;

				case R.id.btl3_flash_on:
					activity.flashButton.setSelected(false);
					activity.flashPanel.setVisibility(View.GONE);
					flashMode = Camera.Parameters.FLASH_MODE_ON;
					activity.updateFlashIcon(activity.paramsHelper.pickFlashMode(flashMode,
							Camera.Parameters.FLASH_MODE_AUTO));
					activity.camera.setParameters(activity.paramsHelper.getParameters());
					break;

				case R.id.btl1s_cancel:
					activity.discardPicture();
					break;

				// Only reachable from KitKat on, since the print button is hidden on older
				// versions; it prints the pending captured bitmap.
				case R.id.btl1s_print:
					PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
					printManager.print(activity.getString(R.string.app_name),
							new PicturePrintAdapter(activity, activity.capturedBitmap), null);
					break;

				// Listeners are detached first. For an image-capture request the picture goes to
				// the caller and the activity finishes. Otherwise the saved file is announced and
				// scanned, and the live preview restarts.
				case R.id.btl1s_accept:
					activity.clearButtonListeners();

					if ((activity.launchIntent != null)
							&& (activity.launchIntent.getAction() != null)
							&& (activity.launchIntent.getAction()
							.equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
						Bundle extras = activity.getIntent().getExtras();
						// EXTRA_OUTPUT is the caller's target URI. With one, the JPEG is written there
						// at quality 100. Without one, the bitmap itself is returned in "data".
						Uri uri = extras != null ? extras.getParcelable(MediaStore.EXTRA_OUTPUT) : null;

						// On a write failure setResult is never called, so the caller gets the
						// default cancelled result after the toast.
						if (uri != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();

							activity.capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

							try (OutputStream outStream = activity.getContentResolver().openOutputStream(
										uri)) {
								outStream.write(baos.toByteArray());
								outStream.close();
								// RESULT_OK is set only after the whole JPEG has been written to
								// the caller's URI.
								activity.setResult(RESULT_OK);
							} catch (Throwable localThrowable) {
								showToast(activity, activity.getResources()
										.getString(R.string.error_not_enough_memory), Toast.LENGTH_LONG);
							}
						} else {
							activity.setResult(RESULT_OK, new Intent("inline-data").putExtra("data", activity.capturedBitmap));
						}

						// A bitmap returned in "data" is parceled by finish, so it stays unrecycled.
						if (activity.capturedBitmap != null && uri != null) {
							activity.capturedBitmap.recycle();
						}

						activity.capturedBitmap = null;
						activity.finish();
					} else {
						// The toast appends the file's path to the success text; the file is then
						// passed to scanFile.
						showToast(activity, activity.getResources()
								.getString(R.string.successful_store_to_sd) + activity.capturedFile.toString(), Toast.LENGTH_LONG);

						if (activity.capturedFile != null) {
							activity.scanFile(activity.capturedFile.getAbsolutePath());
						}

						if (activity.capturedBitmap != null) {
							activity.capturedBitmap.recycle();
						}

						activity.capturedBitmap = null;
						activity.showControls();

						// Same restart sequence as discardPicture, except that the saved file is
						// kept.
						try {
							activity.camera.setPreviewCallback(activity.previewView);
							activity.camera.startPreview();
						} catch (Throwable localThrowable) {
							Log.d("BackCameraSelfieTag", "Error setting camera preview: " + localThrowable.getMessage());
						}


						activity.faceSteps = 0;
						activity.pendingX = 0;
						activity.setButtonListeners();
						activity.applyPreviewSize(activity.previewWidthPx, activity.previewHeightPx, activity.displayRotation, false);
						activity.needsPreviewRestart = true;
					}

					break;
			}
		}
	}
}
