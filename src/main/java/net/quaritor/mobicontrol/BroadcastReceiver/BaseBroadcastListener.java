/*
 * Turns message-bus messages into intent handling. receive reads the Intent stored under
 * BroadcastService.DATA_INTENT in the message extras and passes it, together with the context
 * given at construction, to the subclass's onProcess.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;

import net.quaritor.mobicontrol.BroadcastService;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageException;
import net.quaritor.mobicontrol.messagebus.MessageReceiver;

public abstract class BaseBroadcastListener implements MessageReceiver {

    private final Context context;

    /**
     * Constructor of BaseBroadcastListener.
     *
     * @param context Android Context
     */
    protected BaseBroadcastListener(Context context) {
        this.context = context;
    }

    @Override
    public void receive(Message message) throws MessageException {

        Intent intent = message.getExtras().getParcelable(BroadcastService.DATA_INTENT);

        // A message that carries no such intent is dropped silently, and onProcess is not called.
        if (intent != null) {
            onProcess(context, intent);
        }
    }

    protected abstract void onProcess(Context context, Intent intent);
}
