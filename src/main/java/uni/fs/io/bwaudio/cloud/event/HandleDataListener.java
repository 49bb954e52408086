package uni.fs.io.bwaudio.cloud.event;

import java.util.EventListener;

public interface HandleDataListener extends EventListener {

    /**
     * Runs on the thread that calls notify; for encoded packets that is the encode thread.
     */
    void handleData(AudioDataEvent evt) ;
}
