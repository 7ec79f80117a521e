/*
 * Connects an Android GLSurfaceView to a native game engine. Lifecycle callbacks, touch and
 * keyboard input, texture and sound loading, and the per-frame tick are all forwarded to static
 * native methods. After each frame's native logic and draw, one code is taken from a native
 * callback queue and handled in Java: music, screenshots, in-app billing, store and email intents,
 * and soft-keyboard messages posted to the handler. Billing uses an IabHelper chain in a fixed
 * order: setup registers the product list, a price query sends prices to native code and then
 * starts an owned-items query, and purchases and restores report back through the listener fields.
 * State shared between the lifecycle calls and the frame loop includes mHelper, mIapProductList,
 * the in-progress flags and the MediaPlayer with its fade state; onResume must run before
 * onSurfaceChanged because it resolves the documents directory and records whether an import file
 * is waiting.
 */
package com.dralaria.android.spaceagency;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dralaria.android.spaceagency.util.IabHelper;
import com.dralaria.android.spaceagency.util.IabResult;
import com.dralaria.android.spaceagency.util.Inventory;
import com.dralaria.android.spaceagency.util.Purchase;
import com.dralaria.android.spaceagency.util.SkuDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls onSurfaceCreated, onSurfaceChanged and onDrawFrame on its own GL thread.
 * Work that needs the UI thread, such as the splash dialog and some billing queries, is posted
 * with runOnUiThread.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    // ================================================================
    //
    // PRIVATE DEFINES AND CONSTANTS
    //
    // ================================================================

    static final int DEVICE_TYPE_SMALL = 0;
    /**
     * Device type codes are picked in initApp from the screen layout size and passed to
     * AppAndroidInit. An extra-large layout maps to LARGE, a large one to MEDIUM, and every other
     * layout to SMALL.
     */
    static final int DEVICE_TYPE_MEDIUM = 1;
    static final int DEVICE_TYPE_LARGE = 2;

    /**
     * Density codes are chosen in initApp from DisplayMetrics.densityDpi and reach the native side
     * only as plain ints, so changing these values changes what native init receives.
     */
    static final int DEVICE_DENSITY_LOW = 0;
    static final int DEVICE_DENSITY_MEDIUM = 1;
    static final int DEVICE_DENSITY_HIGH = 2;
    static final int DEVICE_DENSITY_XHIGH = 3;
    static final int DEVICE_DENSITY_XXHIGH = 4;

    /**
     * Speed codes are also set in initApp. SLOW goes only with the LOW density code, which a
     * densityDpi of 160 or less produces; every other density gets MEDIUM.
     */
    static final int DEVICE_SPEED_SLOW = 0;
    static final int DEVICE_SPEED_MEDIUM = 1;

    /**
     * Texture slot IDs sent to AppAndroidLoadTexture along with the raw resource bytes. initApp
     * loads MENU, COMMON, MODULE and INTERIORS in that order, all before AppAndroidInit.
     */
    static final int TEXTURE_RESOURCE_ID_MENU = 0;
    static final int TEXTURE_RESOURCE_ID_MODULE = 1;
    static final int TEXTURE_RESOURCE_ID_INTERIORS = 2;
    static final int TEXTURE_RESOURCE_ID_COMMON = 3;

    /**
     * Each sound ID is the slot key handed to AppAndroidLoadSound together with one raw clip. The
     * values 18 and 34 are not assigned, and initApp loads each constant listed here exactly once.
     */
    static final int SOUND_BUILD_MODULE_ATTACH_S = 0;
    static final int SOUND_BUILD_MODULE_ATTACH_M = 1;
    static final int SOUND_BUILD_MODULE_ATTACH_L = 2;
    static final int SOUND_BUILD_MODULE_SEPERATE = 3;
    static final int SOUND_BUILD_MODULE_REJECTED = 4;
    static final int SOUND_COUNTDOWN_20 = 5;
    static final int SOUND_COUNTDOWN_12 = 6;
    static final int SOUND_COUNTDOWN_11 = 7;
    static final int SOUND_COUNTDOWN_10 = 8;
    static final int SOUND_COUNTDOWN_9 = 9;
    static final int SOUND_COUNTDOWN_8 = 10;
    static final int SOUND_COUNTDOWN_7 = 11;
    static final int SOUND_COUNTDOWN_6 = 12;
    static final int SOUND_COUNTDOWN_5 = 13;
    static final int SOUND_COUNTDOWN_4 = 14;
    static final int SOUND_COUNTDOWN_3 = 15;
    static final int SOUND_COUNTDOWN_2 = 16;
    static final int SOUND_COUNTDOWN_1 = 17;
    static final int SOUND_LIFT_OFF = 19;
    static final int SOUND_LIFT_OFF_BOOSTER = 20;
    static final int SOUND_TOWER_CLEAR = 21;
    static final int SOUND_ENGINE_START = 22;
    static final int SOUND_STAGE_SEP = 23;
    static final int SOUND_SKIRT_SEP = 24;
    static final int SOUND_FAIRING_SEP = 25;
    static final int SOUND_BOOSTER_SEP = 26;
    static final int SOUND_APROACHING_ENGINE_CUTOFF = 27;
    static final int SOUND_ENGINE_CUTOFF = 28;
    static final int SOUND_THRUSTERS_LOW = 29;
    static final int SOUND_SYSTEMS_NOMINAL = 30;
    static final int SOUND_CREW_MODULE_SEP = 31;
    static final int SOUND_PAYLOAD_RELEASED = 32;
    static final int SOUND_VEHICLE_FALLING = 33;
    static final int SOUND_DOCKING = 35;
    static final int SOUND_DOCKING_SHORT = 36;
    static final int SOUND_DOCKING_SUCCESSFUL = 37;
    static final int SOUND_60_SECONDS = 38;
    static final int SOUND_10_SECONDS = 39;
    static final int SOUND_OUT_OF_TIME = 40;
    static final int SOUND_MISSON_COMPLETE = 41;
    static final int SOUND_MOTOR_S = 42;
    static final int SOUND_MOTOR_M = 43;
    static final int SOUND_MOTOR_L = 44;
    static final int SOUND_MOTOR_START = 45;
    static final int SOUND_EXPLOSION_1 = 46;
    static final int SOUND_EXPLOSION_2 = 47;
    static final int SOUND_EXPLOSION_3 = 48;
    static final int SOUND_EXPLOSION_4 = 49;
    static final int SOUND_SPARK_INGITOR = 50;
    static final int SOUND_THRUSTER = 51;
    static final int SOUND_UNDOCK = 52;
    static final int SOUND_COLLISION = 53;
    static final int SOUND_PARACHUTE_COWL = 54;
    static final int SOUND_PARACHUTE_ENABLED = 55;
    static final int SOUND_PARACHUTE_DEPLOYED = 56;
    static final int SOUND_PARACHUTE_FLAP = 57;
    static final int SOUND_PARACHUTE_OPEN = 58;
    static final int SOUND_OCEAN = 59;
    static final int SOUND_SPLASH = 60;
    static final int SOUND_STATION_OUT_OF_POSITION = 61;
    static final int SOUND_NAVICOMP_OFFLINE = 62;
    static final int SOUND_NAVICOMP_ONLINE = 63;
    static final int SOUND_NAVICOMP_POWER_ON = 64;
    static final int SOUND_NAVICOMP_POWER_OFF = 65;
    static final int SOUND_NAVICOMP_KEY_BEEP = 66;
    static final int SOUND_BUTTON_CLICK = 67;
    static final int SOUND_QUINDAR_1 = 68;
    static final int SOUND_QUINDAR_2 = 69;
    static final int SOUND_SEPERATE = 70;
    static final int SOUND_ROLL_PROGRAM = 71;
    static final int SOUND_HELP = 72;
    static final int SOUND_WAYPOINT = 73;
    static final int SOUND_CAMERA = 74;
    static final int SOUND_LIGHT_SPEED = 75;
    static final int SOUND_MISSION_FAILED = 76;
    static final int SOUND_DOUBLE_TAP = 77;
    static final int SOUND_CARGO_CLICK_1 = 78;
    static final int SOUND_CARGO_CLICK_2 = 79;
    static final int SOUND_BATTERIES_LOW = 80;
    static final int SOUND_NEON_LIGHT_1 = 81;
    static final int SOUND_NEON_LIGHT_2 = 82;
    static final int SOUND_FUEL_PUMP = 83;
    static final int SOUND_DOCK_SWITCH_CLICK = 84;
    static final int SOUND_DOOR = 85;
    static final int SOUND_AIR_PRESSURE_RELEASE = 86;
    static final int SOUND_AIR_PRESSURE_SHORT_HISS = 87;
    static final int SOUND_NO_POWER_VOCAL = 88;

    /**
     * Codes returned by AppAndroidCallBackQueueGet in onDrawFrame. NO_ITEMS means nothing is
     * pending; the switch sends it to the empty default branch together with any code that has no
     * case.
     */
    static final int APP_CALL_BACK_QUEUE_NO_ITEMS = -1;
    static final int APP_CALL_BACK_QUEUE_MUSIC_STOP = 0;
    static final int APP_CALL_BACK_QUEUE_MUSIC_STOP_FADE = 1;
    static final int APP_CALL_BACK_QUEUE_MUSIC_STOP_FADE_SLOW = 2;
    static final int APP_CALL_BACK_QUEUE_MUSIC_START_MENU = 3;
    static final int APP_CALL_BACK_QUEUE_MUSIC_START_LAUNCH = 4;
    static final int APP_CALL_BACK_QUEUE_MUSIC_START_SPACE = 5;
    static final int APP_CALL_BACK_QUEUE_MUSIC_RESUME_MENU = 6;
    static final int APP_CALL_BACK_QUEUE_MUSIC_RESUME_LAUNCH = 7;
    static final int APP_CALL_BACK_QUEUE_MUSIC_RESUME_SPACE = 8;
    static final int APP_CALL_BACK_QUEUE_SCREEN_CAPTURE = 9;
    static final int APP_CALL_BACK_QUEUE_RATING = 10;
    static final int APP_CALL_BACK_QUEUE_FEEDBACK_EMAIL = 11;
    static final int APP_CALL_BACK_QUEUE_IAP_BUY = 12;
    static final int APP_CALL_BACK_QUEUE_IAP_RESTORE = 13;
    static final int APP_CALL_BACK_QUEUE_EMAIL_BAD_FILE = 14;
    static final int APP_CALL_BACK_QUEUE_ROCKET_CRANE = 15;
    static final int APP_CALL_BACK_QUEUE_SOCIAL_TWITTER = 16;
    static final int APP_CALL_BACK_QUEUE_SOCIAL_FACEBOOK = 17;
    static final int APP_CALL_BACK_QUEUE_SOCIAL_EMAIL = 18;
    static final int APP_CALL_BACK_QUEUE_KEYBOARD_ENABLE = 19;
    static final int APP_CALL_BACK_QUEUE_KEYBOARD_DISABLE = 20;
    static final int APP_CALL_BACK_QUEUE_SHARE_SANDBOX = 21;

    /**
     * The volume that every track starts or restarts at. Both fade modes count down from this
     * value.
     */
    static final float MUSIC_DEFAULT_MAX_VOLUME = 0.7f;

    /**
     * MusicProcess acts only in the two fade states; PLAYING and STOPPED pass through each frame
     * unchanged.
     */
    static final int MUSIC_STATE_STOPPED = 0;
    static final int MUSIC_STATE_PLAYING = 1;
    static final int MUSIC_STATE_FADE_OUT = 3;
    static final int MUSIC_STATE_FADE_OUT_SLOW = 4;

    /**
     * Track IDs for MusicPlay. musicCurrentTrack starts at NONE, so no request can match it before
     * the first player is created.
     */
    static final int MUSIC_TRACK_NONE = 0;
    static final int MUSIC_TRACK_MENU = 1;
    static final int MUSIC_TRACK_LAUNCH = 2;
    static final int MUSIC_TRACK_SPACE = 3;

    /**
     * Stop modes for MusicStop. IMMEDIATE releases the player at once, while the two fade modes
     * only switch the state and let MusicProcess ramp the volume down.
     */
    static final int MUSIC_STOP_IMMEDIATE = 0;
    static final int MUSIC_STOP_FADE = 1;
    static final int MUSIC_STOP_FADE_SLOW = 2;

	/**
	 * Sentinel passed in place of a second touch point's coordinates when only one finger is
	 * involved, in the start, move and end calls alike.
	 */
	static final int ANDROID_APP_TOUCH_NO_VALUE = -3838;

    /**
     * Product type codes sent with each product to AppAndroidIapProductAdd. UNLOCK is also
     * reported to AppIapProductPurchase when a purchase flow succeeds.
     */
    static final int IAP_PRODUCT_TYPE_UNLOCK = 1;
    static final int IAP_PRODUCT_TYPE_DEMO = 2;
    static final int IAP_PRODUCT_TYPE_SKIP = 3;
    static final int IAP_PRODUCT_TYPE_GOLD = 4;

    /**
     * Values placed in Message.arg1 for mHandler to switch the soft keyboard on or off.
     */
    static final int GLRENDERER_KEYBOARD_ON = 1001;
    static final int GLRENDERER_KEYBOARD_OFF = 1002;

    /**
     * SPLASH_SCREEN_TIMEOUT is the minimum time in milliseconds the splash dialog stays up,
     * counted from mSplashScreenLoadTime. FPS_INTERVAL is the 16 ms tick length onDrawFrame uses
     * to count dropped frames, which gives about 60 ticks a second.
     */
    static final long SPLASH_SCREEN_TIMEOUT = 2500;
    static final long FPS_INTERVAL = 16;

    // ================================================================
    //
    // PRIVATE VARIABLES
    //
    // ================================================================

    private File mDocumentsDir;
	/**
	 * A fixed file in the app's files directory. onResume sets mStartedWithFile from whether it
	 * exists, and the start path in onSurfaceChanged hands it to native code once and then deletes
	 * it.
	 */
	private File mSandboxImportFile;
	private boolean mStartedWithFile = false;
	
	/**
	 * Read once in the constructor from the native debug mode, so DebugLog's behaviour stays fixed
	 * for the life of this renderer.
	 */
	Boolean mDebugEnabled = false;
	
	/**
	 * mSurfaceCreated is true from onSurfaceCreated until the next onSurfaceChanged. Together with
	 * the stored width and height, it tells a fresh surface apart from a repeated change call for
	 * the same size.
	 */
	private boolean mSurfaceCreated;
	private int mWidth;
	private int mHeight;
	
	/**
	 * The splash dialog is created and dismissed inside runnables on the UI thread.
	 * mSplashScreenLoadTime and mSplashScreenOnScreenTime measure how long it has been shown.
	 */
	Dialog mSplashScreen;
	long mSplashScreenLoadTime;
	long mSplashScreenOnScreenTime;
	
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * mHelper is null until iapStart and set back to null by iapStop. iapStart uses that null
	 * check to decide between full setup and a fresh inventory query.
	 */
	IabHelper mHelper = null;
	/**
	 * Rebuilt in each successful setup, in the same order as the products registered with native
	 * code. The three inventory listeners iterate over it.
	 */
	List<String> mIapProductList = null;
	
	/**
	 * Set when the buy callback launches a purchase flow, and cleared only at the end of iapStart.
	 * While it is set, iapStop leaves the helper alive and iapStart skips its re-query.
	 */
	Boolean mIapPurchaseInProgress = false;
	/**
	 * Set just before the price query starts, and cleared only when the owned-items query finishes
	 * successfully. While it is set, iapStart will not start another price query.
	 */
	boolean mIapQueryInventoryInProgress = false;
	/**
	 * Set only after a successful setup. The re-query path of iapStart runs only once this is
	 * true.
	 */
	boolean mIapSetupFinished = false;
	
	/**
	 * First stage of the inventory chain, started with product details requested for the whole
	 * product list.
	 */
	IabHelper.QueryInventoryFinishedListener iapQureyListenerRetrievePrices =
    	                                     new IabHelper.
      	                                     QueryInventoryFinishedListener() {
        // On success, for each registered product that has details, turns the localized price text
        // into digits and dots, parses it and sends it to native code. It then enables billing on
        // the native side and chains the owned-items query. On failure nothing is sent and the
        // chain stops here.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
    	{
        	DebugLog("iapQureyListenerRetrievePrices");

            if (result.isFailure()) 
            {
            	DebugLog("  Failed to query inventory (1): " + result);
            }
            else
            {
            	// The list is null before setup and after iapStop. In that case no price is sent,
            	// native billing is not enabled and no owned-items query is chained.
            	if (mIapProductList == null)
            	{
            		DebugLog("IAP Product list is empty");
            	}
            	else
            	{
            		// Products that the store did not return details for are skipped and get no
            		// price.
            		for(String productID: mIapProductList)
            		{
            			SkuDetails productDetails = inventory.getSkuDetails(productID);
            			if(productDetails != null)
            			{
            				String mPrice = productDetails.getPrice();
            	
            				if(mPrice != null && mPrice.length()>0)
            				{
            					// The comma becomes a dot first so that a decimal comma survives
            					// the cleanup below. For example, "1,99 €" becomes "1.99 €" here
            					// and "1.99€" after spaces are removed.
            					mPrice = mPrice.replace(",", ".");
            					mPrice = mPrice.replace(" ", "");
            				
            					Boolean stringClean;
            					// Each pass finds the first character that is neither a digit nor
            					// a dot and removes every copy of it, then starts over until a
            					// full pass removes nothing. For example, "1.99€" loses "€" in the
            					// first pass and the second pass finds nothing, leaving "1.99".
            					do
            					{
            						stringClean = false;
            				
            						final int sz = mPrice.length();
            						// The scan stops at the first removal because the string has
            						// just shrunk, which makes sz stale for the rest of that pass.
            						for (int i = 0; i < sz && !stringClean; i++) 
            						{
            							final char c = mPrice.charAt(i);
            							if (!Character.isDigit(c) && c != '.')
            							{
            								mPrice = mPrice.replace("" + c, "");
            								stringClean = true;
            							}
            						}
            					}
            					while (stringClean);
            		
            					DebugLog(productID + " " + mPrice);
            			
            					float price = 0.0f;
            									
            					try
            					{
            						// Any text that still does not parse as a float, for instance
            						// one with two dots, ends up as 0.0, and that value is still
            						// sent to native code.
            						price = Float.parseFloat(mPrice);
            					}
            					catch(NumberFormatException nfe) 
            					{ 
            						price = 0.0f;
            					}
            			
            					AppAndroidIapSetPrice( productID , price);
                 			}
            			}
            		}
            	
            		// Billing is enabled on the native side only after every available price has
            		// been sent, and before ownership is known.
            		AppAndroidIapEnableIap();
            		
            		// Reuses the same helper for the second stage; its results go to
            		// iapQureyListenerRetrieveOwned, which ends the chain.
            		mHelper.queryInventoryAsync(iapQureyListenerRetrieveOwned); 
            	}
            }
        }
    };
    
	IabHelper.QueryInventoryFinishedListener iapQureyListenerRetrieveOwned = 
		                                     new IabHelper.
                                             QueryInventoryFinishedListener() {
        // On success, reports each product in the list that has a purchase record to native code
        // as purchased, then clears the query flag so a later iapStart can query again. On failure
        // it only logs, and the flag stays set.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	DebugLog("iapQureyListenerRetrieveOwned");

            if (result.isFailure()) 
            {
            	DebugLog("  Failed to query inventory: " + result);
            }
            else
            {
            	DebugLog("  Query inventory was successful.");
            	            	
        		for(String productID : mIapProductList)
        		{
        			Purchase product = inventory.getPurchase(productID);
        				
        			if (product != null)
        			{
            			DebugLog("  Found owned product: " + productID );
            			// Owned items are reported with type 0 rather than one of the
            			// IAP_PRODUCT_TYPE codes, unlike the purchase-finished listener.
            			AppIapProductPurchase( productID , 0);
        			}
        		} 
        		
        		mIapQueryInventoryInProgress = false;
        		
        		DebugLog("  iapQureyListenerRetrieveOwned finished.");
            }
        }
    };

	/**
	 * Runs after the IAP_RESTORE callback. It collects every owned product from the list and
	 * consumes them all in a single batch. On a failed query nothing is consumed.
	 */
	IabHelper.QueryInventoryFinishedListener iapQureyListenerResetAllPurchases = 
	                                         new IabHelper.
  	                                         QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	    {
	    	List<Purchase> iapOwnedProductsList = new ArrayList<Purchase>();

	    	DebugLog("iapQureyListenerResetAllPurchases");

	        if (result.isFailure()) 
	        {
	        	DebugLog("  Failed to query inventory: " + result);
	        }
	        else
	        {
	        	DebugLog("  Query inventory was successful.");
	        	            	
            	for(String productID : mIapProductList)
	        	{
	        		Purchase product = inventory.getPurchase(productID);
	        				
	        		if (product != null)
	        		{
	        			DebugLog("  Consuming owned product: " + productID );
	        			iapOwnedProductsList.add(product);
	        		}
	        	} 
            	
            	// Called even when nothing is owned, in which case the list is empty. The batch
            	// result goes to mConsumeMultiFinishedListener, which only logs.
            	mHelper.consumeAsync(iapOwnedProductsList, mConsumeMultiFinishedListener);
            	
	    		DebugLog("  iapQureyListenerResetAllPurchases finished.");
	        }
	    }
	};

	/**
	 * Result of a purchase flow started by the IAP_BUY callback and delivered through
	 * handleActivityResult.
	 */
	IabHelper.OnIabPurchaseFinishedListener iapQureyListenerPurchaseFinished =
	                                        new IabHelper.
  	                                        OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	DebugLog("iapQureyListenerPurchaseFinished");

            if (result.isFailure()) 
            {
            	DebugLog("  Error purchasing: " + result);
            	// A failed purchase returns here without telling native code, so the native side
            	// sees no change.
            	return;
            }      
            
            DebugLog("  productID:" + purchase.getSku());
            
            // The purchased SKU is reported with the UNLOCK type code, whichever product was
            // bought.
            AppIapProductPurchase( purchase.getSku(), GLRenderer.IAP_PRODUCT_TYPE_UNLOCK );  
                
            DebugLog("  Purchase successful.");
        }
    };

    // ================================================================

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
	                                    new IabHelper.
	                                    OnConsumeFinishedListener() {
		
	    // Only logs the outcome of a single consume; native state is not touched.
	    public void onConsumeFinished(Purchase purchase, IabResult result) 
	    {
	    	DebugLog("mConsumeFinishedListener");
	        if (result.isSuccess()) {
	            DebugLog("Consumption successful. Provisioning.");
	        }
	            else {
	            DebugLog("Error while consuming: " + result);
	        }
	    }
	};

	// ================================================================
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = 
						                     new IabHelper.
						                     OnConsumeMultiFinishedListener() {
		
	    // Only logs; the per-purchase results are not inspected.
	    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
	    	DebugLog("mConsumeFinishedListener");
	    }
	};

	// ================================================================

	long lastFrameTime = 0;
    /**
     * Frame timing state for onDrawFrame. A lastFrameTime of 0 means there is no previous frame to
     * measure from.
     */
    long timeSinceLastFrame;
    long missed;

	boolean screenshot = false;

	// ================================================================

    MediaPlayer mPlayer = null;
    /**
     * This class owns mPlayer. It is released and nulled whenever music returns to STOPPED, either
     * through an immediate stop or when a fade reaches zero.
     */
    int musicState = MUSIC_STATE_STOPPED;
    int musicCurrentTrack = MUSIC_TRACK_NONE;
    float musicVolume = MUSIC_DEFAULT_MAX_VOLUME;

	// ================================================================
	//
	// CONSTRUCTOR
	//
	// ================================================================

	public GLRenderer(Context context, Handler handler) {	

		// Any value other than 1 from native code leaves debug logging off.
		if (GLRenderer.AppAndroidDebugMode() == 1)
		{
			mDebugEnabled = true;
		}
		else
		{
			mDebugEnabled = false;
		}
		
	    mContext = context;
	    mHandler = handler;
	    
	    mSurfaceCreated = false;
	    
		// -1 can never equal a real surface size, so the same-size shortcut in onSurfaceChanged
		// cannot be taken before a real size has been stored.
		mWidth = -1;
		mHeight = -1;
	}

	// ================================================================
	//
	// DEBUG LOG
	//
	// ================================================================

	void DebugLog(String message)
	{
		if (mDebugEnabled)
		{
			// Verbose log entries go out under a single fixed tag, and only when the debug flag is
			// set.
			Log.v("NoolApp", message);
		}
	}	
	
	// ================================================================
	//
	// ON RESUME
	//
	// ================================================================
	
	public void onResume() {
		DebugLog("onResume\n");  
		
		// The time spent paused is not a dropped frame: the next frame starts afresh.
		lastFrameTime = 0;
		
		// initApp and the email helpers build paths from this directory, so onResume has to run
		// before the surface is first set up.
		mDocumentsDir = mContext.getFilesDir();
		
		mSandboxImportFile = new File(mDocumentsDir, "sandbox_download.sasbx");
		
		// Only the file's existence is recorded here; it is read and deleted later, on the start
		// path in onSurfaceChanged.
		if (mSandboxImportFile.exists())
		{
			mStartedWithFile = true;
			DebugLog("  Sandbox import file: " + mSandboxImportFile.getAbsolutePath() + "'");
		}
		else
		{
			mStartedWithFile = false;
			DebugLog("  No Sandbox import file found.");
		}
	}
	
	// ================================================================
	//
	// ON SURFACE CREATED
	//
	// ================================================================

	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		DebugLog("onSurfaceCreated\n");

		// Forces the next onSurfaceChanged to take the full path, which shows the splash screen
		// and runs initApp.
		mSurfaceCreated = true;
		
		// Clearing the size means even a same-size change after a new surface counts as a change.
		mWidth = -1;
		mHeight = -1;
		
	    musicState = MUSIC_STATE_STOPPED;
	}

	// ================================================================
	//
	// ON DESTROY
	//
	// ================================================================

	public void onDestroy() {
	
		DebugLog("onDestroy");
	    
		// Billing is stopped before native memory is freed; during a purchase iapStop leaves the
		// helper in place.
		iapStop();	
		
		// The last native call made by this renderer's lifecycle.
		AppAndroidFree();
	}
		
	
	// ================================================================
	//
	// ON SURFACE CHANGED
	//
	// ================================================================

	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		DebugLog("onSurfaceChanged\n");

		// The shortcut is taken only when no new surface was created and the size is the same as
		// stored. For example, after onSurfaceCreated the flag is true, so the full path runs; a
		// later 1080x1920 call with no new surface and the same stored size comes here. A rotation
		// to 1920x1080 takes the else branch, but without initApp, because the flag is already
		// false.
		if((!mSurfaceCreated) && (width == mWidth) && (height == mHeight))
		{
			//Surface changed was called without surface created being called.
			//It also has non changed screen dimensions.
			//We already handled this in surface created.

			DebugLog("  Surface changed but already handled.");

    		// Native init is not repeated on this path; only billing is restarted and the engine
    		// is started again.
    		iapStart();
    		
    		if (mStartedWithFile)
    		{
    			// The import file is handed over once and then deleted, so the next start does not
    			// import it again.
    			AppAndroidStartWithFile(mSandboxImportFile.getAbsolutePath());
    			
    			mStartedWithFile = false;
    			
    			mSandboxImportFile.delete();
    		}
    		else
    		{
    			AppAndroidStart();
    		}
		}
		else
		{
			//Surface changed was called WITH surface created
			//or
			//Surface changed has new screen dimensions (orientation change)
		
			if(mSurfaceCreated)
			{
				DebugLog("  Surface changed width:" + width + " height:" + height);
				
				// The time is taken before the dialog is posted, so the time initApp spends
				// loading counts toward the splash minimum.
				mSplashScreenLoadTime = System.currentTimeMillis(); 
				
				if(mSplashScreen != null)
				{
					// Any splash still showing is dismissed before a new one is posted.
					mSplashScreen.dismiss();
					mSplashScreen = null;
				}
				
				Activity activity = (Activity) mContext;
		        // Dialogs have to be built on the UI thread. The runnable runs asynchronously, so
		        // initApp below may start before the dialog appears.
		        activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						mSplashScreen = new Dialog(mContext,  android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						mSplashScreen.setContentView(R.layout.splash_screen);
						mSplashScreen.setCancelable(false);
						mSplashScreen.show();   
					}
				});
				
				// Loads every texture and sound and calls AppAndroidInit. This happens only when a
				// new surface was created.
				initApp();
				
				iapStart();

				// Queued after the show runnable, so on the UI thread it runs after the dialog is
				// up. If init took 900 ms it sleeps the remaining 1600 ms; if init took 2500 ms or
				// more it dismisses the dialog right away. The sleep blocks the UI thread while it
				// lasts.
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						mSplashScreenOnScreenTime = System.currentTimeMillis()-mSplashScreenLoadTime; 

						if(mSplashScreenOnScreenTime < SPLASH_SCREEN_TIMEOUT)
						{
							long timeOffset = SPLASH_SCREEN_TIMEOUT-mSplashScreenOnScreenTime;
						
							// Keeps the sleep between 1 and 2499 ms.
							if(timeOffset > 0 && timeOffset < SPLASH_SCREEN_TIMEOUT)
							{
								try 
								{
									Thread.sleep(SPLASH_SCREEN_TIMEOUT - mSplashScreenOnScreenTime);
								} 
								catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
							}
						}

						mSplashScreen.dismiss();
						mSplashScreen = null;
					}
				});
			}
			
			// Storing the size and clearing the flag lets a repeated call with the same size take
			// the shortcut branch.
			mWidth = width;
			mHeight = height; 
			mSurfaceCreated = false;
			
			// The native side learns the new size before it is started.
			AppAndroidResize( mWidth, mHeight);
    		
    		if (mStartedWithFile)
    		{
    			AppAndroidStartWithFile(mSandboxImportFile.getAbsolutePath());
    			
    			mStartedWithFile = false;
    			mSandboxImportFile.delete();
    		}
    		else
    		{
    			AppAndroidStart();
    		}
		}
	}
	
	// ================================================================
	//
	// ON PAUSE
	//
	// ================================================================

	public void onPause() {
		DebugLog("onPause\n");

	    
	    // The player is released, not paused. The next MusicPlay builds a new one.
	    MusicStop(MUSIC_STOP_IMMEDIATE);
	    
		// Pairs with AppAndroidStart or AppAndroidStartWithFile in onSurfaceChanged.
		AppAndroidStop();
	}
	
	// ================================================================
	//
	// INIT APP
	//
	// ================================================================

	public void initApp()
	{
		int deviceType;
		int deviceDensity;
		int deviceSpeed;
	    		
		// Display size in pixels, passed to AppAndroidInit as the screen size.
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenSizeX = size.x;
		int screenSizeY = size.y;

		//Check device size group
		boolean xlarge = ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		// Layout size values 4 and 3 are the platform's extra-large and large screen layout
		// constants.
		boolean large  = ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 3);

		if (xlarge) 
		{
			DebugLog("SCREEN EXTRA LARGE");
			deviceType = DEVICE_TYPE_LARGE;
		} 
		else if (large) 
		{
			DebugLog("SCREEN LARGE");
			deviceType = DEVICE_TYPE_MEDIUM;
		}
		else
		{
			deviceType = DEVICE_TYPE_SMALL;
			DebugLog("SCREEN SMALL");
		}

		//Check device density group
		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = (Activity) mContext;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Exact densities are matched first: 160 gives LOW with the slow speed, anything above 480
		// gives XXHIGH, 480 gives XHIGH, 320 gives HIGH, and 213 or 240 give MEDIUM. Every other
		// value goes to the threshold ladder in the last branch.
		if (metrics.densityDpi == 160) 
		{
			deviceDensity = DEVICE_DENSITY_LOW;
			deviceSpeed = DEVICE_SPEED_SLOW;
			DebugLog("DEVICE DENSITY LOW");
		}
		else if(metrics.densityDpi > 480)
		{
			deviceDensity = DEVICE_DENSITY_XXHIGH;
			deviceSpeed = DEVICE_SPEED_MEDIUM;
			DebugLog("DEVICE DENSITY XXX-HIGH");	
		}
		else if (metrics.densityDpi == 480) 
		{
			deviceDensity = DEVICE_DENSITY_XHIGH;
			deviceSpeed = DEVICE_SPEED_MEDIUM;
			DebugLog("DEVICE DENSITY XX-HIGH");
		}
		else if (metrics.densityDpi == 320) 
		{ 
			deviceDensity = DEVICE_DENSITY_HIGH;
			deviceSpeed = DEVICE_SPEED_MEDIUM;
			DebugLog("DEVICE DENSITY XHIGH");
		}
		else if (metrics.densityDpi == 160 
			    || metrics.densityDpi == 213 
			    || metrics.densityDpi == 240) 
		{
			deviceDensity = DEVICE_DENSITY_MEDIUM;
			deviceSpeed = DEVICE_SPEED_MEDIUM;
			DebugLog("DEVICE DENSITY MEDIUM/HIGH");

			// These numbered log lines only record which of the matched densities was seen.
			if (metrics.densityDpi == 213) {
				DebugLog("  1");
			}
			
			if (metrics.densityDpi == 160) {
				DebugLog("  2");
			}
			
			if (metrics.densityDpi == 240) {
				DebugLog("  3");
			}
		} 
		else 
		{
			// Any other DPI falls to the nearest lower threshold. For example, 400 gives XHIGH,
			// 280 gives HIGH, 180 gives MEDIUM, and 120 gives LOW, which is the only one with the
			// slow speed.
			DebugLog("DEVICE DENSITY DEFAULTING : " + metrics.densityDpi + "dpi");

			if (metrics.densityDpi >= 480)
			{
				DebugLog("  DEVICE DENSITY XXX-HIGH");
				deviceDensity = DEVICE_DENSITY_XXHIGH;
				deviceSpeed = DEVICE_SPEED_MEDIUM;
			}
			else if (metrics.densityDpi >= 320)
			{
				DebugLog("  DEVICE DENSITY XX-HIGH");
				deviceDensity = DEVICE_DENSITY_XHIGH;
				deviceSpeed = DEVICE_SPEED_MEDIUM;
			}
			else if (metrics.densityDpi >= 240) 
			{
				DebugLog("  DEVICE DENSITY XHIGH");
				deviceDensity = DEVICE_DENSITY_HIGH;
				deviceSpeed = DEVICE_SPEED_MEDIUM;
			}
			else  if (metrics.densityDpi >= 160)
			{
				DebugLog("  DEVICE DENSITY MEDIUM/HIGH");
				deviceDensity = DEVICE_DENSITY_MEDIUM;
				deviceSpeed = DEVICE_SPEED_MEDIUM;
			}
			else 
			{
				DebugLog("  DEVICE DENSITY LOW");
				deviceDensity = DEVICE_DENSITY_LOW;
				deviceSpeed = DEVICE_SPEED_SLOW;
			}
		}


		// =========================================================
		//
		// LOAD TEXTURES
		//
		// =========================================================

		loadTextureIntoAppGL(R.raw.textures_menu, TEXTURE_RESOURCE_ID_MENU);
		loadTextureIntoAppGL(R.raw.textures_game_common, TEXTURE_RESOURCE_ID_COMMON);
		loadTextureIntoAppGL(R.raw.textures_game_module, TEXTURE_RESOURCE_ID_MODULE);
		loadTextureIntoAppGL(R.raw.textures_game_interiors, TEXTURE_RESOURCE_ID_INTERIORS);
											
		// Receives the files directory path, the display size and the three device codes. It runs
		// after the four textures are loaded and before any sound is loaded.
		AppAndroidInit( mDocumentsDir.toString(), screenSizeX, screenSizeY, deviceType, deviceDensity, deviceSpeed);





		// =========================================================
		//
		// LOAD SOUNDS
		//
		// =========================================================

		loadSoundIntoSoundAtlas(R.raw.build_module_attach_s, SOUND_BUILD_MODULE_ATTACH_S);
		// Each clip is read in full from raw resources and sent with its ID. Loading follows this
		// list rather than ID order; for example, MISSION_FAILED is loaded before DOCKING.
		loadSoundIntoSoundAtlas(R.raw.build_module_attach_m, SOUND_BUILD_MODULE_ATTACH_M);
		loadSoundIntoSoundAtlas(R.raw.build_module_attach_l, SOUND_BUILD_MODULE_ATTACH_L);
		loadSoundIntoSoundAtlas(R.raw.build_module_seperate, SOUND_BUILD_MODULE_SEPERATE);
		loadSoundIntoSoundAtlas(R.raw.build_module_rejected, SOUND_BUILD_MODULE_REJECTED);
		loadSoundIntoSoundAtlas(R.raw.countdown_20, SOUND_COUNTDOWN_20);
		loadSoundIntoSoundAtlas(R.raw.countdown_12, SOUND_COUNTDOWN_12);
		loadSoundIntoSoundAtlas(R.raw.countdown_11, SOUND_COUNTDOWN_11);
		loadSoundIntoSoundAtlas(R.raw.countdown_10, SOUND_COUNTDOWN_10);
		loadSoundIntoSoundAtlas(R.raw.countdown_9, SOUND_COUNTDOWN_9);
		loadSoundIntoSoundAtlas(R.raw.countdown_8, SOUND_COUNTDOWN_8);
		loadSoundIntoSoundAtlas(R.raw.countdown_7, SOUND_COUNTDOWN_7);
		loadSoundIntoSoundAtlas(R.raw.countdown_6, SOUND_COUNTDOWN_6);
		loadSoundIntoSoundAtlas(R.raw.countdown_5, SOUND_COUNTDOWN_5);
		loadSoundIntoSoundAtlas(R.raw.countdown_4, SOUND_COUNTDOWN_4);
		loadSoundIntoSoundAtlas(R.raw.countdown_3, SOUND_COUNTDOWN_3);
		loadSoundIntoSoundAtlas(R.raw.countdown_2, SOUND_COUNTDOWN_2);
		loadSoundIntoSoundAtlas(R.raw.countdown_1, SOUND_COUNTDOWN_1);
		loadSoundIntoSoundAtlas(R.raw.lift_off, SOUND_LIFT_OFF);
		loadSoundIntoSoundAtlas(R.raw.lift_off_booster, SOUND_LIFT_OFF_BOOSTER);
		loadSoundIntoSoundAtlas(R.raw.tower_cleared, SOUND_TOWER_CLEAR);
		loadSoundIntoSoundAtlas(R.raw.engine_start, SOUND_ENGINE_START);
		loadSoundIntoSoundAtlas(R.raw.stage_sep, SOUND_STAGE_SEP);
		loadSoundIntoSoundAtlas(R.raw.skirt_sep, SOUND_SKIRT_SEP);
		loadSoundIntoSoundAtlas(R.raw.fairing_sep, SOUND_FAIRING_SEP);
		loadSoundIntoSoundAtlas(R.raw.booster_sep, SOUND_BOOSTER_SEP);
		loadSoundIntoSoundAtlas(R.raw.aproaching_engine_cutoff, SOUND_APROACHING_ENGINE_CUTOFF);
		loadSoundIntoSoundAtlas(R.raw.engine_cutoff, SOUND_ENGINE_CUTOFF);
		loadSoundIntoSoundAtlas(R.raw.thrusters_low, SOUND_THRUSTERS_LOW);
		loadSoundIntoSoundAtlas(R.raw.all_systems_nominal, SOUND_SYSTEMS_NOMINAL);
		loadSoundIntoSoundAtlas(R.raw.crew_module_sep, SOUND_CREW_MODULE_SEP);
		loadSoundIntoSoundAtlas(R.raw.payload_released, SOUND_PAYLOAD_RELEASED);
		loadSoundIntoSoundAtlas(R.raw.vehicle_falling, SOUND_VEHICLE_FALLING);
		loadSoundIntoSoundAtlas(R.raw.seconds_60, SOUND_60_SECONDS);
		loadSoundIntoSoundAtlas(R.raw.seconds_10, SOUND_10_SECONDS);
		loadSoundIntoSoundAtlas(R.raw.out_of_time, SOUND_OUT_OF_TIME);
		loadSoundIntoSoundAtlas(R.raw.mission_complete, SOUND_MISSON_COMPLETE);
		loadSoundIntoSoundAtlas(R.raw.mission_failed, SOUND_MISSION_FAILED);
		loadSoundIntoSoundAtlas(R.raw.docking, SOUND_DOCKING);
		loadSoundIntoSoundAtlas(R.raw.docking_short, SOUND_DOCKING_SHORT);
		loadSoundIntoSoundAtlas(R.raw.docking_successful, SOUND_DOCKING_SUCCESSFUL);
		loadSoundIntoSoundAtlas(R.raw.motor_s, SOUND_MOTOR_S);
		loadSoundIntoSoundAtlas(R.raw.motor_m, SOUND_MOTOR_M);
		loadSoundIntoSoundAtlas(R.raw.motor_l, SOUND_MOTOR_L);
		loadSoundIntoSoundAtlas(R.raw.motor_start, SOUND_MOTOR_START);
		loadSoundIntoSoundAtlas(R.raw.explosion_1, SOUND_EXPLOSION_1);
		loadSoundIntoSoundAtlas(R.raw.explosion_2, SOUND_EXPLOSION_2);
		loadSoundIntoSoundAtlas(R.raw.explosion_3, SOUND_EXPLOSION_3);
		loadSoundIntoSoundAtlas(R.raw.explosion_4, SOUND_EXPLOSION_4);
		loadSoundIntoSoundAtlas(R.raw.spark_ignitor, SOUND_SPARK_INGITOR);
		loadSoundIntoSoundAtlas(R.raw.thruster, SOUND_THRUSTER);
		loadSoundIntoSoundAtlas(R.raw.undock, SOUND_UNDOCK);
		loadSoundIntoSoundAtlas(R.raw.collision, SOUND_COLLISION);
		loadSoundIntoSoundAtlas(R.raw.parachute_cowl, SOUND_PARACHUTE_COWL);
		loadSoundIntoSoundAtlas(R.raw.parachute_enabled, SOUND_PARACHUTE_ENABLED);
		loadSoundIntoSoundAtlas(R.raw.parachute_deployed, SOUND_PARACHUTE_DEPLOYED);
		loadSoundIntoSoundAtlas(R.raw.parachute_flap, SOUND_PARACHUTE_FLAP);
		loadSoundIntoSoundAtlas(R.raw.parachute_open, SOUND_PARACHUTE_OPEN);
		loadSoundIntoSoundAtlas(R.raw.ocean, SOUND_OCEAN);
		loadSoundIntoSoundAtlas(R.raw.splash, SOUND_SPLASH);
		loadSoundIntoSoundAtlas(R.raw.station_position, SOUND_STATION_OUT_OF_POSITION);
		loadSoundIntoSoundAtlas(R.raw.navicomp_offline, SOUND_NAVICOMP_OFFLINE);
		loadSoundIntoSoundAtlas(R.raw.navicomp_online, SOUND_NAVICOMP_ONLINE);
		loadSoundIntoSoundAtlas(R.raw.navicomp_power_on, SOUND_NAVICOMP_POWER_ON);
		loadSoundIntoSoundAtlas(R.raw.navicomp_power_off, SOUND_NAVICOMP_POWER_OFF);
		loadSoundIntoSoundAtlas(R.raw.navicomp_key_beep, SOUND_NAVICOMP_KEY_BEEP);
		loadSoundIntoSoundAtlas(R.raw.button_click, SOUND_BUTTON_CLICK);
		loadSoundIntoSoundAtlas(R.raw.quindar_1, SOUND_QUINDAR_1);
		loadSoundIntoSoundAtlas(R.raw.quindar_2, SOUND_QUINDAR_2);
		loadSoundIntoSoundAtlas(R.raw.seperate, SOUND_SEPERATE);
		loadSoundIntoSoundAtlas(R.raw.roll_program, SOUND_ROLL_PROGRAM);
		loadSoundIntoSoundAtlas(R.raw.help, SOUND_HELP);
		loadSoundIntoSoundAtlas(R.raw.waypoint, SOUND_WAYPOINT);
		loadSoundIntoSoundAtlas(R.raw.camera, SOUND_CAMERA);
		loadSoundIntoSoundAtlas(R.raw.light_speed, SOUND_LIGHT_SPEED);
		loadSoundIntoSoundAtlas(R.raw.double_tap, SOUND_DOUBLE_TAP);
		loadSoundIntoSoundAtlas(R.raw.click1, SOUND_CARGO_CLICK_1);
		loadSoundIntoSoundAtlas(R.raw.click2, SOUND_CARGO_CLICK_2);
		loadSoundIntoSoundAtlas(R.raw.batteries_low, SOUND_BATTERIES_LOW);
		loadSoundIntoSoundAtlas(R.raw.neon_light_1, SOUND_NEON_LIGHT_1);
		loadSoundIntoSoundAtlas(R.raw.neon_light_2, SOUND_NEON_LIGHT_2);
		loadSoundIntoSoundAtlas(R.raw.fuel_pump, SOUND_FUEL_PUMP);
		loadSoundIntoSoundAtlas(R.raw.dock_switch_click, SOUND_DOCK_SWITCH_CLICK);
		loadSoundIntoSoundAtlas(R.raw.door, SOUND_DOOR);
		loadSoundIntoSoundAtlas(R.raw.air_pressure_release, SOUND_AIR_PRESSURE_RELEASE);
		loadSoundIntoSoundAtlas(R.raw.air_pressure_short_hiss, SOUND_AIR_PRESSURE_SHORT_HISS);
		loadSoundIntoSoundAtlas(R.raw.no_power, SOUND_NO_POWER_VOCAL);	
	}

	// ================================================================
	//
	// ON BACK BUTTON
	//
	// ================================================================
	
	public boolean onBackButton() 
	{
		DebugLog("Back button pressed");
		
		// The native result is returned unchanged, whatever the caller does with it.
		return AppAndroidTouchBackButton();
	}

	// ================================================================
	//
	// ON TOUCH EVENT
	//
	// ================================================================
	
	public boolean onTouchEvent(final MotionEvent event) {
		
		// Every action returns true, whether or not a native call was made.
		boolean EVENT_HANDLED = true;
		
		int action = event.getAction();
    	// Masking removes the pointer index bits, so that both pointer actions match their cases.
    	int actionCode = action & MotionEvent.ACTION_MASK;
    	int touchCounter = event.getPointerCount();
    	
    	int touchIndex;
    	float xa, ya, xb, yb;
    	
		switch(actionCode) 
		{
         	case MotionEvent.ACTION_DOWN:
         		// The first finger down sends only one point; the second pair carries the
         		// sentinel.
         		AppAndroidTouchStart(event.getX(0), event.getY(0), ANDROID_APP_TOUCH_NO_VALUE, ANDROID_APP_TOUCH_NO_VALUE);
         		break;
         	
         	case MotionEvent.ACTION_POINTER_DOWN:
         		// The index of the pointer that changed comes from bits 8 to 15 of the action; the
         		// ID mask and shift used here select those same bits.
         		touchIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        		// Only pointer IDs 0 and 1 are forwarded, so a third finger with ID 2 sends
        		// nothing. The call carries pointer 0 and the pointer that went down.
        		if(event.getPointerId(touchIndex) < 2)
        		{
        			AppAndroidTouchStart(event.getX(0), event.getY(0), event.getX(touchIndex), event.getY(touchIndex));
        		}
        		break;
        		
         	case MotionEvent.ACTION_POINTER_UP:
         		touchIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        		if(event.getPointerId(touchIndex) < 2)
        		{
        			// The same rule applies when a finger lifts: only IDs 0 and 1, sent with
        			// pointer 0's position.
        			AppAndroidTouchEnd(event.getX(0), event.getY(0), event.getX(touchIndex), event.getY(touchIndex));
        		}
        		break;    
        		    		
         	case MotionEvent.ACTION_UP:
         	case MotionEvent.ACTION_CANCEL:
         		// A cancelled gesture ends the same way as a normal release, with no second point.
         		AppAndroidTouchEnd(event.getX(0), event.getY(0), ANDROID_APP_TOUCH_NO_VALUE, ANDROID_APP_TOUCH_NO_VALUE);
         		break;
   
         	case MotionEvent.ACTION_MOVE:
         		
         		// Both points start as the sentinel and are filled by index. With one finger down,
         		// xb and yb stay at -3838.
         		xa = ANDROID_APP_TOUCH_NO_VALUE;
        		ya = ANDROID_APP_TOUCH_NO_VALUE;
        		xb = ANDROID_APP_TOUCH_NO_VALUE;
        		yb = ANDROID_APP_TOUCH_NO_VALUE;
         		
         		if(touchCounter > 0)
         		{
         			xa = event.getX(0);
         			ya = event.getY(0);
         		}
        		if(touchCounter > 1)
        		{
        			xb = event.getX(1);
        			yb = event.getY(1);
        		}
        		
         		AppAndroidTouchMove(xa, ya, xb, yb);
         		
         		break;
        }
          
		return EVENT_HANDLED;
	}
	
	// ================================================================
	//
	// HANDLE KEYBOARD 
	//
	// ================================================================
	
	public void handleKeyboardKey(char keyPressed) {
		// The character goes straight to native code; no filtering happens here.
		AppKeyboardReceiveCharacter(keyPressed);
    }
	
	// ================================================================
	//
	// HANDLE KEYBOARD BACK SPACE
	//
	// ================================================================
	
	public void handleKeyboardBackspace() {
		
		AppKeyboardReceiveBackspace();
    }
	
	// ================================================================
	//
	// IAP START
	//
	// ================================================================
		
	public void iapStart()
	{
		DebugLog("Starting iap (android side).\n");

		// A null helper means billing was never started or iapStop disposed it, so full setup
		// runs.
		if (mHelper == null)
		{
			mIapSetupFinished = false;
			
			DebugLog("  App IAP startup\n");
			// Native billing state is started before the helper is built.
			AppAndroidIapStart();
			
			DebugLog("  Creating iab helper\n");
		    // The native side supplies the key string for the helper.
		    String base64EncodedPublicKey = AppAndroidIapGtKy();
	
			mHelper = new IabHelper(mContext, base64EncodedPublicKey);
		
			if (mDebugEnabled)
			{	
				mHelper.enableDebugLogging(true);
			}
		
			// Setup finishes asynchronously. Until its callback runs, mIapSetupFinished stays
			// false and the product list is not built.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
	        	public void onIabSetupFinished(IabResult result) 
	        	{
	        		DebugLog("  Setup finished.");
	   
	        		// On failure no product is registered and no query runs; because
	        		// mIapSetupFinished stays false, later iapStart calls with this helper also
	        		// skip the re-query.
	        		if (!result.isSuccess())
	        		{
	        			DebugLog("  Problem setting up in-app billing: " + result);
	               	}
	        		else
	        		{	
	        			// Each successful setup rebuilds the list from scratch, so products are
	        			// not added twice.
	        			if(mIapProductList != null)
	        			{
	        				mIapProductList.clear();
	        				mIapProductList = null;
	        			}
		        			
	        			mIapProductList = new ArrayList<String>();
		        			
	        			// Registration order is the unlock-all product with mission number 2000,
	        			// then demo, skip and gold for missions 1 to 29, and only demo and gold
	        			// for mission 30, for 90 products in all.
	        			iapLoadProduct("space_agency_mission_free_unlock_all", IAP_PRODUCT_TYPE_UNLOCK, 2000);	 
	        			
	        			iapLoadProduct("space_agency_mission_01_demo", IAP_PRODUCT_TYPE_DEMO, 1);	
	        			iapLoadProduct("space_agency_mission_01_skip", IAP_PRODUCT_TYPE_SKIP, 1);	
	        			iapLoadProduct("space_agency_mission_01_gold", IAP_PRODUCT_TYPE_GOLD, 1);	 
	        			
	        			iapLoadProduct("space_agency_mission_02_demo", IAP_PRODUCT_TYPE_DEMO, 2);	
	        			iapLoadProduct("space_agency_mission_02_skip", IAP_PRODUCT_TYPE_SKIP, 2);	
	        			iapLoadProduct("space_agency_mission_02_gold", IAP_PRODUCT_TYPE_GOLD, 2);	 
	        			
	        			iapLoadProduct("space_agency_mission_03_demo", IAP_PRODUCT_TYPE_DEMO, 3);	
	        			iapLoadProduct("space_agency_mission_03_skip", IAP_PRODUCT_TYPE_SKIP, 3);	
	        			iapLoadProduct("space_agency_mission_03_gold", IAP_PRODUCT_TYPE_GOLD, 3);	 
	        			
	        			iapLoadProduct("space_agency_mission_04_demo", IAP_PRODUCT_TYPE_DEMO, 4);	
	        			iapLoadProduct("space_agency_mission_04_skip", IAP_PRODUCT_TYPE_SKIP, 4);	
	        			iapLoadProduct("space_agency_mission_04_gold", IAP_PRODUCT_TYPE_GOLD, 4);	 
	        			
	        			iapLoadProduct("space_agency_mission_05_demo", IAP_PRODUCT_TYPE_DEMO, 5);	
	        			iapLoadProduct("space_agency_mission_05_skip", IAP_PRODUCT_TYPE_SKIP, 5);	
	        			iapLoadProduct("space_agency_mission_05_gold", IAP_PRODUCT_TYPE_GOLD, 5);	 
	        			
	        			iapLoadProduct("space_agency_mission_06_demo", IAP_PRODUCT_TYPE_DEMO, 6);	
	        			iapLoadProduct("space_agency_mission_06_skip", IAP_PRODUCT_TYPE_SKIP, 6);	
	        			iapLoadProduct("space_agency_mission_06_gold", IAP_PRODUCT_TYPE_GOLD, 6);	 
	        			
	        			iapLoadProduct("space_agency_mission_07_demo", IAP_PRODUCT_TYPE_DEMO, 7);	
	        			iapLoadProduct("space_agency_mission_07_skip", IAP_PRODUCT_TYPE_SKIP, 7);	
	        			iapLoadProduct("space_agency_mission_07_gold", IAP_PRODUCT_TYPE_GOLD, 7);	 
	        			
	        			iapLoadProduct("space_agency_mission_08_demo", IAP_PRODUCT_TYPE_DEMO, 8);	
	        			iapLoadProduct("space_agency_mission_08_skip", IAP_PRODUCT_TYPE_SKIP, 8);	
	        			iapLoadProduct("space_agency_mission_08_gold", IAP_PRODUCT_TYPE_GOLD, 8);	 
	        			
	        			iapLoadProduct("space_agency_mission_09_demo", IAP_PRODUCT_TYPE_DEMO, 9);	
	        			iapLoadProduct("space_agency_mission_09_skip", IAP_PRODUCT_TYPE_SKIP, 9);	
	        			iapLoadProduct("space_agency_mission_09_gold", IAP_PRODUCT_TYPE_GOLD, 9);	 
	        			
	        			iapLoadProduct("space_agency_mission_10_demo", IAP_PRODUCT_TYPE_DEMO, 10);	
	        			iapLoadProduct("space_agency_mission_10_skip", IAP_PRODUCT_TYPE_SKIP, 10);	
	        			iapLoadProduct("space_agency_mission_10_gold", IAP_PRODUCT_TYPE_GOLD, 10);	 
	        			
	        			iapLoadProduct("space_agency_mission_11_demo", IAP_PRODUCT_TYPE_DEMO, 11);	
	        			iapLoadProduct("space_agency_mission_11_skip", IAP_PRODUCT_TYPE_SKIP, 11);	
	        			iapLoadProduct("space_agency_mission_11_gold", IAP_PRODUCT_TYPE_GOLD, 11);	 
	        			
	        			iapLoadProduct("space_agency_mission_12_demo", IAP_PRODUCT_TYPE_DEMO, 12);	
	        			iapLoadProduct("space_agency_mission_12_skip", IAP_PRODUCT_TYPE_SKIP, 12);	
	        			iapLoadProduct("space_agency_mission_12_gold", IAP_PRODUCT_TYPE_GOLD, 12);	 
	        			
	        			iapLoadProduct("space_agency_mission_13_demo", IAP_PRODUCT_TYPE_DEMO, 13);	
	        			iapLoadProduct("space_agency_mission_13_skip", IAP_PRODUCT_TYPE_SKIP, 13);	
	        			iapLoadProduct("space_agency_mission_13_gold", IAP_PRODUCT_TYPE_GOLD, 13);	 
	        			
	        			iapLoadProduct("space_agency_mission_14_demo", IAP_PRODUCT_TYPE_DEMO, 14);	
	        			iapLoadProduct("space_agency_mission_14_skip", IAP_PRODUCT_TYPE_SKIP, 14);	
	        			iapLoadProduct("space_agency_mission_14_gold", IAP_PRODUCT_TYPE_GOLD, 14);	 
	        			
	        			iapLoadProduct("space_agency_mission_15_demo", IAP_PRODUCT_TYPE_DEMO, 15);	
	        			iapLoadProduct("space_agency_mission_15_skip", IAP_PRODUCT_TYPE_SKIP, 15);	
	        			iapLoadProduct("space_agency_mission_15_gold", IAP_PRODUCT_TYPE_GOLD, 15);	 
	        			
	        			iapLoadProduct("space_agency_mission_16_demo", IAP_PRODUCT_TYPE_DEMO, 16);	
	        			iapLoadProduct("space_agency_mission_16_skip", IAP_PRODUCT_TYPE_SKIP, 16);	
	        			iapLoadProduct("space_agency_mission_16_gold", IAP_PRODUCT_TYPE_GOLD, 16);	 
	        			
	        			iapLoadProduct("space_agency_mission_17_demo", IAP_PRODUCT_TYPE_DEMO, 17);	
	        			iapLoadProduct("space_agency_mission_17_skip", IAP_PRODUCT_TYPE_SKIP, 17);	
	        			iapLoadProduct("space_agency_mission_17_gold", IAP_PRODUCT_TYPE_GOLD, 17);	 
	        			
	        			iapLoadProduct("space_agency_mission_18_demo", IAP_PRODUCT_TYPE_DEMO, 18);	
	        			iapLoadProduct("space_agency_mission_18_skip", IAP_PRODUCT_TYPE_SKIP, 18);	
	        			iapLoadProduct("space_agency_mission_18_gold", IAP_PRODUCT_TYPE_GOLD, 18);	 
	        			
	        			iapLoadProduct("space_agency_mission_19_demo", IAP_PRODUCT_TYPE_DEMO, 19);	
	        			iapLoadProduct("space_agency_mission_19_skip", IAP_PRODUCT_TYPE_SKIP, 19);	
	        			iapLoadProduct("space_agency_mission_19_gold", IAP_PRODUCT_TYPE_GOLD, 19);	 
	        			
	        			iapLoadProduct("space_agency_mission_20_demo", IAP_PRODUCT_TYPE_DEMO, 20);	
	        			iapLoadProduct("space_agency_mission_20_skip", IAP_PRODUCT_TYPE_SKIP, 20);	
	        			iapLoadProduct("space_agency_mission_20_gold", IAP_PRODUCT_TYPE_GOLD, 20);	 
	        			
	        			iapLoadProduct("space_agency_mission_21_demo", IAP_PRODUCT_TYPE_DEMO, 21);	
	        			iapLoadProduct("space_agency_mission_21_skip", IAP_PRODUCT_TYPE_SKIP, 21);	
	        			iapLoadProduct("space_agency_mission_21_gold", IAP_PRODUCT_TYPE_GOLD, 21);	 
	        			
	        			iapLoadProduct("space_agency_mission_22_demo", IAP_PRODUCT_TYPE_DEMO, 22);	
	        			iapLoadProduct("space_agency_mission_22_skip", IAP_PRODUCT_TYPE_SKIP, 22);	
	        			iapLoadProduct("space_agency_mission_22_gold", IAP_PRODUCT_TYPE_GOLD, 22);	 
	        			
	        			iapLoadProduct("space_agency_mission_23_demo", IAP_PRODUCT_TYPE_DEMO, 23);	
	        			iapLoadProduct("space_agency_mission_23_skip", IAP_PRODUCT_TYPE_SKIP, 23);	
	        			iapLoadProduct("space_agency_mission_23_gold", IAP_PRODUCT_TYPE_GOLD, 23);	 
	        			
	        			iapLoadProduct("space_agency_mission_24_demo", IAP_PRODUCT_TYPE_DEMO, 24);	
	        			iapLoadProduct("space_agency_mission_24_skip", IAP_PRODUCT_TYPE_SKIP, 24);	
	        			iapLoadProduct("space_agency_mission_24_gold", IAP_PRODUCT_TYPE_GOLD, 24);	 
	        			
	        			iapLoadProduct("space_agency_mission_25_demo", IAP_PRODUCT_TYPE_DEMO, 25);	
	        			iapLoadProduct("space_agency_mission_25_skip", IAP_PRODUCT_TYPE_SKIP, 25);	
	        			iapLoadProduct("space_agency_mission_25_gold", IAP_PRODUCT_TYPE_GOLD, 25);	 
	        			
	        			iapLoadProduct("space_agency_mission_26_demo", IAP_PRODUCT_TYPE_DEMO, 26);	
	        			iapLoadProduct("space_agency_mission_26_skip", IAP_PRODUCT_TYPE_SKIP, 26);	
	        			iapLoadProduct("space_agency_mission_26_gold", IAP_PRODUCT_TYPE_GOLD, 26);	 
	        			
	        			iapLoadProduct("space_agency_mission_27_demo", IAP_PRODUCT_TYPE_DEMO, 27);	
	        			iapLoadProduct("space_agency_mission_27_skip", IAP_PRODUCT_TYPE_SKIP, 27);	
	        			iapLoadProduct("space_agency_mission_27_gold", IAP_PRODUCT_TYPE_GOLD, 27);	 
	        			
	        			iapLoadProduct("space_agency_mission_28_demo", IAP_PRODUCT_TYPE_DEMO, 28);	
	        			iapLoadProduct("space_agency_mission_28_skip", IAP_PRODUCT_TYPE_SKIP, 28);	
	        			iapLoadProduct("space_agency_mission_28_gold", IAP_PRODUCT_TYPE_GOLD, 28);	 
	        			
	        			iapLoadProduct("space_agency_mission_29_demo", IAP_PRODUCT_TYPE_DEMO, 29);	
	        			iapLoadProduct("space_agency_mission_29_skip", IAP_PRODUCT_TYPE_SKIP, 29);	
	        			iapLoadProduct("space_agency_mission_29_gold", IAP_PRODUCT_TYPE_GOLD, 29);	 
	        			
	        			iapLoadProduct("space_agency_mission_30_demo", IAP_PRODUCT_TYPE_DEMO, 30);	
	        			iapLoadProduct("space_agency_mission_30_gold", IAP_PRODUCT_TYPE_GOLD, 30);	
	        			
	        			// The price query starts only if none is already running. It asks for
	        			// product details for the whole list.
	        			if(!mIapQueryInventoryInProgress)
	        			{
	        				if(mHelper != null)
	        				{
	        					mIapQueryInventoryInProgress = true;
	        					mHelper.queryInventoryAsync(true, mIapProductList, iapQureyListenerRetrievePrices);
	        				}
	        			}
	        			
	        			// Marked after the query is queued. From now on, iapStart calls that find
	        			// a helper can re-query.
	        			mIapSetupFinished = true;
	        		}
	        	}
	        });
		}
		else
		{
			// While a purchase is in progress no re-query starts; the flag is cleared below after
			// this check.
			if(!mIapPurchaseInProgress)
			{
				DebugLog("  Already started - querying inventory\n");
				
				if(!mIapQueryInventoryInProgress)
				{
					if(mIapSetupFinished)
					{
						mIapQueryInventoryInProgress = true;
					
						Activity activity = (Activity) mContext;
				        // The re-query is posted to the UI thread and checks the helper again
				        // there, because iapStop may have cleared it in the meantime.
				        activity.runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								if(mHelper != null)
		        				{
		        					mHelper.queryInventoryAsync(true, mIapProductList, iapQureyListenerRetrievePrices);
		        				}
							}
						});
					}
				}
			}
		}
		
		// Whichever branch ran, a pending purchase flag is cleared here. This is the only place
		// that clears it.
		if(mIapPurchaseInProgress)
		{
			mIapPurchaseInProgress = false;
			DebugLog("PURCHASE FLAG RESET");
		}
	}

	// ================================================================
	//
	// IAP STOP
	//
	// ================================================================

	public void iapStop()
	{
		DebugLog("Stopping iap (android side).\n");

		// During a purchase nothing is torn down, so handleActivityResult still finds mHelper.
		if(!mIapPurchaseInProgress)
		{
			DebugLog("  Stopping");
			
			AppAndroidIapStop();
		
			if(mIapProductList != null)
			{
		    	mIapProductList.clear();
		    	mIapProductList = null;
			}
		
			if (mHelper != null) 
			{
				// Disposing and nulling the helper makes the next iapStart run full setup again.
				mHelper.dispose();
				mHelper = null;
			}
		}
		else
		{
			DebugLog("  Not stopping");
		}
	}

	// ================================================================
	//
	// IAP LOAD PRODUCT
	//
	// ================================================================

	public void iapLoadProduct(String productID, int productType, int missionID)
	{
		// The Java list and the native registration are kept in the same order. The list must
		// already exist, which the setup callback ensures before its first call.
		mIapProductList.add(productID);
		AppAndroidIapProductAdd(productID, productType, missionID);
	}	

	// ================================================================
	//
	// IAP HANDLE ACTIVITY RESULT
	//
	// ================================================================

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		DebugLog("renderer handleActivityResult");

		// Hands the result to the helper; mHelper must be non-null when this runs.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// ================================================================
	
	public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
	    // Reads in 10240-byte chunks until read returns 0 or -1. A 25000-byte stream is read as
	    // 10240, 10240 and 4520 bytes. The stream is not closed here; callers close it.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buff = new byte[10240];
	    
	    int i = -1;

	    while ((i = is.read(buff , 0 , buff.length)) > 0) 
	    {
	    	baos.write(buff, 0, i);
	    }
	    	    
	    return baos.toByteArray();
	}
	
	// ================================================================

	public void loadTextureIntoAppGL(int resourceID, int textureID)
	{
		InputStream is; 
		is = mContext.getResources().openRawResource(resourceID);   

		byte [] arrayBuffer = null;

        try 
        {
            arrayBuffer = new byte[is.available()];
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
	    
	    try 
	    {
	        // The whole resource is read into one array. On IOException the trace is printed and
	        // loading carries on.
	        arrayBuffer = GLRenderer.convertStreamToByteArray(is);
	        is.close();
	    }
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    }
	    
	    // The bytes are handed to native code under the given texture slot.
	    AppAndroidLoadTexture(arrayBuffer, textureID);
	}

	// ================================================================
	
	public void loadSoundIntoSoundAtlas(int resourceID, int soundID)
	{
		InputStream is; 
		is = mContext.getResources().openRawResource(resourceID);   

		byte [] arrayBuffer = null;

        try 
        {
            arrayBuffer = new byte[is.available()];
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
	    
	    try 
	    {
	        // The same full read as for textures.
	        arrayBuffer = GLRenderer.convertStreamToByteArray(is);
	        is.close();
	    }
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    }
	    
	    // The bytes are handed to native code under the given sound ID.
	    AppAndroidLoadSound(arrayBuffer, soundID);
	}
	
	// ================================================================
	//
	// ON DRAW FRAME
	//
	// ================================================================

	public void onDrawFrame(GL10 glUnused) {
		
		// On the very first frame, and the first after a resume, lastFrameTime is 0, so this
		// difference is the whole clock value. The lastFrameTime check below keeps that frame from
		// triggering catch-up ticks.
		timeSinceLastFrame = System.currentTimeMillis() - lastFrameTime;

        //Check for dropped frames

	    if(lastFrameTime != 0)
        {
        	// Catch-up only starts past two intervals. With a 50 ms gap, missed is 50/16 - 1 = 2,
        	// giving two extra ticks plus the normal one. A 20 ms gap gives no extra ticks.
        	if(timeSinceLastFrame > FPS_INTERVAL * 2)
        	{
        		//We dropped some frames.  Do more ticks here to catch up.
        	
        		missed = (timeSinceLastFrame / FPS_INTERVAL) - 1;

        		//Cap the number of catch-up ticks
        		if(missed > 240) 
        		{	       	
        			// 240 ticks is about 3.8 seconds of game time at 16 ms a tick. Longer stalls
        			// are not fully made up.
        			missed = 240;
        		}

	        	// The do-while always runs at least once; that is always needed here, because a
	        	// gap over 32 ms gives missed of at least 1.
	        	do 
	        	{
	        		AppAndroidProcess();
	        		missed--;
	        	} while(missed > 0);
        	}
        }
        
        // The timestamp is taken after the catch-up ticks, so their running time does not count
        // toward the next gap, while this frame's process and draw time does.
        lastFrameTime = System.currentTimeMillis();
        
		//Call logic
		AppAndroidProcess();
		// Exactly one logic tick and one draw per frame, on top of any catch-up ticks.
		AppAndroidDraw();
		

		//Handle callbacks from c++ side
		
		switch(AppAndroidCallBackQueueGet())
		{
			//MUSIC
		
			case APP_CALL_BACK_QUEUE_MUSIC_STOP:
			{
				// One callback code is read per frame and handled before the music fade step.
				DebugLog("callback music stop\n");
				MusicStop(MUSIC_STOP_IMMEDIATE);
			}
			break;	
			
			case APP_CALL_BACK_QUEUE_MUSIC_STOP_FADE:
			{
				DebugLog("callback music fade stop\n");
				MusicStop(MUSIC_STOP_FADE);
			}
			break;
			
			case APP_CALL_BACK_QUEUE_MUSIC_STOP_FADE_SLOW:
			{
				DebugLog("callback music fade stop fade slow\n");
				MusicStop(MUSIC_STOP_FADE_SLOW);
			}
			break;
			
			case APP_CALL_BACK_QUEUE_MUSIC_START_MENU:
			{
				DebugLog("callback music start menu\n");
				// Start and resume requests both go through MusicPlay, which keeps the current
				// player when it already holds the requested track.
				MusicPlay(MUSIC_TRACK_MENU);
			}
			break;
			
			case APP_CALL_BACK_QUEUE_MUSIC_START_LAUNCH:
			{
				DebugLog("callback music start menu\n");
				MusicPlay(MUSIC_TRACK_LAUNCH);
			}
			break;

			case APP_CALL_BACK_QUEUE_MUSIC_START_SPACE:
			{
				DebugLog("callback music start menu\n");
				MusicPlay(MUSIC_TRACK_SPACE);
			}
			break;
			
			case APP_CALL_BACK_QUEUE_MUSIC_RESUME_MENU:
			{
				DebugLog("callback music resume menu\n");
				// The resume cases for menu, launch and space call the same MusicPlay as the start
				// cases above.
				MusicPlay(MUSIC_TRACK_MENU);
			}
			break;
			
			case APP_CALL_BACK_QUEUE_MUSIC_RESUME_LAUNCH:
			{
				DebugLog("callback music resume menu\n");
				MusicPlay(MUSIC_TRACK_LAUNCH);
			}
			break;
			
			case APP_CALL_BACK_QUEUE_MUSIC_RESUME_SPACE:
			{
				DebugLog("callback music resume menu\n");
				MusicPlay(MUSIC_TRACK_SPACE);
			}
			break;

			//SCREEN
			case APP_CALL_BACK_QUEUE_SCREEN_CAPTURE:
			{
				DebugLog("callback screen capture recieved\n");
			
				// This runs inside the frame callback so that glReadPixels uses this thread's GL
				// context.
				screenCapture(glUnused);
			}
			break;
			
			//IAP
			case APP_CALL_BACK_QUEUE_IAP_BUY:
			{
				DebugLog("callback iap purchase recieved\n");
				
				// Set before the flow launches, so an iapStop in the meantime leaves the helper
				// alone.
				mIapPurchaseInProgress = true;
				
				// The payload is a selection index; native code maps it to the product ID.
				int selectionID = AppAndroidCallBackQueueGetPayload();
				String productID = AppAndroidIapGetProductName(selectionID);
				
				DebugLog("  productID [" + productID + "]");
				
				String payload = "purchase payload";
				int requestID = 3838; 
			
				// The result arrives through handleActivityResult and then
				// iapQureyListenerPurchaseFinished. mHelper must exist here.
				mHelper.launchPurchaseFlow((Activity) mContext, productID, requestID, iapQureyListenerPurchaseFinished, payload);
				
			}
			break;
			
			case APP_CALL_BACK_QUEUE_IAP_RESTORE:
			{
        		DebugLog("callback iap reset purchases\n");
        	
        		Activity activity = (Activity) mContext;
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						// The restore path consumes every owned product through the reset
						// listener. The query is posted to the UI thread.
						mHelper.queryInventoryAsync(iapQureyListenerResetAllPurchases);   
					}
				});
			}
			break;

			//RATING
			case APP_CALL_BACK_QUEUE_RATING:
			{
        		DebugLog("callback app rating recieved\n");
        	
        		Activity activity = (Activity) mContext;
				
            	// Opens the store listing with an ACTION_VIEW intent.
            	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.dralaria.android.spaceagency")));
			}
			break;
			
			//FEEDBACK
			case APP_CALL_BACK_QUEUE_FEEDBACK_EMAIL:
			{	
				DebugLog("callback feedback email\n");
	
				Activity activity = (Activity) mContext;
				
				// Email compose intent with a fixed recipient and subject.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
				emailIntent.setType("plain/text");
	
				String[] aEmailList = {"feedback@studio.example"};
							
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Space Agency Feedback (Android)");
				activity.startActivity(emailIntent);
			}
			break;
		
			//SAVE GAME
			case APP_CALL_BACK_QUEUE_EMAIL_BAD_FILE:
			
				DebugLog("callback email bad file\n");
			
				// Sends the diagnostics file as an attachment, if it exists.
				emailBadFile();
			
			break;
			
			//SHARE SANDBOX
			case APP_CALL_BACK_QUEUE_SHARE_SANDBOX:
			
				DebugLog("callback email share sandbox\n");
			
				// Sends the saved sandbox file as an attachment, if it exists.
				emailSandbox();
			
			break;
			
			//OTHER APPS
			case APP_CALL_BACK_QUEUE_ROCKET_CRANE:
			
				DebugLog("callback rocket crane link\n");
				
				Activity activity = (Activity) mContext;

            	// Opens another store listing with an ACTION_VIEW intent.
            	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.dralaria.android.rocketcrane")));

			break;
			
			//SOCIAL (ANDROID)
			case APP_CALL_BACK_QUEUE_SOCIAL_TWITTER:
				//Not implemented on this platform
				DebugLog("callback twitter\n");
			break;
			
			case APP_CALL_BACK_QUEUE_SOCIAL_FACEBOOK:
				//Not implemented on this platform
				DebugLog("callback facebook\n");
			break;
			
			case APP_CALL_BACK_QUEUE_SOCIAL_EMAIL:
			{	
				DebugLog("callback social email\n");
	
				Activity activityEmail = (Activity) mContext;
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
				//set the type
				emailIntent.setType("text/html");

				//add recipients and a subject
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Space Agency");

				String emailBody = "Check out my new favourite game <b><a href=\"http://itunes.apple.com/app/id542397575?mt=8\">Space Agency</a></b><br><br>\n";
				
				// The HTML body is converted to styled text, so the link and bold text survive in
				// mail apps that render it.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
				
				activityEmail.startActivity(emailIntent);
			}
			break;
			
			//KEYBOARD
			case APP_CALL_BACK_QUEUE_KEYBOARD_ENABLE:
			{
				DebugLog("callback keyboard enable\n");

				// The keyboard request goes as a message to mHandler, whose owner acts on arg1.
				// Nothing keyboard-related is touched from this thread.
				Message msg = Message.obtain(mHandler);
        		msg.arg1 = GLRENDERER_KEYBOARD_ON;        		
        		mHandler.sendMessage(msg);	
			}
			break;
			
			case APP_CALL_BACK_QUEUE_KEYBOARD_DISABLE:
			{
				DebugLog("callback keyboard disable\n");

				Message msg = Message.obtain(mHandler);
        		msg.arg1 = GLRENDERER_KEYBOARD_OFF;        	
        		mHandler.sendMessage(msg);	
			}
			break;
			
			// An empty queue and unknown codes do nothing.
			case APP_CALL_BACK_QUEUE_NO_ITEMS:
			default:
			{
			
			}
			break;
		}
		
		// The fade is advanced once per frame, after the callbacks. A fade requested this frame
		// therefore takes its first step at once.
		MusicProcess();
	}

	// ================================================================
	
	private void emailSandbox()
	{	
		// The sandbox is shared only if the saved file exists; otherwise the absence is only
		// logged.
		File sandboxFile = new File(mDocumentsDir, "sandbox.sasbx");
		
		if(sandboxFile.exists())
		{
			// The copy goes to the app's external cache directory under the same name, replacing
			// any earlier copy there.
			File externalDocuments = mContext.getExternalCacheDir();
			File tempFile = new File(externalDocuments, "sandbox.sasbx");
	
			// Without the copy, the mail would go out with no attachment.
			if (copyFile(sandboxFile.getAbsolutePath(), tempFile.getAbsolutePath()) == false)
			{
				return;
			}
		
			Activity activity = (Activity) mContext;
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
			//set the type
			emailIntent.setType("plain/text");

			//add recipients and a subject
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Space Agency Sandbox");

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out this amazing sandbox that I've created...");
			
			// The attachment is a file Uri pointing at the external copy, not the internal file.
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(tempFile));

			activity.startActivity(emailIntent);
		}
		else
		{
			DebugLog("  sandbox file not found");
		}
	}
	
	// ================================================================
	
	private void emailBadFile()
	{
		// Builds the same kind of attachment email as emailSandbox, but for the diagnostics file.
		DebugLog("shareSandbox");
		File sandboxFile = new File(mDocumentsDir, "space_agency.diag");
	
		if(sandboxFile.exists())
		{
			File externalDocuments = mContext.getExternalCacheDir();
			// Copied under the same name into the external cache, replacing any earlier copy.
			File tempFile = new File(externalDocuments, "space_agency.diag");
			
			// Without the copy, the mail would go out with no attachment.
			if (copyFile(sandboxFile.getAbsolutePath(), tempFile.getAbsolutePath()) == false)
			{
				return;
			}
			
			Activity activity = (Activity) mContext;
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	
			//set the type
			emailIntent.setType("plain/text");

			//add recipients and a subject
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Faulty save-game file (Android)");

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "File attached...");
			// The attachment is a file Uri for the external copy.
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(tempFile));

			activity.startActivity(emailIntent);
		}
		else
		{
			DebugLog("  diag file not found");
		}
	}
	
	// ================================================================
	
	private boolean copyFile(String inputFile, String outputFile) {
    
		// Errors are logged, and false tells the caller that the copy did not work. Both streams
		// are closed either way.
		try (InputStream in = new FileInputStream(inputFile);
				OutputStream out = new FileOutputStream(outputFile)) {
    
			// Copies 1024 bytes at a time until read returns -1.
			byte[] buffer = new byte[1024];
			int read;
    	
			while ((read = in.read(buffer)) != -1) 
			{
				out.write(buffer, 0, read);
			}
		    
			out.flush();
			return true;
	   
		}  
		catch (FileNotFoundException fnfe1) 
		{
			// A missing input or an output path that cannot be opened lands here; any other
			// failure lands in the catch below.
			DebugLog("file copy error 1");
		}
		catch (Exception e) 
		{
			DebugLog("file copy error 2");
		}		
		return false;
	}
	
	// ================================================================
	//
	// SCREEN CAPTURE 
	//
	// ================================================================
	
    private void screenCapture(GL10 gl) 
    {
    	DebugLog("+screen capture\n");

    	// Native code draws a screenshot frame first, and that is what glReadPixels reads.
    	AppAndroidDrawScreenShotFrame();
    	
    	// get device view port
    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
    		
        // Four bytes per pixel for RGBA; a 1080x1920 display needs 8294400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(width*height*4);
        buf.order(ByteOrder.nativeOrder());
    	
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
    	
        int pixelsBuffer[] = new int[width*height];
        
        // The RGBA bytes are read back as ints in native byte order. On a little-endian device
        // this gives 0xAABBGGRR, which the bitmap reads as ARGB with red and blue trading places.
        buf.asIntBuffer().get(pixelsBuffer);
        
        // RGB_565 keeps 16 bits per pixel and drops alpha.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        
        // GL rows are bottom-up, so write them flipped
        bitmap.setPixels(pixelsBuffer, width*height-width, -width, 0, 0, width, height);

    	// After the pixels are read, the regular frame is drawn again.
    	AppAndroidDraw(); 
    	
        short sBuffer[] = new short[width*height];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        // The 16-bit pixels are copied out so their channels can be rearranged directly.
        bitmap.copyPixelsToBuffer(sb);

        // swap red and blue channels
        for(int i=0; i<width*height; ++i)
        {
            short v = sBuffer[i];
            // The 5-bit fields at the two ends trade places and green stays. For example, 0xF800
            // becomes 0x001F, and 0x07E0 stays 0x07E0.
            sBuffer[i] = (short) (((v&0x1f) << 11) | (v&0x07e0) | ((v&0xf800) >> 11));
        }
        
        sb.rewind();
        // The buffer is rewound so the copy back starts from the first pixel.
        bitmap.copyPixelsFromBuffer(sb);

        screenshot = false;
        
        // The returned path is ignored here; a failed save only prints a trace.
        savePhoto(bitmap);

    	DebugLog("-screen capture\n");
    }
    
    // ================================================================
	//
	// SAVE PHOTO 
	//
	// ================================================================
    
    private String savePhoto(Bitmap bmp) {
    	
        // Saved in the shared public Pictures directory rather than app storage.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        
        Calendar c = Calendar.getInstance(); 

        String date = "";
        
        // The fields are joined with no separators or zero padding, and Calendar.MONTH counts from
        // zero.
        date += fromInt(c.get(Calendar.MONTH));
        date += fromInt(c.get(Calendar.DAY_OF_MONTH));
        date += fromInt(c.get(Calendar.YEAR));
        date += fromInt(c.get(Calendar.HOUR_OF_DAY));
        date += fromInt(c.get(Calendar.MINUTE));
        date += fromInt(c.get(Calendar.SECOND));
       
        File imageFileName = new File(path, "SpaceAgency_" + date.toString() + ".jpg");   
        
    	DebugLog("saving bitmap to [" + imageFileName + "]");

        try (FileOutputStream out = new FileOutputStream(imageFileName))
        {
        	DebugLog("  writing");
        	
            // JPEG at quality 100; the RGB_565 bitmap carries no alpha to lose.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out); 
            
            out.flush();
        }
        
        catch (Exception e) 
        {
             e.printStackTrace();
             // Nothing was saved.
             return null;
        }
        
        // Broadcasts a media scan so the new image shows up in gallery apps, once the file is
        // closed.
        scanPhoto(imageFileName.toString());
        
        // The path is returned only after a successful write and the scan broadcast.
        return imageFileName.toString();
    }
    
    // ====================================================================
 	// FROM INT
 	// ====================================================================
     
     private String fromInt(int val)
     {
     	// Plain decimal text with no padding.
     	return String.valueOf(val);
     }

     // ====================================================================
	// SCAN PHOTO
	// ====================================================================
    
    private void scanPhoto(String imageFileName)
    {
        // Asks the media scanner to index the new file, sent as a broadcast through the activity.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imageFileName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        
        Activity activity = (Activity) mContext;
        activity.sendBroadcast(mediaScanIntent);
    	
        DebugLog("  finished");
    }
    
    // ====================================================================
   	// MUSIC PROCESS 
   	// ====================================================================
        
    public void MusicProcess()
    {
    	// A fade takes about 0.7 / 0.01 = 70 frames, roughly 1.1 s at 16 ms a frame. The slow fade
    	// below takes about 0.7 / 0.0025 = 280 frames, roughly 4.5 s. Reaching zero releases the
    	// player.
    	if (musicState == MUSIC_STATE_FADE_OUT)
    	{
    		musicVolume -= 0.01f;
    		
    		if (musicVolume <= 0.0f)
    		{
    			musicState = MUSIC_STATE_STOPPED;
	    		musicVolume = 0.0f;
	    		// Released as soon as the volume reaches zero, so the next MusicPlay has to create
	    		// a new player.
	    		mPlayer.release();
	    		mPlayer = null;
    		}
    		else
    		{
    			mPlayer.setVolume(musicVolume, musicVolume);
    		}
    	}
    	else if (musicState == MUSIC_STATE_FADE_OUT_SLOW)
    	{
    		musicVolume -= 0.0025f;
    		
    		if (musicVolume <= 0.0f)
    		{
    			musicState = MUSIC_STATE_STOPPED;
	    		musicVolume = 0.0f;
	    		mPlayer.release();
	    		mPlayer = null;
    		}
    		else
    		{
    			mPlayer.setVolume(musicVolume, musicVolume);
    		}
    	}
    }
    
    // ====================================================================
   	// MUSIC PLAY 
   	// ====================================================================
    
    void MusicPlay( int trackID)
    {
    	// If the same track's player still exists, it is restarted at full volume. This also
    	// cancels a fade in progress, because the state goes back to PLAYING.
    	if ( (mPlayer != null) && (musicCurrentTrack == trackID))
    	{
    		musicVolume = MUSIC_DEFAULT_MAX_VOLUME;
    		mPlayer.setLooping(true);
    		mPlayer.setVolume(musicVolume, musicVolume);
    		mPlayer.start();
    		
    		musicState = MUSIC_STATE_PLAYING;
    	}
    	else
    	{
    		// For a different track, any player that is still playing or fading is stopped at
    		// once, before the new one is created.
    		if (musicState != MUSIC_STATE_STOPPED)
    		{
      			if (mPlayer != null)
        		{
        			MusicStop(MUSIC_STOP_IMMEDIATE);
        		}
        		else
        		{
        			// Without a player, only the state is reset, because there is nothing to
        			// release.
        			musicState = MUSIC_STATE_STOPPED;
        		}
    		}
    		
    		// A new looping player is created for the requested track.
    		switch (trackID)
    		{
	    		case MUSIC_TRACK_MENU:
	    			mPlayer = MediaPlayer.create(mContext, R.raw.menu);
					break;
				
	    		case MUSIC_TRACK_LAUNCH:
	    			mPlayer = MediaPlayer.create(mContext, R.raw.launch);
					break;
					
	    		case MUSIC_TRACK_SPACE:
	    			mPlayer = MediaPlayer.create(mContext, R.raw.space);
					break;
    		}
    	
    		// Every new track starts at the default volume and keeps looping until it is stopped.
    		musicVolume = MUSIC_DEFAULT_MAX_VOLUME;
    		mPlayer.setLooping(true);
    		mPlayer.setVolume(musicVolume, musicVolume);
    		mPlayer.start();
    		
    		musicState = MUSIC_STATE_PLAYING;
    		
    		// Recorded so that a later request for the same track reuses this player.
    		musicCurrentTrack = trackID;
    	}
    }
    
    // ====================================================================
   	// MUSIC STOP
   	// ====================================================================
    
    public void MusicStop( int stopType )
    {
    	switch(stopType)
    	{
	    	// Releases the player at once, even while a fade is running.
	    	case MUSIC_STOP_IMMEDIATE:
	    	{
	    		if (mPlayer != null)
	    		{
	    			mPlayer.release();
	    			mPlayer = null;
	    		}
	    		
	    		musicState = MUSIC_STATE_STOPPED;
	    	}
	    	break;
	    	
	    	case MUSIC_STOP_FADE:
	    	{
	    		// A fade starts only from PLAYING. For example, a slow fade requested while a
	    		// normal fade is running is ignored, and the faster fade continues.
	    		if (musicState == MUSIC_STATE_PLAYING)
	    		{
	    			musicState = MUSIC_STATE_FADE_OUT;
	    		}
	    	}
	    	break;
	    	
	    	case MUSIC_STOP_FADE_SLOW:
	    	{
	    		if (musicState == MUSIC_STATE_PLAYING)
	    		{
	    			musicState = MUSIC_STATE_FADE_OUT_SLOW;
	    		}
	    	}
	    }
    }
    
	// ================================================================
	//
	// NATIVE FUNCTIONS (implemented in JNI)
	//
	// ================================================================

    // ----------------------------------------------------------------
    //
    // GAME
    //
    // ----------------------------------------------------------------
    
	private static native int AppAndroidInit(String documentsPath, 
                                            int screenSizeX, 
                                            int screenSizeY,
                                            int deviceType,
                                            int deviceDensity,
                                            int deviceSpeed);
		
	/**
	 * Called from onDestroy after billing is stopped.
	 */
	private static native void AppAndroidFree();
    private static native void AppAndroidStart();
    private static native void AppAndroidStop();
    private static native void AppAndroidStartWithFile(String fileName);
    private static native void AppAndroidResize(int width, int height);
	/**
	 * One logic tick. onDrawFrame ignores the return value and may call this many times in one
	 * frame to catch up.
	 */
	private static native int AppAndroidProcess();
    private static native int AppAndroidDraw();
    private static native int AppAndroidLoadTexture(byte[] data, int texID);
    private static native int AppAndroidLoadSound(byte[] data, int soundID);
    /**
     * Draws the frame that screenCapture reads back.
     */
    private static native int AppAndroidDrawScreenShotFrame();
    private static native int AppAndroidDebugMode();
	private static native void AppAndroidTouchStart(float x1, float y1, float x2, float y2);
	private static native void AppAndroidTouchMove(float x1, float y1, float x2, float y2);
	private static native void AppAndroidTouchEnd(float x1, float y1, float x2, float y2);
    private static native boolean AppAndroidTouchBackButton();

    /**
     * Returns one callback code per call, or NO_ITEMS when nothing is pending.
     */
    private static native int AppAndroidCallBackQueueGet();
    /**
     * Read right after an IAP_BUY code to get that purchase's selection index.
     */
    private static native int AppAndroidCallBackQueueGetPayload();
    
    private static native void AppKeyboardReceiveCharacter( char c );
    private static native void AppKeyboardReceiveBackspace();
    
    // ----------------------------------------------------------------
    //
    // IAP
    //
    // ----------------------------------------------------------------
    
    private static native void AppAndroidIapStart();
    private static native void AppAndroidIapStop();
    private static native void AppAndroidIapProductAdd(String productID,
                                                      int productType,
                                                      int missionID);
    /**
     * Returns the string passed to the IabHelper constructor as its key.
     */
    private static native String AppAndroidIapGtKy();
    private static native void AppAndroidIapEnableIap();
    /**
     * Receives prices already turned into floats, or 0.0 when parsing failed.
     */
    private static native void AppAndroidIapSetPrice(String productID, float price);
    private static native String AppAndroidIapGetProductName(int selectionID); 
   
    /**
     * Reports owned products with type 0 and new purchases with the UNLOCK code.
     */
    private static native void AppIapProductPurchase( String productID, int productType );
}
