/*
 * The MIDlet the device starts: it shows the game canvas and runs its frame thread, and ends when
 * the game quits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{

	private IceSkaterGame game;

	protected void startApp()
	{
		if ( game == null )
			game = new IceSkaterGame( this );
		Display.getDisplay( this ).setCurrent( game );
		game.start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
		if ( game != null )
			game.stop();
	}

	public void quit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
