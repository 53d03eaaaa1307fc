package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

/**
 * Stand-in mail server (not a real one): an SMTP sink on 127.0.0.1 that keeps every accepted
 * message in memory instead of delivering it. It speaks EHLO/HELO, AUTH LOGIN and AUTH PLAIN
 * (checked with the given predicate), MAIL FROM, RCPT TO (both only after a successful AUTH),
 * DATA, RSET, NOOP and QUIT; no STARTTLS. One thread per connection.
 */
public class SmtpSink {

    /** One accepted message: the envelope sender, the recipients and the raw DATA text (dot-stuffing undone). */
    public static final class Mail {
        public final String from;
        public final List<String> recipients;
        public final String data;

        Mail(String from, List<String> recipients, String data) {
            this.from = from;
            this.recipients = Collections.unmodifiableList(new ArrayList<>(recipients));
            this.data = data;
        }

        @Override
        public String toString() {
            return "Mail from " + from + " to " + recipients + "\n" + data;
        }
    }

    private final ServerSocket serverSocket;
    private final BiPredicate<String, String> credentials;
    private final List<Mail> mails = new CopyOnWriteArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    /** Listens on 127.0.0.1:port (0: a free one); credentials tells whether a username/password may log in. */
    public SmtpSink(int port, BiPredicate<String, String> credentials) throws IOException {
        this.credentials = credentials;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "smtp-sink-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The messages accepted so far (a thread-safe, read-only view). */
    public List<Mail> mails() {
        return Collections.unmodifiableList(mails);
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket socket : clients) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread worker = new Thread(() -> serve(socket), "smtp-sink-" + socket.getPort());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = s.getOutputStream();
            reply(out, "220 localhost stand-in SMTP sink ready");
            boolean authed = false;
            String from = null;
            List<String> recipients = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String upper = line.toUpperCase();
                String verb = upper.split(" ", 2)[0];
                if (verb.equals("EHLO")) {
                    from = null;
                    recipients.clear();
                    reply(out, "250-localhost hello\r\n250-AUTH LOGIN PLAIN\r\n250 HELP");
                } else if (verb.equals("HELO")) {
                    from = null;
                    recipients.clear();
                    reply(out, "250 localhost hello");
                } else if (verb.equals("AUTH")) {
                    if (authed) {
                        reply(out, "503 5.5.1 Already authenticated");
                        continue;
                    }
                    String[] words = line.trim().split(" +");
                    String mechanism = words.length > 1 ? words[1].toUpperCase() : "";
                    String initial = words.length > 2 ? words[2] : null;
                    String[] userPass;
                    if (mechanism.equals("LOGIN")) {
                        String user = initial != null ? decode(initial) : ask(in, out, "334 VXNlcm5hbWU6");
                        String pass = user == null ? null : ask(in, out, "334 UGFzc3dvcmQ6");
                        userPass = pass == null ? null : new String[] {user, pass};
                    } else if (mechanism.equals("PLAIN")) {
                        String text = initial != null ? decode(initial) : ask(in, out, "334 ");
                        String[] parts = text == null ? new String[0] : text.split("\u0000", -1);
                        userPass = parts.length == 3 ? new String[] {parts[1], parts[2]} : null;
                    } else {
                        reply(out, "504 5.5.4 Unrecognized authentication type");
                        continue;
                    }
                    if (userPass == null) {
                        reply(out, "501 5.5.2 Cannot decode response");
                    } else if (credentials.test(userPass[0], userPass[1])) {
                        authed = true;
                        reply(out, "235 2.7.0 Authentication successful");
                    } else {
                        reply(out, "535 5.7.8 Authentication credentials invalid");
                    }
                } else if (upper.startsWith("MAIL FROM:")) {
                    if (!authed) {
                        reply(out, "530 5.7.0 Authentication required");
                    } else {
                        from = address(line.substring(10));
                        recipients.clear();
                        reply(out, "250 2.1.0 OK");
                    }
                } else if (upper.startsWith("RCPT TO:")) {
                    if (!authed) {
                        reply(out, "530 5.7.0 Authentication required");
                    } else if (from == null) {
                        reply(out, "503 5.5.1 MAIL first");
                    } else {
                        recipients.add(address(line.substring(8)));
                        reply(out, "250 2.1.5 OK");
                    }
                } else if (verb.equals("DATA")) {
                    if (!authed) {
                        reply(out, "530 5.7.0 Authentication required");
                    } else if (recipients.isEmpty()) {
                        reply(out, "503 5.5.1 RCPT first");
                    } else {
                        reply(out, "354 End data with <CR><LF>.<CR><LF>");
                        StringBuilder data = new StringBuilder();
                        String dataLine;
                        while ((dataLine = in.readLine()) != null && !dataLine.equals(".")) {
                            data.append(dataLine.startsWith(".") ? dataLine.substring(1) : dataLine).append("\r\n");
                        }
                        if (dataLine == null) {
                            return;
                        }
                        mails.add(new Mail(from, recipients, data.toString()));
                        from = null;
                        recipients.clear();
                        reply(out, "250 2.0.0 OK: queued");
                    }
                } else if (verb.equals("RSET")) {
                    from = null;
                    recipients.clear();
                    reply(out, "250 2.0.0 OK");
                } else if (verb.equals("NOOP")) {
                    reply(out, "250 2.0.0 OK");
                } else if (verb.equals("QUIT")) {
                    reply(out, "221 2.0.0 Bye");
                    return;
                } else {
                    reply(out, "502 5.5.2 Command not recognized");
                }
            }
        } catch (IOException e) {
            // client went away or the sink was stopped
        } finally {
            clients.remove(socket);
        }
    }

    /** Sends a prompt and returns the Base64-decoded answer, or null if it is "*", missing or not Base64. */
    private static String ask(BufferedReader in, OutputStream out, String prompt) throws IOException {
        reply(out, prompt);
        String answer = in.readLine();
        return answer == null || answer.trim().equals("*") ? null : decode(answer);
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The address in "<a@b> PARAM=..." or "a@b". */
    private static String address(String text) {
        String t = text.trim();
        int open = t.indexOf('<');
        int close = t.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            return t.substring(open + 1, close);
        }
        return t.split(" ", 2)[0];
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
