package de.belvalio;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JPEG (JFIF) encoder. Three components YCbCr without subsampling, standard Huffman
 * tables. The whole image is encoded by the constructor.
 */
final class JpegEncoder {

    /** Natural (row-major) index of each zigzag position. */
    private static final int[] ZIGZAG = {
         0,  1,  8, 16,  9,  2,  3, 10, 17, 24, 32, 25, 18, 11,  4,  5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13,  6,  7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    /** Base luminance quantisation table, natural order. */
    private static final int[] LUM_QUANT = {
        16,  11,  10,  16,  24,  40,  51,  61,
        12,  12,  14,  19,  26,  58,  60,  55,
        14,  13,  16,  24,  40,  57,  69,  56,
        14,  17,  22,  29,  51,  87,  80,  62,
        18,  22,  37,  56,  68, 109, 103,  77,
        24,  35,  55,  64,  81, 104, 113,  92,
        49,  64,  78,  87, 103, 121, 120, 101,
        72,  92,  95,  98, 112, 100, 103,  99
    };

    /** Base chrominance quantisation table, natural order. */
    private static final int[] CHR_QUANT = {
        17,  18,  24,  47,  99,  99,  99,  99,
        18,  21,  26,  66,  99,  99,  99,  99,
        24,  26,  56,  99,  99,  99,  99,  99,
        47,  66,  99,  99,  99,  99,  99,  99,
        99,  99,  99,  99,  99,  99,  99,  99,
        99,  99,  99,  99,  99,  99,  99,  99,
        99,  99,  99,  99,  99,  99,  99,  99,
        99,  99,  99,  99,  99,  99,  99,  99
    };

    /*
     * Standard Huffman tables: 16 counts of codes per length 1..16, then the symbols. This is
     * exactly the payload of one DHT table after its class/id byte.
     */

    /** Luminance DC table. */
    private static final int[] DC_LUM = {
        0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };

    /** Chrominance DC table. */
    private static final int[] DC_CHR = {
        0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };

    /** Luminance AC table. */
    private static final int[] AC_LUM = {
        0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d,
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    /** Chrominance AC table. */
    private static final int[] AC_CHR = {
        0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77,
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    /** The output stream. */
    private OutputStream out;

    /** The source image. */
    private Image image;

    /** Image width in pixels. */
    private int width;

    /** Image height in pixels. */
    private int height;

    /** Scaled quantisation tables (luminance, chrominance), natural order. */
    private int[][] quant = new int[2][64];

    /** Huffman codes per symbol: DC lum, AC lum, DC chr, AC chr. */
    private int[][] codes = new int[4][256];

    /** Huffman code lengths per symbol, same order as codes. */
    private int[][] sizes = new int[4][256];

    /** DCT basis: cosTable[u * 8 + x] = C(u) / 2 * cos((2x + 1) u pi / 16). */
    private float[] cosTable = new float[64];

    /** ARGB pixels of the current strip of up to 8 rows. */
    private int[] rows;

    /** Y, Cb and Cr samples of the current 8x8 block. */
    private float[][] blocks = new float[3][64];

    /** Scratch block for the DCT row pass. */
    private float[] tmp = new float[64];

    /** Quantised coefficients of the current block, natural order. */
    private int[] coef = new int[64];

    /** Previous DC value per component. */
    private int[] lastDc = new int[3];

    /** Bit buffer. */
    private int bitBuffer;

    /** Number of valid bits in the buffer. */
    private int bitCount;

    /**
     * Encodes the image as JPEG to the given stream.
     *
     * @param image the image to encode
     * @param quality the quality, 1 (smallest) to 100 (best)
     * @param out the output stream
     *
     * @throws IOException if a stream I/O error occurs
     */
    JpegEncoder(Image image, int quality, OutputStream out) throws IOException {
        this.image  = image;
        this.out    = out;
        this.width  = image.getWidth();
        this.height = image.getHeight();
        this.encode(quality);
    }

    /**
     * Reads rows y .. y + n - 1 of the image into the strip buffer.
     *
     * @param y the first row
     * @param n the number of rows, 1 to 8
     */
    private void readRows(int y, int n) {
        image.getRGB(rows, 0, width, 0, y, width, n);
    }

    /**
     * Sets up the tables, then writes headers, scan data and end marker.
     *
     * @param quality the quality, 1 to 100
     *
     * @throws IOException if a stream I/O error occurs
     */
    private void encode(int quality) throws IOException {
        if (quality < 1) {
            quality = 1;
        } else if (quality > 100) {
            quality = 100;
        }
        // Usual scaling of the base tables: 50 keeps them, 100 makes them all 1.
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        for (int i = 0; i < 64; i++) {
            quant[0][i] = scaleQuant(LUM_QUANT[i], scale);
            quant[1][i] = scaleQuant(CHR_QUANT[i], scale);
        }
        buildCodes(DC_LUM, 0);
        buildCodes(AC_LUM, 1);
        buildCodes(DC_CHR, 2);
        buildCodes(AC_CHR, 3);
        for (int u = 0; u < 8; u++) {
            double c = u == 0 ? Math.sqrt(0.5) : 1.0;
            for (int x = 0; x < 8; x++) {
                cosTable[u * 8 + x] = (float) (c / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16));
            }
        }

        writeHeaders();

        rows = new int[width * 8];
        for (int y = 0; y < height; y += 8) {
            int n = Math.min(8, height - y);
            readRows(y, n);
            for (int x = 0; x < width; x += 8) {
                fillBlocks(x, n);
                for (int c = 0; c < 3; c++) {
                    encodeBlock(blocks[c], c);
                }
            }
        }
        // Pad the last byte with 1 bits.
        writeBits(0x7f, 7);
        bitCount = 0;
        writeWord(0xffd9);                                   // EOI
    }

    /**
     * Scales one quantisation value.
     *
     * @param base the base table value
     * @param scale the scale in percent
     * @return the value, 1 to 255
     */
    private static int scaleQuant(int base, int scale) {
        int q = (base * scale + 50) / 100;
        return q < 1 ? 1 : (q > 255 ? 255 : q);
    }

    /**
     * Builds code and length per symbol from a table of counts and symbols.
     *
     * @param table the counts per length followed by the symbols
     * @param t the table index in codes/sizes
     */
    private void buildCodes(int[] table, int t) {
        int code = 0;
        int k = 16;
        for (int len = 1; len <= 16; len++) {
            for (int i = 0; i < table[len - 1]; i++) {
                codes[t][table[k]] = code;
                sizes[t][table[k]] = len;
                k++;
                code++;
            }
            code <<= 1;
        }
    }

    /**
     * Writes SOI, APP0 (JFIF), DQT, SOF0, DHT and SOS.
     *
     * @throws IOException if a stream I/O error occurs
     */
    private void writeHeaders() throws IOException {
        writeWord(0xffd8);                                   // SOI

        writeWord(0xffe0);                                   // APP0
        writeWord(16);
        writeBytes(new int[] {'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});

        writeWord(0xffdb);                                   // DQT
        writeWord(2 + 2 * 65);
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int k = 0; k < 64; k++) {
                out.write(quant[t][ZIGZAG[k]]);
            }
        }

        writeWord(0xffc0);                                   // SOF0
        writeWord(17);
        out.write(8);
        writeWord(height);
        writeWord(width);
        out.write(3);
        // component id, sampling 1x1, quantisation table
        writeBytes(new int[] {1, 0x11, 0, 2, 0x11, 1, 3, 0x11, 1});

        writeWord(0xffc4);                                   // DHT
        writeWord(2 + 4 * 17 + 12 + 162 + 12 + 162);
        out.write(0x00);
        writeBytes(DC_LUM);
        out.write(0x10);
        writeBytes(AC_LUM);
        out.write(0x01);
        writeBytes(DC_CHR);
        out.write(0x11);
        writeBytes(AC_CHR);

        writeWord(0xffda);                                   // SOS
        writeWord(12);
        out.write(3);
        // component id, DC table << 4 | AC table
        writeBytes(new int[] {1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0});
    }

    /**
     * Converts the 8x8 block at column x of the strip to Y, Cb and Cr, level shifted by 128.
     * Pixels beyond the right or bottom edge repeat the last column or row.
     *
     * @param x the left column of the block
     * @param n the number of valid rows in the strip
     */
    private void fillBlocks(int x, int n) {
        for (int r = 0; r < 8; r++) {
            int row = Math.min(r, n - 1) * width;
            for (int c = 0; c < 8; c++) {
                int p = rows[row + Math.min(x + c, width - 1)];
                int red = (p >> 16) & 0xff;
                int green = (p >> 8) & 0xff;
                int blue = p & 0xff;
                int i = r * 8 + c;
                blocks[0][i] = 0.299f * red + 0.587f * green + 0.114f * blue - 128;
                blocks[1][i] = -0.168736f * red - 0.331264f * green + 0.5f * blue;
                blocks[2][i] = 0.5f * red - 0.418688f * green - 0.081312f * blue;
            }
        }
    }

    /**
     * Transforms, quantises and Huffman codes one block.
     *
     * @param block the samples, natural order
     * @param comp the component, 0 = Y, 1 = Cb, 2 = Cr
     *
     * @throws IOException if a stream I/O error occurs
     */
    private void encodeBlock(float[] block, int comp) throws IOException {
        // Separable DCT: rows into tmp, then columns back into block.
        for (int v = 0; v < 8; v++) {
            for (int u = 0; u < 8; u++) {
                float s = 0;
                for (int x = 0; x < 8; x++) {
                    s += block[v * 8 + x] * cosTable[u * 8 + x];
                }
                tmp[v * 8 + u] = s;
            }
        }
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                float s = 0;
                for (int y = 0; y < 8; y++) {
                    s += tmp[y * 8 + u] * cosTable[v * 8 + y];
                }
                block[v * 8 + u] = s;
            }
        }
        int[] q = quant[comp == 0 ? 0 : 1];
        for (int i = 0; i < 64; i++) {
            coef[i] = (int) Math.floor(block[i] / q[i] + 0.5);
        }

        int t = comp == 0 ? 0 : 2;
        int diff = coef[0] - lastDc[comp];
        lastDc[comp] = coef[0];
        int bits = bitLength(diff);
        writeBits(codes[t][bits], sizes[t][bits]);
        writeBits(diff < 0 ? diff - 1 : diff, bits);

        int run = 0;
        for (int k = 1; k < 64; k++) {
            int v = coef[ZIGZAG[k]];
            if (v == 0) {
                run++;
            } else {
                while (run > 15) {
                    writeBits(codes[t + 1][0xf0], sizes[t + 1][0xf0]);     // ZRL, 16 zeros
                    run -= 16;
                }
                bits = bitLength(v);
                int sym = (run << 4) | bits;
                writeBits(codes[t + 1][sym], sizes[t + 1][sym]);
                writeBits(v < 0 ? v - 1 : v, bits);
                run = 0;
            }
        }
        if (run > 0) {
            writeBits(codes[t + 1][0x00], sizes[t + 1][0x00]);             // EOB
        }
    }

    /**
     * Returns the number of bits of the magnitude of a value (its JPEG size category).
     *
     * @param v the value
     * @return the bit count, 0 for 0
     */
    private static int bitLength(int v) {
        if (v < 0) {
            v = -v;
        }
        int n = 0;
        while (v != 0) {
            n++;
            v >>= 1;
        }
        return n;
    }

    /**
     * Appends the lowest n bits of a value, most significant first. A written 0xff byte is
     * followed by a stuffed 0x00.
     *
     * @param value the bits
     * @param n the number of bits, 0 to 16
     *
     * @throws IOException if a stream I/O error occurs
     */
    private void writeBits(int value, int n) throws IOException {
        // Fewer than 8 bits stay buffered, so at most 23 bits are in use.
        bitBuffer = (bitBuffer << n) | (value & ((1 << n) - 1));
        bitCount += n;
        while (bitCount >= 8) {
            int b = (bitBuffer >> (bitCount - 8)) & 0xff;
            out.write(b);
            if (b == 0xff) {
                out.write(0);
            }
            bitCount -= 8;
        }
    }

    /**
     * Writes a 16-bit value, high byte first.
     *
     * @param v the value
     *
     * @throws IOException if a stream I/O error occurs
     */
    private void writeWord(int v) throws IOException {
        out.write(v >> 8);
        out.write(v & 0xff);
    }

    /**
     * Writes the low byte of each value of an int array.
     *
     * @param data the values
     *
     * @throws IOException if a stream I/O error occurs
     */
    private void writeBytes(int[] data) throws IOException {
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
        }
    }
}
