/*
 * Keeps one line-based TCP connection to a server. run() starts a background thread that connects,
 * wraps the socket streams in a writer and a reader, then reads lines in a loop and passes each
 * one to the current listener. sendMessage and sendBinary write on the caller's thread through the
 * same socket and replace the listener, so replies read by the loop go to whichever callback sent
 * last. The running flag is shared between threads: run() returns early while it is set,
 * stopClient clears it to end the loop, and the thread clears it when the connection ends so run()
 * can connect again.
 */
package ru.synotor.mobile.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public class TcpClient {

    public static final String TAG = "TcpClient";
    public String serverAddress = "192.168.1.8";
    public int serverPort = 1234;
    public PrintWriter out;
    public BufferedReader in;
    public Socket socket;
    /**
     * Set to true by the listening thread and to false when that thread exits or when stopClient
     * is called.
     */
    public boolean running = false;
    public String serverMessage;
    public OnMessageReceived listener = null;

    public TcpClient(String address, int port) {
        serverAddress = address;
        serverPort = port;
    }

    /**
     * On success, message is the received line and e is null; on a read failure, message is an
     * empty string and e is the exception.
     */
    public interface OnMessageReceived {
        public void messageReceived(TcpClient client, String message, Exception e);
    }

    /**
     * Static accessors that take the client explicitly; the anonymous Runnable in run() reaches
     * the fields through them.
     */
    public static boolean isRunning(TcpClient client) {
        return client.running;
    }

    public static boolean setRunning(TcpClient client, boolean running) {
        client.running = running;
        return running;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public static Socket getSocket(TcpClient client) {
        return client.socket;
    }

    public static Socket setSocket(TcpClient client, Socket socket) {
        client.socket = socket;
        return socket;
    }

    public static PrintWriter setOut(TcpClient client, PrintWriter out) {
        client.out = out;
        return out;
    }

    public static BufferedReader getIn(TcpClient client) {
        return client.in;
    }

    public static BufferedReader setIn(TcpClient client, BufferedReader in) {
        client.in = in;
        return in;
    }

    public static String getServerMessage(TcpClient client) {
        return client.serverMessage;
    }

    public static String setServerMessage(TcpClient client, String message) {
        client.serverMessage = message;
        return message;
    }

    public static OnMessageReceived getListener(TcpClient client) {
        return client.listener;
    }

    /**
     * Open a server connection and start listening for incoming messages
     */
    public void run() {
        // Prevents a second connection thread while a connection is live.
        if (running) {
            return;
        }

        new Thread(new Runnable(){
            @Override
            public void run(){
            // Set inside the thread before connecting, so the read loop's condition holds once the
            // streams are ready.
            setRunning(TcpClient.this, true);
            try {
                InetAddress serverAddr = InetAddress.getByName(getServerAddress());

                Log.d(TAG, "C: Connecting...");

                //create a socket to make the connection with the server
                setSocket(TcpClient.this, new Socket(serverAddr, serverPort));
                // Once the socket exists, this inner try makes sure it is closed. Failures from
                // resolving the host or opening the socket go straight to the outer catch.
                try {
                    //sends the message to the server
                    setOut(TcpClient.this, new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                            getSocket(TcpClient.this).getOutputStream(), Charset.forName("CP1251"))), true));
                    //receives the message which the server sends back
                    setIn(TcpClient.this, new BufferedReader(new InputStreamReader(
                            getSocket(TcpClient.this).getInputStream(), Charset.forName("CP1251"))));
                    Log.d(TAG, "C: Connected");

                    //in this while the client listens for the messages sent by the server
                    while (isRunning(TcpClient.this)) {
                        Log.d(TAG, "C: Wait for answer...");
                        // readLine blocks until a whole line arrives, so clearing running takes
                        // effect only after the next line, or after the stream fails when
                        // stopClient closes the writer and with it the socket.
                        setServerMessage(TcpClient.this, getIn(TcpClient.this).readLine());
                        if (getServerMessage(TcpClient.this) != null) {
                            Log.d(TAG, "C: Recieve message: " + getServerMessage(TcpClient.this));
                        } else {
                            break; //end of stream: the server closed the connection
                        }
                        //notify the listener
                        if (getServerMessage(TcpClient.this) != null && getListener(TcpClient.this) != null) {
                            Log.d(TAG, "C: Call listener");
                            getListener(TcpClient.this).messageReceived(TcpClient.this, getServerMessage(TcpClient.this), null);
                        }
                    }

                } catch (Exception e) {
                    // The error is reported only if a line has been stored since the last
                    // stopClient and a listener is set; the message passed is an empty string.
                    if (getServerMessage(TcpClient.this) != null && getListener(TcpClient.this) != null) {
                        getListener(TcpClient.this).messageReceived(TcpClient.this, "", e);
                    }
                    Log.e(TAG, "S: Error", e);
                } finally {
                    //the socket must be closed
                    getSocket(TcpClient.this).close();
                }

            } catch (Exception e) {
                // Also catches an IOException thrown by close() in the finally block.
                Log.e(TAG, "C: Error", e);
            }
            //the listening has ended: a later run() connects again
            setRunning(TcpClient.this, false);
            }
        }).start();
    }

    /**
     * Send the String message to the server
     * @param message String to send to the server
     * @param listener OnMessageReceived callback
     */
    public void sendMessage(String message, OnMessageReceived listener) {
        this.listener = listener;
        // A message sent before the writer exists, or after it has hit an error, is dropped
        // without notice.
        if (out != null && !out.checkError()) {
            // println adds the platform line separator after the explicit "\r", so with "\n" as
            // the separator, "PING" goes out as "PING\r\n". Autoflush also flushes it.
            out.println(message + "\r");
            out.flush();
            Log.d(TAG, "C: Send message: " + message);
        }
    }

    /**
     * Send the byte[] message to the server
     * @param data byte[] to send to the server
     * @param listener OnMessageReceived callback
     */
    public void sendBinary(byte[] data, OnMessageReceived listener) {
        this.listener = listener;
        // The bytes are written straight to the socket stream, bypassing the writer and its
        // charset. A non-null, error-free writer serves only as the sign that the connection is
        // up.
        if (socket != null && out != null && !out.checkError()) {
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
                Log.d(TAG, "C: Send binary message: " + Utils.bytesToHex(data));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closing the writer also closes the socket output stream and so the socket, which makes a
     * blocked readLine throw.
     */
    public void stopClient() {
        running = false;
        if (out != null) {
            out.flush();
            out.close();
        }
        // Clearing serverMessage means that, after a reconnect, no error callback fires until a
        // new line has been read.
        listener = null;
        in = null;
        out = null;
        serverMessage = null;
    }
}
