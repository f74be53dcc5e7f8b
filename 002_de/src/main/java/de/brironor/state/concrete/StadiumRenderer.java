/*
 * Draws a stadium scene standing on a caller-given line y. From the bottom up, it draws a gradient
 * behind a tiled front, seat blocks mirrored outward from a central entrance, a wall-and-roof row,
 * the entrance, a scoreboard above it, and a ball with a gray line just below y. All images are
 * loaded once in the constructor. When a fan sheet was requested, paint also draws an animated
 * crowd over the seats. getDisplayInnerY repeats drawBackdrop's vertical arithmetic, so callers
 * can place content inside the scoreboard.
 */
package de.brironor.state.concrete;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.belvalio.ImageTools;

public final class StadiumRenderer {
    /**Haupteingang.*/
    Image entranceImage = null;
    /**Wand und Dach.*/
    Image wallRoofImage = null;
    /**Zuschauerränge.*/
    Image seatsImage = null;
    /**Tribünen-Front.*/
    Image frontImage = null;
    /**Farbverlauf hinter der Tribünen-Front.*/
    Image backdropImage = null;
    /**Anzeigetafel, über dem Haupteingang.*/
    Image displayImage = null;
    /**Ball.*/
    Image ballImage = null;

    Image fansImage;
    int width;

    public StadiumRenderer(boolean showFans, int width, int height) {
        this.width = width;
        this.entranceImage = ImageTools.loadImage("/stadium_entrance.png");
        this.wallRoofImage = ImageTools.loadImage("/stadium_wall_roof.png");
        this.seatsImage = ImageTools.loadImage("/stadium_seats.png");
        this.frontImage = ImageTools.loadImage("/stadium_front.png");
        // The gradient is as wide as the scene and as tall as the front, so it fills the area
        // behind the tiled front images.
        this.backdropImage = ImageTools.createGradient(0xFFFFFF, 0xC0C0C0, width, this.frontImage.getHeight());
        this.displayImage = ImageTools.loadImage("/stadium_display.png");
        this.ballImage = ImageTools.loadImage("/stadium_ball.png");
        // Without fans, fansImage stays null and paint skips the crowd.
        if(showFans) {
            this.fansImage = ImageTools.loadImage("/fans.png");
        }
    }

    /**
     * Copies one 7x7 cell from the sheet area that starts at x 32, with the column choosing the
     * fan type and the row choosing the clap frame; for example, column 2 and row 3 read from
     * 46,21.
     */
    private void drawSmallFan(Graphics graphics, int x, int y, int column, int row, int anchor) {
        final int spriteX = 32;
        final int spriteY = 0;
        final int tileWidth = 7;
        final int tileHeight = 7;
        ImageTools.drawRegion(graphics, this.fansImage, spriteX + column * tileWidth, spriteY + row * tileHeight, tileWidth, tileHeight, x, y, anchor);
    }

    /**
     * Large fans use 8x10 cells from the sheet's left edge; for example, column 3 and row 1 read
     * from 24,10.
     */
    private void drawLargeFan(Graphics graphics, int x, int y, int column, int row, int anchor) {
        final int spriteX = 0;
        final int spriteY = 0;
        final int tileWidth = 8;
        final int tileHeight = 10;
        ImageTools.drawRegion(graphics, this.fansImage, spriteX + column * tileWidth, spriteY + row * tileHeight, tileWidth, tileHeight, x, y, anchor);
    }

    private void drawBackdrop(Graphics graphics, final int y) {
        graphics.drawImage(this.backdropImage, 0, y, Graphics.LEFT | Graphics.BOTTOM);
        // Front tiles repeat from x 0 until the width is covered, and the last tile may run past
        // the edge.
        for(int frontX = 0; frontX < this.width; frontX += this.frontImage.getWidth()) {
            graphics.drawImage(this.frontImage, frontX, y, Graphics.LEFT | Graphics.BOTTOM);
        }
        int seatY = y - this.frontImage.getHeight();
        // Seat blocks start at the entrance edges and grow outward; with width 176 and entrance
        // width 40, they start at 68 on the left and 108 on the right. Blocks are drawn only in
        // mirrored pairs and stop as soon as either side reaches an edge.
        int leftSeatX = (this.width - this.entranceImage.getWidth()) >> 1;
        int rightSeatX = (this.width + this.entranceImage.getWidth()) >> 1;

        while(rightSeatX < this.width && leftSeatX > 0) {
            graphics.drawImage(this.seatsImage, leftSeatX, seatY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(this.seatsImage, rightSeatX, seatY, Graphics.LEFT | Graphics.BOTTOM);
            leftSeatX -= this.seatsImage.getWidth();
            rightSeatX += this.seatsImage.getWidth();
        }
        final int tileY = seatY - this.seatsImage.getHeight();
        for(int tileX = 0; tileX < this.width; tileX += this.wallRoofImage.getWidth()) {
            graphics.drawImage(this.wallRoofImage, tileX, tileY, Graphics.LEFT | Graphics.BOTTOM);
        }
        // This equals seatY, so the entrance stands on the same line as the bottoms of the seat
        // blocks.
        final int entranceY = tileY + this.seatsImage.getHeight();
        graphics.drawImage(this.entranceImage, this.width >> 1, entranceY, Graphics.HCENTER | Graphics.BOTTOM);
        // The display sits 9 px above the entrance top; getDisplayInnerY repeats this gap.
        final int displayY = entranceY - (this.entranceImage.getHeight() + 9);
        graphics.drawImage(this.displayImage, this.width >> 1, displayY, Graphics.HCENTER | Graphics.BOTTOM);
        final int level = y + 2;
        graphics.drawImage(this.ballImage, width >> 1, level, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xB0B0B0);
        graphics.drawLine(0, level, width, level);
    }

    private void drawCrowd(Graphics graphics, int y) {
        int seatY = y - this.frontImage.getHeight();
        // The crowd starts 4 px above the top of the seat blocks and then moves down row by row.
        seatY -= (this.seatsImage.getHeight() + 4);
        Random smallRand = new Random();
        Random largeRand = new Random();
        Random mojoRand = new Random();
        // The fixed seeds give the same fan types and empty seats on every paint, so the crowd
        // layout does not change. The time-based seed changes the clap frames once every 250 ms
        // and keeps them fixed within that window.
        smallRand.setSeed(-1242393782L);
        largeRand.setSeed(-1547400644L);
        mojoRand.setSeed(System.currentTimeMillis() / 250L);
        for(int row = 0; row < 3; ++row) {
            int leftSeatX = (this.width - this.entranceImage.getWidth()) >> 1;
            int rightSeatX = (this.width + this.entranceImage.getWidth()) >> 1;
            while(leftSeatX > 0 && rightSeatX < this.width) {
                int fanType = smallRand.nextInt() & 3;
                // Values above 2 out of 0..7 fill 5 seats in 8; each filled pair shows the same
                // fan and frame on both sides, so the crowd is mirrored.
                boolean seated = (largeRand.nextInt() & 7) > 2;
                int clap = mojoRand.nextInt() & 3;
                if(seated) {
                    this.drawSmallFan(graphics, leftSeatX, seatY, fanType, clap, Graphics.TOP | Graphics.RIGHT);
                    this.drawSmallFan(graphics, rightSeatX, seatY, fanType, clap, Graphics.TOP | Graphics.LEFT);
                }
                leftSeatX -= 7;
                rightSeatX += 7;
            }
            seatY += 5;
        }
        // Three rows of large fans follow below the small ones, starting 3 px further out, spaced
        // 14 px apart and 8 px lower per row.
        for(int row = 0; row < 3; ++row) {
            int leftSeatX = ((this.width - this.entranceImage.getWidth()) >> 1) - 3;
            int rightSeatX = ((this.width + this.entranceImage.getWidth()) >> 1) + 3;
            while(leftSeatX > 0 && rightSeatX < this.width) {
                int fanType = smallRand.nextInt() & 3;
                boolean seated = (largeRand.nextInt() & 7) > 1;
                int clap = mojoRand.nextInt() & 3;
                if(seated) {
                    this.drawLargeFan(graphics, leftSeatX, seatY, fanType, clap, Graphics.TOP | Graphics.RIGHT);
                    this.drawLargeFan(graphics, rightSeatX, seatY, fanType, clap, Graphics.TOP | Graphics.LEFT);
                }
                leftSeatX -= 14;
                rightSeatX += 14;
            }
            seatY += 8;
        }
    }

    public final void paint(Graphics graphics, final int y) {
        drawBackdrop(graphics, y);
        if(fansImage != null) {
            drawCrowd(graphics, y);
        }
    }

    /**
     Berechnet eine y-Koordinate knapp unterhalb der Oberkante der Anzeigetafel.
     @param y die y-Koordinate der Unterkante der Tribünen-Front
     @return die y-Koordinate, 7 Pixel unterhalb der Oberkante der Anzeigetafel
     */
    public final int getDisplayInnerY(int y) {
        // Repeats drawBackdrop's offsets to find the top of the scoreboard plus 7. For example, y
        // 200, front 20, entrance 30 and display 25 give 180, then 141, then 141 - 18 = 123.
        final int entranceY = y - frontImage.getHeight();
        final int displayY = entranceY - (entranceImage.getHeight() + 9);
        return displayY - (displayImage.getHeight() - 7);
    }
}
