/*
 * Shows a share menu over a scrolling grass backdrop, collects a recipient and a message in text
 * boxes, and then switches to the SEND state. enter creates the commands, the contact vectors and
 * a worker thread that fills the vectors from the phone's contacts. While that thread is alive,
 * key presses are ignored and the MMS screen shows an hourglass. menuIndex holds the complement of
 * the highlighted entry while the menu is open and the plain entry once one is chosen, so its sign
 * tells paint, keyPressed, onItemAction and commandAction which mode is active. The dialog flow is
 * askRecipient, then askMessage, with commandAction storing the results in the inherited title and
 * message. enter must run before the other members, because they use the objects it creates and
 * exit drops.
 */
package de.brironor.state.concrete;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import de.belvalio.Backdrop;
import de.belvalio.ContactLoader;
import de.belvalio.ImageTools;
import de.belvalio.ItemListener;
import de.fendevia.state.State;
import de.fendevia.util.Handset;
import de.fendevia.util.KeyHandler;

public final class ShareMenuState extends State implements Runnable, KeyHandler, CommandListener, ItemListener {
    /**
     * Each array is indexed by the decoded menu position; inputConstraints and maxLengths have
     * entries only for 0 (MMS) and 1 (E-Mail), so only those two may reach askRecipient.
     */
    private static final String[] menuLabels = new String[]{"MMS", "E-Mail", "Facebook"};
    /**
     * TextBox constraints that limit the recipient box to a phone number for MMS and an e-mail
     * address for E-Mail.
     */
    private static final int[] inputConstraints = new int[]{
        TextField.PHONENUMBER,
        TextField.EMAILADDR};

    /**
     * Recipient length limits: 30 characters for MMS and 160 for E-Mail.
     */
    private static final int[] maxLengths = new int[]{30, 160};

    /**
     * While this contact-loading thread is alive, keyPressed returns early and run yields after
     * each tick.
     */
    Thread worker;

    /**
     * paint and onItemAction read names and addresses at the same contactIndex, so one index gives
     * one contact's display name and its address.
     */
    Vector names = null;
    Vector addresses = null;
    int contactIndex;
    Backdrop backdrop = null;

    private Image hourglassImage = null;

    /**
     * Both boxes stay referenced between steps, so commandAction can tell which box raised a
     * command and whether cancelling the message box can go back to the recipient box.
     */
    private TextBox recipientBox = null;

    Command okCommand = null;
    Command sendCommand = null;
    Command cancelCommand = null;

    // Negative values mean the selection menu is shown; ~menuIndex is the highlighted entry.
    private int menuIndex;
    private TextBox messageBox = null;

    /**
     * paint draws nothing while this is false; enter sets it last, and the send paths clear it
     * before leaving.
     */
    boolean ready;
    /**
     * baseY is the top of the two-line contact block, which is centred vertically; margin is the
     * gap between that block and its arrows.
     */
    int baseY;
    int lineHeight;
    int margin;

    public final void keyReleased() {
    }

    public final void enter() {
        // This is cleared first, so a paint that arrives during setup draws nothing instead of
        // reading half-built fields.
        this.ready = false;
        toolBar.clear();
        toolBar.setListener(this);
        toolBar.setLeftItem(10);
        toolBar.setRightItem(2);
        // title and message are cleared because commandAction and onItemAction fill title only
        // while it is null, and SEND is reached only when both are set.
        title = null;
        message = null;
        recipientBox = null;
        messageBox = null;
        this.names = new Vector();
        this.addresses = new Vector();

        this.okCommand = new Command(Strings.getString(0), Command.OK, 1);
        this.sendCommand = new Command(Strings.getString(2), Command.OK, 1);
        this.cancelCommand = new Command(Strings.getString(1), Command.STOP, 1);

        this.worker = null;
        this.hourglassImage = ImageTools.loadImage("/hour_glass.png");
        this.backdrop = new Backdrop("/grass.png", 2, 0);
        // Scrolling restarts from offset 0 with no leftover milliseconds.
        this.scrollOffset = 0;
        this.scrollAccumulator = 0;
        this.lineHeight = Font.getDefaultFont().getHeight();
        this.contactIndex = 0;

        this.margin = 5;
        // For example, canvasHeight 208 and lineHeight 16 give (208 - 32) / 2 = 88, which centres
        // the name and address lines.
        baseY = (canvasHeight - lineHeight * 2) / 2;

        // Contacts are loaded only when multipart is supported. Class.forName throws when the PIM
        // API is absent, and any exception empties names, so the size checks then treat the list
        // as having no contacts.
        this.worker = new Thread(){
            public final void run(){
                try {
                    if(isMultipartSupported()) {
                        Class.forName("javax.microedition.pim.PIM");
                        ContactLoader.loadContacts(names, addresses);
                    }
                } catch (Exception ex) {
                    names.removeAllElements();
                }
            }
        };
        this.worker.start();
        // Seeds the tick clock, so run's first elapsed time is measured from here.
        this.lastTime = System.currentTimeMillis();
        // The menu opens with MMS highlighted (~0 = -1) when multipart is supported, and with the
        // third entry otherwise (~2 = -3).
        this.menuIndex = ~(multipartSupported ? 0 : 2);
        this.ready = true;
    }

    protected int scrollOffset;
    protected int scrollAccumulator;
    protected long lastTime;

    /**
     * The screen is built back to front: backdrop, then the menu label with arrows or the chosen
     * entry's screen, then the toolbar.
     */
    public final void paint(Graphics g) {
        if(!this.ready) {
            return;
        }
        if(this.backdrop != null) {
            this.backdrop.paint(g, canvasWidth, contentHeight);
        }

        g.setFont(Handset.largeFont);
        g.setGrayScale(0);
        if(this.menuIndex < 0) {
            g.translate(canvasWidth / 2, canvasHeight / 2);

            String text = ShareMenuState.menuLabels[~this.menuIndex];
            int fontHalf = g.getFont().getHeight() / 2;
            g.setGrayScale(0);
            // A black copy one pixel down and right, under the white copy, gives the label a
            // shadow.
            g.drawString(text, 1, 1 - fontHalf, Graphics.HCENTER | Graphics.TOP);
            g.setGrayScale(255);
            g.drawString(text, 0, -fontHalf, Graphics.HCENTER | Graphics.TOP);
            // Arrows appear only with multipart support, since without it keyPressed skips entries
            // 0 and 1 and leaves nothing to scroll to. With font height 20 and margin 5, fontHalf
            // is 10 and triangleY is -15, so the up arrow spans y -25 to -15 and the down arrow 15
            // to 25.
            if(multipartSupported) {
                final int triangleLength = 10;
                // The two triangles mark up and down just above and below the label.
                int triangleY = -fontHalf - margin;
                g.fillTriangle(0, triangleY - triangleLength, -triangleLength, triangleY, triangleLength, triangleY);
                g.fillTriangle(0, -triangleY + triangleLength, -triangleLength, -triangleY, triangleLength, -triangleY);
            }
            g.translate(-canvasWidth / 2, -canvasHeight / 2);
        } else {
            // After a choice, the entry name is shown at the top left, in gray level 0 at 4,4 with
            // white at 3,3.
            g.drawString(ShareMenuState.menuLabels[this.menuIndex], 4, 4, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(ShareMenuState.menuLabels[this.menuIndex], 3, 3, Graphics.LEFT | Graphics.TOP);
            final int STATE_SELECT_CONTACT = 0;
            if(this.menuIndex == STATE_SELECT_CONTACT) {
                // The hourglass stays up until the worker thread ends.
                if(worker != null && worker.isAlive()) {
                    g.drawImage(hourglassImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else if(this.worker != null && this.addresses.size() > 0) {
                    g.setColor(0xFFFFFF);
                    g.fillTriangle(canvasWidth / 2 - 10, baseY - margin, canvasWidth / 2 + 10, baseY - margin, canvasWidth / 2, baseY - margin - 10);
                    g.setFont(Font.getDefaultFont());
                    g.setColor(0x000000);
                    g.translate(1, 1);
                    g.drawString(((String) this.names.elementAt(this.contactIndex)), canvasWidth / 2, baseY, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    g.translate(-1, -1);
                    g.drawString(((String)this.names.elementAt(this.contactIndex)), canvasWidth / 2, baseY, Graphics.HCENTER | Graphics.TOP);
                    g.setFont(Handset.smallFont);
                    g.setColor(0x000000);
                    g.translate(1, 1);
                    g.drawString(((String)this.addresses.elementAt(this.contactIndex)), canvasWidth / 2, baseY + lineHeight, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFF00);
                    g.translate(-1, -1);
                    g.drawString(((String)this.addresses.elementAt(this.contactIndex)), canvasWidth / 2, baseY + lineHeight, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    g.fillTriangle(canvasWidth / 2 - 10, baseY + 2 * lineHeight + margin, canvasWidth / 2 + 10, baseY + 2 * lineHeight + margin, canvasWidth / 2, baseY + 2 * lineHeight + margin + 10);
                }
            }
        }
        drawToolBar(g);
    }

    /**
     * menuIndex must already be decoded to a plain entry here. The box replaces the canvas as the
     * current displayable, and its OK and Cancel commands come back to commandAction.
     */
    private void askRecipient() {
        this.recipientBox = new TextBox(Strings.getString(3), "", ShareMenuState.maxLengths[this.menuIndex], ShareMenuState.inputConstraints[this.menuIndex]);
        this.recipientBox.addCommand(this.okCommand);
        this.recipientBox.addCommand(this.cancelCommand);
        this.recipientBox.setCommandListener(this);
        display.setCurrent(this.recipientBox);
    }
    private void askMessage() {
        // The message box accepts up to 160 characters of any kind and offers Send or Cancel.
        this.messageBox = new TextBox(Strings.getString(4), "", 160, TextField.ANY);
        this.messageBox.addCommand(this.sendCommand);
        this.messageBox.addCommand(this.cancelCommand);
        this.messageBox.setCommandListener(this);
        display.setCurrent(this.messageBox);
    }

    public final void exit() {
        // Interrupts a still-running contact loader and drops every reference created in enter, so
        // a later enter starts from scratch.
        if(this.worker != null && this.worker.isAlive()) {
            this.worker.interrupt();
        }
        this.worker = null;
        this.names = null;
        this.addresses = null;
        this.okCommand = null;
        this.sendCommand = null;
        this.cancelCommand = null;
        this.backdrop = null;
        this.hourglassImage = null;
        this.recipientBox = null;
        this.messageBox = null;
    }

    public final void run() {
        // A tick does nothing unless this state is current and the canvas is on screen, so
        // scrolling pauses while a text box is up.
        if(getCurrent() != this) {
            return;
        }
        if(display.getCurrent() != canvas) {
            return;
        }

        final int elapsedTime = (int)(System.currentTimeMillis() - this.lastTime);

        if(this.backdrop != null) {
            // Elapsed milliseconds build up and move the backdrop one pixel per full 100 ms. For
            // example, an accumulator of 250 adds 2 to the offset and keeps 50. The offset wraps
            // at the image width and is applied to both axes.
            this.scrollAccumulator += elapsedTime;
            if(this.scrollAccumulator > 100) {
                this.scrollOffset += this.scrollAccumulator / 100;
                this.scrollAccumulator = this.scrollAccumulator % 100;
                this.scrollOffset = this.scrollOffset % this.backdrop.getImage().getWidth();
                this.backdrop.setOffset(scrollOffset, scrollOffset);
            }
        }
        this.lastTime = System.currentTimeMillis();

        runCurrentTask();
        if(worker != null && worker.isAlive()) {
            Thread.yield();
        }
    }

    /**
     * The three commands move the dialog flow forward, send it, or step it back.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command == this.okCommand) {
            // A typed recipient is kept only when no title exists yet. Picking a contact sets
            // title first and then calls this method with a null displayable, so the address is
            // not overwritten.
            if((displayable != null) && (displayable == recipientBox)) {
                if(title == null) {
                    title = recipientBox.getString();
                }
            }
            askMessage();
        } else if(command == this.sendCommand) {
            // Both boxes are dropped once the message is read, so a later cancel cannot return to
            // them.
            message = this.messageBox.getString();
            recipientBox = null;
            messageBox = null;
            toolBar.clear();
            // Paint draws nothing while ready is false; the repaint is serviced before the send
            // state opens.
            this.ready = false;
            display.setCurrent(canvas);
            repaintCanvas();
            canvas.serviceRepaints();
            Thread.yield();
            // SEND opens only when a recipient and a message are both present; this path sets
            // fileSupported to false, and the third-entry path in onItemAction sets it to true.
            if (message != null) {
                if(title != null) {
                    fileSupported = false;
                    switchTo("SEND");
                }
            }
        } else if(command == this.cancelCommand) {
            title = null;
            // Cancelling the message box returns to the recipient box when one was used; after a
            // contact was picked, recipientBox is null, so the else branch runs.
            if(displayable == messageBox && recipientBox != null) {
                askRecipient();
            } else {
                recipientBox = null;
                // The menu reopens unless MMS was chosen with contacts loaded; in that case the
                // contact picker stays. For example, menuIndex 1 becomes ~1 = -2, while 0 with
                // non-empty names stays 0.
                if(this.menuIndex != 0 || this.names.size() == 0) {
                    this.menuIndex = ~this.menuIndex;
                    toolBar.reset(true);
                    toolBar.setLeftItem(10);
                }
                display.setCurrent(canvas);
                runCurrentTask();
            }
        }
    }

    /**
     * The negative command values arrive from the toolbar; 256 is the item that enter's MMS branch
     * adds below.
     */
    public final void onItemAction(int command) {
        switch(command) {
            case -1:
                if (this.menuIndex < 0) {
                    this.menuIndex = ~this.menuIndex;
                    // Entry 1 asks for a typed address, entry 2 goes straight to SEND without
                    // dialogs, and entry 0 opens the contact picker when contacts exist and asks
                    // for a typed number otherwise.
                    switch (this.menuIndex) {
                        case 1:
                            askRecipient();
                            break;
                        case 2:
                            this.ready = false;
                            fileSupported = true;
                            switchTo("SEND");
                            break;
                        case 0:
                            if(this.names.size() > 0) {
                                toolBar.setLeftItem(15);
                                // Adds the toolbar item carrying command 256, which case 256 below
                                // handles as taking the shown contact.
                                toolBar.addItem(10, 256);
                                toolBar.select(0);
                            } else {
                                askRecipient();
                            }
                            break;
                    }
                } else {
                    // The same command with an entry already chosen opens the recipient box
                    // instead of using the picker.
                    askRecipient();
                }
                break;

            case 256:
                if (title == null) {
                    // Takes the highlighted contact's address as the recipient and runs the OK
                    // path, which opens the message box next; it does nothing once a title is set.
                    title = (String) this.addresses.elementAt(this.contactIndex);
                    commandAction (this.okCommand, null);
                }
                break;
            case -2:
                // From the menu this leaves for EDIT; from a chosen entry it reopens the menu with
                // MMS highlighted.
                if(this.menuIndex < 0) {
                    switchTo("EDIT");
                } else {
                    this.menuIndex = ~0;
                    toolBar.reset(true);
                    toolBar.setLeftItem(10);
                }
        }
    }

    static boolean isMultipartSupported() {
        return multipartSupported;
    }

    public final void keyPressed(int keyCode) {
        if(this.worker != null && this.worker.isAlive()) {
            return;
        }
        // While the menu is open, the index is decoded, stepped and re-encoded. The loop keeps
        // stepping in the same direction past entries that cannot be used: 0 and 1 need multipart
        // and 2 needs http. For example, pressing up on MMS wraps to 2, and without http it moves
        // on to 1.
        if(this.menuIndex < 0) {
            this.menuIndex = ~this.menuIndex;
            int moveDistance = 0;
            while(true) {
                if((keyCode == Handset.upKey) || (keyCode == Handset.digit2Key)) {
                    moveDistance = -1;
                } else if((keyCode == Handset.downKey) || (keyCode == Handset.digit8Key)) {
                    moveDistance = 1;
                } else {
                    moveDistance = 0;
                }
                this.menuIndex += moveDistance;
                if (this.menuIndex < 0) {
                    this.menuIndex = ShareMenuState.menuLabels.length - 1;
                } else if (this.menuIndex >= ShareMenuState.menuLabels.length) {
                    this.menuIndex = 0;
                }
                if((!multipartSupported && this.menuIndex < 2) || (!httpSupported && this.menuIndex == 2)) {
                    continue;
                } else {
                    break;
                }
            }
            this.menuIndex = ~this.menuIndex;
        } else {
            // Once an entry is chosen, up and down step through the contacts and wrap at both
            // ends; with 3 names, pressing up on index 0 gives 2.
            int moveDistance = 0;
            if((keyCode == Handset.digit2Key) || (keyCode == Handset.upKey)) {
                moveDistance = -1;
            } else if ((keyCode == Handset.digit8Key) || (keyCode == Handset.downKey)) {
                moveDistance = 1;
            }
            this.contactIndex += moveDistance;
            if (this.contactIndex < 0) {
                this.contactIndex = this.names.size() - 1;
            } else if (this.contactIndex >= this.names.size()) {
                this.contactIndex = 0;
            }
        }
        // The toolbar receives every key as well, in both modes.
        toolBar.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        // Repeats take the same path as presses, toolbar included.
        keyPressed(keyCode);
    }
}
