/*
 * Runs a native game engine inside an Android activity and gives that engine access to platform
 * services. Lifecycle, surface, touch, key and text events reach native code through the native
 * methods, mostly as strings passed to OtherEvent. The Java methods serve native calls for device
 * info, assets, shared files, the soft keyboard, dialogs, ads, fullscreen and browsing. onCreate
 * may start a license check, and systemInit then gathers device info, hooks surface callbacks and
 * creates the hidden edit box. Fullscreen changes are deferred: SetFullScreen only records a
 * request, and OnPostRender applies it. The one ad view is addressed through an ID counter, and
 * only the most recently returned ID is accepted.
 */
package com.melririx.rogue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.nvidia.devtech.NvGLES2Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RogueActivity extends NvGLES2Activity	implements GestureDetector.OnGestureListener {

	/**
	 * Gates Log_d and Log_e, which are no-ops while this is false. The constructor's own message
	 * therefore appears only if this was set true before the activity was constructed.
	 */
	public static boolean ALLOW_OUPUT_DEBUG_STRING = false;

	public RogueActivity() {
		Log_d(String.format("ALLOW_OUPUT_DEBUG_STRING: %b", ALLOW_OUPUT_DEBUG_STRING));
	}

	/**
	 * With no varargs the format is logged verbatim, so a message containing a percent sign is
	 * never passed to String.format. With args it is formatted, e.g. Log_d("%d x %d", 480, 800)
	 * logs "480 x 800".
	 */
	public static void Log_d(String format, Object ... args) {
		if (ALLOW_OUPUT_DEBUG_STRING) {
			if (args == null || args.length == 0)
				Log.d(m_sLogTag, format);
			else
				Log.d(m_sLogTag, String.format(format, args));
		}
	}

	/**
	 * Same rules as Log_d, but logged at error level with the throwable's stack trace attached.
	 */
	public static void Log_e(Throwable tr, String format, Object ... args) {
		if (ALLOW_OUPUT_DEBUG_STRING) {
			if (args == null || args.length == 0)
				Log.e(m_sLogTag, format, tr);
			else
				Log.e(m_sLogTag, String.format(format, args), tr);
		}
	}

	/**
	 * Request codes for startActivityForResult; LaunchBrowser uses VIEW_WEBPAGE to tag the web
	 * page activity it starts.
	 */
	class IntentTypes {
		public static final int VIEW_WEBPAGE = 1;
	}

	/**
	 * Native half of multitouchEvent, which passes it the event's timestamp instead of the
	 * MotionEvent object.
	 */
	public native boolean	ourmultitouchEvent( int action, int actionIndex, int numInputs, float[] data, int dataStride, long eventTime );
	@Override
	public boolean multitouchEvent( int action, int actionIndex, int numInputs, float[] data, int dataStride, MotionEvent event )
	{
		return ourmultitouchEvent( action, actionIndex, numInputs, data, dataStride, event.getEventTime() );
	}

	@Override
	public native void cleanup();

	@Override
	public native boolean init();

	@Override
	public native boolean render( float frameTime, int width, int height, boolean bForce );

	@Override
	public native boolean inputEvent( int action, float x, float y, MotionEvent event );

    @Override
    public native boolean keyEvent( int action, int keyCode, KeyEvent event );

	public static native void RenderAudio(short[] samples);

	public native void KeepApi();
	public native void OnTouchScroll(float distanceX, float distanceY);
	/**
	 * Receives string events from Java, such as "surfaceCreated", "onPause", "OnSofttext:<text>"
	 * and "onSelectionChanged:<start>,<end>".
	 */
	public native void OtherEvent(String sParam);

	protected static byte[] LICENSING_SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static final String LICENSING_PUBLIC_KEY = "YOUR_LICENSING_PUBLIC_KEY";

	/**
	 * When true, onCreate builds the license checker and starts a check straight away.
	 */
	protected static boolean m_bCheckAndroidLicense = true;

	/**
	 * Values for m_nAndroidScreenDensity. A density outside the low, medium and high buckets
	 * leaves the field unchanged, which is MEDIUM by default.
	 */
	public static final int RPR_ANDROID_SCREEN_DENSITY_LOW = 0;
	public static final int RPR_ANDROID_SCREEN_DENSITY_MEDIUM = 1;
	public static final int RPR_ANDROID_SCREEN_DENSITY_HIGH = 2;

	public static String m_sLogTag = "RogueActivity";

	/**
	 * Used for the package context, the application info lookup and the private external files
	 * path. onCreate and the purchase dialog call getPackageName() instead.
	 */
	public static String m_sPackageName = "com.melririx.rogue";
	public OurEditTextBox m_EditTextBox;
	/**
	 * Raised while HideSoftKeyboard and ShowSoftKeyboard change the box's text in code, and
	 * lowered afterwards. The text listener holds this activity in m_Activity, so it can read the
	 * flag.
	 */
	public boolean m_bIgnoreEditTextChanges = false;
	/**
	 * Re-entry guard for SetSoftKeyboardTextSelection: a nested call made while it moves the
	 * selection is ignored.
	 */
	public boolean m_bIgnoreSelectionChanges = false;
	/**
	 * This and the device fields below are filled by GetSystemInfo during systemInit and hold
	 * their defaults until then.
	 */
	public String m_sFilesDir = "";
	public String m_sExternalFilesDir = "";
	public String m_sPrivateExternalFilesDir = "";
	public String m_sAndroidID = "";
	public String m_sAndroidMacAddress = "";
	public String m_sAndroidBluetoothAddress = "";
	public String m_sAndroidOS = "";
	public String m_sAndroidModel = "";
	public int m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_MEDIUM;
	public float m_fAndroidScreenDensityScale = 1.0f;
	public int m_nAndroidDisplayWidth = 0;
	public int m_nAndroidDisplayHeight = 0;
	/**
	 * m_bFullScreen is the state applied to the window, and m_bNextFullScreen is the requested
	 * one. They differ only between a SetFullScreen call and the next OnPostRender.
	 */
	private boolean m_bFullScreen = false;
	private boolean m_bNextFullScreen = false;
	/**
	 * Sentinel argument for CreateExternalAd and PositionExternalAd, meaning "use the default" or
	 * "leave unchanged". Integer.MIN_VALUE keeps every ordinary coordinate usable.
	 */
	public static final int	EXTERNALAD_DEFAULT	= Integer.MIN_VALUE;
	/**
	 * Created only when multitouch is not wanted; onTouchEvent offers events to it only when it is
	 * non-null.
	 */
	private GestureDetector m_pGestureScanner = null;

	/**
	 * At most one ad view exists at a time. m_nAdViewID grows on each successful create and on
	 * each reuse, and the latest value is the only handle accepted by Free, Position and
	 * SetExternalAdData.
	 */
	private View m_pAdView = null;
	private int m_nAdViewID = 0;

	/**
	 * Static, so it outlives a recreated activity in the same process. onResume calls DeleteSplash
	 * again when it is set, so a rebuilt layout loses its splash.
	 */
	private static boolean s_bSplashDeleted = false;

	/**
	 * Stopped in onPause and started again in onResume.
	 */
	private RogueAudioPlayer m_AudioPlayer = new RogueAudioPlayer();

	/**
	 * Path of the installed package file plus the byte range of one asset inside it. GetAssetData
	 * fills it so the asset can be read straight from that file.
	 */
	public class AssetData {
		String strPackagePath;
		long nOffset;
		long nLength;
	}

	private LicenseCheckerCallback m_pLicenseCheckerCallback = null;
	private LicenseChecker m_pChecker = null;

	/**
	 * Each callback returns early when the activity is finishing. Only dontAllow acts: it posts
	 * the denial dialog through handler instead of building it on the checker's callback thread.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			Log_d("[Licensing] allow");
		}

		public void dontAllow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			Log_d("[Licensing] dontAllow");

			handler.post(new Runnable() {
				public void run() {
					OnCheckLicenseDenied();
				}
			});
		}

		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			Log_d(String.format("[Licensing] applicationError: %s", errorCode));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (m_bCheckAndroidLicense) {
			String deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			m_pLicenseCheckerCallback = new MyLicenseCheckerCallback();
			m_pChecker = new LicenseChecker(this, new ServerManagedPolicy(
				this, new AESObfuscator(LICENSING_SALT, getPackageName(), deviceId)),
				LICENSING_PUBLIC_KEY);

			CheckLicense();
		}
	}

	/**
	 * Queries the device once and stores plain strings and numbers. Unavailable values fall back
	 * to "" or to the field defaults.
	 */
	private void GetSystemInfo()
	{
		File f = getFilesDir();
		try {
		  // If the canonical path cannot be resolved, m_sFilesDir is left empty rather than
		  // aborting startup.
		  m_sFilesDir = f.getCanonicalPath();
		} catch (IOException e) {
			Log_e(e, "Exception getting FilesDir");
			m_sFilesDir = "";
		}
		m_sExternalFilesDir = GetExternalStoragePath();
		if(!m_sExternalFilesDir.equals("")) //Some devices without an SD card might return empty strings evidently
		{
               m_sPrivateExternalFilesDir = String.format("%s/Android/data/%s/files/", m_sExternalFilesDir, m_sPackageName);
		}
		m_sAndroidOS = Build.DISPLAY;
		if(m_sAndroidOS == null)
			m_sAndroidOS = "";
		m_sAndroidModel = String.format("%s %s %s", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// densityDpi 120, 160 or 240 maps to LOW, MEDIUM or HIGH. Any other value keeps the
		// previous setting.
		switch (metrics.densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
			m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_LOW;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			m_nAndroidScreenDensity = RPR_ANDROID_SCREEN_DENSITY_HIGH;
			break;
		}
		Log_d(String.format("DISPLAY: %d x %d,  DPI: %g x %g", metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics.ydpi));
		// The scale factor is densityDpi / 160, e.g. 1.5 on a 240 dpi screen.
		m_fAndroidScreenDensityScale = metrics.density;

                m_nAndroidDisplayWidth = metrics.widthPixels;
                m_nAndroidDisplayHeight = metrics.heightPixels;

		m_sAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if(m_sAndroidID == null)
			m_sAndroidID = "";

		// If the Wi-Fi service or its connection info is missing, the MAC address keeps its
		// previous value.
		WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if(manager != null) {
			WifiInfo wifiInfo = manager.getConnectionInfo();
			if(wifiInfo != null) {
				m_sAndroidMacAddress = wifiInfo.getMacAddress();
			}
		}

		// A device without a Bluetooth adapter leaves the address empty.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null) {
			m_sAndroidBluetoothAddress = adapter.getAddress();
			if(m_sAndroidBluetoothAddress == null)
				m_sAndroidBluetoothAddress = "";
		}
	}

	/**
	 * Returns the base result, turned to false if the surface view or the layout reference is
	 * gone. In that case the edit box and the gesture detector are not created.
	 */
	@Override
	// The system is initialized ...
	protected boolean systemInit() {
		boolean bReturn = super.systemInit();

		// Set the system volume control to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		GetSystemInfo();

		SurfaceView pSurfaceView = m_SurfaceViewRef.get();
		if(pSurfaceView == null)
		{
			bReturn = false;
		}
		else
		{
			SurfaceHolder holder = pSurfaceView.getHolder();
			// Surface creation and destruction reach native code as strings; size changes are not
			// forwarded.
			holder.addCallback(new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder holder) {
					Log_d("surfaceCreated");
					OtherEvent("surfaceCreated");
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}					

				public void surfaceDestroyed(SurfaceHolder holder) {
					Log_d("surfaceDestroyed");
					OtherEvent("surfaceDestroyed");
				}
			});

			AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
			if(pAbsLayoutView == null)
			{
				bReturn = false;
			}
			else
			{
			// The edit box must exist before HideSoftKeyboard runs, because that method
			// dereferences it.
			CreateEditTextObject(pAbsLayoutView);
			HideSoftKeyboard();

			if (!wantsMultitouch) {
				// This activity itself is the gesture listener; see onScroll.
				m_pGestureScanner = new GestureDetector(this);
			}

			// Brought to the front after the edit box was added, so the splash covers it until
			// DeleteSplash removes it.
			View pSplashView = pAbsLayoutView.findViewWithTag("SplashView");
			if(pSplashView != null) {
				pSplashView.bringToFront();
			}
			}
		}

		return bReturn;
	}

	@Override 
	public void onDestroy() { 
		Log_d("onDestroy");

		super.onDestroy(); 
	}

	@Override 
	protected void onPause() { 
		Log_d("onPause");

		super.onPause();
		m_AudioPlayer.stop();
		OtherEvent("onPause");
	}

	@Override 
	protected void onResume() 
	{ 
		Log_d("onResume");

		// Done before super.onResume, so the box is empty and hidden by the time the activity
		// resumes.
		HideSoftKeyboard();
		super.onResume();
		m_AudioPlayer.start();

		// Reapplies an earlier splash deletion to a layout rebuilt after recreation.
		if (s_bSplashDeleted)
			DeleteSplash();

		OtherEvent("onResume");
	}

	@Override
	protected void onStop() 
	{ 
		Log_d("onStop");

		super.onStop();
		OtherEvent("onStop");
	}

	@Override
	protected void onRestart() 
	{ 
		Log_d("onRestart");

		super.onRestart();
		OtherEvent("onRestart");
	}

	/**
	 * Targets WebKitActivity with the URL in the "url" extra. A failed package-context lookup
	 * throws an Error, which is not caught here.
	 */
	public boolean LaunchBrowser(String sUrl)
	{
		Context context;
		try {
			context = createPackageContext(m_sPackageName, Context.CONTEXT_INCLUDE_CODE);
		} catch (PackageManager.NameNotFoundException e) {
			throw new Error("createPackageContext failed");
		}

		Intent myIntent = new Intent(context, WebKitActivity.class);
		myIntent.putExtra("url", sUrl);

		startActivityForResult(myIntent, IntentTypes.VIEW_WEBPAGE);
		return true;
	}

	/**
	 * Every result code falls to default, so results from the browser activity are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(resultCode)
		{
		default:
			break;
		}
	}

	/**
	 * A null category adds none. If no activity matches the action, startActivity's exception
	 * propagates to the caller.
	 */
	public boolean LaunchIntent(String sAction, String sCategory)
	{
		Intent LaunchIntent = new Intent(sAction);
		if(sCategory != null)
			LaunchIntent.addCategory(sCategory);
		startActivity(LaunchIntent);
		return true;
	}

	/**
	 * Returns null if the package lookup or openFd fails; openFd fails on assets stored
	 * compressed. On success, native code can read nLength bytes starting at nOffset of
	 * strPackagePath.
	 */
	public AssetData GetAssetData(String strAsset)
	{
		AssetData ad = new AssetData();

		try
		{
			PackageManager pm = getPackageManager();
			ApplicationInfo pInfo = pm.getApplicationInfo(m_sPackageName, 0);
			ad.strPackagePath = pInfo.sourceDir;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return null;
		}

		try
		{
			AssetManager am = getAssets();		
			AssetFileDescriptor fd = am.openFd(strAsset);

			ad.nOffset = fd.getStartOffset();
			ad.nLength = fd.getLength();
			fd.close();
		}
		catch( IOException e)
		{
			ad = null;
		}

		return ad;
	}

	/**
	 * Returns true whenever no exception escapes; an existing target file is overwritten.
	 */
	public boolean CopyAssetToFilesystem(String sAsset, String sFilename) throws IOException
	{
		boolean bRet = true;
		InputStream is = null;
		OutputStream os = null;
		try {
		is = getAssets().open(sAsset);
		os = new FileOutputStream(sFilename);
		byte buf[] = new byte[65536];
		int nRead;
		// A read of zero or less ends the copy. Both streams are closed on every path; an exception
		// from open, read or write propagates to the caller.
		while((nRead = is.read(buf)) > 0)
			os.write(buf, 0, nRead);
		} finally {
		if (is != null) {
			try {
				is.close();
			}
			catch (Exception e) {
			}
		}
		if (os != null) {
			try {
				os.close();
			}
			catch (Exception e) {
			}
		}
		}

		return bRet;
	}

	/**
	 * Reports true only when an active network exists and is connected. A missing permission reads
	 * as not connected.
	 */
	public boolean IsNetworkConnected() {
		try
		{
			ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((connMan.getActiveNetworkInfo() != null) && connMan.getActiveNetworkInfo().isConnected()) {
				return true;
			}
		} catch (SecurityException e) {
			// no permission to access network state, report no connection
			return false;
		}

		return false;
	}

	/**
	 * Makes the same calls as IsNetworkConnected and throws the results away. Only a
	 * SecurityException gives false, so true means the permission is present whatever the
	 * connectivity.
	 */
	public boolean HasNetworkStatePermission() {
		try
		{
			ConnectivityManager connMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMan.getActiveNetworkInfo() != null) {
				connMan.getActiveNetworkInfo().isConnected();
			}
		} catch (SecurityException e) {
			// no permission to access network state
			return false;
		}

		return true;
	}

	/**
	 * Reads the display metrics afresh on each call instead of using values cached by
	 * GetSystemInfo.
	 */
	public float GetDisplayXDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.xdpi;
	}

	public float GetDisplayYDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.ydpi;
	}

	/**
	 * sApk must be a URI string; it is handed to whatever activity accepts the package-archive
	 * MIME type.
	 */
	public void InstallApk(String sApk) {
		Intent LaunchIntent = new Intent(Intent.ACTION_VIEW);
		LaunchIntent.setDataAndType(Uri.parse(sApk), "application/vnd.android.package-archive");
		startActivity(LaunchIntent);
	}

	/**
	 * The box is added as a 50 by 50 view at (-100, -100), off screen and transparent, until
	 * ShowSoftKeyboard places it.
	 */
	protected void CreateEditTextObject(View view)
	{
		m_EditTextBox = new OurEditTextBox(this);
		m_EditTextBox.m_Activity = this;

		OurEditTextBoxFocusListener FocusListener = new OurEditTextBoxFocusListener();
		FocusListener.m_Activity = this;
		m_EditTextBox.setOnFocusChangeListener(FocusListener);

		m_EditTextBox.setFocusableInTouchMode(true);
		m_EditTextBox.setBackgroundColor(Color.TRANSPARENT);

		OurEditTextBoxListener textListener = new OurEditTextBoxListener();
		textListener.m_Activity = this;
		m_EditTextBox.addTextChangedListener(textListener);

		AbsoluteLayout Layout = (AbsoluteLayout) view;
		Layout.addView(m_EditTextBox, new AbsoluteLayout.LayoutParams(50, 50, -100, -100));

		m_EditTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textViewObj, int type, KeyEvent ke) {
				boolean bHandled = false;
				// Only Done and Send are handled. The text is reported first, then the selection,
				// then the keyboard is hidden; other actions return false and get default
				// handling.
				if (type == EditorInfo.IME_ACTION_DONE || type == EditorInfo.IME_ACTION_SEND) {

					OurEditTextBox textObj = (OurEditTextBox)textViewObj;

					String sObjText = textObj.getText().toString();
					textObj.m_Activity.OtherEvent("OnSofttext:" + sObjText);

					int nSelStart = textObj.getSelectionStart();
					int nSelEnd = textObj.getSelectionEnd();
					String sString = "onSelectionChanged:" + nSelStart + "," + nSelEnd;
					textObj.m_Activity.OtherEvent(sString);

					textObj.m_Activity.HideSoftKeyboard();
					bHandled = true;
				}
				return bHandled;
			}
		});
	}

	/**
	 * Needs the box created by systemInit. The ignore flag keeps the text clearing from being
	 * reported as user input. Always returns true.
	 */
	public boolean HideSoftKeyboard()
	{
		m_bIgnoreEditTextChanges = true;

		m_EditTextBox.clearFocus();
		m_EditTextBox.setText("");
		m_EditTextBox.setVisibility(View.INVISIBLE);

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_EditTextBox.getWindowToken(), 0); // hide keyboard

		m_bIgnoreEditTextChanges = false;

		return true;
	}

	/**
	 * Acts only when the box lacks focus or bForce is set, otherwise returns false. sType picks
	 * "Password", "Email", "MultiLine" or "Number", with plain text for any other value. A
	 * sDoneLabel other than "Done" or "Send" keeps the previous IME action.
	 */
	public boolean ShowSoftKeyboard(String sPreviousText, String sHintText, String sDoneLabel, String sType, int nLimit, boolean bForce, int nEditY, int nEditHeight)
	{
		Log_d("ShowSoftKeyboard:" + sPreviousText + "," + sHintText + "," + sDoneLabel+ "," + sType + ","+ nLimit + "," + bForce);

		if(!m_EditTextBox.hasFocus() || bForce)
		{
			m_bIgnoreEditTextChanges = true;

			// Reset to single line first, so only the MultiLine branch turns it off and an earlier
			// multi-line mode does not carry over.
			m_EditTextBox.setSingleLine(true);
			if (sType.equals("Password"))
				m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			else if (sType.equals("Email"))
				m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			else if (sType.equals("MultiLine")) {
				m_EditTextBox.setInputType( InputType.TYPE_CLASS_TEXT
									  		| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
									  		| InputType.TYPE_TEXT_FLAG_MULTI_LINE
									  		| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
									  	);
				m_EditTextBox.setSingleLine(false);
			} else if (sType.equals("Number"))
				m_EditTextBox.setInputType(InputType.TYPE_CLASS_NUMBER);
			else
				m_EditTextBox.setInputType(InputType.TYPE_CLASS_TEXT);

			if(sDoneLabel.equals("Done") ) // send or done
				m_EditTextBox.setImeOptions(EditorInfo.IME_ACTION_DONE); // then do done
			else if(sDoneLabel.equals("Send"))
				m_EditTextBox.setImeOptions(EditorInfo.IME_ACTION_SEND);


			// A limit of zero or less becomes 4096 characters.
			if(nLimit > 0)
			{
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(nLimit);
				m_EditTextBox.setFilters(FilterArray);
			}
			else
			{
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(4096);
				m_EditTextBox.setFilters(FilterArray);
			}

			int nPosX = 0;
			int nPosY = nEditY;
			int nWidth;
			int nHeight;

			// Width is fixed at 10, and the height is raised to at least 10, e.g. nEditHeight 4
			// gives 10.
			nWidth = 10;

			nHeight = nEditHeight;
			if(nHeight < nWidth)
				nHeight = nWidth;

			// A negative nEditY anchors the box to the surface's bottom edge: a surface 800 high
			// with height 40 gives y 760. Without a surface, y stays negative.
			if(nPosY < 0)
			{
				SurfaceView pSurfaceView = m_SurfaceViewRef.get();
				if(pSurfaceView != null) {
					nPosY = pSurfaceView.getHeight() - nHeight;
				}
			}

			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)m_EditTextBox.getLayoutParams();
			p.x = nPosX;
			p.y = nPosY;
			p.width = nWidth;
			p.height = nHeight;

			m_EditTextBox.setLayoutParams(p);
			m_EditTextBox.setHint(sHintText);
			m_EditTextBox.setVisibility(View.VISIBLE);
			m_EditTextBox.setText(sPreviousText);
			m_EditTextBox.requestFocus();

			// The box is made visible and focused above, before the keyboard is requested for it.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(m_EditTextBox, 0); // display keyboard

			m_bIgnoreEditTextChanges = false;
			return true;
		}

		return false;
	}

	/**
	 * Both ends are clamped to 0..length, e.g. length 5 with (7, -2) becomes (5, 0), a reversed
	 * selection.
	 */
	public void SetSoftKeyboardTextSelection(int nStart, int nEnd) {
		if(!m_bIgnoreSelectionChanges)
		{
			m_bIgnoreSelectionChanges = true;
			int nLength = m_EditTextBox.getText().length();
			if(nStart > nLength) {
				nStart = nLength;
			}
			if(nStart < 0) {
				nStart = 0;
			}

			if(nEnd > nLength) {
				nEnd = nLength;
			}
			if(nEnd < 0) {
				nEnd = 0;
			}

			// For (0, 0) with text present, the cursor goes to 1, is extended back to 0 and
			// collapsed at 0, so it passes through another position before settling.
			if(nStart == 0 && nEnd == 0) {
				if (m_EditTextBox.getText().length() > 0) {
					m_EditTextBox.setSelection( 1 );
				}
				m_EditTextBox.extendSelection( 0 );
				m_EditTextBox.setSelection( 0 );
			}
			else
			{
				m_EditTextBox.setSelection(nStart, nEnd);
			}
			m_bIgnoreSelectionChanges = false;
		}
	}

	/**
	 * Tells native code through KeepApi and retains no object across the configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		KeepApi();
		return null;
	}

	@Override
	public boolean onTouchEvent( MotionEvent me ) {
		// The gesture listener methods here all return false, so events normally reach
		// super.onTouchEvent as well.
		if ( ( m_pGestureScanner != null ) && m_pGestureScanner.onTouchEvent( me ) ) {
			return true;
		} else {
			return super.onTouchEvent( me );
		}
	}

    /**
     * Gives the surface's screen position and size, and whether an EGL context exists. Without a
     * surface, every field keeps 0 or false.
     */
    public WindowData GetWindowData()
    {
		WindowData r = new WindowData();
		int[] anLoc = new int[2];
		SurfaceView pSurfaceView = m_SurfaceViewRef.get();
		if(pSurfaceView != null) {
			pSurfaceView.getLocationOnScreen(anLoc);

			r.x = anLoc[0]; 
			r.y = anLoc[1]; 
			r.w = pSurfaceView.getWidth(); 
			r.h = pSurfaceView.getHeight();

			if( eglContext == null ) {
				r.bHasGL = false;
			} else {
				r.bHasGL = true;
			}
		}
		return r;
	}

	public boolean onDown(MotionEvent e) {

		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
		return false;
	}

	public void onLongPress( MotionEvent e ) {
	}

	/**
	 * GestureDetector reports distance as previous minus current position, so a 10 pixel drag to
	 * the right gives distanceX -10. Native code gets that delta first, then the move event.
	 */
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
		if ( !wantsMultitouch ) {
			OnTouchScroll(distanceX, distanceY);
			// The scroll is reported as a move at the second event's position to the native input
			// handler.
			inputEvent(MotionEvent.ACTION_MOVE, e2.getX(), e2.getY(), e2);
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Returns right after show(), before the user answers. With the title "Fatal Error", pressing
	 * OK throws an Error out of the click callback, which nothing here catches.
	 */
	public boolean ShowMessageBox(String sMsg, String sTitle)
	{
		DialogInterface.OnClickListener OkListener;
		if("Fatal Error".equals(sTitle))
		{
			OkListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					throw new Error("Finish_Please!");
				}
			};
		} else
		{
			OkListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			};
		}
		new AlertDialog.Builder(this)
				.setTitle(sTitle)
					.setMessage(sMsg)
						.setPositiveButton("OK", OkListener)
				.show();
		return true;
	}

    /**
     * Filled by GetWindowData; all fields default to 0 or false.
     */
    public class WindowData
    {
		int x, y, w, h;
		boolean bHasGL;
	}

	/**
	 * Brings up the home screen first, then finishes this activity.
	 */
	public void Abort() {
		Intent HomeIntent = new Intent();
		HomeIntent.setAction(Intent.ACTION_MAIN);
		HomeIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(HomeIntent);   

		finish();
	}

	/**
	 * Takes the same path as a hardware back press.
	 */
	public void EmulateBackButton() {
		onBackPressed();
	}

	/**
	 * Mounted storage always passes; read-only storage passes only when bWrite is false; every
	 * other state fails.
	 */
	public boolean CheckExternalStorage( boolean bWrite )
	{
		String state = Environment.getExternalStorageState();

		if( Environment.MEDIA_MOUNTED.equals(state) )
		{
			return true;
		}
		else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
		{
			if( !bWrite )
				return true;
		}

		return false;
	}

	public String GetExternalStoragePath()
	{
		File fRoot = Environment.getExternalStorageDirectory();
		if( fRoot == null )
			return null;
		return fRoot.getAbsolutePath();
	}

	/**
	 * Relative to the external storage root, so any app using the same directory name reads and
	 * writes the same files.
	 */
	public static final String SHARED_DIR = "Android/data/com.melririx.shared/";

	/**
	 * Returns true only if the write, the force and the close all succeed. A missing or
	 * non-writable storage, or a directory that cannot be created, returns false before any file
	 * is opened.
	 */
	public boolean WriteSharedFile(String sFilename, byte[] pData)
	{
		boolean bReturn = false;

		if( !CheckExternalStorage( true ) )
			return false;

		File fRoot = Environment.getExternalStorageDirectory();
		if( fRoot == null )
			return false;

		File fPath = new File( fRoot, SHARED_DIR );
		if( !fPath.isDirectory() && !fPath.mkdirs() )
			return false;

		File fPath2 = new File( fPath, sFilename );

		FileOutputStream os = null;
		FileLock lock = null;
		try
		{
			// Opened for append so nothing is cut before the lock is held, then emptied under it
			os = new FileOutputStream( fPath2, true );
			// Lock it for writes (while holding stream open, cuz needs channel)
			lock = os.getChannel().lock();
			os.getChannel().truncate( 0 );
			// Write and commit it
			os.write( pData );
			// Flushes the content to the device before the lock is released; metadata is not
			// forced.
			os.getChannel().force( false );

			bReturn = true;
		}
		catch( IOException e )
		{
			bReturn = false;
		}
		finally
		{
			// Clean up
			if( lock != null && lock.isValid() )
			{
				try { lock.release(); } catch( IOException e ) {}
			}
			if( os != null )
			{
				try { os.close(); } catch( IOException e ) { bReturn = false; }
			}
		}

		return bReturn;
	}

	/**
	 * Returns null for unusable storage, a missing directory or file, a read error or a failed
	 * close. An empty file gives an empty array, not null.
	 */
	public byte[] ReadSharedFile(String sFilename)
	{
		byte[] pReturnData = null;

		if( !CheckExternalStorage( false ) )
			return null;

		File fRoot = Environment.getExternalStorageDirectory();
		if( fRoot == null )
			return null;

		File fPath = new File( fRoot, SHARED_DIR );
		if( !fPath.isDirectory() )
			return null;

		File fPath2 = new File( fPath, sFilename );

		FileInputStream is = null;
		FileLock lock = null;
		try
		{
			byte[] pBuf = new byte[ 4096 ];
			ByteArrayOutputStream os = new ByteArrayOutputStream( pBuf.length );

			is = new FileInputStream( fPath2 );

			// Try again and again (abort after a while)
			int nAbort = 100;
			while( true )
			{
				// Shared lock over the whole file, so several readers can hold it at once while a
				// writer holding the exclusive lock blocks them.
				lock = is.getChannel().tryLock( 0, Long.MAX_VALUE, true );
				if( lock != null )
					break;

				// nAbort 100 allows 100 attempts with 99 one-millisecond sleeps between them.
				// Returning here still runs the finally block, which closes the stream.
				if( --nAbort == 0 )
					return null;

				try { Thread.sleep( 1 ); } catch( InterruptedException ies ) {}
			}

			// Grab all the data
			while( true )
			{
				int nRead = is.read( pBuf );
				if( nRead > 0 )
					os.write( pBuf, 0, nRead );
				else
					break;
			}

			// Done
			pReturnData = os.toByteArray();
		}
		catch( IOException e )
		{
			pReturnData = null;
		}
		finally
		{
			// Clean up
			if( lock != null && lock.isValid() )
			{
				try { lock.release(); } catch( IOException e ) {}
			}
			if( is != null )
			{
				try { is.close(); } catch( IOException e ) { pReturnData = null; }
			}
		}

		return pReturnData;
	}

	/**
	 * Only records the request; UpdateFullScreen applies it on the next OnPostRender.
	 */
	public void SetFullScreen( boolean bFullScreen )
	{
		if( bFullScreen != m_bNextFullScreen )
		{
			m_bNextFullScreen = bFullScreen;
		}
	}

	/**
	 * Changes the window only when the request differs from the applied state, so repeated calls
	 * each frame are cheap.
	 */
	private void UpdateFullScreen()
	{
		if( m_bNextFullScreen != m_bFullScreen )
		{
			m_bFullScreen = m_bNextFullScreen;
			if( m_bFullScreen )
			{
				// The opposing flag is cleared in each branch so the two window flags never
				// conflict.
				getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
			}
			else
			{
				getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
				getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
			}

			SurfaceView pSurfaceView = m_SurfaceViewRef.get();
			if(pSurfaceView != null) {
				// Relayout lets the surface pick up the new available size.
				pSurfaceView.requestLayout();
			}
		}
	}

	@Override
	public void OnPostRender()
	{
		UpdateFullScreen();
	}

	/**
	 * Returns the new handle, or 0 when the layout is gone.
	 */
	public int CreateExternalAd(int nVisibility, int x, int y, int w, int h, String sKey)
	{
		int nReturn;

		// When a view already exists, sKey is ignored and the view is repositioned under the next
		// ID, which makes older handles invalid. Sentinel arguments in this path leave fields
		// unchanged instead of applying defaults. For example, the first call returns 1 and a
		// second returns 2, after which handle 1 is rejected.
		if(m_pAdView != null) {
			m_nAdViewID++;
			PositionExternalAd(m_nAdViewID, nVisibility, x, y, w, h);
			nReturn = m_nAdViewID;
		} else {
			// visibility: 0 = hidden, 1 = shown
			if(nVisibility == EXTERNALAD_DEFAULT)
				nVisibility = 1;
			if(x == EXTERNALAD_DEFAULT)
				x = 0;
			if(y == EXTERNALAD_DEFAULT)
				y = 0;
			if(w == EXTERNALAD_DEFAULT)
				w = 320;
			if(h == EXTERNALAD_DEFAULT)
				h = 52;

					
			m_pAdView = new AdWhirlLayout(this, sKey);
			if(nVisibility == 0) {
				m_pAdView.setVisibility(View.GONE);
			}
			AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
			// A return of 0 means no ad was placed; m_pAdView is cleared, so the next call creates
			// it again.
			if(pAbsLayoutView == null) {
				m_pAdView = null;
				nReturn = 0;
			} else {
				AbsoluteLayout.LayoutParams adWhirlLayoutParams = new AbsoluteLayout.LayoutParams(w,h,x,y);
				pAbsLayoutView.addView(m_pAdView, adWhirlLayoutParams);
				pAbsLayoutView.invalidate();
				m_nAdViewID++;	
				nReturn = m_nAdViewID;
			}
		}
		return nReturn;
	}

	/**
	 * Acts only for the current handle. The counter is not reset, so the next create returns a
	 * higher ID. Without a layout, the view is kept.
	 */
	public void FreeExternalAd(int nID)
	{
		if(nID == m_nAdViewID && m_pAdView != null) {
			AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
			if(pAbsLayoutView != null) {
				pAbsLayoutView.removeView(m_pAdView);
				m_pAdView = null;
			}
		}
	}

	public void PositionExternalAd(int nID, int nVisibility, int x, int y, int w, int h)
	{
		if(nID == m_nAdViewID && m_pAdView != null) {
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)m_pAdView.getLayoutParams();

			if(x != EXTERNALAD_DEFAULT)
				p.x = x;
			if(y != EXTERNALAD_DEFAULT)
				p.y = y;
			if(w != EXTERNALAD_DEFAULT)
				p.width = w;
			if(h != EXTERNALAD_DEFAULT)
				p.height = h;
			m_pAdView.setLayoutParams(p);

			// A visibility other than 0 or 1, such as the sentinel, leaves visibility as it was.
			if(nVisibility == 0) {
				m_pAdView.setVisibility(View.GONE);
			} else if(nVisibility == 1) {
				m_pAdView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Targeting values are set through static calls on the library classes, not on m_pAdView. A
	 * type error on any key logs and skips every later key.
	 */
	public void SetExternalAdData(int nID, String sJsonParameters) {
		if(nID == m_nAdViewID && m_pAdView != null) {
			try {
				JSONObject j = new JSONObject(sJsonParameters);

				if(j.has("Age")) {
					AdWhirlTargeting.setAge(j.getInt("Age"));
				}

				// All three birth fields are required; if any is missing, only the date is
				// skipped. GregorianCalendar months start at 0, so BirthMonth 0 means January.
				try {
					int nYear = j.getInt("BirthYear");
					int nMonth = j.getInt("BirthMonth");
					int nDay = j.getInt("BirthDay");
					GregorianCalendar birthDate = new GregorianCalendar(nYear, nMonth, nDay);
					AdWhirlTargeting.setBirthDate(birthDate);
				} catch(JSONException e) { }

				if(j.has("Gender")) {
					// Any value other than "F" or "Female", in any case, counts as male.
					AdWhirlTargeting.Gender gender = AdWhirlTargeting.Gender.MALE;
					String sGender = j.getString("Gender");
					if(sGender.equalsIgnoreCase("F") || sGender.equalsIgnoreCase("Female")) {
						gender = AdWhirlTargeting.Gender.FEMALE;
					}
					AdWhirlTargeting.setGender(gender);
				}

				if(j.has("PostalCode")) {
					AdWhirlTargeting.setPostalCode(j.getString("PostalCode"));
				}

				if(j.has("KeyWords")) {
					AdWhirlTargeting.setKeywords(j.getString("KeyWords"));
				}

				if(j.has("TestMode")) {
					AdWhirlTargeting.setTestMode(j.getBoolean("TestMode"));
				}

				if(j.has("GoogleAdSenseAppName")) {
					AdWhirlAdapter.setGoogleAdSenseAppName(j.getString("GoogleAdSenseAppName"));
				}

				if(j.has("GoogleAdSenseCompanyName")) {
					AdWhirlAdapter.setGoogleAdSenseCompanyName(j.getString("GoogleAdSenseCompanyName"));
				}

				if(j.has("GoogleAdSenseChannel")) {
					AdWhirlAdapter.setGoogleAdSenseChannel(j.getString("GoogleAdSenseChannel"));
				}

				if(j.has("GoogleAdSenseExpandDirection")) {
					AdWhirlAdapter.setGoogleAdSenseExpandDirection(j.getString("GoogleAdSenseExpandDirection"));
				}
			} catch(JSONException e) {
				Log_e(e, "Exception parsing JSONObject");
			}
		}
	}

	public void DeleteSplash() {
		Log_d("DeleteSplash");

		// Set before the lookup, so even with no layout now, the next onResume tries again.
		s_bSplashDeleted = true;

		// remove splash screen, if it exists
		AbsoluteLayout pAbsLayoutView = m_AbsLayoutViewRef.get();
		if(pAbsLayoutView != null) {
			View pSplashView = pAbsLayoutView.findViewWithTag("SplashView");
			if(pSplashView != null) {
				pAbsLayoutView.removeView(pSplashView);
				Log_d("DeleteSplash - SplashView removed");
			}
		}
	}

	/**
	 * Needs m_pChecker, which onCreate builds only when m_bCheckAndroidLicense is true.
	 */
	private void CheckLicense() {
		m_pChecker.checkAccess(m_pLicenseCheckerCallback);
	}

	private void OnCheckLicenseDenied() {
		// The dialog cannot be cancelled, and both buttons finish the activity. "Buy" first opens
		// this package's store page.
		new AlertDialog.Builder(this)
			.setTitle("Application not licensed")
			.setMessage("This application is not licensed. Please purchase it from Android Market.")
			.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent marketIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id=" + getPackageName()));
					startActivity(marketIntent);
					finish();
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setCancelable(false)
			.show();
	}
}
