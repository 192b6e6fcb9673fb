/*
 * Stand-in for the Unity engine's lifecycle callback interface, which the player calls when the
 * game unloads or quits.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
	void onUnityPlayerUnloaded();

	void onUnityPlayerQuitted();
}
