/*
 * Expands brace-delimited tags in text. interpret copies plain text through and hands each
 * outermost {key:params} to processTag. processTag first expands tags nested in the parameters by
 * calling interpret again, then passes the key and the expanded text to a handler. Handlers built
 * from a TagExecutor with a tag list go into a key map, and any other TagHandler goes into a list
 * that is asked in order through canHandle. The constructor registers built-in handlers for dates,
 * text, numbers, players, files and a few fixed tags, and failures surface as IntelliTagError.
 */
package hu.welrera.intellitag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Interpreter {

	public interface TagHandler {
		public final class Defaults {
			/**
			 * Returns the current date or time as text for each listed key; weekday is the
			 * DayOfWeek ordinal, so Monday gives 0 and Sunday 6, and month gives the enum name
			 * such as MARCH.
			 */
			public static final TagHandler DateHandler=create((key, params)->{
				switch (key) {
				case "date": return LocalDate.now().toString();
				case "time": return LocalTime.now().toString();
				case "datetime": return LocalDate.now().toString()+' '+LocalTime.now().toString();
				case "dayname": return LocalDateTime.now().getDayOfWeek().name();
				case "weekday": return String.valueOf(LocalDateTime.now().getDayOfWeek().ordinal());
				case "day": return String.valueOf(LocalDate.now().getDayOfMonth());
				case "month": return String.valueOf(LocalDate.now().getMonth());
				case "year": return String.valueOf(LocalDate.now().getYear());
				case "timestamp": return String.valueOf(System.currentTimeMillis());
				}
				throw new IntelliTagError("Cannot handle datetime tag: " + key + " : " + params);
			}, "date", "time", "datetime", "dayname", "weekday", "day", "month", "year", "timestamp");
			public static final TagHandler TextHandler=create((key, params)->{
				switch (key) {
				// Strips each § colour or format code, so '§5asd§2asd' becomes 'asdasd'.
				case "wash": return params==null?"":CraftTagHandler.colorPattern.matcher(params).replaceAll("");
				case "trim": return params==null?"":params.trim();
				// Params are a search word, a space, then the text; returns the word's offset in
				// the trimmed text, so 'c abcde' gives 2, or empty text when absent.
				case "index":{
					if (params==null) return "";
					if (params.length()==0) return "";
					int i=params.indexOf(" ");
					if (i==-1) return "";
					String word=params.substring(0,i).trim();
					i=params.substring(i+1).trim().indexOf(word);
					return i==-1?"":String.valueOf(i);
				}
				// Config before the first space has the form begin..end; a quoted begin starts
				// just past its first match, a number (optionally prefixed by #) is an index, and
				// a missing begin means 0.
				case "sub":{
					if (params==null) return "";
					int i=params.indexOf(" ");
					if (i==-1) return params;
					String config=params.substring(0,i);
					params=params.substring(i+1).trim();
					int begin=0;
					String s=null;
					int end=params.length();
					if ((i=config.indexOf(".."))>0) {
						try {
							s=config.substring(0, i);
							if (s.startsWith("'") || s.startsWith("\"")) {
								if (s.charAt(s.length()-1)!=s.charAt(0)) throw new IntelliTagSyntaxError("Not closed string at: "+config);
								String tofind=s.substring(1, s.length()-1);
								// If the quoted text is not found, begin stays -1, which the check
								// below turns into an Invalid start index error.
								begin=params.indexOf(tofind);
								if (begin!=-1) begin+=tofind.length();
							}
							else begin=Integer.parseInt(s.substring(s.startsWith("#")?1:0));
							if (begin<0) throw new NumberFormatException("Starting index cannot be less than 0.");
						} catch(NumberFormatException nfe) {
							throw new IntelliTagError("Invalid start index: "+config.substring(0, i), nfe);
						}
					}
					i+=2;
					if (i!=config.length()) {
						try {
							s=config.substring(i);
							boolean add=false;
							// A leading + makes the end relative: a number is added to begin and a
							// quoted end is searched from begin, so 'c'..+2 on abcdefghi gives
							// begin 3, end 5 and the result de.
							if (s.startsWith("+")) {
								s=s.substring(1);
								add=true;
							}
							if (s.startsWith("'") || s.startsWith("\"")) {
								if (s.charAt(s.length()-1)!=s.charAt(0)) throw new IntelliTagSyntaxError("Not closed string at: "+config);
								String tofind=s.substring(1, s.length()-1);
								end=params.indexOf(tofind,add?begin:0);
							}
							else if (add) end=begin+Integer.parseInt(s);
								else end=Integer.parseInt(s.substring(s.startsWith("#")?1:0));
						}catch(NumberFormatException nfe) {
							throw new IntelliTagError("Invalid end index: "+config.substring(i), nfe);
						}
					}
					// Clamping lets an end past the text return the rest; an unfound quoted end is
					// -1 and yields empty text.
					end=Math.min(end, params.length());
					if ((begin>end) || begin==-1) return "";
					return params.substring(begin, end);
				}
				// Params are a 1-based line number and text whose lines are split by '|', the
				// separator the file tag produces; '2 a|b|c' gives b, and a number beyond the last
				// line gives null.
				case "line":{
					if (params==null) return "";
					if (params.length()==0) return "";
					int i=params.indexOf(" ");
					int line=Integer.parseInt(params.substring(0, i));
					// Skips the run of spaces after the number so the first line begins at its
					// first character.
					do { i++; } while (i<params.length() && params.charAt(i)==' ');
					int counter=0;
					int pos=i;
					while (i<params.length()) {
						if (params.charAt(i)=='|')
							if (++counter==line)
								return params.substring(pos, i);
							else pos=i+1;
						i++;
					}
					return ++counter==line?params.substring(pos):null;
				}
				}
				throw new IntelliTagError("Cannot handle string tag: "+key+" : "+params);
			}, "line", "index", "sub", "trim", "wash");
			public static final TagHandler NumberHandler=create((k,p)->{
				if (k.equals("number")) {
					if (p==null) return "";
					if (p.length()==0) return "";
					int i=p.indexOf(" ");
					if (i==-1) return "";
					// Takes the index-th number, integer or decimal, found after the space; '1
					// asd123b92n' gives 123 and index 2 would give 92, while too few matches give
					// empty text.
					int index=Integer.parseInt(p.substring(0, i));
					Matcher m=CraftTagHandler.NumberPattern.matcher(p);
					if (m.find(i+1)) {
						while (index!=1) if (!m.find()) return "";else index--;
						return m.group(1);
					}
					else return "";
				}
				else if (k.equals("calc") || k.equals("arit")) {
					if (p==null) return "";
					if (p.length()==0) return "";
					try {
						// Evaluates the expression as script through the shared engine; a script
						// error becomes the text <calc error> rather than an exception.
						return getCalculator().eval(p).toString();
					} catch (ScriptException e) {
						return "<calc error>";
					}
				}
				throw new IntelliTagError("Cannot handle number tag: "+k+" : "+p);
			}, "number", "calc", "arit");
			public static final TagHandler Players=create((k,p)->{
				switch (k) {
					case "players":{
						if (Bukkit.getOnlinePlayers().size()==0) return "";
						StringBuilder sb=new StringBuilder();
						// Names are joined with ', ' in the order the server's collection gives
						// them.
						Player[] list=Bukkit.getOnlinePlayers().stream().toArray(Player[]::new);
						sb.append(list[0].getName());
						for (int i=1; i<list.length; i++) sb.append(", ").append(list[i].getName());
						return sb.toString();
					}
					case "playercount":{
						return String.valueOf(Bukkit.getOnlinePlayers().size());
					}
				}
				throw new IntelliTagError("Cannot handle player tag: "+k+" : "+p);
			}, "players","playercount");
			public static final TagHandler FileHandler=create((k,p)->{
				if (p==null) throw new IntelliTagError("No file path given!");
				if (p.length()==0) return "";
				StringBuilder sb=new StringBuilder();
				// Lines are joined with '|' so the result can be read back with the line tag; an
				// empty file gives empty text and read errors are wrapped in IntelliTagError.
				try(BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(new File(p))))) {
					String line;
					if ((line=br.readLine())!=null) {
						sb.append(line);
						while ((line=br.readLine())!=null) sb.append('|').append(line);
					} else return "";
				} catch (IOException ioe) {
					throw new IntelliTagError(ioe);
				}
				return sb.toString();
			}, "file");
		}

		/**
		 * Binds one TagExecutor to a fixed list of keys; registerTagHandler reads those tags to
		 * put it into the key map under each of them.
		 */
		public static class CraftTagHandler implements TagHandler {
			private TagExecutor exe;
			private String[] tags;
			public CraftTagHandler(TagExecutor exe,String...tags) {
				this.exe=exe;
				this.tags=tags;
			}
			public boolean canHandle(String key) {
				for (String s : tags) if (s.equals(key)) return true;
				return false;
			}
			public String handle(String key,String params) throws IntelliTagError {
				return exe.handle(key, params);
			}
			
			/**
			 * Matches an integer or decimal number, with its digits as group 1.
			 */
			private static final Pattern NumberPattern=Pattern.compile("(\\d+(?:\\.\\d+)?)");
			private static final Pattern colorPattern=Pattern.compile("(?i)§[0-9a-fk-or]");
		}
		
		public boolean canHandle(String key);
		public String handle(String key,String params) throws IntelliTagError;
		public static CraftTagHandler create(TagExecutor exe,String...tags) {
			return new CraftTagHandler(exe, tags);
		}
	}

	/**
	 * The defaults are all CraftTagHandlers, so they go into the key map, which is set at its
	 * declaration before this body runs; later registrations of the same key replace them.
	 */
	public Interpreter() {
		this.registerTagHandler(TagHandler.Defaults.DateHandler);
		this.registerTagHandler(TagHandler.Defaults.TextHandler);
		this.registerTagHandler(TagHandler.Defaults.NumberHandler);
		this.registerTagHandler(TagHandler.Defaults.Players);
		this.registerTagHandler(TagHandler.Defaults.FileHandler);
		this.registerTagHandler((k,p)->"SampleAuthor","dev","developer");
		this.registerTagHandler((k,p)->p==null?"testification":p,"test");
		specTagHandlers=new LinkedList<>();
	}

	public String interpret(String input) throws IntelliTagError {
		if (input==null) return null;
		StringBuilder builder=new StringBuilder();
		int c=0;
		int start=0;
		for (int i=0; i<input.length(); i++)
			if (input.charAt(i)=='{') {
				if ((++c)==1) {
					if (i!=0) builder.append(input.substring(start, i));
					start=i+1;
				}
			} else if (input.charAt(i)=='}') {
				if ((--c)==0) {
					builder.append(processTag(input.substring(start, i)));
					start=i+1;
				} else if (c<0) throw new IntelliTagSyntaxError("Brackets are not paired well - too many ending bracelet.");
			}
		if (c!=0) throw new IntelliTagSyntaxError("Brackets are not paired well - "+c+" bracelets are not closed.");
		// Appends trailing text after the last tag, or the whole input when it had no tags.
		if (start<input.length()) builder.append(start==0?input:input.substring(start));
		return builder.toString();
	}

	public String processTag(String content) throws IntelliTagError {
		// The key is the lowercased text before the first colon; with no colon the handler gets
		// null params, otherwise the trimmed rest after its nested tags are expanded.
		int i = content.indexOf(":");
		String key = (i == -1 ? content : content.substring(0, i)).toLowerCase();
		// Processing tag handler (if found)
		TagHandler handler = fixTagHandlers.get(key);
		if (handler != null) return handler.handle(key, interpret(i==-1?null:content.substring(i+1).trim()));
			else for (TagHandler th : specTagHandlers) if (th.canHandle(key)) return th.handle(key, interpret(i==-1?null:content.substring(i+1).trim()));
		throw new IntelliTagError("Cannot handle tag: " + content);
	}
	
	private HashMap<String,TagHandler> fixTagHandlers=new HashMap<>();
	private LinkedList<TagHandler> specTagHandlers;
	
	/**
	 * Wraps the executor once and maps every key to the same handler; an existing key is replaced.
	 */
	public void registerTagHandler(TagExecutor exe,String...key) {
		TagHandler th=TagHandler.create(exe, key);
		for (String k : key) fixTagHandlers.put(k, th);
	}
	
	public void registerTagHandler(TagHandler th) {
		if (th instanceof TagHandler.CraftTagHandler) for (String k : ((TagHandler.CraftTagHandler)th).tags) fixTagHandlers.put(k, th);
			else specTagHandlers.add(th);
	}
	
	private static ScriptEngine getCalculator() {
		// Scripts get no access to Java classes
		return calc==null?(calc=new NashornScriptEngineFactory().getScriptEngine(className->false)):calc;
	}
	private static ScriptEngine calc=null;


	@FunctionalInterface
	public static interface TagExecutor {
		public String handle(String key,String params) throws IntelliTagError;
	}

	public static class IntelliTagError extends Exception {
		private static final long serialVersionUID = 390913992670875595L;
		public IntelliTagError(String msg) {
			super(msg);
		}
		public IntelliTagError(Throwable t) {
			super(t);
		}
		public IntelliTagError(String msg,Throwable t) {
			super(msg,t);
		}
	}

	/**
	 * Its constructor is private, so only Interpreter code raises syntax errors, for unbalanced
	 * braces and unclosed quotes in sub.
	 */
	public static class IntelliTagSyntaxError extends IntelliTagError {
		private static final long serialVersionUID = 5845683936156489003L;
		private IntelliTagSyntaxError(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Lists keys of the map only, sorted; handlers in the special list are not included.
	 */
	public String[] getRegisteredTags() {
		return fixTagHandlers.keySet().stream().sorted().toArray(String[]::new);
	}
}
