// Stand-in for Unity's UnityPlayerActivity: Unity's engine is not here, so this is a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
