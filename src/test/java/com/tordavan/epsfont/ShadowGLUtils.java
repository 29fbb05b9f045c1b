package com.tordavan.epsfont;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps a copy of the last bitmap uploaded into a GL texture, and where it went; GL has no driver here. */
@Implements(GLUtils.class)
public class ShadowGLUtils
{
	public static Bitmap uploaded;
	public static int offsetX, offsetY;

	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
	{
		// A full upload is recorded at -1, -1, which tests read as having no sub-image position.
		texSubImage2D(target, level, -1, -1, bitmap);
	}

	@Implementation
	protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap)
	{
		// A copy, so later changes to the caller's bitmap don't show in what tests read.
		uploaded = bitmap.copy(bitmap.getConfig(), false);
		offsetX = xoffset;
		offsetY = yoffset;
	}
}
