/*
 * enter starts a thread that waits 250 ms, builds a time-stamped file name, makes sure the
 * pictures directory exists and stores the save result in saved. Meanwhile run cycles status
 * animation frames 0 to 9. paint notices when the thread has finished, adds the toolbar's left
 * slot once and switches the frame range to a success or failure sequence. Keys and the cancel
 * command are ignored until the thread has ended, and command -1 then returns to EDIT.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.ActionListener;
import de.fendevia.Animation;
import de.fendevia.Background;
import de.fendevia.FileUtil;
import de.fendevia.ImageUtils;
import de.fendevia.util.KeyListener;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * Writes buffer to a GIF under picturesRoot() on a background thread, while a status
 * animation plays.
 */
public final class PictureSaveState extends AppState implements KeyListener, ActionListener, Runnable
{
	Thread saveThread;
	private String pictureUrl;

	/**
	 * The same root serves both for the file URL and for the directory that is created before
	 * writing.
	 */
	private static final String picturesRoot()
	{
		return "file:///c:/pictures/";
	}

	Background gradientBackground;

	StadiumView messagePanel;

	Animation statusAnimation;

	/**
	 * minFrame and maxFrame bound the frames run may show, and loop decides whether going past
	 * maxFrame wraps to minFrame or stays at maxFrame.
	 */
	int minFrame;
	int maxFrame;

	/**
	 * Written only by saveThread and read by paint once the thread is no longer alive.
	 */
	private boolean saved;

	protected long lastFrameTime;
	protected int frameAccumulator;

	boolean loop;

	public final void enter()
	{
		toolBar.reset();
		toolBar.setListener(this);
		gradientBackground = new Background(ImageUtils.createGradient(0x008000ff, 0x0040ffff, 0x00000010, barY), 2, 0);

		messagePanel = new StadiumView(false, width, height);

		statusAnimation = Animation.load("/status.ani");

		frameAccumulator = 0;
		loop = true;
		minFrame = 0;
		maxFrame = 9;

		saveThread = new Thread()
		{
			public final void run()
			{
				try
				{
					Thread.sleep(250L);
				}
				catch (InterruptedException e)
				{
				}
				pictureUrl = picturesRoot() + buildFileName();
				FileUtil.ensureDirectory(picturesRoot());
				saved = FileUtil.saveImage(pictureUrl, buffer);
			}
		};
		// This must be reset before start(), because the thread writes saved when it finishes.
		saved = false;
		lastFrameTime = System.currentTimeMillis();
		saveThread.start();
	}

	public final void paint(final Graphics g)
	{
		// While the save runs, yielding here gives the saving thread a chance to run between
		// repaints.
		if (saveThread != null
			&& saveThread.isAlive())
		{
			Thread.yield();
		}
		gradientBackground.paint(g, width, barY);
		if (messagePanel != null)
		{
			int y = (height >= 220 ? barY : height);
			messagePanel.paint(g, y);
			// The animation is centred by its column count times 3: 32 columns on a 240-pixel
			// screen give x = 72, drawn at 69.
			int crowdWidth = (statusAnimation.getColumns() * 3);
			int x = (width - crowdWidth) / 2;
			int crowdY = messagePanel.getCrowdTop(y);
			statusAnimation.draw(g, x - 3, crowdY);

		}
		// once saving has finished, show the result animation
		if (saveThread != null && saveThread.isAlive() == false)
		{
			// enter reset the toolbar, so the left slot is still null on the first paint after
			// saving ends; setting it makes this block run only once.
			if (toolBar.getLeftSlot() == null)
			{
				toolBar.setLeftSlot(10);
				if (saved)
				{
					// When saved is true, frames 17 to 22 play, otherwise frames 10 to 16. Both
					// play once and hold on the last frame.
					minFrame = 17;
					maxFrame = 22;
					loop = false;
				}
				else
				{
					minFrame = 10;
					maxFrame = 16;
					loop = false;
				}
			}
		}
		drawBar(g);
	}

	public final void exit()
	{
		pictureUrl = null;
		saveThread = null;
		messagePanel = null;
		statusAnimation = null;
		gradientBackground = null;
	}

	/**
	 * Prepends withChar until text reaches length, e.g. ("7", '0', 2) gives "07". Text already
	 * that long or longer comes back unchanged.
	 */
	private final String padLeft(final String text, final char withChar, final int length)
	{
		int fillCount = length - text.length();
		if (fillCount > 0)
		{
			char[] fill = new char[fillCount];
			for (int i = 0; i < fillCount; i++)
			{
				fill[i] = withChar;
			}
			return new String(fill) + text;
		}
		return text;
	}

	private final String buildFileName()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));

		String day = padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), '0', 2);
		// Calendar.MONTH counts from zero, hence the + 1; the name follows the pattern
		// fanface_DD-MM-YYYY_HH-MM-SS.gif.
		String month = padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), '0', 2);
		String year = padLeft(String.valueOf(calendar.get(Calendar.YEAR)), '0', 4);
		String hour = padLeft(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), '0', 2);
		String minute = padLeft(String.valueOf(calendar.get(Calendar.MINUTE)), '0', 2);
		String second = padLeft(String.valueOf(calendar.get(Calendar.SECOND)), '0', 2);

		String date = day + "-" + month + "-" + year;
		String time = hour + "-" + minute + "-" + second;

		return "fanface_" + date + "_" + time + ".gif";
	}

	public final void keyPressed(final int kc)
	{
		if (saveThread != null
			&& saveThread.isAlive() == false)
		{
			toolBar.keyPressed(kc);
			return;
		}
	}

	public final void keyReleased(final int kc)
	{
	}

	public final void keyRepeated(final int kc)
	{
	}

	public final void onAction(final int commandId)
	{
		switch (commandId)
		{
			case -1:
			{
				// The empty branch makes cancel do nothing while the save is still running.
				if (saveThread != null
					&& saveThread.isAlive())
				{
				}
				else
				{
					setNamedState("EDIT");
				}
			}
			break;
		}
	}


	/**
	 * Stops ticking once another state is current. Otherwise it advances frames the way IntroState
	 * does, with delay * 100 / 64 ms per frame, but keeps them in range. After the range changes
	 * to 17 to 22, a step from frame 5 to 6 jumps to 17. With loop set, a step from 9 to 10 goes
	 * back to 0. The clamp only applies in a tick that advances at least one frame.
	 */
	public final void run()
	{
		if (getCurrent() != this)
		{
			return;
		}
		long currentTime = System.currentTimeMillis();
		int delta = (int) (currentTime - lastFrameTime);
		frameAccumulator += delta;
		int newFrame = statusAnimation.getCurrentFrame();
		int duration = statusAnimation.getCurrentDelay() * 100 / 64;
		if (frameAccumulator > duration)
		{
			int framesToSkip = frameAccumulator / duration;
			frameAccumulator = frameAccumulator % duration;
			newFrame += framesToSkip;
			if (newFrame < minFrame)
			{
				newFrame = minFrame;
			}
			if (newFrame > maxFrame)
			{
				newFrame = loop ? minFrame : maxFrame;
			}
		}
		statusAnimation.setFrame(newFrame);
		lastFrameTime = System.currentTimeMillis();

		scheduleUpdate();
		if (saveThread != null
			&& saveThread.isAlive())
		{
			try
			{
				// Only while the save runs does each tick pause 150 ms after asking for the next
				// update.
				Thread.sleep(150);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
