/*
 * Builds RTP packets by putting a 16-byte header before the audio bytes: two flag bytes, a
 * big-endian sequence number and timestamp, then fixed SSRC and CSRC bytes. The sequence number
 * and timestamp are static, so every caller shares one pair of counters; reset clears only the
 * sequence number.
 */
package uni.fs.io.bwaudio.cloud.util;

/**
 * rtp数据包生成器
 */
public class RtpPacketUtil {
	// RTP头部固定字段的二进制位
	private static final String P = "0";

	private static final String V = "10";

	private static final String X = "0";

	private static final String CC = "0000";

	private static final String M = "1";

	private static final String PT = "0001110";

	// 每个数据包时间戳的增量
	private static final int perStep = 2350;

	public static void reset() {
		sn = 0;
	}

	public static byte[] wrap(byte[] audioDataBytes, int perDataLength) {
		if (audioDataBytes == null || perDataLength <= 0) {
			return null;
		}

		//	RTP头：V,P,X,M,PT,SN,TimeStamp,SSRC,CSRC ;
		byte[] rtpData = new byte[perDataLength + 16];
		// The 16 extra bytes hold the header. These bit strings give 10000000, which is 0x80, and
		// below, 1 + 0001110 gives 10001110, which is 0x8E.
		rtpData[0] = (byte) Integer.parseInt(V + P + X + CC, 2);
		rtpData[1] = (byte) Integer.parseInt(M + PT, 2);
		// Sequence values run from 0 to 65534; when the counter reaches 65535 it restarts at 0.
		if (sn >= unSignedShortMax) {
			sn = 0;
		}
		byte[] snBytes = shortToByteArray((short) sn++);
		byte[] timestampBytes = intToByteArray(timestamp);
		// The int sum can overflow to a negative value; intToByteArray writes all 32 bits, so the
		// header value wraps modulo 2^32.
		timestamp = timestamp + perStep;
		//填充头数据
		System.arraycopy(snBytes, 0, rtpData, 2, snBytes.length);
		System.arraycopy(timestampBytes, 0, rtpData, 2 + snBytes.length, timestampBytes.length);
		System.arraycopy(SSRC, 0, rtpData, 2 + snBytes.length + timestampBytes.length, SSRC.length);
		System.arraycopy(CSRC, 0, rtpData, 2 + snBytes.length + timestampBytes.length + SSRC.length, CSRC.length);

		System.arraycopy(audioDataBytes, 0, rtpData, 2 + snBytes.length + timestampBytes.length + SSRC.length + CSRC.length, perDataLength);

		return rtpData;
	}

	private static int sn = 0;

	private static int timestamp = 0;

	private static final int unSignedShortMax = 0xffff;

	// 同步源标识符（SSRC），固定值
	private final static byte[] SSRC = new byte[] { 125, -105, 25, -29 };

	// 贡献源标识符（CSRC），不混合时设置为0
	private final static byte[] CSRC = new byte[] { 0, 0, 0, 0 };

	/**
	 * Big-endian: i = 0 takes the high byte, so 0x1234 gives {0x12, 0x34}.
	 */
	private static byte[] shortToByteArray(short s) {
		byte[] shortBuf = new byte[2];
		for (int i = 0; i < 2; i++) {
			int offset = (shortBuf.length - 1 - i) * 8;
			shortBuf[i] = (byte) ((s >>> offset) & 0xff);
		}
		return shortBuf;
	}

	private static byte[] intToByteArray(int num) {
		byte[] intBuf = new byte[4];
		for (int i = 0; i < 4; i++) {
			int offset = (intBuf.length - 1 - i) * 8;
			intBuf[i] = (byte) ((num >>> offset) & 0xff);
		}
		return intBuf;
	}

}
