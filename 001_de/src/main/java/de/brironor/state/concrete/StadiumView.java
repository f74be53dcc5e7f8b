/*
 * Loads the stadium pictures once in the constructor and draws them upward from a given baseline:
 * front wall, mirrored seat rows out from a central entrance, roof, entrance, scoreboard, then the
 * ball below the baseline. When built with loadFans, paint also draws a crowd of small and large
 * fans. Their colours and places come from fixed seeds, so they are the same on every frame, while
 * poses reseed each 250 ms. getCrowdTop derives a y value from the same image heights.
 */
package de.brironor.state.concrete;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import de.fendevia.ImageUtils;

/**
 * Cached stadium backdrop painter and animated crowd.
 */
public final class StadiumView {

    /**
     * Canvas width; all tiling and centring use it.
     */
    int width;

    // Cached components
    Image entranceImage = null;

    Image roofImage = null;

    Image seatsImage = null;

    Image frontImage = null;

    Image backdropImage = null;

    Image displayImage = null;

    Image ballImage = null;

    Image fansImage;

    public StadiumView(boolean loadFans, int width, int height) {
        this.width = width;
        entranceImage = ImageUtils.loadImage("/stadium_entrance.png");
        roofImage = ImageUtils.loadImage("/stadium_wall_roof.png");
        seatsImage = ImageUtils.loadImage("/stadium_seats.png");
        frontImage = ImageUtils.loadImage("/stadium_front.png");
        // The gradient spans the full width at the front wall's height and is drawn behind the
        // wall.
        backdropImage = ImageUtils.createGradient(0xffffff, 0xC0C0C0, width, frontImage.getHeight());

        displayImage = ImageUtils.loadImage("/stadium_display.png");
        ballImage = ImageUtils.loadImage("/stadium_ball.png");

        if (loadFans) {
            fansImage = ImageUtils.loadImage("/fans.png");
        }
    }

    /**
     * Small fans are 7 by 7 cells starting at x 32 in the fan sheet; color picks the column and
     * variant the row. Color 2 with variant 1 reads from (46, 7).
     */
    private final void drawSmallFan(Graphics g, int x, int y, int color, int variant, int anchor) {
        g.drawRegion(fansImage, 32 + color * 7, 0 + variant * 7, 7, 7, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Large fans are 8 by 10 cells starting at x 0; color 3 with variant 2 reads from (24, 20).
     */
    private final void drawLargeFan(Graphics g, int x, int y, int color, int variant, int anchor) {
        g.drawRegion(fansImage, 0 + color * 8, 0 + variant * 10, 8, 10, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Draws the stadium backdrop using cached components.
     */
    private final void drawBackdrop(Graphics g, int y) {
        // offset climbs from y as each layer is drawn anchored at its bottom.
        int offset = y;

        g.drawImage(backdropImage, 0, offset, Graphics.LEFT | Graphics.BOTTOM);

        for (int i = 0; i < width; i += frontImage.getWidth()) {
            g.drawImage(frontImage, i, offset, Graphics.LEFT | Graphics.BOTTOM);
        }

        offset -= frontImage.getHeight();

        // start and end are the entrance's left and right edges. Seats tile outward in mirrored
        // pairs until either side reaches the canvas edge.
        int start = ((width - entranceImage.getWidth()) >> 1);
        int end = ((width + entranceImage.getWidth()) >> 1);

        for (; end < width && start > 0; start -= seatsImage.getWidth(), end += seatsImage.getWidth()) {
            // draw seats
            g.drawImage(seatsImage, start, offset, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawImage(seatsImage, end, offset, Graphics.LEFT | Graphics.BOTTOM);
        }

        offset -= seatsImage.getHeight();
        // draw roof
        for (int i = 0; i < width; i += roofImage.getWidth()) {
            g.drawImage(roofImage, i, offset, Graphics.LEFT | Graphics.BOTTOM);
        }

        // Moves back down by the seat height, so the entrance stands on top of the front wall in
        // front of the seats.
        offset += seatsImage.getHeight();

        // draw entrance
        g.drawImage(entranceImage, width >> 1, offset, Graphics.HCENTER | Graphics.BOTTOM);

        // The scoreboard sits 9 pixels above the entrance's top.
        offset -= (entranceImage.getHeight() + 9);

        // draw scoreboard
        g.drawImage(displayImage, width >> 1, offset, Graphics.HCENTER | Graphics.BOTTOM);

        // The ball and grass line go 2 pixels below the baseline.
        offset = y + 2;

        // draw ball
        g.drawImage(ballImage, width >> 1, offset, Graphics.HCENTER | Graphics.TOP);

        // draw grass Line
        g.setColor(0xB0B0B0);
        g.drawLine(0, offset, width, offset);
    }

    private final void drawCrowd(Graphics g, int y) {
        // The crowd starts 4 pixels above the top of the seat rows.
        y -= frontImage.getHeight();

        y -= (seatsImage.getHeight() + 4);

        // over Seats
        int offset = y;
        final int smallRowHeight = 5;

        // Color and place use constant seeds, so their sequences repeat on every frame; the pose
        // seed changes only when the 250 ms time bucket does.
        Random colorRandom = new Random();
        Random placeRandom = new Random();
        Random poseRandom = new Random();

        colorRandom.setSeed(-1242393782L);
        placeRandom.setSeed(-1547400644L);
        poseRandom.setSeed(System.currentTimeMillis() / 250);

        for (int j = 0; j < 3; j++) {
            int start = ((width - entranceImage.getWidth()) >> 1);
            int end = ((width + entranceImage.getWidth()) >> 1);

            // Small fans step 7 pixels outward in mirrored pairs, and each pair shares colour and
            // pose.
            for (; start > 0 && end < width; start -= 7, end += 7) {
                int color = colorRandom.nextInt() & 3;
                int place = placeRandom.nextInt() & 7;

                // place is 0..7, so 5 of 8 place pairs are filled in small rows.
                boolean draw = (place) > 2;
                int variant = (poseRandom.nextInt() & 3);

                if (draw) {
                    drawSmallFan(g, start, offset, color, variant, Graphics.RIGHT | Graphics.TOP);
                    drawSmallFan(g, end, offset, color, variant, Graphics.LEFT | Graphics.TOP);
                }
            }

            // Three small rows sit 5 pixels apart, followed by three large rows 8 pixels apart.
            offset += smallRowHeight;
        }

        for (int j = 0; j < 3; j++) {
            // Large rows start 3 pixels further out, step 14 pixels, and fill 6 of 8 places (place
            // > 1).
            int start = ((width - entranceImage.getWidth()) >> 1) - 3;
            int end = ((width + entranceImage.getWidth()) >> 1) + 3;

            for (; start > 0 && end < width; start -= 14, end += 14) {
                int color = colorRandom.nextInt() & 3;
                int place = placeRandom.nextInt() & 7;

                boolean draw = (place) > 1;
                int variant = (poseRandom.nextInt() & 3);

                if (draw) {
                    drawLargeFan(g, start, offset, color, variant, Graphics.RIGHT | Graphics.TOP);
                    drawLargeFan(g, end, offset, color, variant, Graphics.LEFT | Graphics.TOP);
                }
            }

            offset += 8;
        }

    }

    /**
     * Renders the stadium backdrop onto the provided graphics context at the given y offset.
     *
     * @param g       The graphics context used for rendering.
     * @param yOffset The vertical offset at which to place the backdrop.
     */
    public final void paint(Graphics g, int yOffset) {
        drawBackdrop(g, yOffset);
        if (fansImage != null) {
            drawCrowd(g, yOffset);
        }
    }

    /**
     * Subtracts the front height, the entrance height plus 9, and the scoreboard height minus 7.
     * With heights 20, 30 and 17 and yOffset 200, the result is 200-20-39-10=131.
     */
    public final int getCrowdTop(int yOffset) {
        yOffset -= frontImage.getHeight();
        yOffset -= entranceImage.getHeight() + 9;
        yOffset -= (displayImage.getHeight() - 7);

        return yOffset;
    }

}
