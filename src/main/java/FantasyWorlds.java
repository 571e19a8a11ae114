/*
 * Builds and initializes the game canvas, shows it, and starts a low-priority thread that asks for
 * a repaint about every 100 ms, passing the total elapsed time to the canvas. The loop stops when
 * the canvas sets exitRequested or when destroyApp clears the thread field. shutdown saves
 * settings, and the shutdownDone flag keeps that work from running twice.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FantasyWorlds extends MIDlet implements Runnable 
{
    private Thread thread;
    private long currentTime;
    private long previousTime;
    private long elapsedTime;
    private long previousElapsed;
    private long frameDuration;
    private GameCanvas canvas;
    private Display display;
    private boolean shutdownDone = false;
    
    public FantasyWorlds() 
    {
		thread = null;
		canvas = new GameCanvas();
		canvas.initGame();

		display = Display.getDisplay(this);
		display.setCurrent(canvas);

		startThread();
    }
    protected final void startApp() {    }
    protected final void pauseApp() {    }
    public final void destroyApp(boolean unconditional) 
    {
		if (!shutdownDone) 
		{
		    shutdown();
		    shutdownDone = true;
		}
		
		thread = null;
		display.setCurrent(null);
    }
    public final void startThread() {
	if (thread == null) 
	{
	    thread = new Thread(this);
	    thread.setPriority(Thread.MIN_PRIORITY);
	}
	thread.start();
    }
    public final void run() 
    {
		currentTime = System.currentTimeMillis();
		previousTime = currentTime;

	    // repaint about every 100 ms until the canvas sets exitRequested, then shut down; destroyApp
	    // clears thread, which ends the loop as well
	    while (!canvas.exitRequested && thread != null) 
	    {
			previousTime = currentTime;
			currentTime = System.currentTimeMillis();
			
			previousElapsed = elapsedTime;
			// Adds each frame's wall-clock gap to a running total; ticks at 1000 and 1100 add 100.
			elapsedTime += currentTime - previousTime;
			
			canvas.gameTime = elapsedTime;
			// The previous total lets the canvas work out this frame's length as gameTime minus
			// lastGameTime.
			canvas.lastGameTime = previousElapsed;
			canvas.repaintPending = true;
			
			canvas.repaint();
			
			try {			    
                frameDuration = System.currentTimeMillis() - currentTime;
			    // Sleeps for whatever is left of 100 ms: a 30 ms frame sleeps 70. A negative
			    // difference, when the clock went backwards, sleeps 25. A frame of 100 ms or more
			    // does not sleep.
			    if (frameDuration >= 0 && frameDuration < 100) 
					Thread.sleep(100 - frameDuration);
                else if (frameDuration < 0) 
					Thread.sleep(25);
				
			} catch (Exception e) {	/* ignore errors */ }
	    }

		if (canvas.exitRequested && !shutdownDone) 
			shutdown();
    }
    private void shutdown() 
    {
		canvas.saveSettings();
		// Set before destroyApp so destroyApp does not call shutdown again.
		shutdownDone = true;
		display.setCurrent(null);
		destroyApp(false);
		notifyDestroyed();
    }
} // MIDlet class
