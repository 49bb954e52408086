package uni.fs.io.bwaudio.cloud;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uni.fs.io.bwaudio.cloud.event.AudioDataEvent;
import uni.fs.io.bwaudio.cloud.event.NotifyEventManager;
import uni.fs.io.bwaudio.cloud.util.LameUtil;

/**
 *@描述 数据编码线程：进行MP3编码并处理缓冲区数据
 */

public class DataEncodeThread extends HandlerThread
        implements AudioRecord.OnRecordPositionUpdateListener {

    private static final int PROCESS_STOP = 1;//处理结束标志

    //待编码队列
    private List<Task> mTasks = Collections.synchronizedList(new ArrayList<Task>());
    private byte[] mMp3Buffer;

    private StopHandler mHandler; //结束编码消息

    /**
     * Leftover bytes of this recording; they carry over between processData calls.
     */
    private byte[] remainAudioData = new byte[0];//剩余音频数据

    /**
     * Output buffer is 2 * bufferSize * 1.25 + 7200 bytes. For example, bufferSize 1024 gives 2560
     * + 7200 = 9760 bytes.
     */
    public DataEncodeThread(int bufferSize) {
        super("DataEncodeThread");

        //MP3输出缓冲区大小：1.25 * 采样数 + 7200
        mMp3Buffer = new byte[(int) (2 * bufferSize * (1.25) + 7200)];
    }

    @Override
    public synchronized void start() {
        super.start();
        // The handler is created only after super.start(), because getLooper() needs the running
        // thread. Before start, check() throws IllegalStateException.
        mHandler = new StopHandler(getLooper(), this);
    }

    private void check() {
        if (mHandler == null)
            throw new IllegalStateException();
    }

    //发送停止编码消息
    public void sendStopMessage() {
        check();
        mHandler.sendEmptyMessage(PROCESS_STOP);
    }

    //获得处理结束handler
    public Handler getHandler() {
        check();
        return mHandler;
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
        // Do nothing
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        // Each periodic notification encodes at most one queued task.
        processData();
    }

    /**
     * Takes one task per call and returns its readSize, or 0 when the queue is empty. The stop
     * loop treats 0 as done, so a queued task with size 0 also ends the drain.
     */
    private int processData() {
        if (mTasks.size() > 0){
            Task task = mTasks.remove(0);
            short[] buffer = task.getData();
            int readSize = task.getReadSize();
            int encodeSize = LameUtil.encode(buffer, buffer, readSize, mMp3Buffer);

            if (encodeSize > 0){
                // Leftover bytes from the last call go in front of the new output, so packets stay
                // contiguous.
                if (remainAudioData.length > 0){ //处理剩余数据
                    byte[] tmpAudioData = new byte[encodeSize+remainAudioData.length];
                    System.arraycopy(remainAudioData, 0, tmpAudioData, 0, remainAudioData.length);
                    System.arraycopy(mMp3Buffer, 0, tmpAudioData, remainAudioData.length, encodeSize);
                    wrapMp3Packet(tmpAudioData);

                }else { //本次没有剩余数据时
                    byte[] tmpAudioData = new byte[encodeSize];
                    System.arraycopy(mMp3Buffer, 0, tmpAudioData, 0, encodeSize);
                    wrapMp3Packet(tmpAudioData);
                }
            }

            return readSize;
        }
        return 0;
    }

    //按104字节分包
    private void wrapMp3Packet(byte[] rawAudioData){
        if (rawAudioData != null){
            if (rawAudioData.length >= 104){
                int rawAudioLoop = 0;
                do{
                    if (rawAudioData.length - rawAudioLoop >= 104){
                        byte[] tmp = new byte[104];
                        System.arraycopy(rawAudioData, rawAudioLoop, tmp, 0, 104);

                        rawAudioLoop += 104;

                        //封装数据包，以便分包发送
                        AudioDataEvent event = new AudioDataEvent(this, tmp, 104, false);
                        NotifyEventManager.getInstance().notify(event);
                    }
                }while(rawAudioData.length - rawAudioLoop >= 104);

                //缓存剩余数据
                if (rawAudioData.length - rawAudioLoop > 0){
                    byte[] tmp = new byte[rawAudioData.length - rawAudioLoop];
                    System.arraycopy(rawAudioData, rawAudioLoop, tmp, 0, rawAudioData.length - rawAudioLoop);
                    remainAudioData = tmp;
                }else{
                    remainAudioData = new byte[0];
                }

            }else{ //当前MP3数据较少，直接赋值给剩余音频数据
                remainAudioData = rawAudioData;
            }
        }
    }

    /**
     * The flush event carries the leftover bytes, then the flushResult bytes of mMp3Buffer.
     */
    private void flushAndRelease() {
        final int flushResult = LameUtil.flush(mMp3Buffer);
        LameUtil.close();

        if (flushResult > 0){
            byte[] tmpAudioData = new byte[remainAudioData.length + flushResult];
            System.arraycopy(remainAudioData, 0, tmpAudioData, 0, remainAudioData.length);
            System.arraycopy(mMp3Buffer, 0, tmpAudioData, remainAudioData.length, flushResult);
            AudioDataEvent event = new AudioDataEvent(this, tmpAudioData, tmpAudioData.length, true);
            NotifyEventManager.getInstance().notify(event);
        }
    }

    //添加到待编码队列
    public void addTask(short[] rawData, int size) {
        mTasks.add(new Task(rawData, size));
    }

    private class Task {
        private short[] rawData;
        private int readSize;

        public Task(short[] rawData, int size) {
            // Cloned so the caller can reuse its array while this task waits in the queue.
            this.rawData = rawData.clone();
            this.readSize = size;
        }

        public short[] getData() {
            return rawData;
        }

        public int getReadSize() {
            return readSize;
        }

    }

    private static class StopHandler extends Handler {
        private DataEncodeThread encodeThread;

        public StopHandler(Looper looper, DataEncodeThread encodeThread) {
            super(looper);
            this.encodeThread = encodeThread;
        }

        @Override
        public void handleMessage(Message msg) {
            // Queued tasks are drained before flushing, so the flushed tail follows all encoded
            // data.
            if (msg.what == PROCESS_STOP) {
                //处理缓冲区中的数据
                while (encodeThread.processData() > 0){
                    // do nothing
                }

                //清空消息队列，结束Handler消息处理，避免内存泄漏
                removeCallbacksAndMessages(null);

                //输出编码器剩余数据并释放
                encodeThread.flushAndRelease();
                getLooper().quit();
            }
        }

    }
}
