/*
 * Normalizes attribution data from the Adjust SDK so its eight string fields are never null,
 * replacing each null with an empty string. A lazily created single instance acts as the SDK's
 * attribution listener and forwards each cleaned attribution to one optional listener. The static
 * getter cleans the SDK's current attribution on demand.
 */
package com.gallador.obbdownloader;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;

public class AdjustExtensionMethods implements OnAttributionChangedListener
{
	private static AdjustExtensionMethods inst;
	/**
	 * Receives each attribution after cleaning; while it is null, changes are cleaned and then
	 * dropped.
	 */
	private OnAttributionChangedListener followThrough;
	
	/**
	 * Creates the instance on first use and returns that same instance on every later call.
	 */
	public static AdjustExtensionMethods GetInstance()
	{
		if(inst == null)
		{
			inst = new AdjustExtensionMethods();
		}
		return inst;
	}
	
	public void SetFollowThroughListener(OnAttributionChangedListener listener)
	{
		this.followThrough = listener;
	}
		
	
	@Override
	public void onAttributionChanged(AdjustAttribution attri)
	{
		//replace null fields with empty strings
		if(attri.trackerName == null)
			attri.trackerName = "";
		if(attri.trackerToken == null)
			attri.trackerToken = "";
		if(attri.network == null)
			attri.network = "";
		if(attri.campaign == null)
			attri.campaign = "";
		if(attri.adgroup == null)
			attri.adgroup = "";
		if(attri.creative == null)
			attri.creative = "";
		if(attri.clickLabel == null)
			attri.clickLabel = "";
		if(attri.adid == null)
			attri.adid = "";
		
		if(followThrough != null)
			followThrough.onAttributionChanged(attri);
	}
	
	public static AdjustAttribution getAttribution()
	{
		// Applies the same null-to-empty rule to the attribution held by Adjust, or to an empty one
		// before Adjust has received any.
		AdjustAttribution attri = Adjust.getAttribution();
		if(attri == null)
			attri = new AdjustAttribution();
		//replace null fields with empty strings
		if(attri.trackerName == null)
			attri.trackerName = "";
		if(attri.trackerToken == null)
			attri.trackerToken = "";
		if(attri.network == null)
			attri.network = "";
		if(attri.campaign == null)
			attri.campaign = "";
		if(attri.adgroup == null)
			attri.adgroup = "";
		if(attri.creative == null)
			attri.creative = "";
		if(attri.clickLabel == null)
			attri.clickLabel = "";
		if(attri.adid == null)
			attri.adid = "";
		
		return attri;
	}
}
