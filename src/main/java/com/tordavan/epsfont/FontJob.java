/*
 * Renders a UTF-8 string into a bitmap with Android text layout and uploads it into an OpenGL ES
 * texture, either as full ARGB or converted to an 8-bit alpha texture. The constructor decodes the
 * text, stores the options, detects right-to-left characters and calls prepare, which builds the
 * shared paint and StaticLayout and fills glyphMetrics, ascender and descender. getGlyphMetrics
 * hands those sizes to the caller, and setTextureOffset, if called before render, makes render
 * update only a region of the texture. render reuses the paint and layout from prepare and issues
 * GL calls, so it needs a current GL context in which textureID is a valid texture.
 */
package com.tordavan.epsfont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tordavan.nativeplugin.NativePlugin;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.Charset;

public class FontJob
{

	private String text;
	private String fontName;
	private int fontSize;
	private boolean isBold;
	private boolean isItalic;
	private boolean isAlphaTexture;
	private boolean isBlackOnWhite;
	private boolean isRTL;
	private boolean isOutlined;
	private boolean isDropShadow;
	private int alignment;
	private int maxWidthPixels;
	private int maxHeightPixels;
	private int textureID;
	private int textureAlign;
	private boolean useGlyphSize;
	private int textureOffsetX;
	private int textureOffsetY;

	private TextPaint paint;
	private StaticLayout layout;

	private int ascender;
	private int descender;

	private float outlineWidth;
	private float dropShadowHeight;

	/**
	 * Pixel sizes computed once by prepare; render sizes its bitmap from textureWidth and
	 * textureHeight, and positions the text with bearingX and renderYOffset.
	 */
	public GlyphMetrics glyphMetrics;
	
    class GlyphMetrics {
    	public int glyphWidth;
    	public int glyphHeight;
    	public int bearingX;
    	public int bearingY;
    	public int textureWidth;
    	public int textureHeight;
    	public int advanceX;
    	public int renderYOffset;
    }

    class TextInfo {
    	public int glyphWidth;
    	public int glyphHeight;
    	public int bearingX;
    	public int bearingY;
    	public int textureWidth;
    	public int textureHeight;
    	public int advanceX;
    	public int renderYOffset;
    }

	static class TextMetrics {
		private static final int HEIGHT = 0;
		private static final int ASCENT = 1;
		private static final int DESCENT = 2;
		private static final int ADVANCEX = 3;
	}
	
	public FontJob(byte[] text,
					final String fontName,
					final int fontSize,
					final boolean isAlphaTexture,
					final boolean isBlackOnWhite,
					final boolean isBold,
					final boolean isItalic,
					final boolean useGlyphSize,
					final float outlineWidth,
					final float dropShadowHeight,
					final int alignment,
					final int maxWidthPixels,
					final int maxHeightPixels,
					final int textureAlign,
					final int textureID)
	{
		this.text = new String(text, Charset.forName("UTF-8"));
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.isBold = isBold;
		this.isItalic = isItalic;
		this.isAlphaTexture = isAlphaTexture;
		this.isBlackOnWhite = isBlackOnWhite;
		this.alignment = alignment;
		this.maxWidthPixels = maxWidthPixels;
		this.maxHeightPixels = maxHeightPixels;
		this.textureID = textureID;
		this.textureAlign = textureAlign;
		this.useGlyphSize = useGlyphSize;
		// A negative offset means no offset; render tests only textureOffsetX to choose between
		// replacing the whole texture and updating a region.
		this.textureOffsetX = -1;
		this.textureOffsetY = -1;
		this.isRTL = IsRTL(this.text);
		this.outlineWidth = outlineWidth;
		// Any nonzero width, negative included, turns the outline on; the same holds for the drop
		// shadow below.
		this.isOutlined = outlineWidth != 0.0f;
		this.dropShadowHeight = dropShadowHeight;
		this.isDropShadow = dropShadowHeight != 0.0f;
		
		glyphMetrics = new GlyphMetrics();
		glyphMetrics.bearingX = 0;
		glyphMetrics.bearingY = 0;
		glyphMetrics.renderYOffset = 0;

		prepare();
	}

	public void setTextureOffset(int xOffset, int yOffset) 
	{
		textureOffsetX = xOffset;
		textureOffsetY = yOffset;
	}

	public int[] getGlyphMetrics()
	{
		// Callers read this array by position, so the order of the nine values must stay fixed.
		return new int[] {
			glyphMetrics.glyphWidth,
			glyphMetrics.glyphHeight,
			glyphMetrics.bearingX,
			glyphMetrics.bearingY,
			glyphMetrics.textureWidth,
			glyphMetrics.textureHeight,
			glyphMetrics.advanceX,
			ascender,
			descender
		};
	} 

	private Typeface getCachedTypeface()
	{
		// Lookup order: the asset font with ".ttf" appended, restyled when bold or italic is asked
		// for; then a system family of that name; then the default typeface for the style. An
		// empty fontName goes straight to the default.
		int style = isBold ? Typeface.BOLD : 0;
        style |= isItalic ? Typeface.ITALIC : 0;
        
        Typeface tf = null;
		if ( fontName.length() != 0 ) {
      		tf = FontCache.get(fontName + ".ttf", "", NativePlugin.getActivity());
	        if ( tf != null && style != 0 ) {
	          tf = Typeface.create(tf, style);
	        }

            if ( tf == null ) {
	      		tf = Typeface.create(fontName, style);
	        }
		}

        if (tf == null) {
	      	tf = Typeface.defaultFromStyle(style);
	    }

		return tf;
	}

	/**
	 * Alignment above 1 rounds up to a multiple of a power-of-two alignment: 37 with 16 gives
	 * (37+15)&~15 = 48. A negative alignment rounds up to the next power of two by smearing bits:
	 * 37 becomes 36, then 63, then 64; 64 stays 64, and 0 yields 1. Alignment 0 or 1 returns the
	 * width unchanged.
	 */
	private int calculateTextureSize(int width, int alignment) 
	{
		if (alignment > 1) {
			alignment--;
			width = (width + alignment) & ~alignment;
		} else if (alignment < 0) {	
			int size = width;
	        --size;
	        size |= size >> 1;
	        size |= size >> 2;
	        size |= size >> 4;
	        size |= size >> 8;
	        size |= size >> 16;
	        size = size + 1;
	        
	        width = (size > 0) ? size : 1;
		}
		return width;
	}


	/**
	 * Checks one UTF-16 char at a time and returns true at the first right-to-left or
	 * embedding/override character.
	 */
	private boolean IsRTL(String str) {
		for (int i = 0; i < str.length(); i++) {
			int directionality = Character.getDirectionality(str.charAt(i));
			if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
			    directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
			    directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
			    directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
					return true;
			}
		}
		return false;
	}


	private void prepare() 
	{
		// Measure the text.
    	paint = new TextPaint();
    	Typeface tf = getCachedTypeface();
    	if (tf != null) {
			paint.setTypeface(tf); 
		}
	    // A non-positive size leaves the TextPaint's default size in place.
	    if (fontSize > 0) 
	    {
	    	paint.setTextSize(fontSize);
	    }
        paint.setAntiAlias(true);
        paint.setAlpha(255);

        if (isDropShadow) {
	        paint.setShadowLayer(0.01f, 0, dropShadowHeight, Color.argb(255, 127, 127, 127) );
	    }

	    if (isOutlined) {
	        paint.setStyle(Paint.Style.STROKE);
	        // The stroke straddles the glyph outline, so doubling the width puts outlineWidth of
	        // stroke outside the glyph.
	        paint.setStrokeWidth(outlineWidth * 2);
	        paint.setStrokeJoin(Paint.Join.ROUND);
	    }

	    float desiredWidth = Layout.getDesiredWidth(text, paint);
	    // Width of the widest line with no wrapping, rounded up.
	    glyphMetrics.glyphWidth = (int)Math.ceil(desiredWidth);

	    Layout.Alignment alignMethod = Layout.Alignment.ALIGN_NORMAL;
	    // Alignment 1 centres, 2 aligns to the opposite edge, and any other value uses normal
	    // alignment.
	    if (alignment == 1) {
	        alignMethod = Layout.Alignment.ALIGN_CENTER;
	    } else if (alignment == 2) {
	        alignMethod = Layout.Alignment.ALIGN_OPPOSITE;
	    }
	    
	    // Outline space is added on both sides, then the width is clamped to maxWidthPixels and
	    // kept at least 1 so StaticLayout gets a positive width.
	    glyphMetrics.glyphWidth += outlineWidth * 2;
	    if (glyphMetrics.glyphWidth > maxWidthPixels) {
	    	glyphMetrics.glyphWidth = maxWidthPixels;
	    }

	    if (glyphMetrics.glyphWidth <= 0) {
	    	glyphMetrics.glyphWidth = 1;
	    }

        // If the width was clamped, the layout wraps the text onto more lines, which raises the
        // layout height used below.
        layout = new StaticLayout(text, paint, glyphMetrics.glyphWidth, alignMethod, 1.0f, 0.0f, false);

        // Determine metrics.
	    Paint.FontMetrics metrics = paint.getFontMetrics();
	    // FontMetrics.ascent is negative above the baseline, hence the negation; both values are
	    // truncated to whole pixels.
	    ascender = (int)(-metrics.ascent);
	    descender = (int)(metrics.descent);


	    // Tight ink bounds of the text as one line replace the layout size. With ascender 30 and
	    // bounds.top -22, renderYOffset is 8, so render shifts the canvas up 8 pixels and the ink
	    // starts at the top of the bitmap.
	    if (useGlyphSize) 
	    {
		    Rect bounds = new Rect(0,0,0,0);
		    paint.getTextBounds(text, 0, text.length(), bounds);

		    glyphMetrics.bearingX = (int)Math.floor(bounds.left);
		    glyphMetrics.bearingY = -(int)Math.ceil(bounds.top);
		    glyphMetrics.glyphWidth = (int)Math.ceil((bounds.right - bounds.left));
		    glyphMetrics.glyphWidth += outlineWidth * 2;
		    glyphMetrics.glyphHeight = (int)Math.ceil((bounds.bottom - bounds.top));
		    glyphMetrics.renderYOffset = (int)Math.ceil(bounds.top + ascender);
	    }
	    else
	    {
	    	glyphMetrics.glyphHeight = (int)Math.ceil(layout.getHeight());
	    	glyphMetrics.bearingY = 0;
		    glyphMetrics.renderYOffset = 0;
	    }

	    glyphMetrics.bearingY += outlineWidth;
	    // Height grows by shadow and outline on both sides: layout height 40, shadow 3, outline 2
	    // gives 40 + 7 = 47 before clamping to maxHeightPixels and to at least 1.
	    glyphMetrics.glyphHeight += (int)(dropShadowHeight + outlineWidth * 2);
	    if (glyphMetrics.glyphHeight > maxHeightPixels) {
	    	glyphMetrics.glyphHeight = maxHeightPixels;
	    }

	    if (glyphMetrics.glyphHeight <= 0) {
	    	glyphMetrics.glyphHeight = 1;
	    }

	    // X + 1 and Y + 1 for half pixel rendering
	    if (useGlyphSize) {
	    	// Alignment 1 means no rounding, so the texture is just one pixel larger each way to
	    	// leave room for the half-pixel shift in render.
	    	glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth + 1, 1);
	    	glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight + 1, 1);
	    } else {
	    	glyphMetrics.textureWidth = calculateTextureSize(glyphMetrics.glyphWidth, textureAlign);
	    	glyphMetrics.textureHeight = calculateTextureSize(glyphMetrics.glyphHeight, textureAlign);
	    }

		// Calculate advanceX
    	float widths[] = new float[text.length()];
   		int textLen = paint.getTextWidths(text, widths);
	    glyphMetrics.advanceX = 0;
	    for (int i = 0; i < textLen; i++) {
	        // Compound assignment into an int truncates after every addition: widths 5.6 and 5.6
	        // give 5, then 10.
	        glyphMetrics.advanceX += widths[i];
	    }
	}

	/**
	 * Draws the layout prepared earlier into a bitmap of texture size, optionally converts it to
	 * alpha, and uploads it to textureID.
	 */
	public void render ()
	{
		// Create the bitmap to render the text to
		Bitmap bitmap = Bitmap.createBitmap(glyphMetrics.textureWidth, glyphMetrics.textureHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    if (isRTL) {
	    	// The horizontal -0.5 is the half-pixel shift; right-to-left text subtracts the
	    	// outline width horizontally instead of adding it.
	    	canvas.translate(-glyphMetrics.bearingX - outlineWidth - .5f, -glyphMetrics.renderYOffset + outlineWidth);
	    } else { 
	    	canvas.translate(-glyphMetrics.bearingX + outlineWidth - .5f, -glyphMetrics.renderYOffset + outlineWidth);
		}

		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
    	paint.setLinearText(true);
		
		// Draw the text to the canvas.
		if (isOutlined) {
			paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(outlineWidth * 2);
	        paint.setStrokeJoin(Paint.Join.ROUND);
	    	paint.setARGB(255, 127, 127, 127);
			layout.draw(canvas);
	        paint.setStyle(Paint.Style.FILL);
		}

	    if (isBlackOnWhite) {
	    	paint.setARGB(255, 0, 0, 0);
	    } else {
	    	paint.setARGB(255, 255, 255, 255);
	    }
		layout.draw(canvas);

		// Convert to greyscale
	  	Bitmap convertedImage;

	    // Greyscale uses weights 1/4, 1/2, 1/4 by shifts, scaled by alpha and divided by 256. An
	    // opaque white pixel gives (63+127+63)*255>>8 = 252; transparent pixels give 0.
	    if (isAlphaTexture) {
	    	int[] intPixels = new int[ glyphMetrics.textureWidth * glyphMetrics.textureHeight ];

		    //Copy the pixel data from the bitmap
		    bitmap.copyPixelsToBuffer( IntBuffer.wrap( intPixels ));
			byte[] greyBytes = new byte[glyphMetrics.textureWidth * glyphMetrics.textureHeight];
			ByteBuffer buffer = ByteBuffer.wrap( greyBytes );

			int p, grey;
			int alpha, red, green, blue;

			if (isBlackOnWhite) 
			{
		    	for (int i = 0; i < intPixels.length; ++i) 
				{
					p = intPixels[i];
					
					alpha = (p & 0xFF000000) >>> 24;
					
					if (alpha != 0) {
						red = (p >> 16) & 0xFF;
						green = (p >> 8) & 0xFF;
						blue = p & 0xFF; 
						// Black-on-white inverts the grey, so opaque black text gives (255*255)>>8
						// = 254 and white background gives a low value.
						greyBytes[i] = (byte)(((255 - (red >> 2) - (green >> 1) - (blue >> 2)) * alpha) >> 8);
					} else {
						greyBytes[i] = (byte)0;
					}
				}
			}
			else
			{
		    	for (int i = 0; i < intPixels.length; ++i) 
				{
					p = intPixels[i];
					
					alpha = (p & 0xFF000000) >>> 24;
					
					if (alpha != 0) {
						red = (p >> 16) & 0xFF;
						green = (p >> 8) & 0xFF;
						blue = p & 0xFF; 
						greyBytes[i] = (byte)((((red >> 2) + (green >> 1) + (blue >> 2)) * alpha) >> 8);
					} else {
						greyBytes[i] = (byte)0;
					}
				}
			}

	    	convertedImage = Bitmap.createBitmap(glyphMetrics.textureWidth, glyphMetrics.textureHeight, Bitmap.Config.ALPHA_8);
			convertedImage.setHasAlpha(true);
			// greyBytes was written through its array, and buffer wraps that same array, so the
			// copy sees the converted pixels.
			convertedImage.copyPixelsFromBuffer(buffer);
		} else {
			convertedImage = bitmap;
	    }

	    // Bind the target texture
	    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureID);

	    // Alpha rows are one byte per pixel and their width need not be a multiple of 4, so unpack
	    // alignment is set to 1.
	    GLES10.glPixelStorei(GLES10.GL_UNPACK_ALIGNMENT, 1);
	    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);	// GL_NEAREST, GL_LINEAR
	    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);	// GL_NEAREST, GL_LINEAR
	    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
	    GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);

	    // Upload into a region of the texture when an offset is set, otherwise replace it whole
	    if ( textureOffsetX >= 0 ) {
	    	// The texture must already be large enough to hold this region at the offset.
	    	GLUtils.texSubImage2D( GLES10.GL_TEXTURE_2D, 0, textureOffsetX, textureOffsetY, convertedImage);
	    } else {
	    	GLUtils.texImage2D( GLES10.GL_TEXTURE_2D, 0, convertedImage, 0 );
	    }
	    
	    // Clean up
	    bitmap.recycle();
		// When no conversion happened both names refer to one bitmap, which must be recycled only
		// once.
		if (convertedImage != bitmap) {
			convertedImage.recycle();
		}
	}
}
