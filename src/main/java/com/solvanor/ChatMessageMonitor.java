/*
 * Listens to connector messages and turns chat-message status updates into listener callbacks. The
 * constructor registers the instance with the shared Connector, and messageReceived then strips a
 * CHATMESSAGE or MESSAGE prefix. It records which of the two prefixes arrived in a static flag,
 * readable through isProtocolUnder3. For STATUS lines it looks up the message object by its id and
 * passes it to the registered listeners as sent or received.
 */
package com.solvanor;

import com.solvanor.connector.AbstractConnectorListener;
import com.solvanor.connector.Connector;
import com.solvanor.connector.ConnectorException;
import com.solvanor.connector.ConnectorMessageEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * chat message event monitor<br />
 * receives MESSAGE/CHATMESSAGE notification from skype
 */
@Deprecated
public class ChatMessageMonitor extends AbstractConnectorListener
{

    public interface Listener
    {
        void chatMessageSent( ChatMessageFixed msg) throws SkypeException;
        void chatMessageReceived( ChatMessageFixed msg) throws SkypeException;
    }

    /**
     * Copy-on-write set: messageReceived can iterate it while addListener or removeListener change
     * it, each loop seeing a snapshot; adding the same listener twice keeps one entry.
     */
    private Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    /**
     * Static, so it is shared by every monitor and reflects the prefix of the last CHATMESSAGE or
     * MESSAGE line seen by any of them.
     */
    private static boolean protocolUnder3 = false;

    public ChatMessageMonitor() {
        try
        {
            // If registration throws, the exception is printed and construction still completes.
            Connector.getInstance().addConnectorListener(this);
        }
        catch (ConnectorException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void addListener( Listener listener) {
        listeners.add( listener);
    }

    public synchronized boolean removeListener( Listener listener) {
        return listeners.remove( listener);
    }

    /**
     * CHATMESSAGE and MESSAGE received by a listener.
     *
     * @param messageEvent The messageEvent which is the foundation of each
     *            MESSAGE.
     */
    public void messageReceived( ConnectorMessageEvent messageEvent) {
        String message = messageEvent.getMessage();
        System.out.println(message);
        String data = null;
        // protocol>=3
        if (message.startsWith("CHATMESSAGE ")) {
            data = message.substring("CHATMESSAGE ".length());
            protocolUnder3 = false;
        // protocol<3
        } else if (message.startsWith("MESSAGE ")) {
            data = message.substring("MESSAGE ".length());
            protocolUnder3 = true;
        } else {
            return;
        }

        // Example: "CHATMESSAGE 42 STATUS SENT" leaves data "42 STATUS SENT", split into id "42",
        // property "STATUS" and value "SENT".
        String[] parameters = data.split(" ");
        // the ChatMessage is a Status message
        if ("STATUS".equals(parameters[1])) {
            // Looked up only for STATUS lines; values other than SENT and RECEIVED fall through
            // with no callback.
            ChatMessageFixed changed = (ChatMessageFixed)ChatMessageFixed.getInstance( parameters[0] );
            try {
                if ( "SENT".equals(parameters[2])) {
                    for ( Listener listener : listeners ) {
                        listener.chatMessageSent( changed);
                    }
                    return;
                } else if ( "RECEIVED".equals(parameters[2])) {
                    for ( Listener listener : listeners ) {
                        listener.chatMessageReceived( changed);
                    }
                    return;
                }
            } catch (SkypeException e) {
              e.printStackTrace();
            }
        }
    }
    
    /**
     * skype protocol is under 3 or not.
     * @return under 3, it is true.
     */
    public static boolean isProtocolUnder3() { return protocolUnder3; }
}
