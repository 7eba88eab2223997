package net.quaritor.mobicontrol.messagebus;

public interface MessageReceiver {
    void receive(Message2 message) throws MessageException;
}
