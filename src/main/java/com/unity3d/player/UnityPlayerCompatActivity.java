package com.unity3d.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.activity.ComponentActivity;

public class UnityPlayerCompatActivity extends ComponentActivity implements IUnityPlayerLifecycleEvents
{
	protected UnityPlayer mUnityPlayer;
	/**
	 * Hook to rewrite the Unity command line; the default returns it unchanged, null included.
	 */
	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to the player; all others take the normal route to
		// onKeyDown and onKeyUp.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		// Written back before the player is created, so the player sees the updated line.
		getIntent().putExtra("unity", cmdLine);
		mUnityPlayer = new UnityPlayer(this, this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}
	@Override
	protected void onDestroy ()
	{
		mUnityPlayer.destroy();
		super.onDestroy();
	}
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Keep the latest intent available through getIntent() and pass it on to the player.
		setIntent(intent);
		mUnityPlayer.newIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MultiWindowSupport.saveMultiWindowMode(this);
		// With resizable windows the player is paused in onStop instead, so it keeps running while
		// visible in multi-window.
		if (MultiWindowSupport.getAllowResizableWindow(this))
			return;

		mUnityPlayer.pause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// When resizable, onStart resumes the player; this resumes it only if multi-window mode
		// changed to true.
		if (MultiWindowSupport.getAllowResizableWindow(this) && !MultiWindowSupport.isMultiWindowModeChangedToTrue(this))
			return;

		mUnityPlayer.resume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (!MultiWindowSupport.getAllowResizableWindow(this))
			return;
		
		mUnityPlayer.resume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (!MultiWindowSupport.getAllowResizableWindow(this))
			return;
		
		mUnityPlayer.pause();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the critical level is passed on.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
		}
	}

	@Override public void onUnityPlayerQuitted() {
	}
	@Override public void onUnityPlayerUnloaded() {
		moveTaskToBack(true);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
}
