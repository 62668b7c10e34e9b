/*
 * Stand-in for Unity's player activity, which the Unity engine supplies when it loads this plug-in.
 * Unity is a host that is not rebuilt here: this is a plain Activity so that FactoryActivity runs.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
