package de.fendevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Texture loading, manipulation, compositing, etc.
 */
public final class Texture {
    
    /** The texture width. */
    protected int width;
    
    /** The texture height. */
    protected int height;
    
    /** Per-pixel texture U coordinates. */
    protected byte[] indexX;
    
    /** Per-pixel texture V coordinates. */
    protected byte[] indexY;
    
    /** Per-pixel intensity of the material color. */
    protected byte[] shade;
    
    /** Per-pixel intensity of the mask color. */
    protected byte[] glow;
    
    /** Per-pixel alpha values. */
    protected byte[] alpha;

    /**
     * Constructs an empty <code>Texture</code> object.
     * 
     * @param _width texture width
     * @param _height texture height
     */
    public Texture(int _width, int _height) {
        width  = _width;
        height = _height;
        // Five row-major planes of width * height bytes, indexed like the rendered output pixels.
        indexX = new byte[width * height];
        indexY = new byte[width * height];
        shade  = new byte[width * height];
        glow   = new byte[width * height];
        alpha  = new byte[width * height];
    }

    /** @return the texture width */
    public final int getWidth() {
        return width;
    }
    
    /** @return the texture height */
    public final int getHeight() {
        return height;
    }

    /**
     * Loads a binary texture stream and constructs a <code>Texture</code> object from it.
     * 
     * @param filename the filename of the texture to load
     * @return the texture object, or <code>null</code> in case of an error
     */
    public final static Texture load(String filename) {
        InputStream istream = Thread.currentThread().getClass().getResourceAsStream(filename);
        if (istream == null) return null;
        DataInputStream dis = new DataInputStream(istream);
        Texture texture;
        int b1, b2, b3, b4;
        try {
            // readByte is signed, but the ASCII signature letters are positive, so the char
            // comparisons work.
            b1 = dis.readByte();
            b2 = dis.readByte();
            b3 = dis.readByte();
            b4 = dis.readByte();
            if (b1 != 'T' || b2 != 'X' || b3 != 'O' || b4 != 'M') {
                dis.close();
                return null;
            }
            int textureWidth  = dis.readInt();
            int textureHeight = dis.readInt();
            texture = new Texture(textureWidth, textureHeight);
            // The file stores four planes. The fourth byte carries glow in its low 6 bits and
            // alpha in its top 2 bits.
            dis.readFully(texture.indexX);
            dis.readFully(texture.indexY);
            dis.readFully(texture.shade);
            dis.readFully(texture.glow);
            // The copy must happen before glow is rewritten in place, because alpha is decoded
            // from the original top bits.
            System.arraycopy(texture.glow, 0, texture.alpha, 0, texture.glow.length);

            dis.close();
            
            int v;
            
            byte[] glowLevels = new byte[64];
            byte[] alphaLevels = new byte[4];
            
            // Expand 6-bit values to [0..255]
            for (int i = 0; i < 64; ++i) {
                v = i;
                // Spreads 0..63 over 0..255. For example, 32 gives 129 and 63 gives 255.
                v = (v * 255) / 63;
                // Values above 127 are stored as negative bytes, and composite masks them back
                // with 0xff.
                glowLevels[i] = (byte)v;
            }
            
            // Expand 2-bit values to [0..255]
            for (int i = 0; i < 4; ++i) {
                v = i;
                // The four levels become 0, 85, 170 and 255.
                v = (v * 255) / 3;
                alphaLevels[i] = (byte)v;
            }
            // Low 6 bits hold the glow value, the top 2 bits the alpha value
            int glowValue, alphaValue;
            for (int i = 0; i < texture.glow.length; ++i) {
                glowValue = glowLevels[texture.glow[i] & 63];
                // Masking with 3 discards the sign extension of the byte. For example, source byte
                // 0xC5 gives alpha level 3 (255) and glow level 5 (20).
                alphaValue = alphaLevels[(texture.alpha[i] >>> 6) & 3];
                texture.glow[i] = (byte)glowValue;
                texture.alpha[i] = (byte)alphaValue;
            }
            
        } catch (IOException e) {
            texture = null;
            try {
                dis.close();
            } catch (IOException e2) {
            }
        }
        return texture;
    }
    
    /**
     * Renders the texture into RGB image data.
     * 
     * @param lightingColor color added to each texel
     * @param materialColor material color the texels are modulated with
     * @param maskColor mask color added after modulation
     * @param alphaScale alpha scale factor
     * @param textureRGB the texture pixel data
     * @param scrollU horizontal texture offset in texels
     * @param scrollV vertical texture offset in texels
     * @param textureWidth texture width
     * @param textureHeight texture height
     * @return the rendered texture image data
     */
    public final int[] render(
            int lightingColor, int materialColor, int maskColor, int alphaScale,
            int[] textureRGB,
            int scrollU, int scrollV,
            int textureWidth, int textureHeight)
    {
        // A new array on every call, so results of earlier renders are never overwritten.
        int[] image = new int[width * height];

        ImageUtils.composite(
                width, height,
                image, lightingColor,
                indexX, indexY, shade, materialColor, glow, maskColor, alpha, alphaScale,
                textureWidth, textureHeight, scrollU, scrollV,
                textureRGB
        );
        
        return image;
    }
    
    /**
     * Renders the texture at a given scrolling position.
     * 
     * @param lightingColor color added to each texel
     * @param materialColor material color the texels are modulated with
     * @param maskColor mask color added after modulation
     * @param alphaScale alpha scale factor
     * @param textureRGB texture image data
     * @param scrollU horizontal texture offset in texels
     * @param scrollV vertical texture offset in texels
     * @param textureW texture width
     * @param textureH texture height
     * @return the rendered texture image
     */
    public final Image renderImage(
            int lightingColor, int materialColor, int maskColor, int alphaScale,
            int[] textureRGB,
            int scrollU, int scrollV,
            int textureW, int textureH)
    {
        // textureW and textureH describe textureRGB, not this texture's own width and height.
        int[] rgb = render(
                lightingColor, materialColor, maskColor, alphaScale,
                textureRGB,
                scrollU, scrollV,
                textureW, textureH
        );
        
        // Alpha processing is on, so the decoded alpha plane controls transparency.
        return Image.createRGBImage(rgb, width, height, true);
    }
}
