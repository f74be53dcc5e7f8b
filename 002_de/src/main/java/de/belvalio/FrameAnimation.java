/*
 * Holds a frame animation in which each pixel is a 2-bit index into a four-colour palette per
 * frame, drawn with every pixel enlarged to a 3x3 tile. load reads a tag, the frame count, width
 * and height, then for each frame four palette ints followed by width/4 * height packed bytes, and
 * finishes by selecting frame 0. Only setFrame rebuilds the four tile images and refreshes the
 * cached delay, and draw relies on those tiles and on a valid currentFrame.
 */
package de.belvalio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation
{
	protected int frameCount, currentFrame;
	protected int width, height;
	protected byte[][] frameData;
	protected int[][] framePalettes;
	protected Image[] paletteImages;
	Hashtable frameDelays;
	int currentDelay;
	
	private FrameAnimation(int frameCount, int width, int height)
	{
		this.width = width;
		this.height = height;
		this.frameCount = frameCount;

		// -1 means no frame is selected yet, so the first setFrame(0) never hits the early return.
		this.currentFrame = -1;
		this.currentDelay = 0;
		this.frameData = new byte[this.frameCount][];
		this.framePalettes = new int[this.frameCount][];
		this.paletteImages = new Image[4];
		this.frameDelays = new Hashtable();
	}
	
	public final int getFrameCount()
	{
		return this.frameCount;
	}
	
	public final int getWidth()
	{
		return this.width;
	}
	
	private byte[] getFrameData(int frame)
	{
	    return this.frameData[frame];
	}
	    
	public final int getCurrentFrame()
	{
		return this.currentFrame;
	}
	    
	public final void setFrame(int frame)
	{
		// Reselecting the current frame does nothing, so a delay changed with setFrameDelay for
		// that frame only shows in getDelay after another frame is selected. Out-of-range frames
		// are ignored.
		if(frame == this.currentFrame)
	      return;
	    
		else if((frame >= 0) && (frame < this.frameCount))
		{
		  this.currentFrame = frame;
		  this.buildPaletteImages(this.framePalettes[frame]);
		  this.currentDelay = this.getFrameDelay(frame);
		}
	}
	    
	public final void setFrameDelay(int frame, int delay)
	{
	    this.frameDelays.put(new Integer(frame), new Integer(delay));
	}
	    
	private int getFrameDelay(int frame)
	{
		Integer delay;
	    
		if((delay = (Integer) this.frameDelays.get(new Integer(frame))) != null)
			return delay.intValue();
	    
		// Frames without an entry use 64.
		return 64;
	}
	
	public final int getDelay()
	{
		return this.currentDelay;
	}
	    
	private void buildPaletteImages(int[] palette)
	{
		for (int i = 0; i < 4; ++i)
		{
	      int c0 = palette[i];
	      // Tile corners get about three quarters of each channel (half plus quarter; the masks
	      // stop bits spilling between channels). For example, 0x00FF8040 gives 0xBE6030. The
	      // alpha byte is dropped and the tile is created opaque.
	      int c2 = ((c0 >>> 1) & 0x7f7f7f) + ((c0 >>> 2) & 0x3f3f3f);
	      int[] bg = new int[] {c2, c0, c2, c0, c0, c0, c2, c0, c2};
	      this.paletteImages[i] = Image.createRGBImage(bg, 3, 3, false);
		}
	}
	
	public final void draw(Graphics g, int x, int y)
	{
	  byte[] values;
	  int    paletteIndex;
	  int    row;
	  int    column;
	  int    rowOffset;
	    
	  values = this.getFrameData(this.currentFrame);

	  rowOffset = 0;	    
	  int yy = y;
	
	  for (row = 0; row < this.height; ++row)
	  {		  
		int xx = x;
		
	    for(column = 0; column < this.width; column++)
	    {
	      // four 2-bit palette indices per byte
	      paletteIndex = (values[rowOffset + (column >>> 2)] >>> ((column & 3) << 1)) & 3;
	      
	      // The step is added before drawing, so tiles land at x+3, x+6, and so on, and at rows y,
	      // y+3, and so on.
	      xx += 3;
	      	      
	      g.drawImage(this.paletteImages[paletteIndex], xx, yy, Graphics.TOP | Graphics.LEFT);
	     
	    }
	    
	    yy +=3;
	    
	    // Rows are width/4 bytes apart, matching the buffer size in load, so width is expected to
	    // be a multiple of 4.
	    rowOffset += (this.getWidth() >>> 2);
	  }
	}
	    
	public static FrameAnimation load(String path)
	{
		InputStream in;
		
	    if((in = Thread.currentThread().getClass().getResourceAsStream(path)) != null)
	    {
	    	DataInputStream din = new DataInputStream(in);
	    	
	    	try
	    	{
			    int tag = din.readInt();
			     
			    // "ANIM"
			    if(tag != 1095649613)
			    {
				    din.close();
				    
				    // A wrong tag throws instead of returning null; only an IOException or a
				    // missing resource yields null.
				    throw new RuntimeException("ERROR in Animation::load(): Invalid file format!");
			    }
			    
			    int imageCount = din.readInt();
			    int width = din.readInt();
			    int height = din.readInt();
			    
			    FrameAnimation animation = new FrameAnimation(imageCount, width, height);
			    
			    for(int i = 0; i < imageCount; i++)
			    {
				    int[] palette = new int[4];
				    
				    for(int idx = 0; idx < 4; idx++)
				    	palette[idx] = din.readInt();
				    
				    animation.framePalettes[i] = palette;
				    
				    byte[] data = new byte[((width >>> 2) * height)];
				 
				    din.readFully(data);
				    
				    animation.frameData[i] = data;
			    }
			    
			    din.close();
			    
			    animation.setFrame(0);
			    
			    return animation;
	    	}
	    	catch (IOException e)
	    	{
	    		
	    	}
	    }
	    
	    // Fehler
	    return null;
	}
}
