// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. A game brings the real
// class; this one only logs each message under the tag "Unity", where a run or a test can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	/**
	 * Unlike Unity, which calls the named method on the named scene object, this stub calls
	 * nothing.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
	}
}
