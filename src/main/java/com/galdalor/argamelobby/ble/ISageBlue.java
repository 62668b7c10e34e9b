/*
 * Declares the controller link the activity drives: address-based init and teardown, event and
 * connection polling, a three-byte notify, two axis positions and five button events.
 */
package com.galdalor.argamelobby.ble;

public interface ISageBlue {

    void init(long address);
    void destoryInit();

    int getEvent();
    void notifyBlue(byte value0, byte value1, byte value2);

    int getConnState();
    
    int getFrontAndBackPosition();
    int getLeftAndRightPosition();
    
    
    int getButton2Event();
    int getButton3Event();
    int getButton4Event();
    int getButton5Event();
    int getButton6Event();
    
    
}
