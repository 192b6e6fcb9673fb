/*
 * Hosts a UnityPlayer as the entire content of a plain Activity. onCreate drops the title bar, may
 * hide the status bar, initialises the player and makes the player's view the focused content
 * view. After that, every lifecycle, configuration, focus and key callback is forwarded to the
 * same mUnityPlayer, so each forwarder depends on onCreate having set that field.
 */
package com.calvotor.chainchronicle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class CustomUnityPlayerActivity extends Activity{

    private UnityPlayer mUnityPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, or the framework throws, so it
		// runs before any view exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUnityPlayer = new UnityPlayer(this);
		
		{
		    // The setting is read from the player; if the key is absent, the default of true hides
		    // the status bar.
		    boolean hideStatusBar = mUnityPlayer.getSettings().getBoolean("hide_status_bar", true);
		    if (hideStatusBar) {
		    	// API 30 and up hide the bar through WindowInsetsController; older releases fall
		    	// back to the fullscreen window flag.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		    		Window window = getWindow();
		    	    WindowInsetsController windowInsetsController = window.getInsetsController();
		    	    if (windowInsetsController != null) {
		    	    	windowInsetsController.hide(WindowInsets.Type.statusBars());
					}
				} else {
					OldWindowSetFlags();
				}
			}
		}
		
        // The value goes straight to init; 1 is used when the settings lack gles_mode.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
        
        View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
	}

	// Hides the status bar on devices older than API 30.
	private void OldWindowSetFlags() {
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override protected void onDestroy ()
	{
		// The player is shut down before super.onDestroy, while the activity is still alive.
		mUnityPlayer.quit();
		super.onDestroy();
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
	
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
	}
    
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Pass key events straight to UnityPlayer
	@Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) { return mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event); }
	/**
	 * super is never called, so the Activity's own key handling is bypassed and the player's
	 * return value alone decides whether the key was consumed.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)     { return mUnityPlayer.onKeyDown(keyCode, event); }
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)       { return mUnityPlayer.onKeyUp(keyCode, event); }
}
