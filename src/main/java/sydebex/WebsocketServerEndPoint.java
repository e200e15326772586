package sydebex;

import java.util.ArrayList;
import java.util.List;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.core.TyrusSession;

@ServerEndpoint("/jinrose") 
public class WebsocketServerEndPoint {
    /**
     * Shared by all endpoint instances and by WebsocketMain, and holds local sessions only.
     */
    static List<Session> sessionlist = new ArrayList<>();

    @OnOpen
    public void onOpen(Session session) {
    	String ip = ((TyrusSession) session).getRemoteAddr();
    	if (ip.equals("127.0.0.1")) {
    		sessionlist.add(session);
    		SydebexInterface.WebsocketOpen();
        } else {
            SydebexGame.addLog("OnOpen Acccess ip" + ip);
    	}
    }

    @OnMessage
    public void onMessage(String message, Session session) {
    	String ip = ((TyrusSession) session).getRemoteAddr();
    	if (ip.equals("127.0.0.1")) {
    		// For example, "c1:hello:x" gives mark "c1" and message "hello:x", because only the
    		// first colon splits.
    		int index =message.indexOf(":");
    		WebsocketMain.MessageReceived(message.substring(0,index), message.substring(index+1));
    	} else {
            SydebexGame.addLog("OnMessage Acccess ip" + ip);
    	}
    }

    @OnClose
    public void onClose(Session session) {
    	// Breaking right after the removal stops the loop from going on over the list it just
    	// changed.
    	for(Session it: WebsocketServerEndPoint.sessionlist) {
    		if (it.getId() == session.getId()) {
    			WebsocketServerEndPoint.sessionlist.remove(it);
    			break;
    		}
    	}
    	// Reported for every close, including sessions from other addresses that were never added.
    	SydebexInterface.WebsocketClose();
    }

}
