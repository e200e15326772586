/*
 * Finds localized copies of a named file under locale-named subdirectories and scores each copy
 * against the current locale, with en-US as a fallback. It then loads every copy it found into a
 * bundle whose lookups try the best-scored file first. Bundles are cached per file name, and the
 * cache is cleared whenever the locale changes. A bundle can be stacked over other bundles with
 * attachBundle, so that their keys take precedence. getString also fills %S and %n$S placeholders
 * from its arguments.
 */
package sydebex;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SydebexLocalization{
	private static Locale locale;
	private static final Locale defaultLocale = Locale.getDefault();
	
	private static HashMap<String, SydebexLocalization> loadedBundles = new HashMap<String, SydebexLocalization>();
	
	/**
	 * Holds one candidate file, the locale parsed from its directory name, and a sort priority; a
	 * higher priority is read first.
	 */
	private static class FileData {
		public FileData(Locale l, File f, int p){
			locale = l;
			file = f;
			priority = p;
		}
		public Locale locale;
		public File file;
		public int priority;
		public int hashCode(){
			return file.hashCode();
		}
		public boolean equals(FileData data){
			if (hashCode() == data.hashCode()) return true;
			return false;
		}
	}
	
	/**
	 * Looks in two roots in turn, the program's locale directory and then the scripts directory's
	 * locale directory, and returns every existing copy of the named file in their subdirectories,
	 * sorted by priority.
	 */
	private static FileData[] getFiles(String name){
		ArrayList<FileData> files = new ArrayList<FileData>();
		// Group 1 is the language, group 2 the country and group 3 the variant, so "ja-JP" gives
		// ja, JP and no variant; groups that don't take part are read as empty strings.
		Pattern pattern = Pattern.compile("([a-z]{2})(?:-([A-Z]{2})(?:-([A-Za-z_]+))?)?");
		// Row 0 is a fixed en-US fallback and row 1 is the current locale; j below selects the
		// row.
		String[] languages = {"en", getLocale().getLanguage()};
		String[] countries = {"US", getLocale().getCountry()};
		String[] variants = {"", getLocale().getVariant()};
		
		for (int i = 0; i < 2; i++){
			File parent;
			// check localization files under the program path first, then under the scripts directory.
			if (i == 0){
				parent = new File(SydebexInterface.getFullPath("locale"));
			} else {
				parent = new File(SydebexGame.getScriptsDirectory(), "locale");
			}
			if (parent.isDirectory()){
				File[] dirs = parent.listFiles(new FileFilter() {
					@Override
					public boolean accept(File dir) {
						return dir.isDirectory();
					}
				});
				// Each directory is scored twice, once against each row, and the j term adds 100,
				// so matches on the current locale outrank matches on the English fallback.
				for (int j = 0; j < 2; j++){
					for (File dir: dirs){
						Matcher matcher = pattern.matcher(dir.getName());
						if (matcher.matches()) {
							int point = 0;
							String language = matcher.group(1)!=null?matcher.group(1):"";
							String country = matcher.group(2)!=null?matcher.group(2):"";
							String variant = matcher.group(3)!=null?matcher.group(3):"";
							// Within a language match, the score falls as the match gets looser: 5
							// for an exact match, 4 or 3 for a variant mismatch, and 2 or 1 for a
							// country mismatch.
							if (languages[j].equals(language)){
								if (countries[j].equals(country)){
									if (variants[j].equals(variant)){
										point = 5;
									// if Variant is set in localization directory but not in system
									} else if (variants[j].isEmpty()){
										point = 4;
									} else {
										point = 3;
									}
								} else if (countries[j].isEmpty()){
									point = 2;
								} else {
									point = 1;
								}
								File file = new File(dir, name);
								if (file.exists()){
									// For example, with locale ja-JP, a scripts-directory "ja-JP"
									// copy scores 1 + 10·5 + 100·1 = 151, while a program-path
									// "en-US" copy scored on row 0 gets 0 + 50 + 0 = 50.
									FileData data = new FileData(new Locale(language, country, variant), file, i + 10 * point + 100 * j);
									if (!files.contains(data)) files.add(data);
								}
							// for any other localization
							} else {
								File file = new File(dir, name);
								if (file.exists()){
									// The language matches neither row, so the copy is kept at
									// priority 0, below every language match.
									FileData data = new FileData(new Locale(language, country, variant), file, 0);
									if (!files.contains(data)) files.add(data);
								}
							}
						// for not localized file
						} else {
							File file = new File(dir, name);
							if (file.exists()){
								// Directory names that don't fit the pattern get Locale.ROOT and
								// priority -1, so they are read last.
								FileData data = new FileData(Locale.ROOT, file, -1);
								if (!files.contains(data)) files.add(data);
							}
						}
					}
				}
			}
		}
		// Sorts by descending priority and breaks ties by comparing file names.
		Collections.sort(files, new Comparator<FileData>() {
			@Override
			public int compare(FileData arg0, FileData arg1) {
				if (arg0.priority != arg1.priority){
					return arg1.priority - arg0.priority;
				} else {
					return arg0.file.getName().compareTo(arg1.file.getName());
				}
			}
		});
		return files.toArray(new FileData[0]);
	}

	/**
	 * Goes back to the JVM's starting default locale, but only if an explicit locale was set;
	 * clearing the cache makes the next getBundle reload the files.
	 */
	public static void setLocale(){
		synchronized (loadedBundles) {
			if (locale != null) {
				locale = null;
				Locale.setDefault(defaultLocale);
				loadedBundles.clear();
			}
		}
	}
	
	/**
	 * Does nothing when the new locale is null or equal to the current one, so bundles already
	 * cached stay valid.
	 */
	public static void setLocale(Locale newLocale){
		synchronized (loadedBundles) {
			if (newLocale != null && !getLocale().equals(newLocale)){
				locale = newLocale;
				Locale.setDefault(locale);
				loadedBundles.clear();
			}
		}
	}
	
	public static void setLocale(String localeString){
		// Group 1 is the language, group 3 the country and group 5 the variant; groups 2 and 4 are
		// the optional suffixes, which match as empty strings when absent.
		Matcher matcher = Pattern.compile("([a-z]{2})((?:-([A-Z]{2})((?:-([A-Za-z_]+))?))?)").matcher(localeString);
		try {
			if (matcher.matches() && !matcher.group(1).isEmpty()){
				Locale locale;
				if (!matcher.group(2).isEmpty()){
					if (!matcher.group(4).isEmpty()){
						locale = new Locale(matcher.group(1), matcher.group(3), matcher.group(5));
					} else {
						locale = new Locale(matcher.group(1), matcher.group(3));
					}
				} else {
					locale = new Locale(matcher.group(1));
				}
				// For example, "en-GB" gives new Locale("en", "GB"), while a string that doesn't
				// match, such as "english", leaves the locale unchanged.
				setLocale(locale);
			}
		} catch (Exception e){
			// Exception means that the locale string is invalid.
		}
	}
	
	public static Locale getLocale(){
		return locale != null?locale:defaultLocale;
	}
	
	/**
	 * Produces the same hyphen-separated form as the directory names getFiles matches, such as
	 * "ja-JP".
	 */
	public static String getLocaleString(){
		String language = getLocale().getLanguage();
		String country = getLocale().getCountry();
		String variant = getLocale().getVariant();
		if (!variant.isEmpty()){
			return language + "-" + country + "-" + variant;
		} else if (!country.isEmpty()){
			return language + "-" + country;
		}
		return language;
	}
	
	public static boolean isLocaleDefault(){
		if (locale == null) return true;
		return false;
	}
	
	/**
	 * Returns the highest-priority copy, or null if no directory holds one.
	 */
	public static File getFile(String name){
		FileData[] files = getFiles(name);
		if (files.length > 0){
			return files[0].file;
		}
		return null;
	}
	
	/**
	 * Loads and caches a bundle only on success; on any failure it prints the error and returns
	 * null without caching, so a later call tries again.
	 */
	public static SydebexLocalization getBundle(final String name){
		synchronized (loadedBundles) {
			if (!loadedBundles.containsKey(name)) {
				try {
					FileData[] files = getFiles(name);
					ArrayList<Properties> properties = new ArrayList<>();
					for (FileData data: files) {
						Properties props = new Properties();
						FileInputStream fin = new FileInputStream(data.file);
						InputStreamReader in = new InputStreamReader(fin, "UTF-8");
						try{
							// skip the byte order mark if present, otherwise reopen from the start
							if (in.read() != '\ufeff') {
								fin.close();
								in.close();
								fin = new FileInputStream(data.file);
								in = new InputStreamReader(fin, "UTF-8");
							}
							props.load(in);
							properties.add(props);
						} finally {
							fin.close();
							in.close();
						}
					}
					// An empty result, meaning no copy was found, is treated as a failure.
					if (properties.size() == 0)
						throw new Exception("Failed to get the localized file.");
					// The properties keep the priority order, and the bundle's reported locale is
					// the locale of the best-scored file.
					loadedBundles.put(name, new SydebexLocalization(properties.toArray(new Properties[0]), files[0].locale));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return loadedBundles.get(name);
		}
	}
	
	public SydebexLocalization attachBundle(String name){
		return attachBundle(getBundle(name));
	}
	
	/**
	 * Returns a new bundle and leaves this one unchanged; the newly attached bundle is searched
	 * before any attached earlier, and those are searched before this bundle's own properties.
	 */
	public SydebexLocalization attachBundle(SydebexLocalization bundle){
		SydebexLocalization[] bundles;
		if (attachedBundles != null){
			bundles = new SydebexLocalization[attachedBundles.length + 1];
			bundles[0] = bundle;
			for (int i = 0; i < attachedBundles.length; i++){
				bundles[i + 1] = attachedBundles[i];
			}
		} else {
			bundles = new SydebexLocalization[] {bundle};
		}
		return new SydebexLocalization(bundles, properties);
	}
	
	/**
	 * Bundles searched before properties; the first entry supplies actualLocale.
	 */
	private SydebexLocalization[] attachedBundles = null;
	private Properties[] properties;
	private Locale actualLocale;
	
	private SydebexLocalization(Properties[] prop, Locale aclocale){
		properties = prop;
		actualLocale = aclocale;
	}
	
	private SydebexLocalization(SydebexLocalization[] bundles, Properties[] prop){
		properties = prop;
		attachedBundles = bundles;
		actualLocale = bundles[0].getActualLocale();
	}
	
	public Locale getActualLocale(){
		return actualLocale;
	}
	
	public String getActualLocaleString(){
		String language = getActualLocale().getLanguage();
		String country = getActualLocale().getCountry();
		String variant = getActualLocale().getVariant();
		if (!variant.isEmpty()){
			return language + "-" + country + "-" + variant;
		} else if (!country.isEmpty()){
			return language + "-" + country;
		}
		return language;
	}
	
	public String getString(String key, Object... parameters){
		return getString(false, key, parameters);
	}
	
	/**
	 * Returns the first value found for the key, searching attached bundles before own properties;
	 * attached bundles are asked with allowNull set, so a miss there falls through instead of
	 * returning the key.
	 */
	private String getString(boolean allowNull, String key, Object... parameters){
		String localized = null;
		if (attachedBundles != null){
			for (int i = 0; i < attachedBundles.length && localized == null; i++){
				localized = attachedBundles[i].getString(true, key, parameters);
			}
		}
		for (int i = 0; i < properties.length && localized == null; i++){
			localized = properties[i].getProperty(key);
		}
		if (localized != null && parameters.length > 0){
			StringBuilder sb = new StringBuilder(localized);
			ArrayList<int[]> points = new ArrayList<>();
			int anonymous = 0;
			int from = sb.length();
			// Scans for '%' from the end toward the start, pairing each with the next 'S' after
			// it, so the collected ranges run from right to left.
			while (from > 0 && (from = sb.lastIndexOf("%", from - 1)) >= 0){
				int to = sb.indexOf("S", from);
				if (to >= 0){
					if ((to - from) == 1){
						int[] range = new int[3];
						range[1] = from; range[2] = to + 1;
						points.add(range);
						anonymous++;
					} else {
						try{
							// In "%2$S", the text between '%' and the character before 'S' is "2",
							// so the placeholder takes the second argument; text that doesn't
							// parse, or an index of 0 or less, is left as it is.
							int index = Integer.parseInt(sb.substring(from + 1, to - 1));
							if (index > 0)
								points.add(new int[] {index, from, to + 1});
						} catch (NumberFormatException e){
							// Exception means that this is not a formatted string.
						}
					}
				}
			}
			String[] strparams = new String[parameters.length];
			for (int p = 0; p < strparams.length; p++){
				strparams[p] = String.valueOf(parameters[p]);
			}
			// Replacing from right to left means each replacement can't shift the offsets of
			// ranges still to be replaced, which lie to its left.
			for (int q = 0; q < points.size(); q++){
				int index = points.get(q)[0];
				int start = points.get(q)[1];
				int end = points.get(q)[2];
				if (index > 0){
					if (index <= strparams.length){
						sb.replace(start, end, strparams[index - 1]);
					}
				} else {
					// With a single argument, every %S gets it; otherwise the count runs down from
					// the right, so "%S and %S" with ("a", "b") gives "a and b", and if there are
					// more %S than arguments they stay unchanged.
					if (strparams.length == 1){
						sb.replace(start, end, strparams[0]);
					} else if (anonymous <= strparams.length){
						anonymous--;
						sb.replace(start, end, strparams[anonymous]);
					}
				}
			}
			localized = sb.toString();
		}
		// A missing key returns the key itself to outside callers and null to chained lookups.
		return localized!=null?localized:allowNull?null:key;
	}

}
