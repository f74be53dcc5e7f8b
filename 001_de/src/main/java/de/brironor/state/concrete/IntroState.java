/*
 * Runs the opening screen. enter loads a frame animation, changes some frame delays, builds a
 * two-band gradient background and a title panel, and starts crowd audio, ignoring any failure.
 * Each run tick advances the animation by the clock time since the last tick and schedules another
 * update. paint draws the tiled background, the panel, the animation at the panel's crowd line and
 * a blinking label. Any key press switches to the state named CAMERA, and exit closes the audio
 * and drops the images.
 */
package de.brironor.state.concrete;

import de.brironor.state.AppState;
import de.fendevia.Animation;
import de.fendevia.ImageUtils;
import de.fendevia.util.KeyListener;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class IntroState extends AppState implements Runnable, KeyListener
{
	public Animation animation = null;

	Image topImage = null;
	Image bottomImage = null;

	Player player = null;
	InputStream audioStream = null;

	StadiumView titlePanel = null;

	int elapsed;

	long lastTickTime;

	public final void enter()
	{
		animation = Animation.load("/intro_with_disk.ani");
		// advanceAnimation turns a delay into milliseconds as delay * 100 / 64, so 640 means 1000
		// ms and 192 means 300 ms for these frames.
		animation.setDelay(16, 640);
		animation.setDelay(39, 640);
		animation.setDelay(41, 640);
		animation.setDelay(44, 640);
		animation.setDelay(47, 640);
		animation.setDelay(52, 192);
		animation.setDelay(53, 192);
		animation.setDelay(59, 640);
		titlePanel = new StadiumView(true, width, height);
		topImage = ImageUtils.createGradient(0x006000ff, 0x00a0ffff, 0x00000010, height * 70 / 100);
		// The bottom band takes whatever height is left, so the two bands always add up to it
		// despite rounding: for height 220 they are 154 and 66 pixels.
		bottomImage = ImageUtils.createGradient(0x00002000, 0x0000b000, 0x00000010, height - (height * 70 / 100));
		try
		{
			// If this fails, player or audioStream stays null and the intro runs silent; exit
			// checks both for null.
			audioStream = midlet.getClass().getResourceAsStream("/crowd.mp3");
			player = Manager.createPlayer(audioStream, "audio/mpeg");
			player.start();
		}
		catch (Exception e)
		{
		}
		elapsed = 0;
		lastTickTime = System.currentTimeMillis();
	}

	public final void exit()
	{
		try
		{
			if (player != null)
			{
				if (player.getState() == Player.STARTED)
				{
					player.stop();
				}
				player.close();
				player = null;
			}
			// The stream is closed after its player, or on its own when there is no player.
			if (audioStream != null)
			{
				audioStream.close();
				audioStream = null;
			}
		}
		catch (Exception e)
		{
		}
		animation = null;
		titlePanel = null;
		topImage = null;
		bottomImage = null;
	}

	private final void drawBackground(final Graphics g)
	{
		int splitY = topImage.getHeight();
		for (int x = 0; x < canvas.getWidth(); x += topImage.getWidth())
		{
			// Tiles horizontally across the canvas.
			g.drawImage(topImage, x, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(bottomImage, x, splitY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void paint(final Graphics g)
	{
		drawBackground(g);
		// y lies three quarters of the way down the bottom band: with bands of 224 and 96 pixels
		// it is 224 + 48 + 24 = 296.
		int y = topImage.getHeight() + (bottomImage.getHeight() >> 1) + (bottomImage.getHeight() >> 2);
		if (height <= 240)
		{
			y +=(Font.getDefaultFont().getHeight() >>> 1) + 2;
		}
		titlePanel.paint(g, y);
		// x centres a 96-pixel span and then moves it 3 pixels left: on a 240-pixel canvas that is
		// 72 - 3 = 69.
		animation.draw(g, ((canvas.getWidth() - 96) >>> 1) - 3, titlePanel.getCrowdTop(y));
		// blinking instructions label
		if (((System.currentTimeMillis() >> 8) & 1L) != 0)
		{
			// Bit 8 of the clock flips every 256 ms, so the label shows for 256 ms out of every
			// 512. The black copy, one pixel right and down, sits under the yellow text as a
			// shadow.
			int textY = height > 240 ? 4 : 1;
			String text = LocalizedStrings.getString(5);
			g.setFont(Font.getDefaultFont());
			g.setColor(0);
			g.drawString(text, (width >> 1) + 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xFFFF00);
			g.drawString(text, width >> 1, textY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * elapsed collects milliseconds until they pass the current frame's scaled delay. Whole frames
	 * are then skipped, the remainder is kept and the index wraps past the last frame. With a
	 * delay of 640 (1000 ms) and 2500 ms collected, the frame moves on by 2 and 500 ms carry over.
	 */
	protected final void advanceAnimation(final int delta)
	{
		if (animation != null)
		{
			elapsed += delta;
			int newFrame = animation.getCurrentFrame();
			int duration = animation.getCurrentDelay() * 100 / 64;
			if (elapsed > duration)
			{
				int framesToSkip = elapsed / duration;
				elapsed = elapsed % duration;
				newFrame += framesToSkip;
				newFrame = newFrame % animation.getFrameCount();
			}
			animation.setFrame(newFrame);
		}
	}

	public final void run()
	{
		advanceAnimation((int) (System.currentTimeMillis() - lastTickTime));
		lastTickTime = System.currentTimeMillis();
		scheduleUpdate();
	}

	public final void keyPressed(int keyCode)
	{
		setNamedState("CAMERA");
	}

	public final void keyRepeated(int keyCode)
	{
	}

	public final void keyReleased(int keyCode)
	{
	}
}
