import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator without a window, from the JAD the build writes, then
 * gives each test a fresh game with no saved progress, stepped frame by frame and keyed like the
 * phone's keypad.
 */
public abstract class GameHarness
{
	static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static CMIDlet midlet;

	IceSkaterGame game;

	Graphics screen;

	@Before
	public void startGame() throws Exception
	{
		synchronized ( GameHarness.class )
		{
			if ( midlet == null )
			{
				Headless.main( new String[] { "--appclassloader", "system", "--propertiesjad", "target/iceskater.jad", "CMIDlet" } );
				for ( int wait = 0; wait < 100 && !( MIDletBridge.getCurrentMIDlet() instanceof CMIDlet ); wait++ )
					Thread.sleep( 50 );
				midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();
				for ( int wait = 0; wait < 100 && Display.getDisplay( midlet ).getCurrent() == null; wait++ )
					Thread.sleep( 50 );
				( (IceSkaterGame) Display.getDisplay( midlet ).getCurrent() ).stop();
			}
		}
		String[] stores = RecordStore.listRecordStores();
		for ( int i = 0; stores != null && i < stores.length; i++ )
			RecordStore.deleteRecordStore( stores[i] );
		screen = Image.createImage( 176, 220 ).getGraphics();
		game = new IceSkaterGame( midlet );
	}

	void frames( int count )
	{
		for ( int i = 0; i < count; i++ )
			game.paint( screen );
	}

	/** A key pressed for one frame, then released before the next. */
	void press( int key )
	{
		game.keyPressed( key );
		frames( 1 );
		game.keyReleased( key );
		frames( 1 );
	}

	void pressAll( int... keys )
	{
		for ( int key : keys )
			press( key );
	}

	/** Runs frames until the screen state is reached, failing after the given number. */
	void waitFor( int state, int limit )
	{
		for ( int i = 0; i < limit && game.screenState != state; i++ )
			frames( 1 );
		org.junit.Assert.assertEquals( "screen state", state, game.screenState );
	}

	void toMainMenu()
	{
		waitFor( 12, 200 );
		press( KEY_5 );
		waitFor( 2, 5 );
	}

	RaceTrack race() throws Exception
	{
		return (RaceTrack) field( game, "gameplay" );
	}

	/** A private field of the game or the race, for what the screen shows but no member tells. */
	static Object field( Object owner, String name ) throws Exception
	{
		return declared( owner, name ).get( owner );
	}

	static void setField( Object owner, String name, Object value ) throws Exception
	{
		declared( owner, name ).set( owner, value );
	}

	private static Field declared( Object owner, String name ) throws Exception
	{
		for ( Class<?> type = owner.getClass();; type = type.getSuperclass() )
			try
			{
				Field field = type.getDeclaredField( name );
				field.setAccessible( true );
				return field;
			}
			catch ( NoSuchFieldException e )
			{
				if ( type.getSuperclass() == null )
					throw e;
			}
	}

	/** Starts a championship race from the main menu and waits out the countdown. */
	void startRace( int menuItem ) throws Exception
	{
		for ( int i = 0; i < menuItem; i++ )
			press( KEY_8 );
		press( KEY_5 );
		waitFor( 3, 5 );
		frames( 62 );
	}

	/** With the cheat on, down puts the skater just short of the finish; the race then runs to it. */
	void finishRace()
	{
		press( KEY_8 );
		for ( int i = 0; i < 200 && game.screenState == 3; i++ )
			frames( 1 );
	}
}
