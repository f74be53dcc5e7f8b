package de.fendevia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * LZW encoder.
 */
final class LzwEncoder {
    
    /** The output stream. */
    protected OutputStream out;
    
    /** Initial code size in bits (the actual data size without tree symbols). */
    protected int minCodeSize;
    
    /** Current bits-per-code. */
    protected int codeSize;

    /** Bit buffer. */
    protected int bitBuffer;
    
    /** Number of individual bits in the buffer. */
    protected int bitCount;
    
    /** Current code block length. */
    protected int blockLength;
    
    /** The current code block. */
    protected byte[] block;
    
    /** The current clear code. */
    protected int clearCode;
    
    /** The first code available for new table entries. */
    protected int firstFreeCode;
    
    /** Code table for compression. */
    Hashtable codeTable;
    
    /** Next code to be added. */
    int nextCode;
    
    /** When nextCode > codeLimit then increase code size. */
    int codeLimit;
    
    /** Current pixel's prefix code. */
    int prefixCode;
    
    /** The current character. */
    int pixel;

    /**
     * Constructs a new <code>LzwEncoder</code> object.
     *
     * @param out the output stream
     * @param minCodeSize the initial code size
     */
    public LzwEncoder(OutputStream out, int minCodeSize) {
        this.out          = out; 
        this.minCodeSize  = minCodeSize;
        this.reset();
        this.prefixCode   = -1;
        this.pixel        = 0;
        this.bitBuffer    = 0;
        this.bitCount     = 0;
        this.blockLength  = 0;
        // A GIF data sub-block holds at most 255 bytes behind a one-byte length.
        this.block        = new byte[255];
        // Keys are prefix << 8 | pixel. Pixel values are below 256, so each pair maps to a
        // distinct key.
        codeTable = new Hashtable(1 << this.minCodeSize);
    }

    /**
     * Sets the bits-per-pixel.
     * 
     * @param size the number of bits per pixel
     */
    protected final void setCodeSize(int size) {
        codeSize  = size;
        codeLimit = (1 << codeSize);
    }
    
    /** Resets the code size and clears the code table. */
    protected final void reset() {
        codeSize = minCodeSize + 1;
        clearCode = (1 << minCodeSize);
        // The first free table code is clear + 2, after the end-of-information code clear + 1.
        firstFreeCode = clearCode + 2;
        nextCode = firstFreeCode;
        codeLimit = 1 << codeSize;
        if (codeTable != null) codeTable.clear();
    }

    /**
     * Outputs the current bit buffer.
     * 
     * @throws IOException if a stream I/O error occurs
     */
    protected final void flushBits() throws IOException {
        while (bitCount >= 8) {
            block[blockLength] = (byte)(bitBuffer & 255); 
            ++blockLength;
            // A block is written as soon as it reaches 255 bytes, preceded by its length byte.
            if (blockLength > 254) {	// Block is full; dump it 
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
            bitBuffer = bitBuffer >>> 8; 
            bitCount -= 8;
        }
    }
    
    /**
     * Writes a given code value.
     * 
     * @param code code value
     * 
     * @throws IOException if a stream I/O error occurs
     */
    public final void writeCode(int code) throws IOException {
        // Codes are packed least significant bit first. After flushBits fewer than 8 bits remain,
        // so at most 12-bit codes always fit in the int.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        flushBits();
    }
    
    /**
     * Flushes the buffered data to the output stream.
     * 
     * @throws IOException if a stream I/O error occurs
     */
    public final void flush() throws IOException {
        this.flushBits();
        if (bitCount > 0) {
            block[blockLength] = (byte)bitBuffer; 
            ++blockLength;
        }
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
        }
        out.write(0x00);
    }
    
    /**
     * Encodes a single pixel index.
     * 
     * @param c the pixel index
     * @throws IOException if a stream I/O error occurs
     */
    public final void encode(byte c) throws IOException {
        Integer pixelCode = null;
        pixel = c & 0xFF;
        // For the first pixel prefixCode is -1. The key is then unused and the pixel itself
        // becomes the prefix.
        Integer key = new Integer((prefixCode << 8) | pixel);
        if (prefixCode >= 0) {
            pixelCode = (Integer)codeTable.get(key);
        } else {
            pixelCode = new Integer(pixel);
        }
        if (pixelCode == null) {
            // A new string gets the next free code, and only the longest known prefix is emitted.
            codeTable.put(key, new Integer(nextCode));
            ++nextCode;
            this.writeCode(prefixCode);
            prefixCode = pixel;
            // 0xFFF is the largest 12-bit code. The clear code goes out at the current width
            // before the table shrinks back to minCodeSize + 1 bits, and the pending pixel stays
            // as prefix.
            if (nextCode > 0x00000FFF) {
                this.writeCode(clearCode); // Clear the dictionary if full
                this.reset();
                return;
            }
            // Widens once a code no longer fits. For minCodeSize 8 this happens at 9 bits with
            // limit 512 when nextCode reaches 513.
            if (nextCode > codeLimit) {
                // Increase bits-per-code
                this.setCodeSize(codeSize + 1);
                return;
            }
        } else {
            prefixCode = pixelCode;
            return;
        }
    }
    
    /**
     * Writes the pending prefix code and a clear code, then resets the encoder.
     * 
     * @throws IOException if a stream I/O error occurs
     */
    public final void finish() throws IOException {
        // prefixCode is -1 only if no pixel was encoded since construction.
        if (prefixCode != -1) {
            this.writeCode(prefixCode); // Flush pending buffer
        }
        this.writeCode(clearCode); // Write clear code
        // The reset leaves the code width at minCodeSize + 1 for the end code that follows.
        this.reset();
    }
}
