/*
 * Stand-in for the connection part of the native engine (libcen), which can't be had here: a
 * Robolectric shadow of TEConnection's native methods. Telnet, STARTTLS and SSL/TLS open a plain
 * TCP connection to the telnet port; SSH hands on to JSch on the SSH port. Telnet negotiation and
 * escape sequences from the host are dropped. The engine's dialogs are reached by reflection, as
 * the engine would through JNI.
 */
package com.dalnemex.tinyterm.te;

import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenKeyStore;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(TEConnection.class)
public class ShadowTEConnection {
    private static final int kCommTypeSSH = 5;
    private static final int kErrorRefused = 111;
    private static final int kErrorFailed = 1;

    /** One open connection to a host, and what the screen parser has seen of its stream. */
    private static final class Link {
        final TEConnection connection;
        final Map<String, String> map;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final Object readLock = new Object();
        Socket socket;
        Session session;
        InputStream in;
        OutputStream out;
        boolean closed;
        CharsetDecoder decoder;
        int telnetState;
        int escapeState;

        Link(TEConnection connection, Map<String, String> map) {
            this.connection = connection;
            this.map = map;
            decoder = ("true".equals(map.get("UTF8Host")) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1)
                    .newDecoder().onMalformedInput(CodingErrorAction.REPLACE);
        }
    }

    private static final Map<Integer, Link> links = new ConcurrentHashMap<>();
    private static int nextId = 1;
    private static volatile Link active;
    private static volatile Map<String, String> settings;

    @RealObject
    private TEConnection realConnection;

    @Implementation
    protected void Connect() {
        Map<String, String> map = realConnection.getMap();
        Link link = new Link(realConnection, map);
        settings = map;
        try {
            boolean ssh = parseInt(map.get("CommType")) == kCommTypeSSH;
            String host = map.get("Host");
            int port = Integer.parseInt(map.get(ssh ? "SSHPort" : "TelnetPort"));
            if (ssh) {
                openSsh(link, host, port);
            } else {
                link.socket = new Socket(host, port);
                link.in = link.socket.getInputStream();
                link.out = link.socket.getOutputStream();
            }
        } catch (ConnectException e) {
            showFatalError("Connection refused: " + e.getMessage(), kErrorRefused);
            return;
        } catch (Exception e) {
            showFatalError("Cannot connect: " + e.getMessage(), kErrorFailed);
            return;
        }
        int id = nextId++;
        links.put(id, link);
        active = link;
        TEApplication.useReadSocket(id);
    }

    @Implementation
    protected void Disconnect(int errorCode) {
        for (Map.Entry<Integer, Link> entry : links.entrySet()) {
            if (entry.getValue().connection == realConnection)
                close(entry.getKey());
        }
    }

    @Implementation
    protected void UpdateSettings() {
    }

    /** The settings of the last connection made, which the screen is drawn with. */
    static Map<String, String> settings() {
        return settings;
    }

    /** Blocks until the connection has data that was not yet handed on, or has closed. */
    static void waitForData(int id) {
        Link link = links.get(id);
        if (link == null)
            return;
        synchronized (link.readLock) {
            synchronized (link) {
                while (link.pending.size() > 0 && !link.closed) {
                    try {
                        link.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (link.closed)
                    return;
            }
            byte[] buffer = new byte[4096];
            int length;
            try {
                length = link.in.read(buffer);
            } catch (IOException e) {
                length = -1;
            }
            synchronized (link) {
                if (length < 0)
                    link.closed = true;
                else
                    link.pending.write(buffer, 0, length);
            }
        }
    }

    /** Puts the data on the screen; at the end of the stream the connection is closed. */
    static void readData(int id) {
        Link link = links.get(id);
        if (link == null)
            return;
        byte[] data;
        boolean closed;
        synchronized (link) {
            data = link.pending.toByteArray();
            link.pending.reset();
            closed = link.closed;
            link.notifyAll();
        }
        ShadowTEApplication.put(filter(link, data));
        if (closed)
            close(id);
    }

    static void sendKey(int ch) {
        Link link = active;
        if (link == null || ch == 0)
            return;
        if (ch == '\b' && "true".equals(link.map.get("BSSendsDel")))
            ch = 0x7f;
        byte[] bytes = new String(Character.toChars(ch)).getBytes(
                "true".equals(link.map.get("UTF8Host")) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        try {
            link.out.write(bytes);
            link.out.flush();
        } catch (IOException e) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Cannot send a key: %s\n", e.getMessage());
        }
    }

    /** Drops telnet negotiation (IAC sequences) and escape sequences, and decodes the rest. */
    private static CharSequence filter(Link link, byte[] data) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (byte b : data) {
            int v = b & 0xff;
            switch (link.telnetState) {
                case 0: // data
                    if (v == 255) link.telnetState = 1;
                    else text.write(v);
                    break;
                case 1: // after IAC
                    if (v == 255) { text.write(v); link.telnetState = 0; }
                    else if (v == 250) link.telnetState = 3;
                    else if (v >= 251) link.telnetState = 2;
                    else link.telnetState = 0;
                    break;
                case 2: // option of WILL, WONT, DO or DONT
                    link.telnetState = 0;
                    break;
                case 3: // subnegotiation, up to IAC SE
                    if (v == 255) link.telnetState = 4;
                    break;
                default: // IAC inside subnegotiation
                    link.telnetState = v == 240 ? 0 : 3;
                    break;
            }
        }
        CharBuffer chars = CharBuffer.allocate(text.size() + 1);
        link.decoder.decode(ByteBuffer.wrap(text.toByteArray()), chars, false);
        chars.flip();

        StringBuilder out = new StringBuilder();
        while (chars.hasRemaining()) {
            char ch = chars.get();
            switch (link.escapeState) {
                case 0:
                    if (ch == 0x1b) link.escapeState = 1;
                    else out.append(ch);
                    break;
                case 1: // after ESC: CSI, OSC, or a single character
                    link.escapeState = ch == '[' ? 2 : ch == ']' ? 3 : 0;
                    break;
                case 2: // CSI ends with a final character
                    if (ch >= 0x40 && ch <= 0x7e) link.escapeState = 0;
                    break;
                default: // OSC ends with BEL or ESC
                    if (ch == 0x07) link.escapeState = 0;
                    else if (ch == 0x1b) link.escapeState = 1;
                    break;
            }
        }
        return out;
    }

    private static void close(int id) {
        Link link = links.remove(id);
        if (link == null)
            return;
        if (active == link)
            active = null;
        shutDown(link);
        TEApplication.useReadSocket(0);
    }

    private static void shutDown(Link link) {
        try {
            if (link.session != null)
                link.session.disconnect();
            if (link.socket != null)
                link.socket.close();
        } catch (IOException e) {
            // Closing is all that is left to do.
        }
        synchronized (link) {
            link.closed = true;
            link.notifyAll();
        }
    }

    private static void openSsh(final Link link, String host, int port) throws JSchException, IOException {
        JSch jsch = new JSch();
        File knownHosts = new File(TEApplication.getSSHFilePath(), "known_hosts");
        knownHosts.getParentFile().mkdirs();
        knownHosts.createNewFile();
        jsch.setKnownHosts(knownHosts.getPath());

        Session session = jsch.getSession(link.map.get("Username"), host, port);
        session.setConfig("StrictHostKeyChecking", "ask");
        String stored = storedPassword(link.map.get("PasswordHash"));
        if (stored != null)
            session.setPassword(stored);
        session.setUserInfo(new UserInfo() {
            private String password;

            @Override
            public String getPassphrase() { return null; }

            @Override
            public String getPassword() { return password; }

            @Override
            public boolean promptPassword(String message) {
                String entry = ReflectionHelpers.callStaticMethod(TEApplication.class, "getEntry",
                        ClassParameter.from(String.class, "Password"),
                        ClassParameter.from(String.class, message),
                        ClassParameter.from(String.class, "Save password"),
                        ClassParameter.from(boolean.class, true));
                if (entry == null)
                    return false;
                int flags = Integer.parseInt(entry.substring(0, entry.indexOf(':')));
                password = entry.substring(entry.indexOf(':') + 1);
                if ((flags & 2) != 0)
                    savePassword(link, password);
                return (flags & 1) != 0;
            }

            @Override
            public boolean promptPassphrase(String message) { return false; }

            @Override
            public boolean promptYesNo(String message) {
                int answer = ReflectionHelpers.callStaticMethod(TEApplication.class, "showYesNo",
                        ClassParameter.from(String.class, "Host key"),
                        ClassParameter.from(String.class, message));
                return answer == 1;
            }

            @Override
            public void showMessage(String message) {
                TEDebug.trace(TEDebug.Masks.kTraceSSH, "%s\n", message);
            }
        });
        session.connect();

        ChannelShell channel = (ChannelShell) session.openChannel("shell");
        link.session = session;
        link.in = channel.getInputStream();
        link.out = channel.getOutputStream();
        channel.connect();
    }

    private static String storedPassword(String hash) {
        if (hash == null || hash.isEmpty())
            return null;
        try {
            return new CenKeyStore(RuntimeEnvironment.getApplication()).getValue(hash);
        } catch (CenCustomException e) {
            return null;
        }
    }

    private static void savePassword(Link link, String password) {
        try {
            CenKeyStore store = new CenKeyStore(RuntimeEnvironment.getApplication());
            store.begin();
            link.map.put("PasswordHash", store.setValue(password));
            store.commit();
            ((CenTPXConfiguration) link.connection).Save(RuntimeEnvironment.getApplication());
        } catch (CenCustomException e) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Cannot save the password: %s\n", e.getMessage());
        }
    }

    private static void showFatalError(String message, int code) {
        ReflectionHelpers.callStaticMethod(TEApplication.class, "showFatalError",
                ClassParameter.from(String.class, message),
                ClassParameter.from(int.class, code));
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Resetter
    public static void reset() {
        for (Integer id : links.keySet())
            shutDown(links.remove(id));
        active = null;
        settings = null;
    }
}
