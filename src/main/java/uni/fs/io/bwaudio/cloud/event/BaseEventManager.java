package uni.fs.io.bwaudio.cloud.event;

import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;

public abstract class BaseEventManager {

    /**
     * Created on the first addEventListener call. As a HashSet it ignores duplicate listeners and
     * gives no notification order.
     */
    protected Collection<EventListener> listeners ;

    public BaseEventManager() {
    }

    /**
     * 添加事件侦听器
     * @param el
     */
    public void addEventListener(EventListener... el){
        if(listeners == null){
            listeners = new HashSet<EventListener>();
        }
        // A null or empty argument still creates the empty set.
        if (el != null && el.length > 0){
            for (EventListener item : el){
                listeners.add(item) ;
            }
        }
    }

    public void removeEventListener(EventListener el){
        if( listeners == null){
            return ;
        }
        listeners.remove(el) ;
    }

    abstract void notifyListeners(EventObject evt) ;
}
