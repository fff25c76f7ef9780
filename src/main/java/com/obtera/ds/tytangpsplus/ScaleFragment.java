/*
 * Scales two CommonUtils retry counters by 2/100, so a count of 5 yields 0.1.
 */
package com.obtera.ds.tytangpsplus;

import androidx.fragment.app.Fragment;

public class ScaleFragment extends Fragment
{
	static float getScaleX()
	{
		return CommonUtils.maxRetryCount * 2.0f / 100;
	}

	static float getScaleY()
	{
		return CommonUtils.retryAttempt * 2.0f / 100;
	}
}
