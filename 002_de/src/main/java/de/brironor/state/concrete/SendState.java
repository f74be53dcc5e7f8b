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

public final class SendState extends State implements Runnable, ItemListener {

    Thread sendThread;

    Backdrop backdrop = null;
    private StadiumRenderer stadium = null;
    private FrameAnimation statusAnim = null;

    int minFrame,maxFrame;
    private boolean finished;
    private boolean sendSucceeded;
    
    protected long lastTimeMillis;
    protected int frameAccum;
    boolean firstFrame;

    /**
     * Enter state
     */
    public final void enter() {
        toolBar.clear();
        toolBar.setListener(this);

        finished = false;
        sendSucceeded = false;
        sendThread = null;
        backdrop = new Backdrop(ImageTools.createGradient(0x8000FF, 0x40FFFF, 16, contentHeight), 2, 0);
        stadium = new StadiumRenderer(false, canvasWidth, canvasHeight);

        statusAnim = FrameAnimation.load("/status.ani");
        
        frameAccum = 0;
        firstFrame = true;
        
        // Frames 23 to 32 loop while sending runs. Paint later switches to 40 to 45 on success
        // or 33 to 39 on failure.
        minFrame = 23;
        maxFrame = 32;

        statusAnim.setFrame(minFrame);

        lastTimeMillis = System.currentTimeMillis();
        
        sendThread = new Thread() {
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
                            sendSucceeded = HttpUploader.upload(data);
                        else
                            sendSucceeded = MmsSender.sendMms(title, data, message, "BelvaLio");
                    }
                } catch (Exception ex) {
                    // A failed send leaves sendSucceeded unset
                }

                // This is set even after an exception, so the result animation and the exit
                // buttons always become available.
                finished = true;
                lastTimeMillis = System.currentTimeMillis();
                runCurrentTask();
            }
        };
        
        sendThread.start();
    }

    /**
     * Exit state
     */
    public final void exit() {
        sendThread = null;
        backdrop = null;
        stadium = null;
    }

    /**
     * Paint the canvas
     *
     * @param graphics the Graphics object to be used for rendering the canvas
     */
    public final void paint(Graphics graphics) {
        
        if (sendThread != null && sendThread.isAlive()) {
            Thread.yield();
        }
        
        if (finished && firstFrame) {
            // This runs once, on the first paint after sending finishes.
            minFrame = sendSucceeded ? 40 : 33;
            maxFrame = sendSucceeded ? 45 : 39;
            firstFrame = false;
            
            // The left button only appears once sending has finished.
            if (toolBar.getLeftItem() == null)
                toolBar.setLeftItem(10);
        }

        if (backdrop != null)
            backdrop.paint(graphics, canvasWidth, contentHeight);

        if (stadium != null) {
            int y = (canvasHeight >= 220) ? contentHeight : canvasHeight;
            
            if (canvasHeight <= 160)
                y += 30;
            
            stadium.paint(graphics, y);
            int width = statusAnim.getWidth() * 3;
            int x = (canvasWidth - width) / 2;
            y = stadium.getDisplayInnerY(y);
            
            statusAnim.draw(graphics, x - 3, y);
        }

        drawToolBar(graphics);
    }

    /**
     * Respond to item selection
     */
    public final void onItemAction(int item) {
        // Both buttons are ignored until sending has finished.
        switch (item) {
            case -2:
                if (finished)
                    switchTo("EDIT");

                break;

            case -1:
                if (finished)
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
        
       
        if (sendThread != null) {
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

        // While sending runs, this loop sleeps 150 ms per pass to leave it processor time.
        if (sendThread != null && sendThread.isAlive()) {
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
