package hu.welrera.remotecmd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Settings loader and save controller
 */
public class Settings {

	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	// ------------------------------
	// Source target
	// ------------------------------

	private File file = null;

	public File getTargetFile() {
		return file;
	}

	/**
	 * Values already held keep priority: the file only fills keys not yet set, and then becomes
	 * the target for save() and reload().
	 */
	public void setTargetFile(File f) throws IOException {
		loadUnder(f, DEFAULT_CHARSET, true);
	}

	// ------------------------------
	// Start code
	// ------------------------------

	private HashMap<String, String> values = new HashMap<>();

	// ........

	/** Constructor. */
	public Settings() {}

	/** Constructor.
	 * Instant load some data */
	public Settings(File f) throws IOException {
		load(f, true);
	}

	/** Creates and fills new settings instance from file.
	 * @param f target file
	 * @return new settings instance
	 * @throws IOException Loading fail
	 * @throws OutOfMemoryError Can't place file in memory
	 */
	public static Settings FromFile(File f) throws IOException {
		return FromFile(f, DEFAULT_CHARSET);
	}

	/** Creates and fills new settings instance from file.
	 * @param f target file
	 * @param charset Charset to interpret file with
	 * @return new settings instance
	 * @throws IOException Loading fail
	 * @throws OutOfMemoryError Can't place file in memory
	 */
	public static Settings FromFile(File f, Charset charset) throws IOException {
		Settings c = new Settings();
		c.load(f, charset, true);
		return c;
	}

	/** (Re)sets the content of settings.
	 * The old content won't be deleted, just replaced.
	 * @param f Source file
	 * @throws IOException Loading fail
	 * @throws OutOfMemoryError Can't place file in memory
	 */
	public void load(File f) throws IOException {
		load(f, DEFAULT_CHARSET, true);
	}

	/** (Re)sets the content of settings.
	 * The old content won't be deleted, just replaced.
	 * By making remember param false, it will use the file just for mark one single load operation (fire changeevents once also)
	 * @param f Source file
	 * @param remember Remember setting for another operations?
	 * @throws IOException Loading fail
	 * @throws OutOfMemoryError Can't place file in memory
	 */
	public void load(File f, boolean remember) throws IOException {
		load(f, DEFAULT_CHARSET, remember);
	}

	/** (Re)sets the content of settings.
	 * The old content won't be deleted, just replaced.
	 * By making remember param false, it will use the file just for mark one single load operation (fire changeevents once also)
	 * @param f Source file
	 * @param chars Used charset
	 * @param remember Remember setting for another operations?
	 * @throws IOException Loading fail
	 * @throws OutOfMemoryError Can't place file in memory
	 */
	public void load(File f, Charset chars, boolean remember) throws IOException {
		// Each line is split at its first colon and both sides are trimmed, so "a: b:c" gives key
		// "a" and value "b:c". Lines without a colon are ignored, and a key repeated in the file
		// ends up with its last value.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), chars))) {
			String line; int i;
			while ( (line=br.readLine())!=null ) {
				if ( (i=line.indexOf(':'))!=-1 ) {
					put(line.substring(0, i).trim(), line.substring(i+1).trim());
				}
			}
		}
		// The target is set only after the whole file was read, so a load that throws leaves the
		// previous target in place.
		if ( remember )
			this.file = f;
	}

	/** Reloads the values from source file, which were set earlier.
	 * @return is file already set?
	 */
	public boolean reload() {
		if ( file==null )
			return false;
		// remember is false because the target already is this file. Any exception, not only
		// IOException, is reported as false.
		try { load(file, false); }
		catch ( Exception e ) { return false; }
		return true;
	}

	/** Loads file under current, in target file values. Only keys not present yet are loaded.
	 * @param f source file
	 * @throws IOException Loading fail
	 * @throws OutOfMemoryError Can't place file in memory
	 */
	protected void loadUnder(File f, Charset chars, boolean remember) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), chars))) {
			String line; int i;
			while ( (line=br.readLine())!=null ) {
				if ( (i=line.indexOf(':'))!=-1 ) {
					String key = line.substring(0, i).trim();
					// Within one file the first occurrence of a key wins, since after put the key
					// is present.
					if ( !values.containsKey(key) )
						put( key, line.substring(i+1).trim() );
				}
			}
		}
		if ( remember )
			this.file = f;
	}

	// ........


	/** Gets a value. If value was not declared, it returns null */
	public String getString(String key) {
		return getString(key, null);
	}

	/** Gets a value. If value was not declared, it returns def */
	public String getString(String key, String def) {
		// A key stored with a null value returns null, not def.
		return values.containsKey(key) ? values.get(key) : def;
	}

	/** Gets a value. If value was not declared, it returns null */
	public Integer getInt(String key) {
		if ( values.containsKey(key) ) {
			try {
				// Unparsable or out-of-range text, e.g. "12abc" or "3000000000", yields null, the
				// same as an absent key.
				return Integer.parseInt( getString(key) );
			}
			catch ( Throwable e ) { return null; }
		}
		return null;
	}

	/** Gets a value. If value was not declared, it returns def */
	public int getInt(String key, int def) {
		Integer i = getInt(key);
		// def covers both an absent and an unparsable value.
		return i==null ? def : i;
	}

	/** Gets a value. If value was not declared, it returns null */
	public Long getLong(String key) {
		if ( values.containsKey(key) ) {
			try {
				return Long.parseLong( getString(key) );
			}
			catch ( Throwable e ) { return null; }
		}
		return null;
	}

	/** Gets a value. If value was not declared, it returns def */
	public long getLong(String key, long def) {
		Long l = getLong(key);
		return l==null ? def : l;
	}

	/** Gets a value. If value was not declared, it returns null */
	public Boolean getBool(String key) {
		try {
			// parseBoolean gives false for null and for anything other than "true" in any letter
			// case, so an absent key yields false.
			return Boolean.parseBoolean( getString(key) );
		}
		catch ( Throwable e ) { return null; }
	}

	/** Gets a value. If value was not declared, it returns null */
	public Boolean getBool(String key, String trueRegex, String falseRegex) {
		String s;
		if ( (s=getString(key))!=null ) {
			try {
				// The true pattern is tested first. A value matching neither pattern, or an
				// invalid pattern, yields null.
				if ( s.matches(trueRegex) )
					return true;
				if ( s.matches(falseRegex) )
					return false;
			}
			catch ( Throwable e ) { return null; }
		}
		return null;
	}

	/** Gets a value. If value was not declared, it returns def */
	public boolean getBool(String key, boolean def) {
		try {
			return Boolean.parseBoolean( getString(key, String.valueOf(def)) );
		}
		catch ( Throwable e ) { return def; }
	}

	// ........

	/** Saves the content of settings to the file it came loaded previously.
	 * If an error occured it returns false.
	 * @return saved or not
	 */
	public boolean save() {
		if ( file==null )
			return false;
		// remember is false because the target does not change.
		return save(file, false);
	}

	/** Saves the content of settings 
	 * @return saved or not
	 */
	public boolean save(File f, boolean remember) {
		return save(f, DEFAULT_CHARSET, remember);
	}

	/** Saves the content of settings 
	 * @return saved or not
	 */
	public boolean save(File f, Charset chars, boolean remember) {
		try {
			// The same charset is used to read the old file and to write the new one.
			save(f, chars, chars);
		}
		catch ( IOException ioe ) { return false; }
		if ( remember )
			this.file = f;
		return true;
	}

	/** Saves the content of settings.
	 * The file's comments and structure will retain. Only the values will be changed.
	 * @param f the file to save
	 * @throws IOException Saving fail
	 * @throws OutOfMemoryError Can't create temp mirror
	 */
	protected final void save(File f) throws IOException {
		save(f, DEFAULT_CHARSET, DEFAULT_CHARSET);
	}

	/** Saves the content of settings.
	 * The file's comments and structure will retain. Only the values will be changed.
	 * @param f the file to save
	 * @throws IOException Saving fail
	 * @throws OutOfMemoryError Can't create temp mirror
	 */
	protected final void save(File f, Charset charsIn, Charset charsOut) throws IOException {
		// An existing f is read as the layout template for the new file.
		File tempOut = createTempFile(f);

		// Make working copy
		HashMap<String, String> unwritten = (HashMap<String, String>) values.clone();

		// Create writer, open reader
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempOut), charsOut)) ) {
			try (BufferedReader br = new BufferedReader(f.exists() ? new InputStreamReader(new FileInputStream(f), charsIn) : new StringReader("")) ) {
				String line, key, val; int i;
				while ( (line=br.readLine())!=null ) {
					if ( (i=line.indexOf(':'))!=-1 ) {
						key=line.substring(0, i).trim();
						val=line.substring(i+1).trim();
						// Writing a key removes it from the copy, so a later line with the same
						// key is copied unchanged. Lines without a colon, or with keys not held,
						// are kept as they are.
						if ( unwritten.containsKey(key) && unwritten.get(key)!=val ) {
							bw.write(key+": "+unwritten.get(key));
							bw.newLine();
							unwritten.remove(key);
							continue;
						}
					}
					bw.write(line);
					bw.newLine();
				}
			}
			// Keys never seen in the file go after one blank line, sorted by key. With leftovers b
			// and a, "a: ..." is written before "b: ...".
			if ( unwritten.size()!=0 ) {
				String order[] = new String[unwritten.size()];
				// The counter starts at -1 so the first incrementAndGet yields index 0. It is an
				// AtomicInteger because the lambda can only capture an effectively final variable.
				AtomicInteger i = new AtomicInteger(-1);
				unwritten.keySet().stream().sorted().forEach(key->order[i.incrementAndGet()]=key+": "+unwritten.get(key));
				i.set(-1);
				bw.newLine();
				while ( i.incrementAndGet()!=order.length ) {
					bw.write( order[i.get()] );
					bw.newLine();
				}
			}
		}
		// If saving process have been completed without disruption and no errors presumed...
		Files.move(tempOut.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Creates unused temp file */
	protected final static synchronized File createTempFile(File f) {
		// For parent "conf" and name "app.cfg" the first candidate is "conf/.~app.cfg", then
		// "conf/.~app0.cfg", "conf/.~app1.cfg" and so on. A name without a dot has no extension.
		int dot = f.getName().lastIndexOf(".")==-1 ? f.getName().length() : f.getName().lastIndexOf(".");
		String base = f.getAbsoluteFile().getParent()+File.separator+".~"+f.getName().substring(0, dot);
		String ext = f.getName().substring(dot);
		File out = new File(base+ext);
		if ( !out.exists() )
			return out;
		int i = 0;
		while ( (out=new File(base+i+ext) ).exists() ) { i++; }
		return out;
	}

	// ........

	/** Sets a value. If the value was same, no action have been done */
	public void put(String key, String val) {
		// oldval stays null for a new key, so listeners see null as the old value.
		String oldval = null;
		if (values.containsKey(key)) {
			oldval = values.get(key);
			if (Objects.equals(oldval, val))
				return;
		}
		values.put(key, val);
		triggerOnChange(key, oldval, val);
	}

	protected void triggerOnChange(String key, String oldval, String newval) {
		// Listeners run on the calling thread in registration order. Registering or unregistering
		// from inside onChange changes the list during iteration and can throw
		// ConcurrentModificationException.
		OnChange.listeners.forEach(listener->listener.onChange(key, oldval, newval));
	}
	
	// ------------------------------
	// Event implition
	// ------------------------------

	public final ChangeEvent OnChange = new ChangeEvent();

	/**
	 * Event helper wrapper
	 */
	public static class ChangeEvent {
		private LinkedList<ChangeListener> listeners = new LinkedList<>();

		/**
		 * Registers listener
		 * @param listener Target listener
		 */
		public void registerListener(ChangeListener listener) {
			listeners.add(listener);
		}

		/**
		 * Registers listener for specific tags
		 * @param listener Target listener
		 * @param keys Tags to listen to
		 */
		public void registerListener(ChangeListener listener, String... keys) {
			// Each call adds a new wrapper, so registering the same listener twice makes it fire
			// twice.
			listeners.add( new TargetedChangeListener(listener, keys) );
		}

		/**
		 * Unregister a listener, regardless if it has specific tags or not
		 * @param listener Target listener
		 * @return Is the tag been found
		 */
		public boolean unregisterListener(ChangeListener listener) {
			// Removes every registration of the listener, plain or wrapped, matched by identity.
			boolean found = false;
			Iterator<ChangeListener> ite = listeners.iterator();
			ChangeListener l;
			while ( ite.hasNext() ) {
				l=ite.next();
				if ( l==listener ) {
					ite.remove(); found=true;
				} else if (l instanceof TargetedChangeListener) {
					if ( ((TargetedChangeListener)l).exe == listener ) {
						ite.remove(); found=true;
					}
				}
			}
			return found;
		}

		/**
		 * Has the listener been registered, with or without specific tags?
		 * @param listener Target listener 
		 * @return Result
		 */
		public boolean isListenerRegistered(ChangeListener listener) {
			Iterator<ChangeListener> ite = listeners.iterator();
			ChangeListener l;
			while ( ite.hasNext() ) {
				l=ite.next();
				if ( l==listener ) return true;
				else if (l instanceof TargetedChangeListener) {
					if ( ((TargetedChangeListener)l).exe == listener ) return true;
				}
			}
			return false;
		}
		
	}

	/**
	 * Listener interface
	 */
	@FunctionalInterface
	public static interface ChangeListener {
		public abstract void onChange(String key, String oldval, String newval);
	}

	/**
	 * Filter for listener for specified keys
	 */
	private static class TargetedChangeListener implements ChangeListener {
		private Set<String> keys = new HashSet<>();
		private ChangeListener exe;
		public TargetedChangeListener(ChangeListener exe, String... keys) {
			// Duplicate keys collapse in the set. With no keys given, the listener never fires.
			for ( String tag : keys )
				this.keys.add(tag);
			this.exe = exe;
		}
		@Override
		public void onChange(String key, String oldval, String newval) {
			if ( keys.contains(key) )
				exe.onChange(key, oldval, newval);
		}
	}

}
