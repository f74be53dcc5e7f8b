package de.belvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import de.belvalio.stubs.UploadServer;
import de.belvalio.testkit.Phone;

/**
 * From the edit menu through the recipient menu (contact, typed number, e-mail,
 * web upload, cancel) to the send state, its result animation and back to the edit menu.
 */
public class SendTest {

    static Phone phone;
    static File uploads;
    static int serverPort;

    @BeforeClass
    public static void toEdit() throws Exception {
        File contacts = File.createTempFile("contacts", ".txt");
        Files.write(contacts.toPath(), "Zed;+49170111\n;+49170444\nAnna;+49170222,+49170333\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("pim.contacts", contacts.getPath());
        uploads = Files.createTempDirectory("uploads").toFile();
        serverPort = freePort();
        UploadServer.main(new String[] {String.valueOf(serverPort), uploads.getPath()});
        System.setProperty("http.proxyHost", "localhost");
        phone = Flow.toEdit();
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** From the edit menu into the recipient menu once its contacts are loaded, then keys there. */
    static Object share(int... keys) throws Exception {
        Flow.choose(phone, 5);
        phone.await("RECIPIENT");
        Object share = phone.state("RECIPIENT");
        while (((Thread) Phone.get(share, "worker")).isAlive()) {
            Thread.sleep(50);
        }
        phone.press(keys);
        return share;
    }

    /** Once the state's text box (recipientBox or messageBox) shows, types the text and gives it the command. */
    static TextBox type(Object share, String box, String text, String command) throws Exception {
        TextBox shown = shown(share, box);
        shown.setString(text);
        Phone.display().commandAction((Command) Phone.get(share, command), shown);
        return shown;
    }

    static TextBox shown(Object share, String box) throws Exception {
        for (int i = 0; i < 100 && (phone.screen() != Phone.get(share, box) || phone.screen() == null); i++) {
            Thread.sleep(50);
        }
        assertTrue(box, phone.screen() == Phone.get(share, box));
        return (TextBox) phone.screen();
    }


    /** Waits for the send state's success or failure frames, then its OK leads back to the edit menu. */
    static void result(boolean sent) throws Exception {
        phone.await("SEND");
        Object animation = Phone.get(phone.state("SEND"), "statusAnim");
        int first = sent ? 40 : 33, last = sent ? 45 : 39, frame = 0;
        for (int i = 0; i < 200 && (frame < first || frame > last); i++) {
            Thread.sleep(50);
            frame = ((Integer) Phone.call(animation, "getCurrentFrame")).intValue();
        }
        assertTrue("frame " + frame, frame >= first && frame <= last);
        phone.press(Phone.SOFT_LEFT);
        phone.await("EDIT");
    }

    /** The outbox as a fresh folder. */
    static File outbox() throws Exception {
        File outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("mms.outbox", outbox.getPath());
        return outbox;
    }

    /** The one message in the outbox: its recipient, the code's subject, the photo and the typed text. */
    static void assertMessage(File outbox, String to, String text) throws Exception {
        File message = new File(outbox, "message-1");
        String info = new String(Files.readAllBytes(new File(message, "message.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(info, info.startsWith("To: mms://" + to + "\nSubject: BelvaLio\n"));
        assertNotNull(ImageIO.read(new File(message, "part1.jpg")));
        assertEquals(text, new String(Files.readAllBytes(new File(message, "part2.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, outbox.list().length);
    }

    @Test
    public void mmsToPickedContact() throws Exception {
        File outbox = outbox();
        // MMS shows the contacts sorted by name, without the one that has none; up wraps to the last, Zed.
        Object share = share(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        type(share, "messageBox", "Goal!", "sendCommand");
        result(true);
        assertMessage(outbox, "+49170111", "Goal!");
    }

    @Test
    public void mmsToTypedNumber() throws Exception {
        File outbox = outbox();
        // The left key in the contact list asks for a number.
        Object share = share(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        type(share, "recipientBox", "+49170555", "okCommand");
        type(share, "messageBox", "Hello", "sendCommand");
        result(true);
        assertMessage(outbox, "+49170555", "Hello");
    }

    @Test
    public void emailToTypedAddress() throws Exception {
        File outbox = outbox();
        Object share = share(Phone.DOWN, Phone.SOFT_LEFT);
        assertEquals(TextField.EMAILADDR, shown(share, "recipientBox").getConstraints());
        type(share, "recipientBox", "fan@example.org", "okCommand");
        type(share, "messageBox", "Hi", "sendCommand");
        result(true);
        assertMessage(outbox, "fan@example.org", "Hi");
    }

    @Test
    public void uploadLandsJpeg() throws Exception {
        System.setProperty("http.proxyPort", String.valueOf(serverPort));
        share(Phone.UP, Phone.SOFT_LEFT);
        result(true);
        File[] photos = uploads.listFiles();
        assertEquals(1, photos.length);
        assertNotNull(ImageIO.read(photos[0]));
    }

    @Test
    public void failedSendsShowFailure() throws Exception {
        // Upload with no server behind the proxy port.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        share(Phone.UP, Phone.SOFT_LEFT);
        result(false);
        // MMS with an empty number: nothing leaves the phone.
        File outbox = outbox();
        Object share = share(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        type(share, "recipientBox", "", "okCommand");
        type(share, "messageBox", "Hello", "sendCommand");
        result(false);
        assertEquals(0, outbox.list().length);
    }

    @Test
    public void cancelStepsBack() throws Exception {
        Object share = share(Phone.DOWN, Phone.SOFT_LEFT);
        TextBox address = type(share, "recipientBox", "fan@example.org", "okCommand");
        // Cancel in the message box asks for the recipient again, an empty box.
        type(share, "messageBox", "Hi", "cancelCommand");
        TextBox recipient = shown(share, "recipientBox");
        assertTrue(recipient != address);
        assertEquals("", recipient.getString());
        // Cancel there returns to the menu on E-Mail; its right key leads back to the edit menu.
        type(share, "recipientBox", "", "cancelCommand");
        assertEquals(~1, Flow.num(share, "menuIndex"));
        for (int i = 0; i < 100 && phone.screen() != phone.get("canvas"); i++) {
            Thread.sleep(50);
        }
        phone.press(Phone.SOFT_RIGHT);
        phone.await("EDIT");
    }
}
