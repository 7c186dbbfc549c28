/*
 * Tests start the MIDlet once in a headless MicroEmulator and drive its screens through the
 * emulator's display, as key presses would. startEmulator stores the MIDlet, its DisplayAccess and
 * the main List in static fields that every test shares. Tests run in name order: t1 to t7 each
 * leave the menu showing, and t8 ends the MIDlet. open, press, back and run dispatch commands and
 * then poll until the screen or status text changes. sockets() counts this process's open sockets,
 * so the network tests can check that failed requests release their connections.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs NetToolMIDlet in MicroEmulator's headless host and drives each job as the emulator's keys do. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetToolMIDletTest {
    /**
     * Set once before any test and never reset, so a test that fails away from the menu can break
     * the ones after it.
     */
    private static MIDlet midlet;
    private static DisplayAccess display;
    private static List menu;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Once this returns, the MIDlet runs in this JVM, and MIDletBridge can reach it and its
        // screens directly.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "NetToolMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The first screen is set on the emulator's own thread, so it may not be current yet.
        await(() -> display.getCurrent() instanceof List);
        menu = (List) display.getCurrent();
    }

    /**
     * Polls up to 100 times, 100 ms apart, so about 10 seconds. The final assertion makes a
     * timeout fail the test instead of letting it go on.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void press(Displayable d, String label) throws Exception {
        // Displayable has no public getter for its commands, so the declared getCommands method is
        // called through reflection and its result is iterated.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Iterable<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // The first command whose label matches is dispatched to the screen's listener, as
                // the emulator would dispatch a soft-key press.
                display.commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    // Screens are shown through the emulator's event queue, so each change is waited for.
    private static Displayable open(int index, String title) throws Exception {
        // Selecting the item and sending SELECT_COMMAND is how an implicit List reports a fire
        // press. Indexes start at 0, so 4 is the fifth entry.
        menu.setSelectedIndex(index, true);
        display.commandAction(List.SELECT_COMMAND, menu);
        await(() -> display.getCurrent() != menu);
        Displayable screen = display.getCurrent();
        assertEquals(title, screen.getTitle());
        return screen;
    }

    private static void back(Displayable screen) throws Exception {
        press(screen, "Back");
        await(() -> display.getCurrent() == menu);
    }

    private static String run(Form form, String command, String target) throws Exception {
        ((TextField) form.get(0)).setString(target);
        StringItem status = (StringItem) form.get(1);
        String before = status.getText();
        press(form, command);
        // The wait needs the final status to differ from the previous one, so two runs in a row
        // with the same result would time out. The interim "Connecting..." is skipped.
        await(() -> !status.getText().equals(before) && !status.getText().equals("Connecting..."));
        return status.getText();
    }

    private static int closedPort() throws Exception {
        // Binds a free loopback port and releases it, leaving a port with no listener, so a
        // connect there is refused.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        s.close();
        return s.getLocalPort();
    }

    // Linux lists each socket this process holds open in /proc/self/fd as "socket:[inode]".
    private static long sockets() {
        long n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry is a symlink. Sockets read as "socket:[inode]" and other descriptors
                // are not counted.
                n += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
            } catch (IOException listingClosed) {
                // the listing's own descriptor, closed by now
            }
        }
        return n;
    }

    @Test
    public void t1StartShowsMenu() {
        assertEquals("J2ME Net & UI Tool", menu.getTitle());
        assertEquals(5, menu.size());
        assertEquals("5. Runtime Alert Info", menu.getString(4));
    }

    @Test
    public void t2HttpGet() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            boolean found = x.getRequestURI().getPath().equals("/");
            // The found page closes its connection, so none idles into later tests.
            x.getResponseHeaders().set("Connection", found ? "close" : "keep-alive");
            // The length 5 matches the "hello" body, and it yields the "5 bytes" in the expected
            // status.
            x.sendResponseHeaders(found ? 200 : 404, 5);
            x.getResponseBody().write("hello".getBytes());
            x.close();
        });
        server.start();
        Form form = (Form) open(0, "HTTP GET Client");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // A fetch that fails once connected still closes its connection.
            long open = sockets();
            run(form, "Fetch", url + "missing");
            await(() -> sockets() == open);
            assertEquals("HTTP 200 (5 bytes)", run(form, "Fetch", url));
        } finally {
            server.stop(0);
        }
        // The server is stopped by now, so this port is refused and gives the offline status.
        String url = "http://127.0.0.1:" + closedPort() + "/";
        assertEquals("HTTP error / offline", run(form, "Fetch", url));
        back(form);
    }

    @Test
    public void t3TcpProbe() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        StringBuilder request = new StringBuilder();
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                // Reads one byte at a time until the blank line that ends the headers or end of
                // stream. The 5 second timeout stops the thread from waiting forever.
                for (int b; request.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0; ) {
                    request.append((char) b);
                }
                // "HTTP/1.0 200 OK" is 15 bytes plus two CRLF pairs, so 19 bytes, hence "rx=19B".
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            } catch (Exception e) {
                // A failure is appended to the request text, so the final assertion shows it.
                request.append(e);
            }
        });
        peer.start();
        Form form = (Form) open(1, "TCP Socket Probe");
        // A probe that the peer resets still closes its socket.
        long open = sockets();
        ServerSocket reset = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = reset.accept()) {
                // A zero linger makes the close send a reset instead of a normal close, so the
                // probe fails after it has connected.
                s.setSoLinger(true, 0);
            } catch (Exception e) {
                // the probe then fails on its own
            }
        }).start();
        assertEquals("Socket error / refused", run(form, "Probe", "127.0.0.1:" + reset.getLocalPort()));
        reset.close();
        await(() -> sockets() == open);
        // The listener thread above accepts this probe and answers it.
        assertEquals("Connected, rx=19B", run(form, "Probe", "127.0.0.1:" + server.getLocalPort()));
        peer.join(5000);
        server.close();
        // The probe sends a HEAD request, and the loop above recorded it up to the blank line.
        assertEquals("HEAD / HTTP/1.0\r\n\r\n", request.toString());
        assertEquals("Socket error / refused", run(form, "Probe", "127.0.0.1:" + closedPort()));
        back(form);
    }

    @Test
    public void t4FormKeepsChoices() throws Exception {
        Form form = (Form) open(2, "NeoUI LCDUI Widgets");
        ChoiceGroup renderer = (ChoiceGroup) form.get(0);
        Gauge gain = (Gauge) form.get(1);
        assertEquals(3, renderer.size());
        // Only single-choice groups report a selected index; an exclusive one starts on the first.
        assertEquals(0, renderer.getSelectedIndex());
        assertTrue(gain.isInteractive());
        assertEquals(10, gain.getMaxValue());
        assertEquals(8, gain.getValue());
        renderer.setSelectedIndex(2, true);
        gain.setValue(3);
        back(form);
        // The same Form instance comes back, which is why the choice and gauge values set above
        // are still there.
        assertSame(form, open(2, "NeoUI LCDUI Widgets"));
        assertEquals(2, renderer.getSelectedIndex());
        assertEquals(3, gain.getValue());
        back(form);
    }

    @Test
    public void t5ScratchpadKeepsText() throws Exception {
        TextBox box = (TextBox) open(3, "Scratchpad");
        box.setString("typed note");
        back(box);
        assertSame(box, open(3, "Scratchpad"));
        assertEquals("typed note", box.getString());
        back(box);
    }

    @Test
    public void t6RuntimeAlertReturnsToMenu() throws Exception {
        Alert alert = (Alert) open(4, "Runtime Info");
        assertSame(AlertType.INFO, alert.getType());
        // The timeout is in milliseconds, so the alert should close by itself after about 3
        // seconds and show the menu again.
        assertEquals(3000, alert.getTimeout());
        long shown = System.currentTimeMillis();
        await(() -> display.getCurrent() == menu);
        // 2500 rather than 3000 allows for time that passed between the alert appearing and this
        // clock reading.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
    }

    @Test
    public void t7BackReturnsToMenu() throws Exception {
        // Titles are in menu order, so index i opens titles[i]. The alert at index 4 has no Back
        // command.
        String[] titles = {"HTTP GET Client", "TCP Socket Probe", "NeoUI LCDUI Widgets", "Scratchpad"};
        for (int i = 0; i < titles.length; i++) {
            back(open(i, titles[i]));
        }
    }

    @Test
    public void t8ExitEndsMidlet() throws Exception {
        press(menu, "Exit");
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // After Exit, the emulator shows its launcher MIDlet in place of the ended one.
        assertEquals("Launcher", MIDletBridge.getCurrentMIDlet().getClass().getSimpleName());
    }
}
