/*
 * Sends each audio event as one UDP datagram whose payload RtpPacketUtil.wrap builds by putting an
 * RTP header before the event's data. The target host and port come from the two-argument
 * constructor or from setTargetHost; the no-argument constructor leaves them unset.
 */
package uni.fs.io.bwaudio.cloud.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import uni.fs.io.bwaudio.cloud.event.AudioDataEvent;
import uni.fs.io.bwaudio.cloud.event.HandleDataListener;

/**
 * 通过UDP发送RTP封装的音频数据
 *
 */
public class AudioUdpSendManager implements HandleDataListener {
	private DatagramSocket socket = null;
	private InetAddress inetAddress = null;
	private int port;

	public AudioUdpSendManager() throws SocketException {
		socket = new DatagramSocket();
	}

	public AudioUdpSendManager(String targetHost, int targetPort) throws SocketException, UnknownHostException {
		socket = new DatagramSocket();
		port = targetPort;
		inetAddress = InetAddress.getByName(targetHost);
	}

	/**
	 * The host is resolved first, so an UnknownHostException leaves the old address and port in
	 * place. A socket closed by closeSocket is replaced here, so sending can resume.
	 */
	public void setTargetHost(String targetHost, int targetPort) throws UnknownHostException, SocketException {
		inetAddress = InetAddress.getByName(targetHost);
		port = targetPort;
		if (socket == null || socket.isClosed()) {
			socket = new DatagramSocket();
		}

	}

	public void closeSocket() {
		if (!socket.isClosed()) {
			socket.close();
		}
	}

	@Override
	public void handleData(AudioDataEvent audioDataEvent) {
		if (audioDataEvent == null || audioDataEvent.getBuffer() == null || audioDataEvent.getBuffer().length <= 0) {
			return;
		}

		// Each call takes the next shared RTP sequence number and timestamp, even if the send
		// below fails.
		byte[] audioBytes = RtpPacketUtil.wrap(audioDataEvent.getBuffer(), audioDataEvent.getDataLength());
		// wrap 在数据长度不大于0时返回null，此时没有可发送的数据
		if (audioBytes == null) {
			return;
		}
		DatagramPacket datagramPacket = new DatagramPacket(audioBytes, audioBytes.length, inetAddress, port);

		try {
			socket.send(datagramPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
