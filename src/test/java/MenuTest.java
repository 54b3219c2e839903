/*
 * Walks the game's menus through the harness. Each test starts from a fresh game with no record
 * stores and reaches the main menu with toMainMenu. It then moves with 8 and 2, picks with 5 and
 * uses the soft keys, asserting the screen state after each step. Saved progress is checked by
 * building another IceSkaterGame on the same MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameHarness
{
	String[] items() throws Exception
	{
		return (String[]) field( game, "items" );
	}

	@Test
	public void startsFullScreenThroughTheIntroToTheMainMenu() throws Exception
	{
		assertEquals( 176, game.canvasWidth );
		assertEquals( 220, game.canvasHeight );
		assertEquals( 31, game.screenState );
		waitFor( 32, 100 );
		toMainMenu();
		assertEquals( 7, items().length );
		assertEquals( "NEW GAME", items()[0] );
	}

	@Test
	public void mainMenuMovesWithUpAndDownAndTheRightSoftKeyJumpsToExit() throws Exception
	{
		toMainMenu();
		// Down, down, up leaves the cursor on index 1, so five opens state 33, the screen the
		// time-trial test reaches with a single down.
		pressAll( KEY_8, KEY_8, KEY_2, KEY_5 );
		waitFor( 33, 2 );
		// The first game has left the menu, so a new one is built; the right soft key moves the
		// cursor straight to exit, which five opens as state 9.
		game = new IceSkaterGame( midlet );
		toMainMenu();
		pressAll( RIGHT_SOFT, KEY_5 );
		waitFor( 9, 2 );
	}

	@Test
	public void continueStartsTheChampionshipAtTheSavedLevel() throws Exception
	{
		game.difficulty = 3;
		// Difficulty 3 goes to the store and the next game reads it, so item 0 becomes CONTINUE
		// and five opens the race at level index 3 in game mode 0.
		game.saveProgress();
		game = new IceSkaterGame( midlet );
		toMainMenu();
		assertEquals( "CONTINUE", items()[0] );
		press( KEY_5 );
		waitFor( 3, 2 );
		assertEquals( 3, race().levelIndex );
		assertEquals( 0, game.gameMode );
	}

	@Test
	public void highScoresOfferTheScoreTableAndTheBestTimes() throws Exception
	{
		toMainMenu();
		pressAll( KEY_8, KEY_8, KEY_5 );
		waitFor( 5, 2 );
		// Five on the first choice gives game mode 0; one down before five gives mode 1, and the
		// right soft key goes back.
		press( KEY_5 );
		assertEquals( 0, game.gameMode );
		press( KEY_5 );
		waitFor( 2, 2 );
		pressAll( KEY_8, KEY_8, KEY_5, KEY_8, KEY_5 );
		assertEquals( 5, game.screenState );
		assertEquals( 1, game.gameMode );
		press( RIGHT_SOFT );
		waitFor( 2, 2 );
	}

	@Test
	public void soundOptionIsShownSavedAndObeyed() throws Exception
	{
		Sound[] sounds = (Sound[]) field( game, "sounds" );
		toMainMenu();
		pressAll( KEY_8, KEY_8, KEY_8, KEY_5 );
		waitFor( 6, 2 );
		assertEquals( "ON", field( game, "checkedLabel" ) );
		assertEquals( 2, ( (int[]) field( game, "rowStates" ) )[0] );
		press( KEY_5 );
		assertFalse( game.musicOn );
		assertEquals( 1, ( (int[]) field( game, "rowStates" ) )[0] );
		// Stopping sounds[6] first means a stopped state after playSound(164) shows the muted game
		// did not start it, since the stub's play would mark it playing.
		sounds[6].stop();
		game.playSound( 164 );
		assertEquals( Sound.SOUND_STOPPED, sounds[6].getState() );
		press( RIGHT_SOFT );
		waitFor( 2, 2 );
		// The new game reads music off from the store written on leaving the options; turning
		// musicOn back on then shows that playing follows the flag.
		game = new IceSkaterGame( midlet );
		assertFalse( game.musicOn );
		game.musicOn = true;
		game.playSound( 164 );
		assertEquals( Sound.SOUND_PLAYING, ( (Sound[]) field( game, "sounds" ) )[6].getState() );
	}

	@Test
	public void resetAsksAndOnYesRestoresTheDefaults() throws Exception
	{
		game.highScoreData[3] = 9999;
		game.bestTimes[3] = 100;
		game.difficulty = 4;
		game.musicOn = false;
		toMainMenu();
		pressAll( KEY_8, KEY_8, KEY_8, KEY_5, KEY_8, KEY_5 );
		waitFor( 22, 2 );
		// The right soft key answers no, leaving the 9999 set above; the left soft key answers yes
		// and puts back 5500, 700, difficulty 0 and music on, and a new game reading 5500 shows
		// the defaults were saved.
		press( RIGHT_SOFT );
		waitFor( 2, 2 );
		assertEquals( 9999, game.highScoreData[3] );
		pressAll( KEY_8, KEY_8, KEY_8, KEY_5, KEY_8, KEY_5, LEFT_SOFT );
		waitFor( 2, 2 );
		assertEquals( 5500, game.highScoreData[3] );
		assertEquals( 700, game.bestTimes[3] );
		assertEquals( 0, game.difficulty );
		assertTrue( game.musicOn );
		assertEquals( 5500, new IceSkaterGame( midlet ).highScoreData[3] );
	}

	@Test
	public void helpScrollsAndBackOrFiveReturns() throws Exception
	{
		toMainMenu();
		pressAll( KEY_8, KEY_8, KEY_8, KEY_8, KEY_5 );
		waitFor( 7, 2 );
		press( KEY_8 );
		assertEquals( 1, field( game, "scrollOffset" ) );
		press( KEY_2 );
		assertEquals( 0, field( game, "scrollOffset" ) );
		press( RIGHT_SOFT );
		waitFor( 2, 2 );
		press( KEY_5 );
		waitFor( 7, 2 );
		press( KEY_5 );
		waitFor( 2, 2 );
	}

	@Test
	public void aboutShowsTheUpperCasedTextWithTheVersionFromTheJad() throws Exception
	{
		toMainMenu();
		pressAll( KEY_8, KEY_8, KEY_8, KEY_8, KEY_8, KEY_5 );
		waitFor( 8, 2 );
		String text = String.join( "\n", items() );
		assertTrue( text, text.contains( "VERSION 1.0.0" ) );
		assertEquals( text.toUpperCase(), text );
	}

	@Test
	public void exitShowsTheCreditsThenSavesAndEnds() throws Exception
	{
		toMainMenu();
		game.difficulty = 2;
		pressAll( RIGHT_SOFT, KEY_5 );
		waitFor( 9, 2 );
		// The credits follow exit within 100 frames and one more frame ends the MIDlet; midlet is
		// cleared so the next startGame boots the emulator again.
		waitFor( 4, 100 );
		frames( 1 );
		assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
		midlet = null;
		assertEquals( 1, RecordStore.listRecordStores().length );
		game.difficulty = 0;
		// Reading difficulty 2 back shows that exit saved the progress.
		game.loadProgress();
		assertEquals( 2, game.difficulty );
	}

	@Test
	public void cheatCodeOnTheMainMenuUnlocksEveryDifficulty() throws Exception
	{
		toMainMenu();
		// a player's presses: some held over two frames, some let go before the next frame
		for ( int key : new int[] { KEY_2, KEY_6, KEY_4, KEY_4, KEY_2 } )
		{
			game.keyPressed( key );
			if ( key == KEY_4 )
				game.keyReleased( key );
			frames( 2 );
			game.keyReleased( key );
			frames( 1 );
		}
		// The code 2, 6, 4, 4, 2 sets the cheat and difficulty 5, after which the difficulty
		// screen offers three options.
		assertTrue( game.cheatActivated );
		assertEquals( 5, game.difficulty );
		pressAll( KEY_8, KEY_5 );
		waitFor( 33, 2 );
		assertEquals( 3, game.difficultyOptionCount );
	}

	@Test
	public void progressIsReadBackAtTheNextStart() throws Exception
	{
		game.musicOn = false;
		game.difficulty = 3;
		game.highScoreData[19] = 1600;
		game.bestTimes[23] = 650;
		game.saveProgress();
		IceSkaterGame next = new IceSkaterGame( midlet );
		assertFalse( next.musicOn );
		assertEquals( 3, next.difficulty );
		assertEquals( 1600, next.highScoreData[19] );
		assertEquals( 650, next.bestTimes[23] );
	}
}
