/*
 * Holds one animated image, either as a sheet drawn through a clip window or as ARGB4444 pixel
 * arrays copied out of it. The constructor works out the frame size from the sheet. On a direct
 * load it copies every frame out and drops the image, and draw then takes the pixel-array path.
 * Frames lie side by side, and variant rows stack vertically, with the row chosen at draw time.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Applies only to the next sprite constructed, which resets it to false. When set, frames are
	 * capped at 100 and use the full image width, and on a direct load every frame after the first
	 * is built from frame 0.
	 */
	public static boolean forceLoad;

	private GameCanvas screen;

	public Image image;

	private int offsetX;
	private int offsetY;
	public int width;
	public int height;

	public int id;
	public int slotIndex;

	public int frameCount;

	public boolean blank;
	public int transform;

	/**
	 * One array per frame of width*height pixels in rows, filled only on a direct load.
	 */
	private short pixelData[][];

	public Sprite( GameCanvas screen, int imageWidth, int imageHeight, int frameCount, int rows, int transform, Image image, int offsetX, int offsetY, boolean directLoad, int id, int slotIndex, boolean nonBlank )
	{
		this.screen = screen;
		this.id = id;
		this.slotIndex = slotIndex;

		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.frameCount = frameCount;
		this.transform = transform;

		int f = this.frameCount;
		height = imageHeight;

		if ( forceLoad )
		{
			if ( frameCount > 100 )
			{
				this.frameCount = 100;
				f = this.frameCount;
			}
			width = imageWidth;
		}
		else
		{
			// Frames sit side by side, so a 64-pixel sheet with 4 frames gives width 16.
			width = imageWidth / f;
		}

		if ( rows != 0 )
			height /= rows;

		this.blank = !nonBlank;

		if ( !directLoad )
			switch ( transform )
			{
			case 3:
				height /= 4;
				break;
			case 2:
			case 1:
				height /= 2;
				break;
			}

		this.image = image;
		if ( directLoad )
		{
			int s = height * width;
			Graphics gImg = this.image.getGraphics();
			DirectGraphics gOut = DirectUtils.getDirectGraphics( gImg );
			pixelData = new short[f][s];
			for ( int i = 0; i < f; i++ )
			{
				if ( forceLoad && i != 0 )
				{
					// frames after the first are zoomed copies of frame 0, anchored at the bottom centre
					int scale = ( 256 * 100 ) / ( 100 - ( ( i * 15 ) ) );
					// scale is 256 times the sampling factor: frame 1 gets 25600/85 = 301 and
					// frame 2 gets 365. Output pixels therefore read frame 0 farther from the
					// anchor, and the content shrinks. Samples outside the frame take pixel 0.
					for ( int y = 0; y < height; y++ )
						for ( int x = 0; x < width; x++ )
						{
							int sx = ( x - (width >> 1) ) * scale + (width >> 1 << 8);
							int sy = ( (height - 1) << 8 ) - ( height - 1 - y ) * scale;

							sx = ( sx >> 8 );
							sy = ( sy >> 8 );

							pixelData[i][x + y * width] = sx < 0 || sx >= width || sy < 0 || sy >= height ? pixelData[0][0] : pixelData[0][sx + sy * width];
						}
				}
				else
					gOut.getPixels( pixelData[i], 0, width, this.offsetX + width * i, this.offsetY, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB );
			}
			this.image = null;
		}
		forceLoad = false;

	}

	public final void draw( int x, int y, int f, int row )
	{
		GameCanvas scr = screen;
		Graphics g = scr.graphics;
		if ( this.image == null )
		{
			DirectGraphics gOut = DirectUtils.getDirectGraphics( g );
			// A frame index past the end reuses the last frame. row is passed as the drawPixels
			// manipulation argument.
			gOut.drawPixels( f >= pixelData.length ? pixelData[pixelData.length - 1] : pixelData[f], true, 0, width, x, y, width, height, row, DirectGraphics.TYPE_USHORT_4444_ARGB );
		}
		else
		{
			int clipX = x;
			int clipY = y;
			int clipX2 = x + width;
			int clipY2 = y + height;
			clipX = scr.clipX > clipX ? scr.clipX : clipX;
			clipY = scr.clipY > clipY ? scr.clipY : clipY;
			clipX2 = scr.clipRight < clipX2 ? scr.clipRight : clipX2;
			clipY2 = scr.clipBottom < clipY2 ? scr.clipBottom : clipY2;
			// Intersecting with the viewport means only this frame's cell shows.
			g.setClip( clipX, clipY, clipX2 - clipX, clipY2 - clipY );

			// For transforms 1 and 3, flag 8192 adds row 1 and flag 16384 adds row 2. For
			// transform 2, only 16384 counts and gives row 1.
			switch ( transform )
			{
			case 1:
			case 3:
				if ( ( row & 8192 ) != 0 )
				{
					row &= ~8192;
					row |= 1;
				}
				if ( ( row & 16384 ) != 0 )
				{
					row &= ~16384;
					row |= 2;
				}
				break;
			case 2:
				row = ( row & 16384 ) != 0 ? 1 : 0;
				break;
			}

			// Shifts the whole sheet so the chosen cell lands at x, y. With width 16, frame 2 and
			// offsetX 0, the sheet is drawn at x - 32.
			g.drawImage( image, x - f * width - offsetX, y - row * height - offsetY, 0 );
			g.setClip( scr.clipX, scr.clipY, scr.clipWidth, scr.clipHeight );
		}
	}

}
