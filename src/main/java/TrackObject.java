/**
 * Places one sprite frame on the track by its bottom-centre point, and links to a next object.
 */
public final class TrackObject
{

	public Sprite sprite;

	public int offsetX, offsetY;
	public int hitWidth;
	public int x;
	public int y;
	public int frame;

	public TrackObject next;

	public int scale = 1;

	public TrackObject(Sprite image)
	{
		if(this.sprite != image && image != null)
			this.sprite = image;
	}

	public void setPosition(int x, int y)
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

	public boolean trySetSprite(Sprite spr, int frame)
	{
		if(spr == null || frame < 0 || frame > spr.frameCount)
			return false;
		if(sprite != spr && spr != null)
			sprite = spr;
		this.frame = frame;
		return true;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}
}
