/*
 * Checks that FontCache.get loads a font from a path only when it is given a context. The font is
 * keyed by the file name after the last slash or backslash, so later lookups by that name skip the
 * path.
 */
package com.tordavan.epsfont;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class FontCacheTest
{
	@Test
	public void fontIsCachedUnderItsFileNameAndNeedsAContext() throws Exception
	{
		File font = File.createTempFile("font", ".ttf");
		// A font file from Robolectric's native runtime.
		try (InputStream in = getClass().getResourceAsStream("/fonts/Arvo-Regular.ttf"))
		{
			Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// With a null context, null comes back even though the file exists.
		assertNull(FontCache.get("arvo.ttf", font.getPath(), null));

		Typeface typeface = FontCache.get("Fonts/arvo.ttf", font.getPath(), RuntimeEnvironment.getApplication());
		assertNotNull(typeface);
		// The same name behind a backslash folder returns the cached typeface, even though this
		// path is missing.
		assertSame(typeface, FontCache.get("other\\arvo.ttf", "missing.ttf", RuntimeEnvironment.getApplication()));
	}
}
