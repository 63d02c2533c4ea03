/*
 * Event posted on the default EventBus, carrying a public mutable netChanged flag.
 */
package com.seltevo.cotf.icampus.bean;

public class EventNetBean {
    public boolean netChanged;
    public EventNetBean(boolean netChanged){
        this.netChanged = netChanged;
    }
}
