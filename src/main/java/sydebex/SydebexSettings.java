/*
 * Keeps one cached, in-memory property set per settings file, keyed by the file's canonical path
 * under the working directory. The file is created if missing and read as UTF-8. Values are stored
 * as strings, and the typed getters parse them and return a default when parsing fails. Changes
 * stay in memory until store writes the whole set back.
 */
package sydebex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Properties;

public class SydebexSettings{
	private File settingsFile;
	private Properties settingsProperties;
	
	private static HashMap<String, SydebexSettings> loadedSettings = new HashMap<String, SydebexSettings>();
	
	private SydebexSettings(File file, Properties properties){
		settingsFile = file;
		settingsProperties = properties;
	}

	/**
	 * Returns the same instance for the same canonical path, or null if the file can't be created,
	 * read or resolved.
	 */
	public static SydebexSettings getSettings(String name){
		File file;
		try{
			file = new File(System.getProperty("user.dir"), name);
		} catch (Exception e){
			file = new File(name);
		}
		try{
			String path = file.getCanonicalPath();
			synchronized(loadedSettings){
				if (!loadedSettings.containsKey(path)){
					try{
						// Creating a missing file lets a first run start with empty settings
						// instead of failing.
						file.createNewFile();
						Properties properties = new Properties();
						FileInputStream fis = new FileInputStream(file);
						InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
						BufferedReader br = new BufferedReader(isr);
						try{
							properties.load(br);
						} finally{
							br.close();
							isr.close();
							fis.close();
						}
						loadedSettings.put(path, new SydebexSettings(file, properties));
					} catch (Exception e){
						return null;
					}
				}
				return loadedSettings.get(path);
			}
		} catch (Exception e){
			return null;
		}
	}
	
	public boolean hasData(String key){
		if (settingsProperties.getProperty(key) != null) return true;
		return false;
	}
	
	public void setData(String key, Object value){
		// String.valueOf turns a null value into the text "null", which getBoolData then reads as
		// true.
		settingsProperties.setProperty(key, String.valueOf(value));
	}
	
	/**
	 * Overwrites the file with every current property; write failures are dropped silently, so the
	 * caller gets no sign that nothing was saved.
	 */
	public void store(){
		try{
			FileOutputStream fos = new FileOutputStream(settingsFile);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);
			try{
				settingsProperties.store(bw, null);
			} finally{
				bw.close();
				osw.close();
				fos.close();
			}
		} catch (Exception e){
			// write errors are ignored
		}
	}
	
	/**
	 * Removes this instance from the cache, so the next getSettings for the same path reads the
	 * file again; holders of this instance keep using it.
	 */
	public void removeCache(){
		synchronized(loadedSettings){
			if (loadedSettings.containsValue(this)){
				try {
					loadedSettings.remove(settingsFile.getCanonicalPath());
				} catch (Exception e) {
				}
			}
		}
	}
	
	public String getStringData(String key, String defaultValue){
		String result = settingsProperties.getProperty(key);
		return result != null?result:defaultValue;
	}
	
	public String getStringData(String key){
		return getStringData(key, "");
	}
	
	public boolean getBoolData(String key, boolean defaultValue){
		String result = getStringData(key, null);
		if (result == null) return defaultValue;
		// "false" in any case, "0" or an empty value gives false; any other text, such as "no",
		// gives true.
		if (result.toLowerCase().equals("false") || result.equals("0") || result.isEmpty()) return false;
		return true;
	}

	public boolean getBoolData(String key){
		return getBoolData(key, false);
	}
	
	public int getIntData(String key, int defaultValue){
		try{
			// A missing key gives an empty string here, which fails to parse, so the default is
			// returned.
			return Integer.parseInt(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public int getIntData(String key){
		return getIntData(key, 0);
	}
	
	public long getLongData(String key, long defaultValue){
		try{
			return Long.parseLong(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public long getLongData(String key){
		return getLongData(key, 0);
	}
	
	public float getFloatData(String key, float defaultValue){
		try{
			return Float.parseFloat(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public float getFloatData(String key){
		return getFloatData(key, 0);
	}
	
	public double getDoubleData(String key, double defaultValue){
		try{
			return Double.parseDouble(getStringData(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public double getDoubleData(String key){
		return getDoubleData(key, 0);
	}

}
