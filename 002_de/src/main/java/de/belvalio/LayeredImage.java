/*
 * Loads per-pixel maps from a resource and turns them into ARGB images through
 * ImageTools.compositeLayers. The file holds a signature, width and height, then four maps of
 * width*height bytes each. Alpha is not stored separately but packed into the top two bits of the
 * highlight byte, which load splits apart. Each render call composites a caller-supplied texture
 * through these maps into a fresh pixel array.
 */
package de.belvalio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Multi-channel image that supports realtime color remapping.
 */
public final class LayeredImage {       
	protected int width, height;
    
    protected byte[] xMap;
    protected byte[] yMap;
    protected byte[] tintMap;
    protected byte[] highlightMap;
    protected byte[] alphaMap;    
    
    private LayeredImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.xMap = new byte[this.width * this.height];
        this.yMap = new byte[this.width * this.height];
        this.tintMap = new byte[this.width * this.height];
        this.highlightMap = new byte[this.width * this.height];
        this.alphaMap = new byte[this.width * this.height];
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final int getHeight() {
        return this.height;
    }
   
    public static LayeredImage load(String path) {
    	InputStream in;
        if((in = Thread.currentThread().getClass().getResourceAsStream(path)) != null)
        {
        	DataInputStream din = new DataInputStream(in);
        	try {
		        byte signature1 = din.readByte();
		        byte signature2 = din.readByte();
		        byte signature3 = din.readByte();
		        byte signature4 = din.readByte();
		        
		        // A wrong signature or any IOException gives null.
		        if ((signature1 != 'T') || (signature2 != 'X') 
		        		|| (signature3 != 'O') || (signature4 != 'M')) {
		        	din.close();
		        	return null;
		        }
		
		        int w = din.readInt();
		        int h = din.readInt();
		        LayeredImage image = new LayeredImage(w, h);
		        
		        din.readFully(image.xMap);
		        din.readFully(image.yMap);
		        din.readFully(image.tintMap);
		        din.readFully(image.highlightMap);
		        // The alpha map starts as a copy of the packed highlight bytes, so both values can
		        // be unpacked from the same byte in the loop below.
		        System.arraycopy(image.highlightMap, 0, image.alphaMap, 0, image.highlightMap.length);
                
		        din.close();

		        
		     // Skalierung Highlight auf die steilere Kurve
		    	byte[] mul = new byte[64];
		    	// Expands the low six bits from 0..63 to 0..255.
		    	for (int i = 0; i < 64; i++)
		    		mul[i] = (byte)(i * 255 / 63);		    	
		    	byte[] a = new byte[4];
		    	// Expands the two alpha bits to 0, 85, 170 or 255.
		    	for (int i = 0; i < 4; i++)
		    		a[i] = (byte)(i * 255 / 3);		    	
		    			    	
			    for (int i = 0; i < image.highlightMap.length; i++)
			    {
			    	// Example: byte 0xC5 gives highlight 5*255/63 = 20 and alpha index 3, hence
			    	// 255. The & 0x03 is needed because >>> works on the sign-extended int. Stored
			    	// values above 127 become negative bytes, which compositeLayers reads back
			    	// with & 0xff.
			    	byte h2 = mul[image.highlightMap[i] & 0x3f];
			    	byte a2 = a[(image.alphaMap[i] >>> 6) & 0x03];
			    	image.highlightMap[i] = h2;
			    	image.alphaMap[i] = a2;
			    }		    
		        
		        return image;
        	}
        	catch (IOException e)
        	{        		
        	}
        }
        
        return null; 
    }
    
    // ADDC VVERT AAMUSS TTONER TTOND TTONEG TTRANS
    public final int[] renderPixels(
                int addColor, int tintColor, int highlightColor, int opacity,
                int[] source, int xOffset, int yOffset, 
                int sourceWidth, int sourceHeight) {
        // A new array is allocated on every call; source must hold sourceWidth*sourceHeight
        // pixels, since the map lookups can reach any of them.
        int[] pixels = new int[width * height];
        ImageTools.compositeLayers(width, height, pixels, 
                addColor, this.xMap, this.yMap, this.tintMap, tintColor, this.highlightMap, highlightColor, this.alphaMap, opacity, 
                sourceWidth, sourceHeight, xOffset, yOffset, source);
        return pixels;
    }

    public final Image renderImage(
                int addColor, int tintColor, int highlightColor, int opacity, 
                int[] source, int xOffset, int yOffset, 
                int sourceWidth, int sourceHeight) {
        // The result is created with alpha processing, so alphaMap and opacity take effect.
        return Image.createRGBImage(this.renderPixels(addColor, tintColor, highlightColor, opacity, source, xOffset, yOffset, sourceWidth, sourceHeight), width, height, true);
    }    
}
