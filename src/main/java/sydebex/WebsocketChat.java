/*
 * Wraps one chat so each action either goes out as text to every open websocket session, tagged
 * with this chat's mark, or goes to the library chat object, chosen by the websocket flag. Topic
 * and add-user requests are sent as "/topic " and "/add " command lines, and
 * WebsocketMain.MessageSent then puts "mark:" in front.
 */
package sydebex;

import com.solvanor.Chat;
import com.solvanor.SkypeException;
import com.solvanor.User;

public class WebsocketChat {
    /**
     * Used only when websocket is false, and it must be set before then because those branches
     * call it directly.
     */
    public Chat skypechat;
    /**
     * Prefix for every outgoing text. For example, mark "c1" and send("hi") give "c1:hi".
     */
    public String mark;
    public boolean websocket = false;

    public WebsocketChat(String m) {
        mark = m;
    }

    public void setTopic(String topic) throws SkypeException {
        if (websocket) {
        	WebsocketMain.MessageSent(mark, "/topic " +  topic);
        } else {
        	try {
			skypechat.setTopic(topic);
        	} catch(SkypeException e) {
        		e.printStackTrace();
        	}
        }
    }

    public void addUser(User user) throws SkypeException {
        if (websocket) {
        	WebsocketMain.MessageSent(mark, "/add " +  user.getId());
        } else {
        	try {
			skypechat.addUser(user);
        	} catch(SkypeException e) {
        		e.printStackTrace();
        	}
        }
    }

    /**
     * Does nothing unless websocket is true, because there is no library path that takes a bare
     * ID.
     */
    public void addUserStringID(String user) {
        if (websocket) {
        	WebsocketMain.MessageSent(mark, "/add " + user);
        }
    }

    public void send(String message) {
    	if (websocket) {
        	WebsocketMain.MessageSent(mark, message);
    	} else {
    	try {
    		skypechat.send(message);
    	} catch(SkypeException e) {
    		e.printStackTrace();
    	}		
    	}
    }
}
