package com.dalnemex.tinyterm;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An SSH host on loopback with one user; its shell greets and records what it is sent. */
class SshHost implements AutoCloseable {
    private final SshServer server = SshServer.setUpDefaultServer();
    final StringBuffer received = new StringBuffer();

    SshHost(String user, String password) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(password));
        server.setShellFactory(channel -> new Command() {
            private InputStream in;
            private OutputStream out;

            public void setInputStream(InputStream in) { this.in = in; }
            public void setOutputStream(OutputStream out) { this.out = out; }
            public void setErrorStream(OutputStream err) { }
            public void setExitCallback(ExitCallback callback) { }
            public void destroy(ChannelSession channel) { }

            public void start(ChannelSession channel, Environment env) throws IOException {
                out.write("welcome\r\n".getBytes());
                out.flush();
                HostServer.record(in, received);
            }
        });
        server.start();
    }

    int port() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
