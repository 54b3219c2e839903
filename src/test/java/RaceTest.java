/*
 * Drives races through the harness. cheat() enters the main-menu code that, as the menu tests
 * show, sets the cheat and difficulty 5, so finishRace can carry the skater to the finish. Private
 * race fields are set by reflection to force the clock out, the pursuer's catch or a lost place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest extends GameHarness
{
	void cheat()
	{
		pressAll( KEY_2, KEY_6, KEY_4, KEY_4, KEY_2 );
	}

	@Test
	public void championshipRunsSixTracksToTheFinalResultsNameEntryAndHighScores() throws Exception
	{
		toMainMenu();
		cheat();
		startRace( 0 );
		// Each track ends in state 42 with place 1; after tracks 1, 3 and 5, the second of each
		// level, state 44 follows, and five moves on except after the last.
		for ( int track = 0; track < 6; track++ )
		{
			assertEquals( track, race().levelIndex );
			finishRace();
			assertEquals( 42, game.screenState );
			assertEquals( 1, game.playerTypes[0] );
			press( KEY_5 );
			if ( track % 2 == 1 )
			{
				waitFor( 44, 2 );
				if ( track < 5 )
					press( KEY_5 );
			}
			if ( track < 5 )
			{
				waitFor( 3, 2 );
				frames( 62 );
			}
		}
		waitFor( 39, 3 );
		assertEquals( 6000, game.scores[0] );
		press( KEY_5 );
		waitFor( 40, 2 );
		// Up, right, up, five enters the name; the asserts show the table's first row holds the
		// name's characters at 0 and 1 and the score at 3, and a new game reads it back.
		pressAll( KEY_2, KEY_6, KEY_2, KEY_5 );
		waitFor( 5, 2 );
		frames( 1 );
		assertEquals( 6000, game.highScoreData[3] );
		assertEquals( 'B', game.highScoreData[0] );
		assertEquals( 'B', game.highScoreData[1] );
		assertEquals( 6000, new IceSkaterGame( midlet ).highScoreData[3] );
		press( KEY_5 );
		waitFor( 2, 2 );
	}

	@Test
	public void raceSteersJumpsAndRunsTheClockDownWhileThePursuerWaits() throws Exception
	{
		toMainMenu();
		startRace( 0 );
		RaceTrack race = race();
		int seconds = (Integer) field( race, "seconds" );
		frames( 20 );
		assertTrue( (Integer) field( race, "seconds" ) < seconds );
		assertTrue( race.trackPosition > 50 );
		int across = (Integer) field( race, "lateralPos" );
		game.keyPressed( KEY_4 );
		frames( 3 );
		game.keyReleased( KEY_4 );
		// Holding 4 for three frames lowers lateralPos by 15, 5 a frame.
		assertEquals( across - 15, field( race, "lateralPos" ) );
		press( KEY_5 );
		frames( 2 );
		assertTrue( race.playerObject.elevation > 0 );
		assertEquals( 256, race.timeRatio );
	}

	@Test
	public void timeTrialCountsUpAndABetterTimeLandsInTheBestTimes() throws Exception
	{
		toMainMenu();
		cheat();
		pressAll( KEY_8, KEY_5 );
		waitFor( 33, 2 );
		press( KEY_5 );
		waitFor( 34, 2 );
		press( KEY_5 );
		waitFor( 3, 2 );
		frames( 72 );
		assertEquals( 1, field( race(), "seconds" ) );
		finishRace();
		waitFor( 41, 3 );
		int time = game.currentTime;
		// Any time under 700, the default best time that reset restores, beats the table, so it
		// lands in bestTimes[3].
		assertTrue( time > 10 && time < 700 );
		pressAll( KEY_8, KEY_5 );
		waitFor( 5, 2 );
		frames( 1 );
		assertEquals( time, game.bestTimes[3] );
		assertEquals( '9', game.bestTimes[0] );
		assertEquals( 1, game.gameMode );
		press( KEY_5 );
		waitFor( 2, 2 );
	}

	@Test
	public void theClockRunningOutLosesTheRace() throws Exception
	{
		toMainMenu();
		startRace( 0 );
		// With one second left the clock runs out within 70 frames: state 38, then 43 and 41 on
		// five, then the table in state 5.
		setField( race(), "seconds", 1 );
		waitFor( 38, 70 );
		press( KEY_5 );
		waitFor( 43, 2 );
		press( KEY_5 );
		waitFor( 41, 2 );
		waitFor( 5, 2 );
	}

	@Test
	public void thePursuerCatchingTheSkaterLosesTheRace() throws Exception
	{
		toMainMenu();
		startRace( 0 );
		setField( race(), "elapsedTicks", 16000 );
		frames( 1 );
		assertTrue( race().finished );
		waitFor( 38, 50 );
	}

	@Test
	public void fourthPlaceInTheLastRaceEndsInGameOver() throws Exception
	{
		game.difficulty = 5;
		toMainMenu();
		cheat();
		startRace( 0 );
		assertEquals( 5, race().levelIndex );
		// Difficulty 5 starts at level index 5; all three rivals set to progress 15600 stay ahead,
		// so the skater places fourth and gets state 45.
		race().racerProgress[0] = race().racerProgress[1] = race().racerProgress[2] = 15600;
		frames( 4 );
		finishRace();
		assertEquals( 4, game.playerTypes[0] );
		press( KEY_5 );
		waitFor( 45, 3 );
		press( KEY_5 );
		waitFor( 2, 2 );
	}

	@Test
	public void softKeysPauseResumeAndQuitAndHidingPauses() throws Exception
	{
		toMainMenu();
		startRace( 0 );
		press( LEFT_SOFT );
		waitFor( 46, 2 );
		int position = race().trackPosition;
		frames( 5 );
		// While paused the position stays still; hideNotify pauses a running race too, and in the
		// quit question the right soft key returns to pause and the left quits.
		assertEquals( position, race().trackPosition );
		press( LEFT_SOFT );
		waitFor( 3, 2 );
		game.hideNotify();
		assertEquals( 46, game.screenState );
		game.showNotify();
		press( RIGHT_SOFT );
		waitFor( 47, 2 );
		press( RIGHT_SOFT );
		waitFor( 46, 2 );
		pressAll( RIGHT_SOFT, LEFT_SOFT );
		waitFor( 2, 2 );
	}

	/** Puts the skater before the first object of a kind and runs the race into it. */
	RaceTrack hit( int spriteId ) throws Exception
	{
		RaceTrack race = race();
		for ( TrackObject object : race.trackObjects )
			if ( object != null && object.sprite.id == spriteId && object.position > 700 )
			{
				// the race reindexes the skater a frame after a move, so it runs up to the object
				race.trackPosition = object.position - 60;
				while ( race.trackPosition < object.position - 16 )
				{
					// lateralPos is set every frame to keep the skater in the object's line until
					// it is within 16 of it.
					setField( race, "lateralPos", object.offset );
					frames( 1 );
				}
				return race;
			}
		throw new AssertionError( "no object " + spriteId );
	}

	@Test
	public void eachKindOfObjectAppliesItsRule() throws Exception
	{
		toMainMenu();
		startRace( 0 );
		int seconds = (Integer) field( race(), "seconds" );
		hit( 3 );
		assertEquals( 1, field( race(), "checkpointCount" ) );
		int gained = (Integer) field( race(), "seconds" ) - seconds;
		// A second may tick off during the frames run, so the +5 bonus shows as 4 or 5.
		assertTrue( "+5 s less the frames run: " + gained, gained == 4 || gained == 5 );
		assertEquals( 5, hit( 1 ).speedLevel );
		assertEquals( 3, hit( 2 ).speedLevel );
		assertTrue( hit( 4 ).crashing );
		assertEquals( 2, race().speedLevel );
		frames( 14 );
		assertEquals( 2, hit( 6 ).recoilTicks );
		assertTrue( hit( 11 ).bouncing );
	}

	@Test
	public void trackViewProjectsTheRoadInPerspectiveThroughCurvesAndHills() throws Exception
	{
		toMainMenu();
		startRace( 0 );
		TrackView view = new TrackView( game, race() );
		int[] turns = new int[20];
		int[] heights = new int[20];
		// Segments 0 to 9 are flat and straight; from 10 each turns 8 and the edge heights fall by
		// 8, which with y downwards is a climb.
		for ( int i = 10; i < 20; i++ )
		{
			turns[i] = 8;
			heights[i] = ( 10 - i ) * 8;
		}
		view.loadProfile( 20, turns, heights );
		view.seek( 100 );
		assertEquals( 0, view.heading );
		assertEquals( 0, view.slope );
		// Position 736 is segment 11, part 32: heading 8 plus 8 × 32 / 64 = 12, and edge heights
		// -8 and -16 give a positive slope.
		view.seek( 11 * 64 + 32 );
		assertEquals( 12, view.heading );
		assertTrue( "uphill", view.slope > 0 );
		// The centre is 176 × 128 / 256 = 88; the camera sits 96 behind position 200, at 104, so
		// nearEdge is 64 and farEdge 640, and straight points at offset 0 project to 88.
		view.setCamera( 118, 128, 144, 0, -50, 0, -14, -96, 200 );
		view.updateCamera();
		assertEquals( 64, view.nearEdge );
		assertEquals( 64 + 9 * 64, view.farEdge );
		assertTrue( view.project( 300, 0, 0 ) );
		int nearY = view.projectedY, nearScale = view.projectedScale;
		assertEquals( 88, view.projectedX );
		assertTrue( nearY > view.backgroundY && nearY < 220 );
		assertTrue( view.project( 500, 0, 0 ) );
		assertEquals( 88, view.projectedX );
		assertTrue( "farther is higher", view.projectedY < nearY );
		assertTrue( "and smaller", view.projectedScale < nearScale );
		view.project( 300, 0, 30 );
		assertTrue( "raised is higher", view.projectedY < nearY );
		view.projectSegment( 4, 64 );
		assertTrue( view.segmentLeft < 88 && view.segmentRight > 88 );
		view.project( 900, 0, 0 );
		assertTrue( "the curve bends right", view.projectedX > 88 );
		// Position 90 lies behind the camera at 104, and offset 100000 lands past twice the screen
		// width, so both report false.
		assertFalse( "behind the camera", view.project( 90, 0, 0 ) );
		assertFalse( "far off the road", view.project( 300, 100000, 0 ) );
	}
}
