/*
 * Sends game messages and receives player chat over two transports, the Skype client and a
 * websocket server, each switched on by its own static flag. Player commands arrive through a
 * single registered listener per transport; each wait method replaces that listener with one that
 * has a new regex and routes matches to SydebexGame. Skype calls run on a worker thread through
 * execute, which waits for that thread to end, so every call here returns only after its send or
 * registration has finished. The class lock serializes listener changes.
 */
package sydebex;

import com.solvanor.Chat;
import com.solvanor.ChatMessage;
import com.solvanor.ChatMessageAdapter;
import com.solvanor.Skype;
import com.solvanor.SkypeException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.websocket.DeploymentException;

import org.eclipse.swt.widgets.Display;

public class SydebexSkype{
	
	private static ChatMessageAdapter chatadapter;
	private static WebsocketAdapter websocketadapter;
	/**
	 * Chat in which the last entrant joined; noticeAll sends there.
	 */
	public static Chat allchat = null;
	public static boolean skype = false;
	public static boolean websocket = false;
	public static boolean websocketinit = false;
	/**
	 * Appended to a timestamp to tell apart websocket group marks created in the same second.
	 */
	private static int uniquecounter = 0;
	
	public static void waitforEntrant(){
		// Default entry command: the localized "command.entry" text, taken literally, followed by
		// an ASCII or full-width at sign.
		waitforEntrant(Pattern.quote(SydebexLocalization.getBundle("SydebexSkype.properties").getString("command.entry")) + "[@＠]");
	}
	public static void waitforEntrant(String password){
		synchronized(SydebexSkype.class){
			if (skype){
				removeListener();
				// Whatever follows the password becomes the actor's name, and the sender id is
				// kept alongside it.
				final String text = password + "(.+)";
				final Pattern pattern = Pattern.compile(text);
				chatadapter = new ChatMessageAdapter(){
					public void chatMessageReceived(ChatMessage message) throws SkypeException{
						String content = message.getContent();
						Matcher matcher = pattern.matcher(content);
						if (matcher.matches()){
							allchat = message.getChat();
							SydebexGame.addActor(matcher.group(1), message.getSenderId());
						}
					}
				};
				// A registration failure clears chatadapter before execute returns, so waitTarget
				// won't switch to targeted messages.
				execute(new Thread(){
					@Override
					public void run(){
						try{
							Skype.addChatMessageListener(chatadapter);
						}catch(SkypeException e){
							e.printStackTrace();
							chatadapter = null;
						}
					}
				});
			}
			if (websocket){
				// The websocket server is started only once; a failed start leaves websocketinit
				// false, so the next call tries again.
				if (!websocketinit){
					try {
						WebsocketMain.start();
						websocketinit = true;
					} catch (DeploymentException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				removeListener();
				final String text = password + "(.+)";
				final Pattern pattern = Pattern.compile(text);
				websocketadapter = new WebsocketAdapter(){
					@Override
					public void chatMessageReceived(String ID, String message){
						Matcher matcher = pattern.matcher(message);
						if (matcher.matches()){
							SydebexGame.addActor(matcher.group(1), ID);
						}
					}
				};
				WebsocketMain.setCallbacks(websocketadapter);
			}
		}
	}
	
	public static void waitTarget(){
		synchronized(SydebexSkype.class){
			// The Skype branch runs only while an entry listener is registered.
			if (skype && (chatadapter != null)){
				removeListener();
				// The lazy group splits at the first at sign, so "Bob@hi@there" sends "hi@there"
				// to "Bob"; messages from senders with no known name are ignored.
				final String text = "(.+?)[@＠](.*)";
				final Pattern pattern = Pattern.compile(text);
				chatadapter = new ChatMessageAdapter(){
					public void chatMessageReceived(ChatMessage message) throws SkypeException{
						String name = SydebexGame.getNamebySkypeid(message.getSenderId());
						if (name != null){
							String content = message.getContent();
							Matcher matcher = pattern.matcher(content);
							if (matcher.matches()){
								SydebexGame.sendMessage(name, matcher.group(1), matcher.group(2));
							}
						}
					}
				};
				execute(new Thread(){
					@Override
					public void run(){
						try{
							Skype.addChatMessageListener(chatadapter);
						}catch(SkypeException e){
							e.printStackTrace();
							chatadapter = null;
						}
					}
				});
			}
			if (websocket){
				removeListener();
				final String text = "(.+?)[@＠](.*)";
				final Pattern pattern = Pattern.compile(text);
				websocketadapter = new WebsocketAdapter(){
					@Override
					public void chatMessageReceived(String ID, String message){
						String name = SydebexGame.getNamebySkypeid(ID);
						if (name != null){
							Matcher matcher = pattern.matcher(message);
							if (matcher.matches()){
								SydebexGame.sendMessage(name, matcher.group(1), matcher.group(2));
							}
						}
					}
				};
				WebsocketMain.setCallbacks(websocketadapter);
			}
		}
	}
	
	public static void removeListener(){
		synchronized(SydebexSkype.class){
			if (skype){
				if (chatadapter != null){
					execute(new Thread(){
						@Override
						public void run(){
							Skype.removeChatMessageListener(chatadapter);
						}
					});
					chatadapter = null;
				}
			}
			if (websocket){
				if (websocketadapter != null){
					WebsocketMain.removeCallbacks();
					websocketadapter = null;
				}
			}
		}
	}
	
	/**
	 * A target not already in double quotes is wrapped in them. This returns the chat opened on
	 * Skype, or null if sending failed or only websocket is enabled.
	 */
	public static Chat notice(final String target, final String message){
		if (skype){
			final Chat[] chat = new Chat[1];
			execute(new Thread(){
				@Override
				public void run(){
					try{
						chat[0] = Skype.chat(target.startsWith("\"") && target.endsWith("\"")?target:('"' + target + '"')).send(message).getChat();
					} catch(SkypeException e){
						e.printStackTrace();
					}
				}
			});
			// It is safe to read this here because execute has already joined the worker that sets
			// it.
			return chat[0];
		}
		if (websocket){
			WebsocketMain.MessageSent(target, message);
		}
		return null;
	}
	
	/**
	 * On Skype, the chat is filled in when the send finishes; on websocket, the returned chat
	 * carries the mark that names the group.
	 */
	public static WebsocketChat notice(final String[] targets, final String message){
		if (skype){
			final String[] quotedTargets = new String[targets.length];
			final WebsocketChat chat = new WebsocketChat("");
			for (int i = 0; i < targets.length; i++){
				if (targets[i].startsWith("\"") && targets[i].endsWith("\"")){
					quotedTargets[i] = targets[i];
				} else {
					quotedTargets[i] = '"' + targets[i] + '"';
				}
			}
			execute(new Thread(){
				@Override
				public void run(){
					try{
						Chat c = Skype.chat(quotedTargets).send(message).getChat();
						chat.skypechat = c;
					} catch(SkypeException e){
						e.printStackTrace();
					}
				}
			});
			return chat;
		}
		if (websocket){
			// Targets are joined with commas, as in "a,b,c".
			String ids = "";
			String separator = "";
			for (int i = 0; i < targets.length; i++){
				ids = ids + separator + targets[i];
				separator = ",";
			}
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// The mark is a 14-digit timestamp followed by the counter, for example
			// "20240101120000" + "7".
			String mark = sdf.format(date) + String.valueOf(uniquecounter++);
			WebsocketChat n = new WebsocketChat(mark);
			n.websocket = true;
			// The id list is sent under the mark before the message is sent under it.
			WebsocketMain.MessageSent(ids, mark);
			WebsocketMain.MessageSent(mark, message);
			return n;
		}
		return null;
	}

	@Deprecated
	public static void setEnabledIndividual(boolean enabled){
	}
	
	@Deprecated
	public static boolean isEnabledIndividual(){
		return false;
	}
	
	/**
	 * On Skype this does nothing until an entrant has set allchat; on websocket it sends to the
	 * fixed target "000".
	 */
	public static void noticeAll(final String message){
		if (skype && (allchat != null)){
			execute(new Thread(){
				@Override
				public void run(){
					try{
						allchat.send(message);
					}catch(SkypeException e){
						e.printStackTrace();
					}
				}
			});
		}
		if (websocket){
			WebsocketMain.MessageSent("000", message);
		}
	}
	
	// runs the thread, keeping the UI event loop alive while waiting when called from the display thread
	private static void execute(Thread exec){
		exec.start();
		// Only on the UI thread, events keep being dispatched while the worker runs, so the
		// interface doesn't freeze; other threads just block.
		if (Display.findDisplay(Thread.currentThread()) == SydebexInterface.getDisplay()){
			while(exec.getState() != Thread.State.TERMINATED){
				if (!SydebexInterface.getDisplay().readAndDispatch()){
					SydebexInterface.getDisplay().sleep();
				}
			}
		}
		try {
			exec.join();
		} catch (InterruptedException e) {
		}
	}
}
