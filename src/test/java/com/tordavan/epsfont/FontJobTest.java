/*
 * Tests FontJob's measuring and rendering, with ShadowGLUtils catching the bitmap that render
 * uploads to GL. The metrics tests compare the int arrays from getGlyphMetrics under outline,
 * texture-alignment, power-of-two and glyph-size settings. The render tests read the uploaded
 * ALPHA_8 bitmap's per-pixel alpha as coverage.
 */
package com.tordavan.epsfont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLUtils.class)
public class FontJobTest
{
	// getGlyphMetrics() order
	private static final int WIDTH = 0, HEIGHT = 1, BEARING_Y = 3, TEXTURE_WIDTH = 4, TEXTURE_HEIGHT = 5, ADVANCE = 6;

	private static FontJob job(String text, boolean blackOnWhite, boolean glyphSize, float outline, int maxWidth, int maxHeight, int textureAlign)
	{
		// Only the text, the two flags, the outline, the maxima and the alignment vary. Every
		// other argument is fixed.
		return new FontJob(text.getBytes(StandardCharsets.UTF_8), "", 32, true, blackOnWhite, false, false, glyphSize,
				outline, 0f, 0, maxWidth, maxHeight, textureAlign, 1);
	}

	private static int[] metrics(boolean glyphSize, float outline, int textureAlign)
	{
		return job("Hello", false, glyphSize, outline, 512, 512, textureAlign).getGlyphMetrics();
	}

	private static int[] alphas(Bitmap bitmap)
	{
		int[] alphas = new int[bitmap.getWidth() * bitmap.getHeight()];
		for (int i = 0; i < alphas.length; i++)
			alphas[i] = Color.alpha(bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()));
		return alphas;
	}

	@Test
	public void metricsGrowByTheOutlineAndSizeTheTexture()
	{
		int[] plain = metrics(false, 0f, 1);
		assertEquals(plain[WIDTH], plain[TEXTURE_WIDTH]);

		int[] outlined = metrics(false, 2f, 1);
		// An outline of 2 adds 2 pixels on each side, so width and height grow by 4 and bearing Y
		// becomes 2. The advance is unchanged.
		assertEquals(plain[WIDTH] + 4, outlined[WIDTH]);
		assertEquals(plain[HEIGHT] + 4, outlined[HEIGHT]);
		assertEquals(2, outlined[BEARING_Y]);
		assertEquals(plain[ADVANCE], outlined[ADVANCE]);

		int[] aligned = metrics(false, 0f, 8);
		// Alignment 8 rounds the texture up to a multiple of 8. A width of 61 gives (61 + 7) / 8 *
		// 8 = 64.
		assertEquals((plain[WIDTH] + 7) / 8 * 8, aligned[TEXTURE_WIDTH]);
		assertEquals((plain[HEIGHT] + 7) / 8 * 8, aligned[TEXTURE_HEIGHT]);

		int[] powerOfTwo = metrics(false, 0f, -1);
		// With -1 the texture side is the highest set bit doubled. A width of 61 gives 32 * 2 =
		// 64.
		assertEquals(Integer.highestOneBit(plain[WIDTH]) * 2, powerOfTwo[TEXTURE_WIDTH]);
		assertEquals(Integer.highestOneBit(plain[HEIGHT]) * 2, powerOfTwo[TEXTURE_HEIGHT]);

		// The ink's tight box, with a pixel more for half-pixel rendering, and its height above the baseline.
		int[] glyph = metrics(true, 0f, 8);
		assertTrue(glyph[WIDTH] < plain[WIDTH] && glyph[HEIGHT] < plain[HEIGHT]);
		assertEquals(glyph[WIDTH] + 1, glyph[TEXTURE_WIDTH]);
		assertEquals(glyph[HEIGHT] + 1, glyph[TEXTURE_HEIGHT]);
		assertTrue(glyph[BEARING_Y] > 0 && glyph[BEARING_Y] <= glyph[HEIGHT]);
	}

	@Test
	public void metricsAreClampedToTheMaximaAndAtLeastOne()
	{
		// Text wider and taller than 10 by 5 is cut to those maxima.
		int[] clamped = job("Hello world", false, false, 0f, 10, 5, 1).getGlyphMetrics();
		assertEquals(10, clamped[WIDTH]);
		assertEquals(5, clamped[HEIGHT]);

		// Empty text with zero maxima still gives a 1 by 1 box.
		int[] empty = job("", false, false, 0f, 0, 0, 1).getGlyphMetrics();
		assertEquals(1, empty[WIDTH]);
		assertEquals(1, empty[HEIGHT]);
	}

	@Test
	public void alphaTextureCoversTheTextInBothColoursAndAtAnOffset()
	{
		job("Hello", false, false, 0f, 512, 512, 1).render();
		Bitmap white = ShadowGLUtils.uploaded;
		assertEquals(Bitmap.Config.ALPHA_8, white.getConfig());
		// No offset was set, so the upload went through texImage2D, which the shadow records as
		// offset -1.
		assertEquals(-1, ShadowGLUtils.offsetX);
		int[] coverage = alphas(white);
		int ink = 0;
		// Finds the index of the strongest coverage, taking the first on ties, so the same pixel
		// can be checked in the black render.
		for (int i = 0; i < coverage.length; i++)
			ink = coverage[i] > coverage[ink] ? i : ink;
		// The top-left pixel stays clear, while the ink goes above 200 of 255.
		assertEquals(0, coverage[0]);
		assertTrue(coverage[ink] > 200);

		// Black text is inverted into coverage where the text is.
		FontJob black = job("Hello", true, false, 0f, 512, 512, 1);
		// Once an offset is set, render uploads with texSubImage2D at 4, 8.
		black.setTextureOffset(4, 8);
		black.render();
		coverage = alphas(ShadowGLUtils.uploaded);
		assertEquals(0, coverage[0]);
		assertTrue(coverage[ink] > 200);
		assertEquals(4, ShadowGLUtils.offsetX);
		assertEquals(8, ShadowGLUtils.offsetY);
	}

	@Test
	public void rightToLeftTextKeepsItsOutlineInsideTheTexture()
	{
		// Right-to-left text with a 2-pixel outline is used to check that the run stays inside the
		// texture.
		job("\u05e9\u05dc\u05d5\u05dd", false, false, 2f, 512, 512, 1).render();
		Bitmap texture = ShadowGLUtils.uploaded;
		int[] coverage = alphas(texture);
		int width = texture.getWidth(), lastColumn = 0, firstColumn = width;
		for (int i = 0; i < coverage.length; i++)
			if (coverage[i] > 0)
			{
				lastColumn = Math.max(lastColumn, i % width);
				firstColumn = Math.min(firstColumn, i % width);
			}
		// The ink must leave the first and last columns clear and must end within the last three
		// columns.
		assertTrue(firstColumn > 0 && lastColumn < width - 1 && lastColumn >= width - 3);
	}
}
