// Stand-in for the push-stream server: receives the plug-in's RTP datagrams on 127.0.0.1, strips each
// 16-byte RTP header and appends the payload (the MP3 stream) to FILE in arrival order. Once no datagram
// has come for three seconds after the first, it prints what it got and ends.
// Run: java stubs/RtpReceiver.java PORT FILE
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class RtpReceiver {
    public static void main(String[] args) throws Exception {
        int count = 0;
        long bytes = 0;
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress());
             FileOutputStream out = new FileOutputStream(args[1])) {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            while (true) {
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                out.write(packet.getData(), 16, packet.getLength() - 16);
                count++;
                bytes += packet.getLength() - 16;
                socket.setSoTimeout(3000);
            }
        }
        System.out.println(count + " datagrams, " + bytes + " bytes written to " + args[1]);
    }
}
