/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui.DirectGraphics), written over MIDP 2.0
 * for MicroEmulator: 16-bit ARGB4444 pixels read from and drawn to a Graphics, and triangles in
 * an ARGB colour.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 8192;

	public static final int FLIP_VERTICAL = 16384;

	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;

	DirectGraphics( Graphics graphics )
	{
		this.graphics = graphics;
	}

	public void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3, int argbColor )
	{
		graphics.setColor( argbColor & 0xFFFFFF );
		graphics.fillTriangle( x1, y1, x2, y2, x3, y3 );
	}

	/**
	 * Reads pixels of the image this Graphics draws on, as ARGB4444. MIDP gives no way from a
	 * Graphics to its image, so the emulator's graphics is asked for it by name: the class loader
	 * that runs a MIDlet may hold its own copy of the emulator's types.
	 */
	public void getPixels( short[] pix, int offset, int scanlength, int x, int y, int width, int height, int format )
	{
		Image image;
		try
		{
			image = (Image) graphics.getClass().getMethod( "getImage" ).invoke( graphics );
		}
		catch ( Exception e )
		{
			throw new IllegalArgumentException( "not the graphics of an image" );
		}
		int[] argb = (int[]) DirectUtils.pixels.get( image );
		int w = image.getWidth();
		if ( argb == null )
		{
			argb = new int[w * image.getHeight()];
			image.getRGB( argb, 0, w, 0, 0, w, image.getHeight() );
		}
		for ( int row = 0; row < height; row++ )
			for ( int col = 0; col < width; col++ )
			{
				int c = argb[( y + row ) * w + x + col];
				pix[offset + row * scanlength + col] = (short) ( ( ( c >>> 28 ) << 12 ) | ( ( ( c >> 20 ) & 15 ) << 8 ) | ( ( ( c >> 12 ) & 15 ) << 4 ) | ( ( c >> 4 ) & 15 ) );
			}
	}

	/** Draws ARGB4444 pixels, flipped as the manipulation asks; without transparency alpha is ignored. */
	public void drawPixels( short[] pix, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format )
	{
		int[] argb = new int[width * height];
		for ( int row = 0; row < height; row++ )
			for ( int col = 0; col < width; col++ )
			{
				int c = pix[offset + row * scanlength + col];
				int a = transparency ? ( c >> 12 ) & 15 : 15;
				int sx = ( manipulation & FLIP_HORIZONTAL ) != 0 ? width - 1 - col : col;
				int sy = ( manipulation & FLIP_VERTICAL ) != 0 ? height - 1 - row : row;
				argb[sy * width + sx] = ( a * 17 << 24 ) | ( ( ( c >> 8 ) & 15 ) * 17 << 16 ) | ( ( ( c >> 4 ) & 15 ) * 17 << 8 ) | ( c & 15 ) * 17;
			}
		// drawn as an image, which the emulator clips and blends, unlike its drawRGB
		graphics.drawImage( Image.createRGBImage( argb, width, height, true ), x, y, Graphics.TOP | Graphics.LEFT );
	}
}
