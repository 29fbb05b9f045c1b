/*
 * Checks the attribution that AdjustExtensionMethods holds, first before any has arrived and then
 * after Start.attribute runs the SDK against the local HTTPS server. The second check expects the
 * organic attribution, with empty strings for the fields the server leaves out.
 */
package com.gallador.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustAttribution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdjustExtensionMethodsTest
{
	@Test
	public void attributionReachesTheGameWithBlanksForNulls() throws Exception
	{
		// Before any attribution arrives, the getter still returns an object, with empty strings
		// rather than nulls.
		AdjustAttribution none = AdjustExtensionMethods.getAttribution();
		assertEquals("", none.trackerToken);
		assertEquals("", none.adid);

		AtomicReference<AdjustAttribution> followed = new AtomicReference<>();
		Start.attribute(Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get(), followed::set);

		AdjustAttribution attribution = followed.get();
		assertEquals("organic", attribution.trackerToken);
		assertEquals("Organic", attribution.trackerName);
		assertEquals("Organic", attribution.network);
		// The server builds the adid from a name-based UUID of the device id with its dashes
		// removed, which gives 32 hex digits.
		assertTrue(attribution.adid.matches("[0-9a-f]{32}"));
		for (String left : new String[] {attribution.campaign, attribution.adgroup, attribution.creative, attribution.clickLabel})
			assertEquals("", left);
		// The listener's object and the getter's result must be equal, so the stored value is the
		// one that was followed through.
		assertEquals(attribution, AdjustExtensionMethods.getAttribution());
	}
}
