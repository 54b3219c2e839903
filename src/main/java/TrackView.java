/*
 * The race track seen in perspective. The track is a chain of 64-unit segments, each with a turn
 * (change of heading) and a height at its start edge; angles have 256 units to the circle and sine
 * and cosine are 256 times their value. A camera follows the skater along the track, and track
 * points given as (position along, offset across, elevation) are projected onto the screen.
 */
public final class TrackView
{

	private static final int[] SINES = new int[256];

	static
	{
		for ( int i = 0; i < 256; i++ )
			SINES[i] = (int) Math.floor( Math.sin( i * Math.PI / 128 ) * 256 + 0.5 );
	}

	private final GameCanvas game;

	private final RaceTrack race;

	/** Per segment edge: heading, centre line in world space (y grows downwards), and slope. */
	private int[] headings, worldX, worldY, worldZ, slopes;

	private int[] turns;

	private int skyHeight;

	/** Set by seek: heading and slope (positive uphill) at the position sought. */
	public int heading, slope;

	private int focal, centerX, centerY, cameraOffset, cameraHeight, yaw, pitch, cameraBack, cameraPosition;

	private int camX, camY, camZ, yawSin, yawCos, pitchSin, pitchCos;

	/** Set by updateCamera: where the sky image goes, and the track positions of the far and near strip edges. */
	public int backgroundX, backgroundY, farEdge, nearEdge;

	/** Set by projectSegment: screen x of the road's edges and screen y of the strip edge. */
	public int segmentLeft, segmentRight, segmentTop;

	/** Set by project. projectedScale is 256 at the skater's distance from the camera. */
	public int projectedX, projectedY, projectedScale;

	public TrackView( GameCanvas game, RaceTrack race )
	{
		this.game = game;
		this.race = race;
	}

	public int sin( int angle )
	{
		return SINES[angle & 255];
	}

	public int cos( int angle )
	{
		return SINES[( angle + 64 ) & 255];
	}

	/**
	 * Builds the track from its turns per segment and its heights per segment edge (y downwards).
	 */
	public void loadProfile( int count, int[] turns, int[] heights )
	{
		this.turns = turns;
		headings = new int[count + 1];
		worldX = new int[count + 1];
		worldY = new int[count + 1];
		worldZ = new int[count + 1];
		slopes = new int[count + 1];
		for ( int i = 0; i <= count; i++ )
		{
			worldY[i] = heights.length == 0 ? 0 : heights[i < heights.length ? i : heights.length - 1];
			if ( i == count )
				break;
			headings[i + 1] = headings[i] + turns[i];
			int middle = headings[i] + ( turns[i] >> 1 );
			worldX[i + 1] = worldX[i] + ( sin( middle ) >> 2 );
			worldZ[i + 1] = worldZ[i] + ( cos( middle ) >> 2 );
		}
		for ( int i = 0; i < count; i++ )
			slopes[i] = angleOf( worldY[i] - worldY[i + 1], 64 );
		slopes[count] = count > 0 ? slopes[count - 1] : 0;
		skyHeight = game.loadSprite( race.skyIds[race.levelIndex / 2] ).height;
	}

	/** The angle whose tangent is rise / run, for run > 0, within a quarter circle either way. */
	private int angleOf( int rise, int run )
	{
		int a = 0;
		while ( a < 63 && sin( a + 1 ) * run <= rise * cos( a + 1 ) )
			a++;
		while ( a > -63 && sin( a - 1 ) * run >= rise * cos( a - 1 ) )
			a--;
		return a;
	}

	private int segmentOf( int position )
	{
		int segment = position >> 6;
		return segment < 0 ? 0 : segment >= turns.length ? turns.length - 1 : segment;
	}

	/** The part of a segment from its start edge to the position, 0 to 64, clamped at the track's ends. */
	private int partOf( int position, int segment )
	{
		int part = position - ( segment << 6 );
		return part < 0 ? 0 : part > 64 ? 64 : part;
	}

	private int headingAt( int segment, int part )
	{
		return headings[segment] + ( turns[segment] * part >> 6 );
	}

	private int between( int[] values, int segment, int part )
	{
		return values[segment] + ( ( values[segment + 1] - values[segment] ) * part >> 6 );
	}

	public void seek( int position )
	{
		int segment = segmentOf( position );
		int part = partOf( position, segment );
		heading = headingAt( segment, part );
		slope = between( slopes, segment, part );
	}

	public void setCamera( int focal, int centerX, int centerY, int offset, int height, int yaw, int pitch, int back, int position )
	{
		this.focal = focal;
		this.centerX = game.canvasWidth * centerX >> 8;
		this.centerY = game.canvasHeight * centerY >> 8;
		cameraOffset = offset;
		cameraHeight = height;
		this.yaw = yaw;
		this.pitch = pitch;
		cameraBack = back;
		cameraPosition = position;
	}

	public void updateCamera()
	{
		int position = cameraPosition + cameraBack;
		int segment = segmentOf( position );
		int part = partOf( position, segment );
		int h = headingAt( segment, part );
		camX = between( worldX, segment, part ) + ( cameraOffset * cos( h ) >> 8 );
		camY = between( worldY, segment, part ) + cameraHeight;
		camZ = between( worldZ, segment, part ) - ( cameraOffset * sin( h ) >> 8 );
		yawSin = sin( yaw );
		yawCos = cos( yaw );
		pitchSin = sin( pitch );
		pitchCos = cos( pitch );
		// the horizon lies where a point far ahead on the camera's level projects
		int horizon = centerY + focal * pitchSin / ( pitchCos == 0 ? 1 : pitchCos );
		backgroundX = -( yaw * focal * 201 >> 13 );
		backgroundY = horizon - skyHeight;
		nearEdge = position >> 6 << 6;
		farEdge = nearEdge + 9 * 64;
	}

	public void projectSegment( int i, int halfWidth )
	{
		int position = nearEdge + ( i << 6 );
		project( position, -halfWidth, 0 );
		segmentLeft = projectedX;
		int top = projectedY;
		project( position, halfWidth, 0 );
		segmentRight = projectedX;
		segmentTop = ( top + projectedY ) >> 1;
	}

	/**
	 * Projects a track point; returns whether it lies in front of the camera and near enough to
	 * the screen to be drawn.
	 */
	public boolean project( int position, int offset, int elevation )
	{
		int segment = segmentOf( position );
		int part = partOf( position, segment );
		int h = headingAt( segment, part );
		int dx = between( worldX, segment, part ) + ( offset * cos( h ) >> 8 ) - camX;
		int dy = between( worldY, segment, part ) - elevation - camY;
		int dz = between( worldZ, segment, part ) - ( offset * sin( h ) >> 8 ) - camZ;
		int x = ( dx * yawCos - dz * yawSin ) >> 8;
		int z = ( dx * yawSin + dz * yawCos ) >> 8;
		int y = ( dy * pitchCos + z * pitchSin ) >> 8;
		int depth = ( z * pitchCos - dy * pitchSin ) >> 8;
		int d = depth < 1 ? 1 : depth;
		projectedX = centerX + x * focal / d;
		projectedY = centerY + y * focal / d;
		projectedScale = ( -cameraBack << 8 ) / d;
		return depth >= 8 && projectedX > -game.canvasWidth && projectedX < 2 * game.canvasWidth;
	}
}
