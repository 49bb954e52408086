/*
 * Reads 44100 Hz mono 16-bit PCM from the microphone on its own thread and passes each read to a
 * DataEncodeThread, which is set up with LAME and registered as the recorder's position listener
 * on its own handler. stop ends the read loop, releases the recorder, then tells the encode thread
 * to stop and joins it.
 */
package uni.fs.io.bwaudio.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

import uni.fs.io.bwaudio.cloud.util.LameUtil;

/**
 *@描述 录音：读取麦克风PCM数据，交给DataEncodeThread编码为MP3
 */
public class MP3Recorder {

    private static final int DEFAULT_SAMPLING_RATE = 44100;//采样率
    private static final int DEFAULT_LAME_MP3_BIT_RATE = 32;//MP3比特率 kbit/s
    private static final int DEFAULT_LAME_MP3_QUALITY = 7;//LAME音质

    private AudioRecord mAudioRecord = null;
    private short[] mPCMBuffer;
    private DataEncodeThread mEncodeThread;
    private Thread mRecordThread;
    /**
     * Volatile so the read loop sees the false written by stop and leaves.
     */
    private volatile boolean mIsRecording = false;

    public void start() throws IOException {
        if (mIsRecording) return;

        int bufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize counts bytes and each 16-bit sample takes two, so a 3528-byte minimum
        // gives 1764 samples per read.
        mPCMBuffer = new short[bufferSize / 2];//一次读取的样本数
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, DEFAULT_SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        LameUtil.init(DEFAULT_SAMPLING_RATE, 1, DEFAULT_SAMPLING_RATE, DEFAULT_LAME_MP3_BIT_RATE, DEFAULT_LAME_MP3_QUALITY);
        mEncodeThread = new DataEncodeThread(mPCMBuffer.length);
        mEncodeThread.start();
        mAudioRecord.setRecordPositionUpdateListener(mEncodeThread, mEncodeThread.getHandler());
        // Mono, so one frame is one sample, and a notification comes once per full buffer.
        mAudioRecord.setPositionNotificationPeriod(mPCMBuffer.length);

        mAudioRecord.startRecording();
        mIsRecording = true;
        mRecordThread = new Thread("MP3Recorder") {
            @Override
            public void run() {
                while (mIsRecording) {
                    int readSize = mAudioRecord.read(mPCMBuffer, 0, mPCMBuffer.length);
                    // The same array is passed on every pass, and zero or negative read results
                    // are skipped.
                    if (readSize > 0) {
                        mEncodeThread.addTask(mPCMBuffer, readSize);
                    }
                }
            }
        };
        mRecordThread.start();
    }

    /**
     * Returns once the encode thread has encoded all queued audio, flushed LAME and quit.
     */
    public void stop() {
        if (!mIsRecording) return;

        mIsRecording = false;
        try {
            // Joined first, so that no read is still running on the recorder while it is stopped
            // and released.
            mRecordThread.join();
            mAudioRecord.stop();
            mAudioRecord.release();
            // Sent only after recording has stopped, so no task can be queued after the stop
            // message.
            mEncodeThread.sendStopMessage();
            mEncodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
