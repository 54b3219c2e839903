/*
 * Writes the resource pack that GameCanvas reads, src/main/resources/resource.bin, and the blank
 * placeholder images /rNNNN.png beside it. Run from the project folder:
 *   java tools/ResourcePack.java
 * The pack starts with little-endian 16-bit offsets; entry i runs from offset i to offset i+1 and
 * its first byte holds flags. Entries: sprites 0..84, texts 85..157 and 176, sounds 158..166,
 * tracks 167..172.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class ResourcePack
{
	static final File OUT = new File( "src/main/resources" );

	static final byte[][] entries = new byte[178][];

	/** Sprite flags: bit 1 keeps the sprite an image; clear, its frames are copied out as pixels. */
	static final int IMAGE = 2, PIXELS = 0;

	public static void main( String[] args ) throws IOException
	{
		OUT.mkdirs();
		// track objects, drawn with distance frames built from one image
		block( 1, PIXELS, 6, 24, 12, 0x30C030 ); // faster
		block( 2, PIXELS, 6, 24, 12, 0x905020 ); // slower
		block( 3, PIXELS, 6, 16, 16, 0xFFD000 ); // time bonus
		for ( int id : new int[] { 4, 5, 8, 9, 10, 16, 17, 18, 19, 20, 21, 30, 31, 32, 33, 34 } )
			block( id, PIXELS, 6, 20, 30, 0xC03030 ); // crash
		for ( int id : new int[] { 6, 7, 12, 26, 37 } )
			block( id, PIXELS, 6, 24, 14, 0x808080 ); // bump
		for ( int id : new int[] { 11, 23 } )
			block( id, PIXELS, 6, 24, 14, 0xA040C0 ); // spin
		for ( int id : new int[] { 22, 35 } )
			block( id, PIXELS, 6, 32, 10, 0x40E0E0 ); // ramp
		for ( int id : new int[] { 13, 14, 15 } )
			reference( id, id - 12 );
		for ( int id : new int[] { 27, 28, 29 } )
			reference( id, id - 26 );
		for ( int id : new int[] { 24, 25, 36 } )
			block( id, PIXELS, 1, 24, 24, 0x606060 ); // kept off the road
		for ( int id = 40; id < 44; id++ )
			block( id, PIXELS, 6, 20, 28, 0xE07000 - ( id - 40 ) * 0x100000 ); // side skaters
		// the skater
		block( 61, IMAGE, 4, 24, 32, 0x2040FF ); // idle
		block( 64, IMAGE, 5, 24, 32, 0x2060FF ); // lean
		for ( int id : new int[] { 38, 39, 58, 59, 62, 63 } )
			block( id, IMAGE, 1, 24, 32, 0x2040FF );
		// race screen
		block( 46, IMAGE, 1, 6, 6, 0xFF8000 ); // rival markers
		block( 51, IMAGE, 1, 6, 6, 0x00FF00 );
		block( 53, IMAGE, 1, 6, 6, 0xFF00FF );
		block( 52, IMAGE, 1, 12, 12, 0xFFD000 ); // bonus counter icon
		block( 67, IMAGE, 1, 12, 12, 0xFFFFFF ); // clock icon
		block( 65, IMAGE, 1, 176, 12, 0x203060 ); // speed bar
		block( 66, IMAGE, 1, 176, 12, 0x40C0FF );
		block( 68, IMAGE, 2, 32, 16, 0xF0F8FF ); // pursuer
		block( 80, IMAGE, 4, 48, 48, 0xFFFFFF ); // countdown
		block( 81, IMAGE, 1, 176, 48, 0x7090B0 ); // skies
		block( 82, IMAGE, 1, 176, 48, 0x90A0C0 );
		block( 83, IMAGE, 1, 176, 48, 0xB0B0D0 );
		block( 55, IMAGE, 1, 8, 8, 0x000000 );
		block( 57, IMAGE, 1, 8, 8, 0xFFFFFF );
		// screens
		block( 69, IMAGE, 1, 120, 80, 0x4499FF ); // intro
		block( 70, IMAGE, 1, 120, 80, 0x4499FF ); // second picture
		block( 74, IMAGE, 1, 120, 80, 0x4499FF );
		block( 79, IMAGE, 1, 140, 56, 0x2060C0 ); // logo
		block( 84, IMAGE, 1, 176, 220, 0x4499FF ); // menu panel
		block( 47, IMAGE, 1, 120, 40, 0x2060C0 ); // results card
		block( 48, IMAGE, 1, 120, 40, 0x2060C0 );
		block( 44, IMAGE, 1, 40, 40, 0xC08040 ); // third, second and first place
		block( 54, IMAGE, 1, 40, 40, 0xC0C0C0 );
		block( 50, IMAGE, 1, 40, 40, 0xFFD000 );
		block( 75, IMAGE, 1, 120, 50, 0x2060C0 );
		block( 76, IMAGE, 1, 30, 30, 0xFFD000 );
		glyphs( 77, new Color( 255, 220, 0 ) ); // face 0
		glyphs( 78, Color.WHITE ); // face 1
		for ( int id = 0; id < 85; id++ )
			if ( entries[id] == null )
				reference( id, 65535 );

		String[] texts = {
			"NEW GAME", "TIME TRIAL", "HIGH SCORES", "OPTIONS", "HELP", "ABOUT", "EXIT", // 85..91
			"YES", "NO", "SOUND", null, "ON", "OFF", "RESET", // 92..98
			"RESET ALL\nSCORES, TIMES\nAND PROGRESS?", null, // 99..100
			"RACE DOWN THE ICE\nBEFORE THE CLOCK\nRUNS OUT.\n\n4/6: STEER\n5: JUMP\n\nGREEN PADS: FASTER\nBROWN PADS: SLOWER\nYELLOW: +5 SECONDS\nRED: CRASH\nGREY: BUMP\nPURPLE: SPIN\n\nSTAY AHEAD OF THE\nPURSUER ON THE BAR.\nTWO TRACKS A LEVEL,\nTHREE LEVELS.", // 101
			null, null, null, "DIFFICULTY", "TRACK", "BEST TIMES", "EASY", "MEDIUM", "HARD", "TRACK", // 102..111
			null, null, null, "CHAMPION!", "WELL SKATED!", "GOOD EFFORT!", null, // 112..118
			"LEVEL COMPLETE!\n\nNEXT LEVEL\nAHEAD", "GAME OVER\n\nTRY AGAIN!", "ENTER YOUR NAME", "RESUME", null, "RESULTS", // 119..124
			null, null, null, "FIRST", "SECOND", "THIRD", null, // 125..131
			"ICE SKATER\nVERSION %\n\nA SKATING RACE\nON ICE", "BACK", "OK", "LOADING...", null, // 132..136
			"PAUSED", "QUIT THE RACE?", "PAUSE", "FINISH!", "TRACK DONE!", "HURRY UP!", "TIME UP!", "CAUGHT!", // 137..144
			"+5 SECONDS", "IT IS BEHIND YOU!", "CONTINUE", "YOU FINISHED\nFIRST", "YOU FINISHED\nSECOND", "YOU FINISHED\nTHIRD", // 145..150
			"FINAL RESULTS", "AN ICE RACING GAME", "FOR MOBILE PHONES", "THANKS FOR", "PLAYING", "PRESS START", "SEE YOU\nON THE ICE" // 151..157
		};
		for ( int i = 0; i < texts.length; i++ )
			entries[85 + i] = texts[i] == null ? new byte[] { 2 } : withFlags( 0, texts[i].getBytes( StandardCharsets.ISO_8859_1 ) );
		entries[176] = withFlags( 0, "English".getBytes( StandardCharsets.ISO_8859_1 ) );
		// sounds are the device's; the emulator keeps their bytes only
		for ( int i = 0; i < 9; i++ )
			entries[158 + i] = new byte[] { 0, 2, 74, 58, (byte) i };
		for ( int t = 0; t < 6; t++ )
			entries[167 + t] = track( t );
		for ( int i = 0; i < entries.length; i++ )
			if ( entries[i] == null )
				entries[i] = new byte[] { 2 };

		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		int offset = ( entries.length + 1 ) * 2;
		for ( int i = 0; i <= entries.length; i++ )
		{
			pack.write( offset & 255 );
			pack.write( offset >> 8 );
			if ( i < entries.length )
				offset += entries[i].length;
		}
		for ( byte[] entry : entries )
			pack.write( entry );
		try ( FileOutputStream out = new FileOutputStream( new File( OUT, "resource.bin" ) ) )
		{
			pack.writeTo( out );
		}
	}

	static byte[] withFlags( int flags, byte[] data )
	{
		byte[] out = new byte[data.length + 1];
		out[0] = (byte) flags;
		System.arraycopy( data, 0, out, 1, data.length );
		return out;
	}

	static void reference( int id, int target )
	{
		entries[id] = new byte[] { (byte) 128, (byte) target, (byte) ( target >> 8 ) };
	}

	/** A blank placeholder: each frame a plain block with a darker edge, side by side. */
	static void block( int id, int flags, int frames, int width, int height, int rgb ) throws IOException
	{
		// a pixel-copied sprite with distance frames keeps one image; the frames are built from it
		int drawn = flags == PIXELS ? 1 : frames;
		BufferedImage image = new BufferedImage( width * drawn, height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = image.createGraphics();
		for ( int f = 0; f < drawn; f++ )
		{
			Color c = new Color( rgb ).darker();
			g.setColor( c );
			g.fillRect( f * width, 0, width, height );
			g.setColor( new Color( rgb ) );
			g.fillRect( f * width + 1 + f, 1, width - 2 - f, height - 2 );
		}
		g.dispose();
		write( id, image );
		entries[id] = new byte[] { (byte) flags, (byte) frames, 1 };
	}

	/** A glyph face: 32 glyphs a row; rows hold codes 32, 64, 96, 192 and 224 on, as IceSkaterGame.computeGlyphIndex reads them. */
	static void glyphs( int id, Color color ) throws IOException
	{
		int w = 7, h = 11;
		BufferedImage image = new BufferedImage( 32 * w, 5 * h, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = image.createGraphics();
		g.setFont( new Font( Font.MONOSPACED, Font.BOLD, 10 ) );
		int[] rowStart = { 32, 64, 96, 192, 224 };
		for ( int row = 0; row < 5; row++ )
			for ( int col = 0; col < 32; col++ )
			{
				String s = String.valueOf( (char) ( rowStart[row] + col ) );
				if ( row >= 3 && col == 23 )
					s = row == 3 ? "\u00a1" : "\u00bf";
				int x = col * w, y = row * h + 9;
				g.setColor( Color.BLACK );
				g.drawString( s, x + 1, y + 1 );
				g.setColor( color );
				g.drawString( s, x, y );
			}
		g.dispose();
		write( id, image );
		entries[id] = new byte[] { IMAGE, 32, 5 };
	}

	static void write( int id, BufferedImage image ) throws IOException
	{
		ImageIO.write( image, "png", new File( OUT, String.format( "r%04o.png", id ) ) );
	}

	/**
	 * A track: 265 segments with turns, heights at their edges, then objects, each a kind, an
	 * offset across the road and a gap in 16-unit steps. Kinds are numbered from the level group's
	 * first track sprite (1, 13 and 27).
	 */
	static byte[] track( int t ) throws IOException
	{
		int group = t / 2;
		int segments = 265;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( 0 );
		out.write( segments & 255 );
		out.write( segments >> 8 );
		for ( int s = 0; s < segments; s++ )
		{
			int phase = ( s + t * 7 ) / 16 % 4;
			int turn = s < 12 ? 0 : phase == 1 ? -( 2 + group ) : phase == 3 ? 2 + group : 0;
			out.write( t % 2 == 1 ? -turn : turn );
		}
		out.write( segments & 255 );
		out.write( segments >> 8 );
		for ( int s = 0; s < segments; s++ )
			out.write( s < 12 ? 0 : (int) ( Math.sin( ( s - 12 ) * Math.PI / ( 20 - 2 * group ) ) * ( 20 + 10 * group ) ) );
		// kinds: faster, slower, time bonus, then the level group's crash, bump and spin or ramp kinds
		int[][] hazards = { { 3, 5, 4, 10, 7, 6, 8, 11, 9 }, { 3, 13, 4, 10, 8, 9, 13 }, { 3, 10, 4, 8, 5, 6, 10, 7 } };
		int[] kinds = hazards[group];
		// four faster pads in the skater's line at the start, then a time bonus, a hazard (every
		// fourth a slower pad) and a faster pad in turn, across the road
		int count = 84;
		out.write( count & 255 );
		out.write( count >> 8 );
		for ( int k = 0, hazard = t; k < count; k++ )
		{
			int j = k - 4;
			int kind = j < 0 || j % 3 == 2 ? 0 : j % 3 == 0 ? 2 : j / 3 % 4 == 3 ? 1 : kinds[hazard++ % kinds.length];
			out.write( kind );
			out.write( j < 0 ? 0 : ( j * 5 + t * 3 ) % 12 - 6 );
			out.write( k == 0 ? 7 : j < 0 ? 6 : 12 );
		}
		return out.toByteArray();
	}
}
