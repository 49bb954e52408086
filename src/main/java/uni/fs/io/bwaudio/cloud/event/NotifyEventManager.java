package uni.fs.io.bwaudio.cloud.event;

import java.util.EventObject;
import java.util.Iterator;

public class NotifyEventManager extends BaseEventManager {
    private static NotifyEventManager instance ;

    /**
     * Created on the first call; there is no locking around creation.
     */
    public static NotifyEventManager getInstance(){
        if(instance == null) {
            instance = new NotifyEventManager() ;
        }
        return instance ;
    }

    @Override
    void notifyListeners(EventObject evt) {
        // Every listener is cast to HandleDataListener, so any other listener type throws
        // ClassCastException here.
        if(listeners != null && listeners.size() > 0 && (evt != null && AudioDataEvent.class.isAssignableFrom(evt.getClass()))){
            for (Iterator it = listeners.iterator(); it.hasNext();) {
                final HandleDataListener hl = (HandleDataListener)it.next() ;
                hl.handleData((AudioDataEvent) evt);
            }
        }
    }

    public void notify(AudioDataEvent evt){
        notifyListeners(evt);
    }
}
