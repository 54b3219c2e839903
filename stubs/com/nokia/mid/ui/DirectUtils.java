/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui.DirectUtils), written over MIDP 2.0
 * for MicroEmulator. A mutable MIDP image is opaque, so the PNG's ARGB pixels are kept beside the
 * image for DirectGraphics.getPixels to read.
 */
package com.nokia.mid.ui;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	/** The ARGB pixels of each image made by createImage, for as long as that image is kept. */
	static final Map pixels = new WeakHashMap();

	public static DirectGraphics getDirectGraphics( Graphics g )
	{
		return new DirectGraphics( g );
	}

	public static Image createImage( byte[] data, int offset, int length )
	{
		Image png = Image.createImage( data, offset, length );
		int w = png.getWidth();
		int h = png.getHeight();
		int[] argb = new int[w * h];
		png.getRGB( argb, 0, w, 0, 0, w, h );
		Image image = Image.createImage( w, h );
		image.getGraphics().drawImage( png, 0, 0, Graphics.TOP | Graphics.LEFT );
		pixels.put( image, argb );
		return image;
	}
}
