/*
 * A MIDP application with a menu of five screens: an HTTP GET client, a TCP socket probe, a form
 * with a choice group and a gauge, a text box, and an info alert. One command listener handles
 * every command: Exit ends the app, Back returns to the menu, and menu selections switch screens.
 * Fetch and Probe set taskType and start a new thread whose run method does the network work and
 * writes the result into a StringItem on the matching form. taskType is the only state shared
 * between the listener and those threads.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class NetToolMIDlet extends MIDlet implements CommandListener, Runnable {
    private Display display;
    private List menu;
    private Form httpForm;
    private Form tcpForm;
    private Form uiForm;
    private TextBox notesBox;
    private TextField urlField;
    private TextField hostField;
    private StringItem statusItem;
    private StringItem tcpItem;
    private ChoiceGroup modeChoice;
    private Gauge gauge;
    private Command exitCmd = new Command("Exit", Command.EXIT, 1);
    private Command backCmd = new Command("Back", Command.BACK, 1);
    private Command fetchCmd = new Command("Fetch", Command.OK, 1);
    private Command probeCmd = new Command("Probe", Command.OK, 1);
    // 1 = HTTP fetch, anything else = socket probe
    private int taskType;

    /**
     * Builds every screen once and registers this object as the listener on each, so commandAction
     * must tell screens apart by command and displayable.
     */
    public NetToolMIDlet() {
        menu = new List("J2ME Net & UI Tool", List.IMPLICIT);
        menu.append("1. HTTP GET Client", null);
        menu.append("2. TCP Socket Probe", null);
        menu.append("3. NeoUI Form & Gauge", null);
        menu.append("4. Scratchpad TextBox", null);
        menu.append("5. Runtime Alert Info", null);
        menu.addCommand(exitCmd);
        menu.setCommandListener(this);

        httpForm = new Form("HTTP GET Client");
        urlField = new TextField("URL:", "http://example.com/", 128, TextField.URL);
        statusItem = new StringItem("Status:", "Ready - press Fetch");
        httpForm.append(urlField);
        httpForm.append(statusItem);
        httpForm.addCommand(fetchCmd);
        httpForm.addCommand(backCmd);
        httpForm.setCommandListener(this);

        tcpForm = new Form("TCP Socket Probe");
        hostField = new TextField("Host:Port", "example.com:80", 64, TextField.ANY);
        tcpItem = new StringItem("Socket:", "Idle");
        tcpForm.append(hostField);
        tcpForm.append(tcpItem);
        tcpForm.addCommand(probeCmd);
        tcpForm.addCommand(backCmd);
        tcpForm.setCommandListener(this);

        uiForm = new Form("NeoUI LCDUI Widgets");
        modeChoice = new ChoiceGroup("Renderer:", ChoiceGroup.EXCLUSIVE);
        modeChoice.append("Adreno 304 Glamor", null);
        modeChoice.append("X11 Pixmap", null);
        modeChoice.append("M3G JSR-184", null);
        // Interactive gauge with a maximum of 10 and a starting value of 8.
        gauge = new Gauge("Gain:", true, 10, 8);
        uiForm.append(modeChoice);
        uiForm.append(gauge);
        uiForm.addCommand(backCmd);
        uiForm.setCommandListener(this);

        notesBox = new TextBox("Scratchpad", "Bananarchy MIDP 2.0 / CLDC 1.1 Notes", 256, TextField.ANY);
        notesBox.addCommand(backCmd);
        notesBox.setCommandListener(this);
    }

    public void startApp() {
        // The Display is looked up here rather than in the constructor. Each call to startApp
        // shows the menu again.
        display = Display.getDisplay(this);
        display.setCurrent(menu);
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    /**
     * Commands are checked before screens. Selecting an item in the IMPLICIT menu fires the list's
     * select command, which matches none of the four commands, so it falls through to the d ==
     * menu branch.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCmd) {
            notifyDestroyed();
            return;
        }
        if (c == backCmd) {
            display.setCurrent(menu);
            return;
        }
        if (c == fetchCmd) {
            // run reads taskType when the new thread starts, so the value must be set before start
            // is called.
            taskType = 1;
            new Thread(this).start();
            return;
        }
        if (c == probeCmd) {
            taskType = 2;
            new Thread(this).start();
            return;
        }
        if (d == menu) {
            // Indexes 0 to 3 map to the four screens in append order. Any other index, such as 4,
            // shows the runtime alert.
            int idx = menu.getSelectedIndex();
            if (idx == 0) {
                display.setCurrent(httpForm);
            } else if (idx == 1) {
                display.setCurrent(tcpForm);
            } else if (idx == 2) {
                display.setCurrent(uiForm);
            } else if (idx == 3) {
                display.setCurrent(notesBox);
            } else {
                Alert a = new Alert("Runtime Info",
                    "Bananarchy J2ME MIDP-2.0 / CLDC-1.1 / M3G-1.1 (240x320)",
                    null, AlertType.INFO);
                a.setTimeout(3000);
                // With a 3000 ms timeout, the display shows the alert and then returns to the menu
                // on its own.
                display.setCurrent(a, menu);
            }
        }
    }

    public void run() {
        // A taskType of 1 runs the HTTP fetch. Any other value skips to the socket probe below.
        if (taskType == 1) {
            HttpConnection conn = null;
            InputStream in = null;
            try {
                statusItem.setText("Connecting...");
                conn = (HttpConnection) Connector.open(urlField.getString());
                conn.setRequestMethod("GET");
                // Asking for the response code sends the request and waits for the status line.
                int code = conn.getResponseCode();
                in = conn.openInputStream();
                // Only a single read is made, so rx is the byte count from that one read: at most
                // 128, or -1 if the stream is already at its end. It is not the body length.
                int rx = in.read(new byte[128]);
                statusItem.setText("HTTP " + code + " (" + rx + " bytes)");
            } catch (Throwable t) {
                // Every failure gives the same message, including a ClassCastException from a URL
                // whose scheme does not open an HttpConnection.
                statusItem.setText("HTTP error / offline");
            } finally {
                // The stream is closed before its connection. Errors while closing are ignored.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Throwable t) {
                }
            }
            return;
        }
        SocketConnection sock = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            sock = (SocketConnection) Connector.open(
                "socket://" + hostField.getString());
            out = sock.openOutputStream();
            // Sends a minimal HTTP HEAD request so that a web server on the port sends something
            // back. getBytes uses the platform's default encoding.
            out.write("HEAD / HTTP/1.0\r\n\r\n".getBytes());
            out.flush();
            in = sock.openInputStream();
            // A single read of at most 64 bytes. This blocks until the peer sends data or closes
            // the connection.
            int rx = in.read(new byte[64]);
            tcpItem.setText("Connected, rx=" + rx + "B");
        } catch (Throwable t) {
            tcpItem.setText("Socket error / refused");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (sock != null) {
                    sock.close();
                }
            } catch (Throwable t) {
            }
        }
    }
}
