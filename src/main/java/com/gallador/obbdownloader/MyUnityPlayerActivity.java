package com.gallador.obbdownloader;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's player activity, started by UnityLaunchActivity once the expansion file is there.
 */
public class MyUnityPlayerActivity extends UnityPlayerActivity
{
}
