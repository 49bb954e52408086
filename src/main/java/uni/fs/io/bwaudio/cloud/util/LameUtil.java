package uni.fs.io.bwaudio.cloud.util;

/**
 * All methods are static and take no handle, so callers share one encoder: init first, then encode
 * per block, flush once, then close.
 */
public class LameUtil {
	static {
		try {
			System.loadLibrary("mp3lame"); //加载mp3lame组件
			System.out.println("加载native组件mp3lame成功.");
		} catch (Exception | UnsatisfiedLinkError e) {
			System.out.println("加载native组件mp3lame发生错误." + e.getMessage());
		}
	}

	/**
	 * 初始化
	 *
	 * @param inSamplerate
	 *            输入采样率
	 * @param outChannel
	 *            输出声道数
	 * @param outSamplerate
	 *            输出采样率
	 * @param outBitrate
	 *            输出比特率
	 * @param quality
	 *            音质
	 */
	public static native void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality);

	/**
	 * 编码
	 *
	 * @param buffer_l
	 *            左声道
	 * @param buffer_r
	 *            右声道
	 * @param samples
	 *            单个声道样本数
	 * @param mp3buf
	 *            输出MP3数据缓冲区
	 */
	public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

	/**
	 * 清理资源，输出数据
	 *
	 * @param mp3buf
	 *            输出MP3数据缓冲区
	 */
	public static native int flush(byte[] mp3buf);

	/**
	 * 关闭LAME,停止对此LAME 实例的使用
	 */
	public static native void close();
}
