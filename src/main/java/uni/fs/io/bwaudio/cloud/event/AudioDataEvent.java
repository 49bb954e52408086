package uni.fs.io.bwaudio.cloud.event;

import java.util.EventObject;

public class AudioDataEvent extends EventObject {

    /**
     * 是否为最后一个数据包标记
     */
    private boolean end = false ;

    /**
     * 音频数据
     */
    private byte[] buffer ;

    /**
     * 数据长度
     */
    private int dataLength ;

    /**
     * The buffer is kept without copying. Only the first dataLength bytes are valid.
     */
    public AudioDataEvent(Object source, byte[] buffer, int dataLength, boolean end) {
        super(source);
        this.buffer = buffer ;
        this.dataLength = dataLength ;
        this.end = end ;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEndFlag(boolean end) {
        this.end = end;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }
}
