/*
 * Runs a full-screen game canvas. A thread repaints about every 100 ms, and each paint latches
 * input, lets the subclass draw through updateState, paints the soft-key bar and samples the key
 * bitmask. Assets come from a resource pack headed by a table of 16-bit offsets. Sprites are
 * cached per index and share sheet images that are counted per slot. Text uses system fonts for
 * negative face ids and glyph sprites for non-negative ids. A byte buffer stores little-endian
 * values in a record store's first record, and a bit reader decodes resource entries least
 * significant bit first.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends FullCanvas implements Runnable
{

	/**
	 * run loops only while this still names its own thread, so stop or a second start ends the old
	 * loop within one wait.
	 */
	private volatile Thread thread = null;

	protected CMIDlet midlet;

	public int canvasWidth;

	public int canvasHeight;

	public int clipX;

	public int clipY;

	public int clipRight;

	public int clipBottom;

	public int clipWidth;

	public int clipHeight;

	/**
	 * Set only during paint. setClip, resetClip and text drawing need it to be non-null.
	 */
	public Graphics graphics;

	public int frameCount;

	/**
	 * Starts with little-endian 16-bit offsets. Entry i runs from offset i to offset i+1, and its
	 * first byte holds flags.
	 */
	private byte[] resourceData;

	private Image images[];

	/**
	 * Counts the sprites that hold each slot's image; at zero the image reference is dropped.
	 */
	private int imageUses[];

	private Sprite sprites[];

	/**
	 * Added to indices that carry bit 4096, so 4096 + 3 maps to resourceBase + 3.
	 */
	private int resourceBase;

	/**
	 * Flags byte of the entry getResourceData read last; getText reads it straight after.
	 */
	private int resourceFlags;

	private Font fonts[];

	private int fontColors[];

	/**
	 * Glyph sprites for non-negative faces. fonts and fontColors serve faces -1 and -2 in slots 0
	 * and 1.
	 */
	private Sprite glyphSprites[];

	public boolean musicOn;

	public static boolean soundsMuted;

	private Sound sounds[];

	/**
	 * Set by keyPressed, then moved into keysPressed and action at the start of the next paint
	 * and cleared.
	 */
	private int pendingKey;

	private int pendingAction;

	/**
	 * Bits pressed since the last sample, so a key pressed and released between two frames is
	 * still reported.
	 */
	private int keysPrevious;

	/**
	 * Keys down now: bit 0 up, 1 down, 2 left, 3 right, 4 fire, and keys 1, 7, 3, 9 on bits 5 to
	 * 8.
	 */
	private int keysHeld;

	/**
	 * Lets getKeyStates advance at most once per frame.
	 */
	private boolean keysSampled;

	private int keysLast;

	public int keysPressed;

	public int lastKey;

	public int action;

	public int currentAction;

	public int softKeyY;

	private String leftLabel;

	private String rightLabel;

	private boolean hasSoftKeys;

	private int softKeyColor;

	private boolean softKeysHidden;

	/**
	 * Re-armed each frame while a label exists. A soft-key press clears it, so each soft key
	 * yields at most one action per frame.
	 */
	private boolean leftEnabled;

	private boolean rightEnabled;

	/**
	 * Little-endian save buffer; recordPos is the one cursor shared by reads and writes.
	 */
	private byte[] recordBuffer;

	private int recordPos;

	private int streamLength;

	private byte[] bitStream;

	private int bitBuffer;

	/**
	 * Bits still unread in bitBuffer; readBit fetches the next byte when this reaches zero.
	 */
	private int bitsLeft;

	private int streamPos;

	public GameCanvas( CMIDlet midlet )
	{
		this.midlet = midlet;

		canvasWidth = getWidth();
		canvasHeight = getHeight();
		clipRight = canvasWidth;
		clipBottom = canvasHeight;
		clipWidth = canvasWidth;
		clipHeight = canvasHeight;

		// Order matters. fonts must exist before setFont, face -2 must load before layoutSoftKeys
		// measures it, and the resource table must load before initSounds reads entries.
		loadResources();
		initFonts();
		setFont( -1 );
		setFont( -2 );
		layoutSoftKeys();
		initSounds();
		resetState();
	}

	public synchronized void start()
	{
		thread = new Thread( this );
		thread.start();
	}

	public synchronized void stop()
	{
		thread = null;
	}

	public final void run()
	{
		Thread mythread = Thread.currentThread();

		try
		{
			while ( mythread == thread )
			{
				// Paces frames to about 100 ms: a 30 ms repaint then waits 70 ms, and a slower one
				// only yields.
				long timer = System.currentTimeMillis();
				repaint( 0, 0, canvasWidth, canvasHeight );
				timer = System.currentTimeMillis() - timer;
				if ( timer < 100L )
				{
					synchronized ( this )
					{
						wait( 100L - timer );
					}
				}
				else
					Thread.yield();
			}
		}
		catch ( InterruptedException e )
		{
		}

	}

	protected final void paint( Graphics g )
	{
		graphics = g;
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
		// Input is latched and the soft keys cleared before updateState. The subclass therefore sees
		// this frame's key and must call setSoftKeys every frame to keep the bar.
		resetInput();
		clearSoftKeys();
		updateState();
		drawSoftKeys();
		// Advances the key sample unless updateState already called getKeyStates this frame.
		pollKeys();
		frameCount++;
		graphics = null;
	}

	private final InputStream openStream( String name )
	{
		return getClass().getResourceAsStream( name );
	}

	/**
	 * Also sets clipRight and clipBottom, which Sprite.draw and drawTextAt use as the
	 * viewport's far edges.
	 */
	public void setClip( int x, int y, int width, int height )
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		clipRight = x + width;
		clipBottom = y + height;
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * Gives the next screens the whole screen back after a race has clipped the viewport.
	 */
	public void restoreDisplay()
	{
		setClip( 0, 0, canvasWidth, canvasHeight );
	}

	public void resetClip()
	{
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	protected void updateState()
	{
	}

	public void hideNotify()
	{
	}

	public void showNotify()
	{
	}

	private final byte[] readResource( String name )
	{
		byte out[] = null;
		try
		{
			// Finds the length by skipping to the end, then reopens the stream and reads until
			// that many bytes arrive. On an IOException the exception is printed and out is
			// returned as it stands.
			InputStream is = openStream( name );
			int skip = (int) is.skip( Integer.MAX_VALUE );
			is.close();
			is = openStream( name );
			out = new byte[skip];
			int total = 0;
			while ( total < skip )
				total += is.read( out, total, skip - total );
			is.close();
		}
		catch ( java.io.IOException e )
		{
			System.out.println( e );
		}
		return out;
	}

	private final Image loadImage( String name, boolean direct )
	{
		Image image = null;
		// DirectUtils.createImage gives a mutable image, which Sprite needs in order to call
		// getGraphics on it.
		if ( direct )
		{
			byte[] dataI = readResource( name );
			image = DirectUtils.createImage( dataI, 0, dataI.length );
		}
		else
			try
			{
				image = Image.createImage( name );
			}
			catch ( java.io.IOException e )
			{
				System.out.println( e );
			}
		return image;
	}

	private final int readUByte( int position )
	{
		return resourceData[position] & 255;
	}

	private final int readUShort( int position )
	{
		// Little-endian: bytes 16 and 1 read as 16 + 1*256 = 272.
		return ( resourceData[position] & 255 ) | ( ( resourceData[position + 1] & 255 ) << 8 );
	}

	private final void loadResources()
	{
		resourceData = readResource( "/resource.bin" );
		// These sizes set the valid image-slot and sprite-index ranges.
		images = new Image[8];
		imageUses = new int[8];
		sprites = new Sprite[85];
	}

	public final byte[] getResourceData( int index )
	{
		if ( ( index & 4096 ) != 0 )
			index += resourceBase - 4096;
		// the index table holds 16-bit offsets; each entry starts with a flag byte
		int position = readUShort( index * 2 );
		int nextPosition = readUShort( ( index + 1 ) * 2 );
		resourceFlags = readUByte( position++ );
		int size = nextPosition - position;
		// Flag bit 2 marks an absent entry and bit 1 an entry kept in its own file. Otherwise the
		// bytes after the flag are copied.
		if ( ( resourceFlags & 2 ) != 0 )
			return null;
		if ( ( resourceFlags & 1 ) == 0 )
		{
			byte out[] = new byte[size];
			for ( int i = 0; i < size; i++ )
				out[i] = resourceData[position + i];
			return out;
		}

		// The file name spells the index as four octal digits, so index 83 gives /r0123.bin.
		return readResource( new StringBuffer().append( "/r" ).append( ( index >> 9 ) & 7 ).append( ( index >> 6 ) & 7 ).append( ( index >> 3 ) & 7 ).append( index & 7 ).append( ".bin" ).toString() );
	}

	public final String getText( int index )
	{
		int id = -1;
		byte[] data = getResourceData( index );
		if ( data == null )
			return null;
		String out = null;
		// Flag 4 reads byte pairs as UTF-16 little-endian chars and ignores a trailing odd byte.
		// Flag 8 yields null. Otherwise the default charset decodes the bytes.
		if ( ( resourceFlags & 4 ) != 0 )
		{
			StringBuffer sb = new StringBuffer();
			for ( int i = 0; i + 1 < data.length; i += 2 )
			{
				int low = data[i];
				if ( low < 0 )
					low += 256;
				int high = data[i + 1];
				if ( high < 0 )
					high += 256;
				sb.append( (char) ( ( high << 8 ) + low ) );
			}
			out = sb.toString();
		}
		else
			out = ( resourceFlags & 8 ) == 0 ? new String( data ) : null;
		return out;
	}

	public final Sprite loadSprite( int index )
	{
		if ( ( index & 4096 ) != 0 )
			index += resourceBase - 4096;
		// Each sprite is built once per index and cached until unloadSprite.
		if ( sprites[index] == null )
		{
			int position = readUShort( index * 2 );
			int nextPosition = readUShort( ( index + 1 ) * 2 );
			int flags = readUByte( position++ );
			Sprite sprite = null;
			// high bit set: the entry refers to another sprite index
			if ( ( flags >> 7 ) != 0 )
			{
				int targetIndex = readUShort( position );
				// 65535 means no sprite. Otherwise the target is resolved and cached under its own
				// index, not this one.
				return targetIndex == 65535 ? null : loadSprite( targetIndex );
			}
			int frames = readUByte( position++ );
			int rows = readUByte( position++ );
			// Flag byte: bit 0 goes to Sprite's nonBlank argument, a clear bit 1 selects pixel
			// loading, bits 2-3 hold the transform, and bit 6 marks a cut-out from a shared sheet.
			boolean nonBlank = ( flags & 1 ) != 0;
			int transform = ( flags >> 2 ) & 3;
			boolean shared = ( ( flags >> 6 ) & 1 ) != 0;
			boolean directLoad = ( ( flags >> 1 ) & 1 ) == 0;
			// Sprites with more than one row are never loaded as pixel arrays.
			if ( rows > 1 )
				directLoad = false;
			if ( !shared )
			{
				// A standalone sprite has its own image, named from the index like getResourceData's
				// files but with a .png suffix.
				Image image = loadImage( new StringBuffer().append( "/r" ).append( ( index >> 9 ) & 7 ).append( ( index >> 6 ) & 7 ).append( ( index >> 3 ) & 7 ).append( index & 7 ).append( ".png" ).toString(), directLoad );
				sprite = new Sprite( this, image.getWidth(), image.getHeight(), frames, rows, transform, image, 0, 0, directLoad, index, -1, nonBlank );
			}
			else
			{
				// A shared-sheet entry holds a slot byte, then offset, width and height as 16-bit
				// values.
				int slot = readUByte( position++ );
				int offsetX = readUShort( position );
				position += 2;
				int offsetY = readUShort( position );
				position += 2;
				int width = readUShort( position );
				position += 2;
				int height = readUShort( position );
				position += 2;
				boolean direct = false;
				if ( images[slot] == null )
				{
					images[slot] = loadImage( new StringBuffer().append( "/c" ).append( ( slot >> 9 ) & 7 ).append( ( slot >> 6 ) & 7 ).append( ( slot >> 3 ) & 7 ).append( slot & 7 ).append( ".png" ).toString(), directLoad );
					// direct marks a sheet loaded just for this pixel-copying sprite. The sprite
					// keeps slot -1, and the count drops straight back, releasing the sheet when
					// no other sprite counts it.
					direct = directLoad;
				}
				imageUses[slot]++;
				sprite = new Sprite( this, width, height, frames, rows, transform, images[slot], offsetX, offsetY, directLoad, index, direct ? -1 : slot, nonBlank );
				if ( direct && --imageUses[slot] == 0 )
					images[slot] = null;
			}

			sprites[index] = sprite;
		}
		return sprites[index];
	}

	public final Sprite unloadSprite( int index )
	{
		// Returns null so callers can clear their reference in one assignment, as unloadFace does.
		if ( sprites[index] != null )
		{
			int slotIndex = sprites[index].slotIndex;
			if ( slotIndex != -1 && --imageUses[slotIndex] == 0 )
				images[slotIndex] = null;
			sprites[index] = null;
		}
		return null;
	}

	public final void releaseAllSprites()
	{
		for ( int i = 0; i < sprites.length; i++ )
			unloadSprite( i );
	}

	public final void initFonts()
	{
		fonts = new Font[2];
		fontColors = new int[2];
		glyphSprites = new Sprite[2];
	}

	public final void setFont( int index )
	{
		if ( index < 0 )
		{
			// Face -1 maps to slot 0 and face -2 to slot 1. IceSkaterGame.applyFontStyle sets the
			// static font and fontColor that are copied here.
			if ( fonts[-index - 1] == null )
			{
				IceSkaterGame.applyFontStyle( index );
				fonts[-index - 1] = IceSkaterGame.font;
				fontColors[-index - 1] = IceSkaterGame.fontColor;
			}
		}
		else if ( glyphSprites[index] == null )
		{
			// A non-negative face loads the glyph sprite at the index that
			// IceSkaterGame.shiftGlyph returns.
			glyphSprites[index] = loadSprite( IceSkaterGame.shiftGlyph( index ) );
		}
	}

	public final void unloadFace( int index )
	{
		if ( index < 0 )
		{
			fonts[-index - 1] = null;
			fontColors[-index - 1] = 0;
		}
		else
			glyphSprites[index] = unloadSprite( IceSkaterGame.shiftGlyph( index ) );
	}

	public final int textWidth( int index, String text )
	{
		// Glyph faces are fixed-width with one pixel of spacing, so 3 characters with a 7-pixel
		// glyph measure 24.
		return index < 0 ? fonts[-index - 1].stringWidth( text ) : text.length() * ( glyphSprites[index].width + 1 );
	}

	public final int getLineHeight( int index )
	{
		return index < 0 ? fonts[-index - 1].getHeight() : glyphSprites[index].height + 1;
	}

	public final void drawLabel( String text, int x, int y, int anchor, int face )
	{
		drawCharArray( text.toCharArray(), x, y, anchor, face );
	}

	public final void drawCharArray( char chars[], int x, int y, int anchor, int face )
	{
		if ( face >= 0 )
		{
			int advance = glyphSprites[face].width + 1;
			for ( int i = 0; i < chars.length; i++ )
			{
				// computeGlyphIndex leaves this character's frame and row in glyphColumn and
				// glyphRow. anchor is ignored on this path.
				IceSkaterGame.computeGlyphIndex( chars[i], face );
				glyphSprites[face].draw( x, y, IceSkaterGame.glyphColumn, IceSkaterGame.glyphRow );
				x += advance;
			}
		}
		else
		{
			resetClip();
			graphics.setColor( fontColors[-face - 1] );
			graphics.setFont( fonts[-face - 1] );
			graphics.drawChars( chars, 0, chars.length, x, y, anchor );
		}
	}

	private final void initSounds()
	{
		musicOn = true;
		sounds = new Sound[9];
		// Sounds come from resource entries 158 to 166; a missing entry leaves its slot null.
		for ( int i = 0; i < 9; i++ )
		{
			byte[] data = getResourceData( 158 + i );
			if ( data != null )
			{
				sounds[i] = new Sound( data, 1 );
				sounds[i].init( data, 1 );
				sounds[i].setGain( 128 );
			}
		}
	}

	public final void playSound( int index )
	{
		// Takes the resource index, not the slot. Other indices are ignored, and exceptions during
		// playback are swallowed.
		if ( musicOn && sounds != null && index >= 158 && index < 167 )
			try
			{
				sounds[index - 158].play( 1 );
			}
			catch ( Exception e )
			{
			}
	}

	public final void stopChannel( int channel )
	{
		if ( sounds[channel] != null )
			sounds[channel].stop();
	}

	public final void vibrate( int duration )
	{
		Display.getDisplay( midlet ).vibrate( duration );
	}

	public final void updateSound()
	{
	}

	public final void setSoundMuted( int state )
	{
		soundsMuted = IceSkaterGame.soundOn;
	}

	private final void resetInput()
	{
		// Moves what keyPressed captured since the last frame into the fields updateState reads.
		keysPressed = pendingKey;
		pendingKey = 0;
		action = pendingAction;
		pendingAction = 0;
		keysSampled = false;
	}

	private final void pollKeys()
	{
		getKeyStates();
	}

	protected final void keyPressed( int keyCode )
	{
		pendingKey = keyCode;
		lastKey = keyCode;

		boolean matched = true;
		switch ( keyCode )
		{
		// Soft keys give actions 10 and 11 only if their label was shown this frame.
		case -6:
			if ( leftEnabled )
			{
				pendingAction = 10;
				leftEnabled = false;
			}
			break;
		case -7:
			if ( rightEnabled )
			{
				pendingAction = 11;
				rightEnabled = false;
			}
			break;
		// Number keys are matched first; 2, 8, 4, 6 and 5 also give actions 1 to 5.
		case KEY_NUM7:
			keysHeld |= 1 << 6;
			break;
		case KEY_NUM9:
			keysHeld |= 1 << 8;
			break;
		case KEY_NUM1:
			keysHeld |= 1 << 5;
			break;
		case KEY_NUM3:
			keysHeld |= 1 << 7;
			break;
		case KEY_NUM2:
			keysHeld |= 1 << 0;
			pendingAction = 1;
			break;
		case KEY_NUM8:
			keysHeld |= 1 << 1;
			pendingAction = 2;
			break;
		case KEY_NUM4:
			keysHeld |= 1 << 2;
			pendingAction = 3;
			break;
		case KEY_NUM6:
			keysHeld |= 1 << 3;
			pendingAction = 4;
			break;
		case KEY_NUM5:
			keysHeld |= 1 << 4;
			pendingAction = 5;
			break;

		default:
			matched = false;
			break;
		}

		if ( !matched )
		{
			// Other keys fall back to the device's game-action mapping. GAME_A to GAME_D give
			// actions 6 to 9 without setting a held bit.
			switch ( getGameAction( keyCode ) )
			{
			case UP:
				keysHeld |= 1 << 0;
				pendingAction = 1;
				break;
			case DOWN:
				keysHeld |= 1 << 1;
				pendingAction = 2;
				break;
			case LEFT:
				keysHeld |= 1 << 2;
				pendingAction = 3;
				break;
			case RIGHT:
				keysHeld |= 1 << 3;
				pendingAction = 4;
				break;
			case FIRE:
				keysHeld |= 1 << 4;
				pendingAction = 5;
				break;
			case GAME_A:
				pendingAction = 6;
				break;
			case GAME_B:
				pendingAction = 7;
				break;
			case GAME_C:
				pendingAction = 8;
				break;
			case GAME_D:
				pendingAction = 9;
				break;
			}
		}
		// keysPrevious keeps the press until the next sample, even if the key is released before
		// it.
		keysPrevious |= keysHeld;
		currentAction = pendingAction;
	}

	protected final void keyReleased( int keyCode )
	{
		lastKey = 0;
		// Clears only the held bit; keysPrevious still carries the press into the next sample.
		currentAction = 0;

		boolean matched = true;
		switch ( keyCode )
		{
		case KEY_NUM7:
			keysHeld &= ~( 1 << 6 );
			break;
		case KEY_NUM9:
			keysHeld &= ~( 1 << 8 );
			break;
		case KEY_NUM1:
			keysHeld &= ~( 1 << 5 );
			break;
		case KEY_NUM3:
			keysHeld &= ~( 1 << 7 );
			break;
		case KEY_NUM2:
			keysHeld &= ~( 1 << 0 );
			break;
		case KEY_NUM8:
			keysHeld &= ~( 1 << 1 );
			break;
		case KEY_NUM4:
			keysHeld &= ~( 1 << 2 );
			break;
		case KEY_NUM6:
			keysHeld &= ~( 1 << 3 );
			break;
		case KEY_NUM5:
			keysHeld &= ~( 1 << 4 );
			break;
		default:
			matched = false;
			break;
		}
		if ( !matched )
		{
			switch ( getGameAction( keyCode ) )
			{
			case UP:
				keysHeld &= ~( 1 << 0 );
				break;
			case DOWN:
				keysHeld &= ~( 1 << 1 );
				break;
			case LEFT:
				keysHeld &= ~( 1 << 2 );
				break;
			case RIGHT:
				keysHeld &= ~( 1 << 3 );
				break;
			case FIRE:
				keysHeld &= ~( 1 << 4 );
				break;
			}
		}
	}

	public void clearKeys()
	{
		keysHeld = 0;
	}

	protected void pointerReleased( int x, int y )
	{
	}

	public final void resetState()
	{
		keysPressed = 0;
		lastKey = 0;
		keysPrevious = 0;
		pendingKey = 0;
		keysHeld = 0;
		keysSampled = false;
		keysLast = 0;
	}

	public final int getKeyStates()
	{
		// Returns the keys seen over the previous frame, meaning those held at the last sample or
		// pressed since. For example, tapping key 5 between frames sets bit 4 in keysPrevious, so
		// the next sample returns 16 although keysHeld is already 0.
		if ( !keysSampled )
		{
			keysLast = keysPrevious;
			keysPrevious = keysHeld;
			keysSampled = true;
		}
		return keysLast;
	}

	private final void layoutSoftKeys()
	{
		computeSoftKeyY();
	}

	private final void computeSoftKeyY()
	{
		// Top of the soft-key bar, one face -2 line above the bottom of the screen.
		softKeyY = canvasHeight - getLineHeight( -2 );
	}

	public final void setSoftKeys( String leftLabel, String rightLabel, boolean hasKeys, int color, boolean hidden )
	{
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		hasSoftKeys = hasKeys;
		softKeyColor = color;
		softKeysHidden = hidden;
	}

	private final void clearSoftKeys()
	{
		leftLabel = null;
		rightLabel = null;
		hasSoftKeys = false;
		softKeyColor = -1;
		softKeysHidden = false;
	}

	private final void drawSoftKeys()
	{
		// The enable flags follow the labels even when the bar is hidden or absent, so soft keys
		// still act.
		leftEnabled = leftLabel != null;
		rightEnabled = rightLabel != null;
		if ( !hasSoftKeys || softKeysHidden )
			return;
		int vX = clipX;
		int vY = clipY;
		int vW = clipWidth;
		int vH = clipHeight;
		// Draws over the whole screen regardless of the viewport, then restores it.
		setClip( 0, 0, canvasWidth, canvasHeight );
		if ( softKeyColor != -1 )
		{
			graphics.setColor( softKeyColor );
			graphics.fillRect( 0, softKeyY, canvasWidth, canvasHeight - softKeyY );
		}
		final int ldX = 1;
		// Labels sit one pixel in from the sides and, on screens at least 80 pixels tall, one
		// pixel higher.
		final int ldY = ( canvasHeight < 80 ? 0 : 1 );
		final int rdX = 1;
		final int rdY = ( canvasHeight < 80 ? 0 : 1 );
		if ( leftLabel != null )
			drawLabel( leftLabel, 0 + ldX, canvasHeight - ( getLineHeight( -2 ) - 1 ) - ldY, Graphics.TOP | Graphics.LEFT, -2 );
		if ( rightLabel != null )
			drawLabel( rightLabel, canvasWidth - textWidth( -2, rightLabel ) - rdX, canvasHeight - ( getLineHeight( -2 ) - 1 ) - rdY, Graphics.TOP | Graphics.LEFT, -2 );
		setClip( vX, vY, vW, vH );
	}

	public final void writeByte( int data )
	{
		recordBuffer[recordPos++] = (byte) data;
	}

	public final void writeShort( int data )
	{
		// Low byte first; writeInt likewise writes its low 16 bits first.
		writeByte( data & 255 );
		writeByte( data >> 8 );
	}

	public final void writeInt( int data )
	{
		writeShort( data & 65535 );
		writeShort( data >> 16 );
	}

	public final void writeFlag( boolean data )
	{
		writeByte( data ? 1 : 0 );
	}

	public final int readUByteRecord()
	{
		int rec = recordBuffer[recordPos++];
		// Maps signed bytes to 0..255, so -1 becomes 255.
		return rec >= 0 ? rec : 256 + rec;
	}

	public final int readUShortRecord()
	{
		// Java evaluates left to right, so the first byte read is the low one: 16 then 1 give 272.
		return readUByteRecord() | ( readUByteRecord() << 8 );
	}

	public final int readInt()
	{
		return readUShortRecord() | ( readUShortRecord() << 16 );
	}

	public final boolean readFlag()
	{
		// Only a stored 1 reads as true.
		return readUByteRecord() == 1;
	}

	private final int getFirstRecordId( RecordStore rs )
	{
		RecordEnumeration re = null;
		try
		{
			re = rs.enumerateRecords( null, null, false );
			return re.nextRecordId();
		}
		catch ( RecordStoreException e )
		{
		}
		finally
		{
			re.destroy();
		}
		return -1;
	}

	public final boolean readRecord( String name )
	{
		try
		{
			// Opening with false throws if the store does not exist, and the method then returns
			// false.
			RecordStore rs = RecordStore.openRecordStore( name, false );
			try
			{
				recordBuffer = rs.getRecord( getFirstRecordId( rs ) );
			}
			finally
			{
				rs.closeRecordStore();
			}
			recordPos = 0;
			return true;
		}
		catch ( RecordStoreException e )
		{
		}
		return false;
	}

	public final void closeRecord()
	{
		recordBuffer = null;
		recordPos = 0;
	}

	public final void beginWrite()
	{
		recordBuffer = new byte[1024];
		recordPos = 0;
	}

	public final void writeRecord( String name )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, true );
			// An empty store gets a new record; otherwise the first record is overwritten, which
			// keeps one record per store.
			try
			{
				if ( rs.getNumRecords() == 0 )
					rs.addRecord( recordBuffer, 0, recordPos );
				else
					rs.setRecord( getFirstRecordId( rs ), recordBuffer, 0, recordPos );
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch ( RecordStoreException e )
		{
		}
		// The buffer is dropped even if saving failed.
		recordBuffer = null;
		recordPos = 0;
	}

	public final void drawTextAt( String text, int face, boolean alignX, int posX, boolean alignY, int posY )
	{
		if ( alignX )
		{
			int sx = textWidth( face, text );
			// A position of 0 centres the text in the viewport: clipX 0, clipRight 128 and width
			// 40 give 44. Any other value is taken as the text's centre.
			if ( posX == 0 )
				posX = clipX + ( clipRight - clipX - sx ) / 2;
			else
				posX -= sx / 2;
		}
		if ( alignY )
		{
			int sy = getLineHeight( face );
			if ( posY == 0 )
				posY = clipY + ( clipBottom - clipY - sy ) / 2;
			else
				posY -= sy / 2;
		}
		drawCharArray( text.toCharArray(), posX, posY, Graphics.TOP | Graphics.LEFT, face );
	}

	public final String[] getTexts( int id, String[] args )
	{
		// Splits a resource entry into lines at newline bytes and replaces each '%' with the next
		// string from args, in order.
		byte[] data = getResourceData( id );
		int index = 0;
		for ( int i = 0; i < data.length; i++ )
			if ( data[i] == '\n' )
				index++;
		// There is one more line than newlines, so a trailing newline yields an empty last line.
		index++;
		String out[] = new String[index];
		StringBuffer str = new StringBuffer();
		index = 0;
		int arg = 0;
		for ( int i = 0; i < data.length + 1; i++ )
		{
			// A virtual newline at the end flushes the last line.
			int c = i < data.length ? data[i] : '\n';
			if ( c < 0 )
				c += 256;
			// Control bytes such as carriage returns are dropped; bytes from 128 up become the
			// char with that code.
			if ( c >= ' ' && c <= 256 )
				if ( c == '%' )
					str.append( args[arg++] );
				else
					str.append( (char) c );
			if ( c == '\n' )
			{
				out[index] = new String( str );
				str.setLength( 0 );
				index++;
			}
		}

		return out;
	}

	public void openBitStream( int index )
	{
		bitBuffer = 0;
		bitsLeft = 0;
		// The whole entry is loaded once, and its bits are then read in order.
		bitStream = getResourceData( index );
		streamPos = 0;
		streamLength = bitStream.length;
	}

	public void closeBitStream()
	{
		bitStream = null;
	}

	public int readBit()
	{
		if ( bitsLeft == 0 )
		{
			bitBuffer = bitStream[streamPos];
			streamPos++;
			bitsLeft = 8;
		}
		// Bits come least significant first within each byte.
		int bit = bitBuffer & 1;
		bitBuffer >>= 1;
		bitsLeft--;
		return bit;
	}

	public int readBits( int length )
	{
		int out = 0;
		// The first bit read becomes bit 0, so bits 1, 0, 1 give 5.
		for ( int i = 0; i < length; i++ )
			out |= readBit() << i;
		return out;
	}

	public int readSignedBits( int length )
	{
		// Reading 1, 0, 1 with length 3 gives 5; its top bit is set, so the result is 5 | -8 = -3.
		int out = 0;
		for ( int i = 0; i < length; i++ )
			out |= readBit() << i;
		// sign-extend from the highest bit read
		if ( ( out >> ( length - 1 ) ) == 1 )
			out |= -1 << length;
		return out;
	}

	public void suspend()
	{
		// Clears held keys and pending presses, so the next sample returns 0.
		keysPrevious = 0;
		keysHeld = 0;
	}

}
