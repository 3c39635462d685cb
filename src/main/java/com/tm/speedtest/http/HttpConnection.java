/*
 * Performs a single HTTP/1.1 GET by hand over a raw socket, so each phase can be stamped into the
 * ConnectionDurations of its ConnectionResult. Callers run connect, sendRequest and readResponse
 * in that order, then close, then buildResult to stamp the finish and attach an error. connect
 * resolves the host, tries each address until one accepts, then calls secure, which
 * HttpsConnection overrides to add TLS. readResponse parses the header bytes itself for the status
 * code, Content-Length and Content-Type, and counts the content without keeping it.
 */
package com.tm.speedtest.http;

import com.tm.speedtest.result.ConnectionDurations;
import com.tm.speedtest.result.ConnectionResult;
import com.tm.time.Clock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP GET over a socket of its own, timed phase by phase into its ConnectionResult: DNS
 * lookup, TCP handshake, sending the request, reading and parsing the response header, reading
 * the content.
 */
public class HttpConnection {

    /**
     * Bounds each address's connect and, through setSoTimeout, every read on the connected socket.
     */
    public static final int TIMEOUT_MS = 15000;

    public final URL url;
    /**
     * Null until connectToAny succeeds; HttpsConnection replaces it with the TLS socket.
     */
    public Socket socket;
    /**
     * -1 until readResponse parses a status line.
     */
    public int httpCode = -1;
    public final ConnectionResult result = new ConnectionResult();
    /**
     * The same durations object the result holds, so the stamps made here show in the result.
     */
    public final ConnectionDurations durations = result.getDurations();

    public HttpConnection(URL url) {
        this.url = url;
        // Stamped at construction, so the time between creating and connecting counts toward the
        // test.
        durations.setStartTestTs(Clock.elapsedRealtime());
    }

    /**
     * Looks the host up and connects to its addresses in turn; the last one's failure is thrown.
     * Each phase that ran is stamped as it ends, failed or not.
     */
    public void connect() throws Exception {
        durations.setConnectStartTs(Clock.elapsedRealtime());
        try {
            durations.setDnsLookupStartTs(Clock.elapsedRealtime());
            final InetAddress[] addresses;
            try {
                // Throws UnknownHostException when the host doesn't resolve, and the finally still
                // stamps the end of the lookup.
                addresses = InetAddress.getAllByName(url.getHost());
            } finally {
                durations.setDnsLookupStopTs(Clock.elapsedRealtime());
            }
            // Without a port in the URL the scheme's default is used: 80 for http, 443 for https.
            final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            result.setHost(url.getHost());
            result.setPort(port);
            result.setAddressLength(addresses.length);
            durations.setTcpHandshakeStartTs(Clock.elapsedRealtime());
            try {
                connectToAny(addresses, port);
            } finally {
                durations.setTcpHandshakeStopTs(Clock.elapsedRealtime());
            }
            // Set before secure, so the timeout is already in place on the socket the TLS layer
            // wraps.
            socket.setSoTimeout(TIMEOUT_MS);
            secure();
        } finally {
            durations.setConnectStopTs(Clock.elapsedRealtime());
        }
    }

    private void connectToAny(InetAddress[] addresses, int port) throws IOException {
        // Loops until a socket is set, closing and logging each address that fails; only the last
        // address's failure ends the loop. With three addresses where the first refuses, the
        // second is tried, and on success index 1 is recorded.
        for (int i = 0; socket == null; i++) {
            final Socket candidate = new Socket();
            try {
                candidate.connect(new InetSocketAddress(addresses[i], port), TIMEOUT_MS);
                socket = candidate;
                result.setAddressIdx(i);
                result.setAddressRaw(addresses[i].getAddress());
            } catch (IOException e) {
                candidate.close();
                // The note joins the failed address with the exception text, so the log keeps
                // every reason, not only the one thrown.
                result.getConnectionLogger().log("fail", addresses[i].getHostAddress() + " " + e.getMessage());
                if (i == addresses.length - 1) {
                    throw e;
                }
            }
        }
    }

    /**
     * Plain HTTP needs nothing more than the TCP connection.
     */
    protected void secure() throws IOException {
    }

    public void sendRequest() throws Exception {
        durations.setSendRequestStartTs(Clock.elapsedRealtime());
        // An empty file part becomes "/", so a URL with no path sends GET /. getFile keeps the
        // query, e.g. "/a?b=1".
        final String path = url.getFile().isEmpty() ? "/" : url.getFile();
        // The Host header carries the port only when the URL names one.
        final String host = url.getPort() != -1 ? url.getHost() + ":" + url.getPort() : url.getHost();
        final OutputStream out = socket.getOutputStream();
        // Connection: close asks the server to end the stream after the response, which the
        // read-to-end case needs when no length is given.
        out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        durations.setSendRequestStopTs(Clock.elapsedRealtime());
    }

    /**
     * Reads the header up to its empty line, takes the status code, content length and type from
     * it, then reads the content: as long as the header says, else up to the end of the stream.
     */
    public void readResponse() throws Exception {
        // Buffered because the header is read one byte at a time.
        final InputStream in = new BufferedInputStream(socket.getInputStream());
        durations.setReadStreamStartTs(Clock.elapsedRealtime());
        durations.setReadResponseHeaderStartTs(Clock.elapsedRealtime());
        final ByteArrayOutputStream header = new ByteArrayOutputStream();
        // matched counts how much of CR LF CR LF has been seen; a mismatched byte resets it to 1
        // if it is CR, else to 0. For CR LF CR CR LF, matched is 3 after the first three bytes,
        // the second CR resets it to 1, and the LF makes it 2.
        for (int matched = 0; matched < 4; ) {
            final int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed in the response header");
            }
            header.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
        }
        durations.setReadResponseHeaderStopTs(Clock.elapsedRealtime());
        // The length includes the final empty line.
        result.setHeaderLength(header.size());

        durations.setParseResponseHeaderStartTs(Clock.elapsedRealtime());
        // ISO-8859-1 maps each byte to one char, so decoding loses no header byte.
        final String[] lines = header.toString("ISO-8859-1").split("\r\n");
        // The code is the second space-separated field of the status line, e.g. 200 in "HTTP/1.1
        // 200 OK".
        httpCode = Integer.parseInt(lines[0].split(" ")[1]);
        result.getConnectionLogger().log("status", lines[0]);
        final ResponseHeaders headers = result.getResponseHeaders();
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            // A line without a colon, or starting with one, gets an empty name and is skipped.
            // Names match case-insensitively, and a repeated header overwrites the earlier value.
            final String name = colon > 0 ? lines[i].substring(0, colon).trim() : "";
            if (name.equalsIgnoreCase("Content-Length")) {
                headers.setContentLength(Integer.parseInt(lines[i].substring(colon + 1).trim()));
            } else if (name.equalsIgnoreCase("Content-Type")) {
                headers.setContentType(lines[i].substring(colon + 1).trim());
            }
        }
        durations.setParseResponseHeaderStopTs(Clock.elapsedRealtime());

        durations.setReadContentStartTs(Clock.elapsedRealtime());
        // -1 when no Content-Length came, which makes the loop read until the stream ends.
        final int expected = headers.getContentLength();
        final byte[] buffer = new byte[4096];
        int content = 0;
        int n = 0;
        // Each read asks for no more than what remains, so bytes past the declared length are
        // never read: 10000 expected reads 4096, 4096, then 1808.
        while ((expected < 0 || content < expected)
                && (n = in.read(buffer, 0, expected < 0 ? buffer.length : Math.min(buffer.length, expected - content))) > 0) {
            content += n;
        }
        durations.setReadContentStopTs(Clock.elapsedRealtime());
        durations.setReadStreamStopTs(Clock.elapsedRealtime());
        result.setContentLength(content);
        // The byte count covers header and content, e.g. 200 header bytes and 10000 content bytes
        // give 10200.
        result.setByteCount(header.size() + content);
    }

    public int getHttpCode() {
        return httpCode;
    }

    /**
     * Closing the socket closes its streams too, and a TLS socket made with autoClose true also
     * closes the plain socket beneath it.
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // the test is over either way
        }
    }

    /**
     * Call last: it stamps the finish time and returns the same result object each time, storing a
     * null message as "".
     */
    public ConnectionResult buildResult(int errorCode, String errorMessage) {
        durations.setFinishTestTs(Clock.elapsedRealtime());
        result.setErrorCode(errorCode);
        result.setErrorMessage(errorMessage != null ? errorMessage : "");
        return result;
    }
}
