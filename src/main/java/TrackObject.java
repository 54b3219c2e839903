/**
 * Places one sprite frame on the track by its bottom-centre point, and links to a previous object.
 */
public final class TrackObject
{

	public Sprite sprite;

	public int offsetX, offsetY;
	public int hitWidth;
	public int x;
	public int y;
	public int frame;

	public TrackObject prev;

	/** Distance along the track, offset across it (road edges at +-64), height above it. */
	public int position, offset, elevation;

	/** Slot in RaceTrack.trackObjects at or after which the object is linked. */
	public int index;

	public int scale = 1;

	public TrackObject(Sprite image)
	{
		this.sprite = image;
	}

	public void setScreenPos(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void draw()
	{

		// x is the horizontal centre and y the bottom edge; row 0 is always drawn.
		if(sprite != null)
			sprite.draw(x - sprite.width / 2, y - sprite.height, frame, 0);
	}

	public boolean setSprite(Sprite spr, int frame)
	{
		if(spr == null || frame < 0 || frame >= spr.frameCount)
			return false;
		sprite = spr;
		this.frame = frame;
		return true;
	}

	/**
	 * Picks the distance frame for a projected scale (256 = full size). Frame i of a sprite loaded
	 * with Sprite.forceLoad is drawn at (100 - 15 i) percent.
	 */
	public void setScale(int scale)
	{
		this.scale = scale;
		int f = (100 - scale * 100 / 256) / 15;
		frame = f < 0 ? 0 : f >= sprite.frameCount ? sprite.frameCount - 1 : f;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}
}
