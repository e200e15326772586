/*
 * Hosts a game whose rules are written as Groovy scripts, keeping all state in static fields.
 * loadScript must run first: it builds a GroovyClassLoader for the script's folder, compiles role
 * classes into gameRoles, and keeps one instance of the main game class in gameObject. Most other
 * methods forward to that instance by method or property name. Role aliases and role lookups are
 * handled on the Java side, and several calls fall back to older names (dealRolls, getRollName,
 * roll) when the newer ones are missing or fail.
 */
package sydebex;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerInvocationException;

public class SydebexGame {
	/**
	 * Instance of the main game script; null until loadScript succeeds and cleared on reload, so
	 * forwarding methods need a successful load first.
	 */
	static GroovyObject gameObject;
	/**
	 * Filled by loadScript, ordered by each role's order property for new-style folders or by file
	 * name otherwise.
	 */
	private static ArrayList<Class> gameRoles = new ArrayList<Class>();	// Rollクラスの配列
	/**
	 * Insertion-ordered, so getRoleNamebyAlias returns the earliest role registered for an alias
	 * that several roles share.
	 */
	private static LinkedHashMap<String, String> aliasRoles = new LinkedHashMap<String, String>();	// エイリアス名の配列 キー：元の名前 値：エイリアス名
	/**
	 * Each entry is built by addLog; loadScript does not clear it, so entries survive reloads.
	 */
	static ArrayList<String> log = new ArrayList<String>();			// ログの内容
	public static int day = 0;		//  日付
	/**
	 * Used by addLog as an index into the script's timename list.
	 */
	public static int time = 0;		//  時間帯
	/**
	 * Changed only by changePhase; checkStep consults the script only while this is true.
	 */
	public static boolean onPhase = false;	// フェイズ中か？

	private static SydebexLocalization strings;

	/**
	 * Kept so reloadScript can recompile the same game file.
	 */
	private static File gameClassFile;
	private static File folder;
	/**
	 * Replaced on each loadScript; parseClass uses whichever loader is current.
	 */
	private static GroovyClassLoader classLoader;

	/**
	 * Maps full-width digits and Latin letters to their ASCII forms for formatName.
	 */
	private static HashMap<Character, Character> formatTable = new HashMap<Character, Character>();
	static {
		formatTable.put('０', '0');
		formatTable.put('１', '1');
		formatTable.put('２', '2');
		formatTable.put('３', '3');
		formatTable.put('４', '4');
		formatTable.put('５', '5');
		formatTable.put('６', '6');
		formatTable.put('７', '7');
		formatTable.put('８', '8');
		formatTable.put('９', '9');
		formatTable.put('Ａ', 'A');
		formatTable.put('Ｂ', 'B');
		formatTable.put('Ｃ', 'C');
		formatTable.put('Ｄ', 'D');
		formatTable.put('Ｅ', 'E');
		formatTable.put('Ｆ', 'F');
		formatTable.put('Ｇ', 'G');
		formatTable.put('Ｈ', 'H');
		formatTable.put('Ｉ', 'I');
		formatTable.put('Ｊ', 'J');
		formatTable.put('Ｋ', 'K');
		formatTable.put('Ｌ', 'L');
		formatTable.put('Ｍ', 'M');
		formatTable.put('Ｎ', 'N');
		formatTable.put('Ｏ', 'O');
		formatTable.put('Ｐ', 'P');
		formatTable.put('Ｑ', 'Q');
		formatTable.put('Ｒ', 'R');
		formatTable.put('Ｓ', 'S');
		formatTable.put('Ｔ', 'T');
		formatTable.put('Ｕ', 'U');
		formatTable.put('Ｖ', 'V');
		formatTable.put('Ｗ', 'W');
		formatTable.put('Ｘ', 'X');
		formatTable.put('Ｙ', 'Y');
		formatTable.put('Ｚ', 'Z');
		formatTable.put('ａ', 'a');
		formatTable.put('ｂ', 'b');
		formatTable.put('ｃ', 'c');
		formatTable.put('ｄ', 'd');
		formatTable.put('ｅ', 'e');
		formatTable.put('ｆ', 'f');
		formatTable.put('ｇ', 'g');
		formatTable.put('ｈ', 'h');
		formatTable.put('ｉ', 'i');
		formatTable.put('ｊ', 'j');
		formatTable.put('ｋ', 'k');
		formatTable.put('ｌ', 'l');
		formatTable.put('ｍ', 'm');
		formatTable.put('ｎ', 'n');
		formatTable.put('ｏ', 'o');
		formatTable.put('ｐ', 'p');
		formatTable.put('ｑ', 'q');
		formatTable.put('ｒ', 'r');
		formatTable.put('ｓ', 's');
		formatTable.put('ｔ', 't');
		formatTable.put('ｕ', 'u');
		formatTable.put('ｖ', 'v');
		formatTable.put('ｗ', 'w');
		formatTable.put('ｘ', 'x');
		formatTable.put('ｙ', 'y');
		formatTable.put('ｚ', 'z');
	}
	
	public static boolean loadScript(String path) {
		return loadScript(new File(path));
	}
	
	public static boolean loadScript(File gamefile) {
		try {
			// The whole reload holds the class lock, the same lock parseClass takes, so no extra
			// script is compiled against a half-built loader.
			synchronized (SydebexGame.class) {
				gameClassFile = gamefile;
				folder = gameClassFile.getParentFile();

				strings = SydebexLocalization.getBundle("SydebexGame.properties");
				
				// クラスローダーの作成
				ClassLoader parent = ClassLoader.getSystemClassLoader();
				// A file named like <charset>.encoding in the game folder selects the source
				// charset; with several, the first in listFiles order wins.
				File encodings[] = folder.listFiles(
						new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return name.endsWith(".encoding");
							}
						}
				);
				
				File scripts = new File(folder, "scripts");	// 新仕様のスクリプトフォルダ
				
				// 全てのキャッシュをクリアする
				if (classLoader != null) {
					gameRoles.clear();
					aliasRoles.clear();
					day = 0;
					time = 0;
					onPhase = false;
					gameObject = null;
				}
				
				CompilerConfiguration cconfig = new CompilerConfiguration();
				if (encodings.length > 0) {	// .encodingがあった場合
					// Example: "EUC-JP.encoding" minus its 9-character suffix gives the charset
					// "EUC-JP".
					cconfig.setSourceEncoding(encodings[0].getName().substring(0, encodings[0].getName().length() - ".encoding".length()));
				} else if (scripts.exists()) {	// 新仕様のスクリプトであれば強制的にUTF-8
					cconfig.setSourceEncoding("UTF-8");
					// Only new-style folders get the game folder on the compiler classpath, so the
					// compiler can resolve classes found there.
					cconfig.setClasspath(folder.getPath());
				} else {	// デフォルトはShift_JIS
					cconfig.setSourceEncoding("Shift_JIS");
				}
				classLoader = new GroovyClassLoader(parent, cconfig);
				
				// libフォルダ(ゲーム独自のライブラリ格納用)
				File lib = new File(folder, "lib");
				// Every non-directory .jar directly inside lib is added to the loader's classpath
				// before any script is compiled.
				if (lib.exists()) {
					File jarfiles[] = lib.listFiles(
							new FilenameFilter() {
								public boolean accept(File dir, String name) {
									if (!(new File(dir, name)).isDirectory()) {
										if (name.endsWith(".jar")) {
											return true;
										}
									}
									return false;
								}
							});
					for (File file : jarfiles) {	// jarファイルを回す
						classLoader.addClasspath(file.getPath());	// jarファイルをクラスパスに指定
					}
				}
				
				if (scripts.exists()) {
					File roles = new File(scripts, "roles");
					File rolefiles[] = roles.listFiles(
							new FilenameFilter() {
								public boolean accept(File dir, String name) {
									File file = new File(dir, name);
									if (file.isDirectory()) return false;
									return name.endsWith(".groovy");
								}
							}
					);
					for (File file : rolefiles) {
						gameRoles.add(classLoader.parseClass(file));
					}
					// Ascending by each role's integer order property; every comparison
					// instantiates both classes, and a failure counts as equal. Example: orders 10
					// and 3 give 7, so the order-3 role comes first.
					Collections.sort(gameRoles, new Comparator<Class>() {
						public int compare(Class clz1, Class clz2) {
							try {
								return ((Integer)((GroovyObject)clz1.newInstance()).getProperty("order")).intValue()
										- ((Integer)((GroovyObject)clz2.newInstance()).getProperty("order")).intValue();
							}
							catch (Exception e) {
								e.printStackTrace();
								return 0;
							}
						}
					});
				}
				else {
					// 配役進行ファイルを読み込む
					classLoader.parseClass(new File(folder, "State.groovy"));
					// 配役データを読み込む
					File roles = new File(folder, "rolls");
					// A folder named rolls takes precedence over roles.
					if (!roles.exists())
						roles = new File(folder, "roles");
					File rolefiles[] = roles.listFiles(
							new FilenameFilter() {
								public boolean accept(File dir, String name) {
									File file = new File(dir, name);
									if (file.isDirectory()) return false;
									return name.endsWith(".groovy");
								}
							}
					);
					// Old-style roles are ordered by file name, e.g. a.groovy before b.groovy.
					Arrays.sort(rolefiles, new Comparator<File>() {
						public int compare(File file1, File file2) {
							return file1.getName().compareTo(file2.getName());
						}
					});
					
					// Role classes are compiled after State.groovy and before Actor.groovy and
					// System.groovy; those three are parsed only to define their classes in the
					// loader, and their results are not kept.
					for (File file : rolefiles) {
						gameRoles.add(classLoader.parseClass(file));
					}
					
					// アクタデータのファイルを読み込む
					classLoader.parseClass(new File(folder, "Actor.groovy"));
					// GMの動きを定義したファイル読み込み
					classLoader.parseClass(new File(folder, "System.groovy"));
				}
				
				// シナリオロジック本体のクラスを読み込み
				Class gameclass = classLoader.parseClass(gameClassFile);
				// The game class needs a no-argument constructor; its instance becomes the target
				// of every forwarding call.
				gameObject = (GroovyObject) gameclass.newInstance();
				
				// Reset after instantiation so addLog formats the load message with day 0 and
				// timename index 0.
				day = 0;
				time = 0;
				addLog(strings.getString("loaded"));
			}
			// Any failure, such as a missing folder or a compile error, is printed and reported as
			// false; fields set before the failure stay set.
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Compiles an extra script with the current loader under the same lock as loadScript; an I/O
	 * failure yields null, and a prior loadScript is required.
	 */
	public static Class parseClass(File file) {
		synchronized (SydebexGame.class) {
			try {
				return classLoader.parseClass(file);
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	static boolean reloadScript() {
		return loadScript(gameClassFile);
	}

	// 新仕様.スクリプトフォルダのFileを返す
	public static File getScriptsDirectory() { return folder; }
	
	// 指定したSkypeIDに関連づいたプレイヤー名を取得
	public static String getNamebySkypeid(String skypeid) {
		Object args[] = { skypeid };
		// The script's return value is cast directly, so a different return type raises
		// ClassCastException here.
		return (String)gameObject.invokeMethod("getNamebySkypeid", args);
	}
	// 指定された文字列の名前を整形する
	public static String formatName(String name) {
		name = name.replaceAll("^[　 ]+|[　 ]+$", "");	// 全角半角空白削除
		char cc[] = name.toCharArray();
		StringBuilder sb = new StringBuilder();
		for (char c : cc) {
			if (formatTable.containsKey(c))	// 全角英数を半角英数に変換
				c = formatTable.get(c);
			sb.append(c);
		}
		return sb.toString();
	}
	// 新規にActorを追加する
	public static boolean addActor(String name, String skypeid) {
		// The name is normalised before the empty check, so a name made only of spaces is
		// rejected.
		name = formatName(name);
		if (name.isEmpty())	return false;	// 名前が空っぽな場合、作成を行わない
		String id = skypeid;
		if (id == null) id = "";
		// In websocket mode the addition is announced with an empty id when none is given, while
		// the script still receives the original skypeid, which may be null.
		if (SydebexSkype.websocket)
			WebsocketMain.MessageSent(id, "/addactor " + name);
		Object args[] = { name, skypeid };
		return (Boolean)gameObject.invokeMethod("addActor", args);
	}
	// アクタを削除する
	public static void removeActor(String name) {
		// The actor is looked up first to read its id, so the script's getActor must return an
		// actor for this name.
		GroovyObject actor = getActor(name);
		String id = (String)actor.getProperty("skypeid");
		if (id == null) id = "";
		if (SydebexSkype.websocket)
			WebsocketMain.MessageSent(id, "/removeactor " + name);
		Object args[] = { name };
		gameObject.invokeMethod("removeActor", args);
	}
	// 指定された名前のActorを取得
	public static GroovyObject getActor(String name) {
		Object args[] = { name };
		return (GroovyObject)gameObject.invokeMethod("getActor", args);
	}
	// 指定された名前が重複していないか
	public static boolean checkNameDuplication(String name) {
		Object args[] = { name };
		return (Boolean)gameObject.invokeMethod("checkNameDuplication", args);
	}
	// ActorDataにHistoryを追加
	public static void addHistory(Object actor) {
		gameObject.invokeMethod("addHistory", new Object[] { actor });
	}
	// 指定されたActorにメッセージを送信する
	public static void sendMessage(String name, String type, String target) {
		// Only the target name is normalised; name and type pass through unchanged.
		Object args[] = {
				name,
				type,
				formatName(target),
		};
		gameObject.invokeMethod("sendMessage", args);
	}
	// 保持しているStateのリストを取得
	public static ArrayList<String> getStateNames() {
		Object args[] = { };
		return (ArrayList<String>) gameObject.invokeMethod("getStateNames", args);
	}
	// 指定された名前のRollクラスを返す
	public static Class getRole(String name) {
		Class result = null;
		try {
			// Each candidate class is instantiated to read its name; an instantiation failure ends
			// the search and null is returned.
			synchronized (gameRoles) {
				Iterator<Class> iter = gameRoles.iterator();
				while (iter.hasNext()) {
					Class role = iter.next();
					String rolename = getRoleName((GroovyObject)role.newInstance());
					if (rolename.equals(name)) {
						result = role;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	@Deprecated
	public static Class getRoll(String name) { return getRole(name); }
	// Roleの名前を返す
	public static String getRoleName(GroovyObject role) {
		// The new-style name method is tried first; when it is missing or fails inside the script,
		// getRollName is called and its exceptions propagate.
		try {
			return (String)role.invokeMethod("getRoleName", new Object[0]);
		}
		catch (InvokerInvocationException e) {
		}
		catch (MissingMethodException e) {
		}
		// getRoleNameが無い旧仕様のスクリプトの場合
		return (String)role.invokeMethod("getRollName", new Object[0]);
	}
	// 指定された名前のStateを返す
	public static GroovyObject getState(String name) {
		Object args[] = { name };
		return (GroovyObject) gameObject.invokeMethod("getState", args);
	}
	// Rollクラスの配列を取得
	public static ArrayList<Class> getRoles() {
		// Returns the live list, not a copy; getRole and getRoleNames lock on it while iterating.
		return gameRoles;
	}
	@Deprecated
	public static ArrayList<Class> getRolls() { return getRoles(); }
	// Roleのリストを取得
	public static ArrayList<String> getRoleNames() {
		synchronized (gameRoles) {
			// Roles that fail to instantiate are skipped, so the result can be shorter than
			// getRoles.
			ArrayList<String> list = new ArrayList<String>();
			Iterator<Class> iter = gameRoles.iterator();
			while (iter.hasNext()) {
				Class role = iter.next();
				try {
					GroovyObject obj = (GroovyObject) role.newInstance();
					list.add(getRoleName(obj));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}
	}
	@Deprecated
	public static ArrayList<String> getRollNames() { return getRoleNames(); }
	// ActorのListを取得
	public static ArrayList<Object> getActors() {
		return (ArrayList<Object>)gameObject.getProperty("actors");
	}
	// 表示用Actorリストの取得
	public static ArrayList<ArrayList<Object>> getActorsData() {
		try {
			// Rows from the script are used as-is; the Java fallback below runs only when that
			// call is missing or fails inside the script.
			return (ArrayList<ArrayList<Object>>)gameObject.invokeMethod("getActorsData", new Object[0]);
		}
		catch (InvokerInvocationException e1) {	// getActorsDataが無いスクリプトの場合ここで例外発生
		} catch (MissingMethodException e1) {
		}
		ArrayList<ArrayList<Object>> list = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> actors = (ArrayList<Object>)gameObject.getProperty("actors");
		synchronized (actors) {
			Iterator<Object> iter = actors.iterator();
			while (iter.hasNext()) {
				GroovyObject actor = (GroovyObject)iter.next();
				ArrayList<Object> row = new ArrayList<Object>();
				// Row columns: 0 name, 1 role name after alias, 2 state name, 3 state priority, 4
				// role priority; the comparator below relies on these indices.
				row.add((String)actor.getProperty("name"));	// 名前
				String rolename = getRoleName(actor);
				row.add(getAlias(rolename));	// 役職
				GroovyObject state = (GroovyObject)actor.getProperty("state");
				row.add((String)state.getProperty("name"));	// 状態
				row.add((Integer)state.getProperty("priority"));	// 状態優先順位
				GroovyObject role = null;
				try {
					role = (GroovyObject)actor.getProperty("role");
				}
				catch (MissingPropertyException ex) {	// 旧仕様のスクリプトの場合、上がここで例外
					role = (GroovyObject)actor.getProperty("roll");
				}
				row.add((Integer)role.invokeMethod("getPriority", new Object[0]));	// 役職優先順位
				list.add(row);
			}
		}
		// PRIMARY strength ignores case and accent differences when names are the last
		// tie-breaker.
		final Collator collator =
				Collator.getInstance(SydebexLocalization.getLocale());
		collator.setStrength(Collator.PRIMARY);

		// Higher state priority first, then higher role priority, then name. Example: state
		// priorities 2 and 5 give 5-2=3 for the row with 2, placing the 5 row first.
		Collections.sort(list, new Comparator<ArrayList<Object>>() {
			public int compare(ArrayList<Object> row1, ArrayList<Object> row2) {
				if (!row1.get(3).equals(row2.get(3)))	// 状態優先順位の比較
					return (Integer)row2.get(3) - (Integer)row1.get(3);
				if (!row1.get(4).equals(row2.get(4)))	// 役職優先順位の比較
					return (Integer)row2.get(4) - (Integer)row1.get(4);
				return collator.compare((String)row1.get(0), (String)row2.get(0));	// 名前の比較
			}
		});
		return list;
	}
	// 指定に役職のエイリアスを設定する
	public static void setAlias(String rolename, String aliasname) {
		synchronized(aliasRoles) {
			// Example: setAlias(X, Y) maps X to Y, and a later setAlias(X, "") or setAlias(X, X)
			// removes it; an empty alias for an unmapped role does nothing, while setAlias(X, X)
			// on an unmapped role stores X→X.
			if (aliasRoles.containsKey(rolename) &&
					(rolename.equals(aliasname) || aliasname.isEmpty())) {// リストに元の名前があり、名前が空もしくは元の名前と一致すればエイリアスを解除
				aliasRoles.remove(rolename);
			}
			else if (!aliasname.isEmpty()) {
				aliasRoles.put(rolename, aliasname);
			}
		}
	}
	// 指定された元の役職名のエイリアスを取得する(無ければそのまま)
	public static String getAlias(String rolename) {
		synchronized (aliasRoles) {
			// Returns the alias of an equal key if one exists, otherwise the name unchanged.
			Iterator<String> iter = aliasRoles.keySet().iterator();
			while (iter.hasNext()) {
				String role = iter.next();
				if (role.equals(rolename)) {
					return aliasRoles.get(role);
				}
			}
		}
		return rolename;	// 無ければそのまま
	}
	// 指定されたエイリアス名の元の役職名を取得する
	public static String getRoleNamebyAlias(String alias) {
		synchronized (aliasRoles) {
			// Reverse lookup scans values in insertion order; a name that is no alias comes back
			// unchanged.
			Iterator<Map.Entry<String, String>> iter = aliasRoles.entrySet().iterator();
			Map.Entry<String,String> entry;
			while (iter.hasNext()) {
				entry = iter.next();
				if (entry.getValue().equals(alias))
					return entry.getKey();
			}
		}
		return alias;	// 無ければそのまま
	}
	@Deprecated
	public static String getRollNamebyAlias(String alias) { return getRoleNamebyAlias(alias); }
	// Jinroのfirstvictimパラメータ変更
	public static void setFirstVictim(GroovyObject actor) {
		gameObject.setProperty("firstvictim", actor);
	}
	// ゲームロジックの配役準備
	public static void dealRoles() {
		// Tries dealRoles and returns; if it is missing or fails inside the script, dealRolls is
		// called instead.
		try {
			gameObject.invokeMethod("dealRoles", new Object[0]);
			return;
		}
		catch (InvokerInvocationException e) {	// dealRolesが無い旧仕様のスクリプトの場合ここで例外発生
		}
		catch (MissingMethodException e) {
		}
		gameObject.invokeMethod("dealRolls", new Object[0]);
	}
	// ステップを確認する(フェイズ外では常にtrue)
	public static boolean checkStep() {
		if (onPhase)
			return (Boolean)gameObject.invokeMethod("checkStep", new Object[0]);
		return true;
	}
	//フェイズを進める(成功すればtrue)
	public static boolean changePhase() {		
		// Alternates start and end: startPhase sets onPhase, while endPhase must return true to
		// clear it, otherwise the phase stays open and false is returned.
		if (!onPhase) {
			// 新しいフェイズ
			gameObject.invokeMethod("startPhase", new Object[0]);
			onPhase = true;
		}
		else {
			// フェイズを終える
			if (!(Boolean)gameObject.invokeMethod("endPhase", new Object[0]))
				return false;
			onPhase = false;
		}
		return true;
	}
	// 現在のStateの選択肢を取得
	public static ArrayList<ArrayList<Object>> getOptionList() {
		return (ArrayList<ArrayList<Object>>)gameObject.invokeMethod("getOptionList", new Object[0]);
	}
	// JinroにメソッドInvoke
	public static <T> T invokeMethod(String name, Object args[]) {
		// Unchecked generic cast: T is whatever the caller assigns to, and the type is checked
		// only at that assignment.
		return (T)gameObject.invokeMethod(name, args);
	}

	// Jinroのproperty取得
	public static <T>T getProperty(String name) { return (T)gameObject.getProperty(name); }
	@Deprecated
	public static <T>T getProparty(String name) { return (T)gameObject.getProperty(name); }

	// Jinroのproperty設定
	public static void setProperty(String name, Object arg) { gameObject.setProperty(name, arg); }
	@Deprecated
	public static void setProparty(String name, Object arg) { gameObject.setProperty(name, arg); }
	
	// 指定された文章をログに加える
	public static void addLog(String message) {
		// Needs a loaded script whose timename list is indexed by time; the message, day and that
		// time-slot name fill the log.format pattern.
		ArrayList<Object> names = (ArrayList<Object>)gameObject.getProperty("timename");
		log.add(strings.getString("log.format",
				message, day, names.get(time)
				));
	}
	
	@Deprecated
	public static void dealRolls() { }
}
