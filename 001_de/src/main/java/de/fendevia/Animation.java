package de.fendevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 4-color animation for very low resolution!
 */
public final class Animation {

    /** The number of animation frames. */
    protected int frameCount;

    /** The current frame index. */
    protected int currentFrame;

    /** The number of animation frame columns. */
    protected int columns;

    /** The number of animation frame rows. */
    protected int rows;

    /** The animation frame image data. */
    protected byte[][] frames;
    
    /** The frame palette data. */
    protected int[][] palettes;
    
    /** Image tiles. */
    protected Image[] tiles;
    
    /** Frame delay data. */
    Hashtable delays;
    
    /** The current delay time. */
    int currentDelay;

    /**
     * Constructs a new <code>Animation</code>.
     * 
     * @param frameCount the number of animation frames
     * @param columns the number of frame columns
     * @param rows the number of frame rows
     */
    private Animation(int frameCount, int columns, int rows) {
        this.columns     = columns;
        this.rows        = rows;
        this.frameCount  = frameCount;
        // -1 matches no frame, so the setFrame(0) in load passes the equality check and builds
        // the tiles.
        this.currentFrame = -1;
        this.currentDelay = 0;
        this.frames = new byte[this.frameCount][];
        this.palettes = new int[this.frameCount][];
        // One tile per 2-bit color index, rebuilt from the palette whenever the frame changes.
        this.tiles = new Image[4];
        this.delays = new Hashtable();
    }

    /** @return the number of animation frames */
    public final int getFrameCount() {
        return frameCount;
    }

    /** @return the number of animation frame columns */
    public final int getColumns() {
        return columns;
    }

    /**
     * Returns a given frame's image data.
     * 
     * @param frame the frame number
     * @return the frame image data
     */
    public final byte[] getFrameData(int frame) {
        return frames[frame];
    }

    /** @return the current frame index */
    public final int getCurrentFrame() {
        return currentFrame;
    }
    
    /** Sets the current frame.
     * 
     * @param frame the new current frame index
     */
    public final void setFrame(int frame) {
        // Selecting the current frame again neither rebuilds the tiles nor reloads the delay.
        if (frame == currentFrame) return;
        // Out-of-range indices are ignored and the previous frame stays current.
        if (frame < 0 || frame >= frameCount) return;
        currentFrame = frame;
        buildTiles(palettes[frame]);
        currentDelay = getDelay(currentFrame);
    }
    
    /** Sets a frame delay.
     * 
     * @param frame the frame number
     * @param value the delay value
     */
    public final void setDelay(int frame, int value) {
        delays.put(new Integer(frame), new Integer(value));
    }
    
    /** Returns a frame's delay.
     * 
     * @param frame the frame index
     * @return the frame's delay, or 64 if none was set
     */
    public final int getDelay(int frame) {
        Integer delay;
        if ((delay = (Integer)delays.get(new Integer(frame))) != null) {
            return delay.intValue();
        }
        return 64;
    }
    
    /** @return the current frame's delay */
    public final int getCurrentDelay() {
        return currentDelay;
    }
    
    /** @param palette the palette for the frame image tiles */
    private final void buildTiles(int[] palette) {
        int i, c, p;
        int[] pixels;
        for (i = 0; i < 4; ++i) {
            c = palette[i];
            // Each channel becomes c/2 + c/4, about three quarters brightness. The masks drop bits
            // that would cross into the next channel, e.g. 0xFF0000 gives 0x7F0000 + 0x3F0000 =
            // 0xBE0000.
            p = ((c >>> 1) & 0x7f7f7f) + ((c >>> 2) & 0x3f3f3f);
            // A 3x3 tile with full color in the cross and the darker shade in the corners.
            pixels = new int[]{
                p, c, p,
                c, c, c,
                p, c, p
            };
            // Created without alpha processing, so the tiles are opaque.
            tiles[i] = Image.createRGBImage(pixels, 3, 3, false);
        }
    }
    
    /** Draws a given animation frame.
     * 
     * @param g the graphics context
     * @param x1 the left screen coordinate
     * @param y1 the top screen coordinate
     */
    public final void draw(Graphics g, int x1, int y1) {
        byte[] image = this.getFrameData(currentFrame);
        int c;
        int tileY = y1, tileX = x1;
        int x, y;
        int offset = 0;
        for (y = 0; y < this.rows; ++y) {
            tileX = x1;
            for (x = 0; x < this.columns; ++x) {
                // Four 2-bit color indices are packed into each byte
                c = (image[offset + (x >>> 2)] >>> ((x & 3) << 1)) & 3;
                // tileX advances before drawing, so the first column is drawn at x1 + 3.
                tileX += 3;
                g.drawImage(tiles[c], tileX, tileY, Graphics.LEFT|Graphics.TOP);
            }
            tileY += 3;
            // Each row occupies columns >>> 2 bytes, the same row size load uses when reading
            // frames.
            offset += this.getColumns() >>> 2;
        }
    }
    
    /**
     * Loads an animation from a resource file.
     * 
     * @param filename the resource name
     * @return the <code>Animation</code> object, or <code>null</code> if the resource is missing or unreadable
     */
    public final static Animation load(String filename) {
        InputStream istream = Thread.currentThread().getClass().getResourceAsStream(filename);
        if (istream == null) return null;
        DataInputStream dis = new DataInputStream(istream);
        Animation animation;
        int signature;
        int frameCount, columns, rows;
        try {
            // Signature 'ANIM'
            if ((signature = dis.readInt()) != 0x414E494D) {
                dis.close();
                throw new RuntimeException("ERROR in Animation::load(): Invalid file format!");
            }
            frameCount = dis.readInt();
            columns    = dis.readInt();
            rows       = dis.readInt();
            animation  = new Animation(frameCount, columns, rows);
            for (int i = 0; i < frameCount; ++i) {
                // Palette data
                int[] palette = new int[4];
                for (int j = 0; j < 4; ++j) {
                    palette[j] = dis.readInt();
                }
                animation.palettes[i] = palette;
                // Four pixels per byte. For example, 24 columns by 16 rows gives 6 * 16 = 96 bytes
                // per frame.
                int dataSize = (columns >>> 2) * rows;
                byte[] data = new byte[dataSize];
                dis.readFully(data);
                animation.frames[i] = data;
            }
            dis.close();
            // The first frame must be selected here so the tiles exist before draw is called.
            animation.setFrame(0);
        } catch (IOException e) {
            // Any read error, including a file truncated part way, yields null instead of a
            // half-filled animation.
            animation = null;
            try {
                dis.close();
            } catch (IOException e2) {
            }
        }
        return animation;
    }
}
