package de.brironor.state.concrete;

import de.belvalio.Backdrop;
import de.belvalio.FrameAnimation;
import de.belvalio.HttpUploader;
import de.belvalio.ImageTools;
import de.belvalio.ItemListener;
import de.belvalio.MmsSender;
import de.fendevia.state.State;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public final class AvatarUploadState extends State implements Runnable, ItemListener {

    Thread loaderThread;

    Backdrop background5 = null;
    private StadiumRenderer statusBar = null;
    private FrameAnimation statusAnim = null;

    int minFrame,maxFrame;
    private boolean loaded;
    private boolean uploadSucceeded;
    
    protected long lastTimeMillis;
    protected int frameAccum;
    boolean firstFrame;

    /**
     * Enter state
     */
    public final void enter() {
        toolBar.clear();
        toolBar.setListener(this);

        loaded = false;
        uploadSucceeded = false;
        loaderThread = null;
        background5 = new Backdrop(ImageTools.createGradient(0x8000FF, 0x40FFFF, 16, contentHeight), 2, 0);
        statusBar = new StadiumRenderer(false, canvasWidth, canvasHeight);

        statusAnim = FrameAnimation.load2("/status.ani");
        
        frameAccum = 0;
        firstFrame = true;
        
        // Frames 23 to 32 loop while the upload runs. Paint later switches to 40 to 45 on success
        // or 33 to 39 on failure.
        minFrame = 23;
        maxFrame = 32;

        statusAnim.setFrame(minFrame);

        lastTimeMillis = System.currentTimeMillis();
        
        loaderThread = new Thread() {
            public final void run() {
                try {
                    sleep(250);
                    
                    // Without the upload (fileSupported), and without both title and message, nothing is
                    // sent and the result shows as a failure.
                    if (fileSupported || (title != null && message != null))
                    {
                        // Load offscreen image into byte array
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        ImageTools.encodeJpeg(offscreenImage, stream);
                        byte[] data = stream.toByteArray();
                        stream.close();

                        if (fileSupported)
                            uploadSucceeded = HttpUploader.upload(data);
                        else
                            uploadSucceeded = MmsSender.sendMms(title, data, message, "BelvaLio");
                    }
                } catch (Exception ex) {
                    // A failed upload leaves uploadSucceeded unset
                }

                // This is set even after an exception, so the result animation and the exit
                // buttons always become available.
                loaded = true;
                lastTimeMillis = System.currentTimeMillis();
                runCurrentTask();
            }
        };
        
        loaderThread.start();
    }

    /**
     * Exit state
     */
    public final void exit() {
        loaderThread = null;
        background5 = null;
        statusBar = null;
    }

    /**
     * Paint the canvas
     *
     * @param graphics the Graphics object to be used for rendering the canvas
     */
    public final void paint(Graphics graphics) {
        
        if (loaderThread != null && loaderThread.isAlive()) {
            Thread.yield();
        }
        
        if (loaded && firstFrame) {
            // This runs once, on the first paint after the loader finishes.
            minFrame = uploadSucceeded ? 40 : 33;
            maxFrame = uploadSucceeded ? 45 : 39;
            firstFrame = false;
            
            // The left button only appears once the upload has finished.
            if (toolBar.getLeftItem() == null)
                toolBar.setLeftItem(10);
        }

        if (background5 != null)
            background5.paint(graphics, canvasWidth, contentHeight);

        if (statusBar != null) {
            int y = (canvasHeight >= 220) ? contentHeight : canvasHeight;
            
            if (canvasHeight <= 160)
                y += 30;
            
            statusBar.paint(graphics, y);
            int width = statusAnim.getWidth() * 3;
            int x = (canvasWidth - width) / 2;
            y = statusBar.getFanRowY(y);
            
            statusAnim.draw(graphics, x - 3, y);
        }

        drawToolBar(graphics);
    }

    /**
     * Respond to item selection
     */
    public final void onItemAction(int item) {
        // Both buttons are ignored until the loader has finished.
        switch (item) {
            case -2:
                if (loaded)
                    switchTo("EDIT");

                break;

            case -1:
                if (loaded)
                    switchTo("EDIT");

                break;
        }
    }

    /**
     * Main task loop
     */
    public final void run() {
        // Nothing advances while another state is current or the canvas is not on screen.
        if (getCurrent() != this)
            return;

        if (display.getCurrent() != canvas)
            return;

        long curTime = System.currentTimeMillis();
        int deltaTime = (int)(curTime - lastTimeMillis);
        
       
        if (loaderThread != null) {
            frameAccum += deltaTime;

            int curFrame = statusAnim.getCurrentFrame();
            // This is the frame period in milliseconds; a delay of 64 gives 100 ms.
            int framePeriod = 100 * statusAnim.getDelay() / 64;
            
            if (frameAccum > framePeriod) {
                curFrame += (frameAccum / framePeriod);
                frameAccum %= framePeriod;
                
                if (curFrame < minFrame)
                    curFrame = minFrame;
                
                // Before the result the animation loops back to minFrame; afterwards it holds on
                // maxFrame.
                if (curFrame > maxFrame)
                    curFrame = firstFrame ? minFrame : maxFrame;
            }

            statusAnim.setFrame(curFrame);
        }
        
        lastTimeMillis = System.currentTimeMillis();

        // While the loader runs, this loop sleeps 150 ms per pass to leave it processor time.
        if (loaderThread != null && loaderThread.isAlive()) {
            try {
                Thread.yield();
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        runCurrentTask();
    }
}
