/*
 * Stand-in for a Redis node that carries the cluster-info module, whose commands
 * com.zoho.cache.util.ModuleCommand sends; no package serves that module. It listens on the given
 * address and port and speaks RESP. It answers the cluster-info commands itself: the GETALL command
 * with the cluster info it is configured with (JSON keyed by cip, holding chain.slave and
 * chain.secslave), and GET props fos synctime with the epoch second of its last sync (now less the
 * configured lag). Every other command is passed on to a real Redis server and its reply relayed.
 * The caller starts it in-process, as the tests do, and close() stops it.
 */
package com.zoho.cache.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterInfoNode implements Closeable {

    private static final String CLUSTERINFO_GETALL = "CLUSTERINFO.GETALL";
    private static final String CLUSTERINFO_GET = "CLUSTERINFO.GET";
    private static final List<String> SYNCTIME_ARGS = List.of("props", "fos", "synctime");

    private final ServerSocket serverSocket = new ServerSocket();
    private final String redisHost;
    private final int redisPort;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile String clusterInfo;
    private volatile long lagSeconds;

    /**
     * Binds host:port (0 takes a free port) and starts accepting connections. Each connection gets
     * its own connection to the real Redis at redisHost:redisPort.
     */
    public ClusterInfoNode(String host, int port, String redisHost, int redisPort) throws IOException {
        this.redisHost = redisHost;
        this.redisPort = redisPort;
        serverSocket.bind(new InetSocketAddress(host, port));
        start(this::accept);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The JSON that GETALL answers; null answers a null reply.
     */
    public void setClusterInfo(String clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public void setLagSeconds(long lagSeconds) {
        this.lagSeconds = lagSeconds;
    }

    /**
     * Stops listening and drops every open connection.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "cluster-info-node");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                sockets.add(client);
                start(() -> serve(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (client; Socket redis = new Socket(redisHost, redisPort)) {
            sockets.add(redis);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            InputStream redisIn = new BufferedInputStream(redis.getInputStream());
            OutputStream redisOut = new BufferedOutputStream(redis.getOutputStream());
            List<byte[]> command;
            while ((command = readCommand(in)) != null) {
                String name = new String(command.get(0), StandardCharsets.UTF_8);
                if (name.equalsIgnoreCase(CLUSTERINFO_GETALL)) {
                    writeBulk(out, clusterInfo);
                } else if (name.equalsIgnoreCase(CLUSTERINFO_GET)) {
                    if (SYNCTIME_ARGS.equals(arguments(command))) {
                        writeBulk(out, String.valueOf(Instant.now().getEpochSecond() - lagSeconds));
                    } else {
                        out.write(("-ERR unknown cluster-info property " + arguments(command) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    redisOut.write(("*" + command.size() + "\r\n").getBytes(StandardCharsets.UTF_8));
                    for (byte[] argument : command) {
                        writeBulk(redisOut, argument);
                    }
                    redisOut.flush();
                    copyReply(redisIn, out);
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client, the real Redis or close() ended the connection
        } finally {
            sockets.remove(client);
        }
    }

    private static List<String> arguments(List<byte[]> command) {
        List<String> arguments = new ArrayList<>();
        for (byte[] argument : command.subList(1, command.size())) {
            arguments.add(new String(argument, StandardCharsets.UTF_8));
        }
        return arguments;
    }

    /**
     * Reads one command, an array of bulk strings as clients send it; null at the end of input.
     */
    private static List<byte[]> readCommand(InputStream in) throws IOException {
        String header;
        try {
            header = readLine(in);
        } catch (EOFException e) {
            return null;
        }
        if (header.charAt(0) != '*') {
            throw new IOException("Not a RESP command: " + header);
        }
        List<byte[]> command = new ArrayList<>();
        for (int count = Integer.parseInt(header.substring(1)); count > 0; count--) {
            command.add(in.readNBytes(Integer.parseInt(readLine(in).substring(1))));
            readLine(in);
        }
        return command;
    }

    /**
     * Copies one RESP2 reply, nested arrays included.
     */
    private static void copyReply(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        int length = line.charAt(0) == '$' || line.charAt(0) == '*' ? Integer.parseInt(line.substring(1)) : 0;
        if (line.charAt(0) == '$' && length >= 0) {
            out.write(in.readNBytes(length + 2));
        }
        for (int i = 0; line.charAt(0) == '*' && i < length; i++) {
            copyReply(in, out);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void writeBulk(OutputStream out, String value) throws IOException {
        if (value == null) {
            out.write("$-1\r\n".getBytes(StandardCharsets.UTF_8));
        } else {
            writeBulk(out, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void writeBulk(OutputStream out, byte[] value) throws IOException {
        out.write(("$" + value.length + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(value);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
