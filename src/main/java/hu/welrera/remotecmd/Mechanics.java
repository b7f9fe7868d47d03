/*
 * Runs script files found under a configured target path on a server. A repeating Bukkit task
 * executes, and then deletes, the loose files in the target. It then hands each named subfolder to
 * a chain of handlers, which use the folder's name and its .lastexec.ini timestamp to decide
 * whether to run its contents. Folders named "AT yyyy-MM-dd h-mm" are instead scheduled to the
 * minute on a single-thread timer. Each kept line is passed through the IntelliTag interpreter and
 * dispatched as a console command. State lives in static fields (target, running, task id, timed
 * runs), and nothing runs until start() or registerTask() schedules the repeating task.
 */
package hu.welrera.remotecmd;

import hu.welrera.intellitag.Interpreter;
import hu.welrera.remotecmd.itag.Dispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.Bukkit;

public final class Mechanics {
	/**
	 * Dispatches execution rounds, and deploys a separate route in execution for special actions.
	 * For example: periodic and momentous (AT-tagged) execution routes are managed here.
	 */
	public static final class Handling {
		private Handling() {}

		/**
		 * Receives folders whose value part parsed as an ISO date, with extractedDate being that
		 * date and now being today; returning true marks the folder as handled, so the misc
		 * handlers are not tried.
		 */
		@FunctionalInterface
		public static interface DateDirectoryHandler {
			/**
			 * @see Handling.MiscDirectoryHandler#handle(File, String, String, LocalDate, LocalDate)
			 */
			public boolean handle(File dir, String key, LocalDate extractedDate, LocalDate past, LocalDate now);
		}

		@FunctionalInterface
		public static interface MiscDirectoryHandler {
			/**
			 * This method handles directories that has [scriptname] parameters instead of dates. This stage only notifies the handlers
			 * and they have to parse and validate the parameters.
			 * The return value indicates if the handler managed it or it does not belong to it ad the handler should stop to iterate.
			 * @param dir Directory to read.
			 * @param key Parsed key (the first part if separated by space, or the whole, uppercased.)
			 * @param param Parsed parameter (the second part if separated by space, or the whole, untouched.)
			 * @param past Date stored at the last round (may be null).
			 * @param today Today presumably.
			 * @return Returns 'true' if the handler managed the directory (picked it for it's own, presumably).
			 */
			public boolean handle(File dir, String key, String param, LocalDate past, LocalDate today);
		}

		/**
		 * Tried in order, and the first handler returning true ends the search for that folder.
		 */
		private static LinkedList<DateDirectoryHandler> dateDirHandlers = new LinkedList<>();

		/**
		 * Kept in its own field so scheduleExacts can call it directly at start, outside the
		 * periodic folder pass.
		 */
		private static MiscDirectoryHandler AT_HANDLER;
		private static LinkedList<MiscDirectoryHandler> miscDirHandlers = new LinkedList<>();

		static {
			// ----- DATE HANDLERS -----
			dateDirHandlers.add((dir, key, val, old, today) -> {
				if (key.equals("ON")) {
					// A kept ("$") folder runs at most once that day, judged by its .lastexec.ini.
					if (today.equals(val) && !today.equals(Execution.getLastExec(dir))) {
						Execution.execInfo(dir.getName());
						// Without a "$" prefix the folder runs in delete mode and its files are
						// removed; with "$" the files stay and .lastexec.ini is written instead.
						Execution.executeDir(dir, !dir.getName().startsWith("$"));
					}
					// Returning true even on other days keeps an ON folder away from the misc
					// handlers.
					return true;
				}
				return false;
			});

			dateDirHandlers.add((dir, key, val, old, today) -> {
				if (key.equals("FROM") || key.equals("UNTIL")) {
					// FROM runs on its date and every day after it, while UNTIL runs on every day
					// strictly before its date.
					if ((key.equals("FROM") && ((today.equals(val) || today.isAfter(val))) || (key.equals("UNTIL") && today.isBefore(val)))) {
						if (!today.equals(Execution.getLastExec(dir))) {
							Execution.execInfo(dir.getName());
							// Never deletes, since the folder must survive for later days; the
							// .lastexec.ini it writes limits it to one run per day.
							Execution.executeDir(dir, false);
						}
					}
					return true;
				} else {
					return false;
				}
			});

			dateDirHandlers.add((dir, key, val, old, today) -> {
				if (key.equals("BEFORE") || key.equals("AFTER")) {
					if ((key.equals("BEFORE") && today.isBefore(val)) || (key.equals("AFTER") && (today.equals(val) || today.isAfter(val)))) {
						// Runs at most once ever, because any existing .lastexec.ini blocks it;
						// without "$" the folder is also deleted after running.
						if (Execution.getLastExec(dir) == null) {
							Execution.execInfo(dir.getName());
							Execution.executeDir(dir, !dir.getName().startsWith("$"));
						}
					}
					return true;
				} else {
					return false;
				}
			});

			// ----- MOMENTOUS HANDLERS -----
			miscDirHandlers.add(AT_HANDLER = (dir, key, val, past, today) -> {
				if (key.equals("AT")) {
					// SetUp Thread
					new Thread(() -> {
						// The id doubles as a dedup key, so repeated folder passes and
						// scheduleExacts schedule the same folder only once.
						String id = new StringBuilder(key).append(' ').append(val).toString();

						if (Scheduling.timings.containsKey(id)) {
							return;
						}

						LocalDateTime time = null;
						int i = val.indexOf(' ');
						try {
							// Example: val "yyyy-MM-dd 9-30" becomes "yyyy-MM-ddT9:30", and the
							// regex pads this to "T09:30" so LocalDateTime.parse accepts it. A bad
							// value leaves time null, and nothing is scheduled.
							time = LocalDateTime.parse(
									new StringBuilder(val.substring(0, i)).append('T').append(val.substring(i + 1).trim().replace('-', ':')).toString()
									.replaceAll("T([\\d])\\:", "T0$1:")	// pad single-digit hours
							);
						} catch (DateTimeParseException exc) {
							exc.printStackTrace();
						}
						Mechanics.debug("parsed time: "+time);
						// Only times on today's date are scheduled; a folder for a later day is
						// picked up by a later pass or start on that day.
						if (time != null && time.toLocalDate().equals(today)) {
							Mechanics.debug(
									"Found momentous for today: ",
									"   Name: " + id,
									"   Time: " + time
							);

							// Execution Thread
							Scheduling.timings.put(id,Scheduling.timer.schedule(
									() -> {
										Mechanics.report("Executing momentous scripts");
										// Runs on the timer thread; executeLines decides whether
										// the commands move to the main thread.
										Execution.executeDir(dir, !dir.getName().startsWith("$"));
									},
									time
									.atZone(ZoneId.systemDefault())
									.toInstant()
									.toEpochMilli()
									- System.currentTimeMillis()
									,
									TimeUnit.MILLISECONDS
							));
						}
					}, "RCMD_MOMENTOUS_SETUP").start();
					// Returns before the setup thread has parsed anything, so a badly named AT
					// folder still counts as handled.
					return true;
				} else {
					return false;
				}
			});

			// ----- MISCELLANEOUS HANDLERS -----
			miscDirHandlers.add((dir, key, val, past, today) -> {
				// Runs once per calendar day, going by the date of .lastexec.ini, and never
				// deletes.
				if (key.equals("DAILY")) {
					LocalDate last = Execution.getLastExec(dir);
					if (last == null || !last.equals(today)) {
						Mechanics.report("Executing daily scripts");
						Execution.executeDir(dir, false);
					}
				} else if (key.equals("WEEKLY") || key.equals("MONTHLY")) {
					// Skips when the last run falls in the same weekOf value (WEEKLY) or the same
					// month and year (MONTHLY); with no prior run it always executes.
					LocalDate last = Execution.getLastExec(dir);
					boolean isWeekly = key.equals("WEEKLY");
					if (last != null) {
						if (isWeekly) {
							if (weekOf(last) == weekOf(today)) {
								return true;
							}
						} else {
							if (last.getMonth() == today.getMonth() && last.getYear() == today.getYear()) {
								return true;
							}
						}
					}
					Mechanics.report("Executing " + (isWeekly ? "weekly" : "monthly") + " scripts");
					Execution.executeDir(dir, false);
				} else {
					// Unknown keys return false, so a folder no handler claims is simply not run.
					return false;
				}
				return true;
			});
		}
	}

	/**
	 * This class is meant to be the low level of the scripting and command execution.
	 */
	public static final class Execution {
		private Execution() {}

		/**
		 * Reports the name of the folder whose scripts are about to run.
		 */
		private static void execInfo(String name) {
			Mechanics.report("Executing scripts of:", " Path:  " + name);
		}

		/**
		 * Lines are expanded by this interpreter, with Dispatcher handling the "call" tag;
		 * executeLines passes lines through unchanged if it is null.
		 */
		public static Interpreter interpreter = new Interpreter();
		static {
			interpreter.registerTagHandler(
					new Dispatcher(),
					"call"
				);
		}

		/**
		 * Scheduled at the registration by {@link Scheduling#registerTask()}, it's executing the registered procedure (e.g. runs at specified paths).
		 */
		private static Runnable process = () -> {
			// A null target stops the whole mechanism, including pending timed runs.
			if (target == null) {
				stop();
				return;
			}
			if (!target.exists()) {
				// A missing path without a dot in its name is treated as a folder and created; a
				// missing file path is left alone.
				if (!target.getName().contains(".")) {
					target.mkdirs();
				}
			} else if (target.isDirectory()) {
				// Loose files directly in the target run once and are deleted; YML files are
				// skipped, and subfolders are left to handleDates.
				for (File f : target.listFiles()) {
					if (f.isFile() && !f.getName().toUpperCase().endsWith(".YML")) {
						executeFile(f, true);
					}
				}
			} else {
				executeFile(target, true);
			}
			handleDates();
		};

		/**
		 * Day of the last folder pass; a change of day forces a pass regardless of the counter.
		 */
		private static LocalDate lastDate = null;
		/**
		 * Folder passes happen on every folderRate-th call of process, counted in folderBuffer;
		 * with rate 2 and an interval of 100 ticks, folders are checked every 200 ticks.
		 */
		private static int folderRate = 2;
		private static int folderBuffer = 0;

		/**
		 * Passes the named subfolders of the target (dated ones like ON [date] first)
		 * to the matching handlers. Folders starting with '#' are skipped.
		 */
		private static void handleDates() {
			synchronized (Mechanics.class) {
				final LocalDate NOW = LocalDate.now();
				if ((++folderBuffer == folderRate) || !NOW.equals(lastDate)) {
					lastDate = NOW;
					if (target.exists() && target.isDirectory()) {
						String key = null;
						int spaceIndex;
						for (File dir : target.listFiles()) {
							if (dir.isDirectory() && !dir.getName().startsWith("#")) {
								{
									String val = dir.getName();

									// Collapses "$ " prefixes, so "$ ON yyyy-MM-dd" becomes "$ON
									// yyyy-MM-dd" and the "$" may be written with or without a
									// space.
									while (val.startsWith("$ ")) {
										val = new StringBuilder("$").append(val.substring(2)).toString();
									}

									if ((spaceIndex = val.indexOf(' ')) != -1) {
										// "$ON yyyy-MM-dd" gives key "ON" and val "yyyy-MM-dd". A
										// name without a space gives the whole uppercased name as
										// key and leaves val as the full name, so "$Daily" gives
										// key "DAILY".
										key = val.substring(val.startsWith("$") ? 1 : 0, spaceIndex).trim().toUpperCase();
										val = val.substring(spaceIndex + 1).trim();
										// It is the value...
									} else {
										key = (val.startsWith("$")
												? val.toUpperCase().substring(1)
												: val.toUpperCase()
											).trim();
									}

									// set up parseable date
									LocalDate date = null;
									try {
										// Only a plain ISO date parses; a value like "yyyy-MM-dd
										// 9-30" leaves date null and sends the folder to the misc
										// handlers.
										date = LocalDate.parse(val);
									} catch (DateTimeParseException exc) {
									}

									// handle layered on date
									if (date != null && key != null) {
										boolean handled = false;
										for (Handling.DateDirectoryHandler dh : Handling.dateDirHandlers) {
											if (dh.handle(dir, key, date, lastDate, NOW)) {
												handled = true;
												break;
											}
										}
										// A dated folder that no date handler claims, such as
										// "DAILY yyyy-MM-dd", still falls through to the misc
										// handlers.
										if (handled) {
											continue;
										}
									}

									// handle undated scheduling
									for (Handling.MiscDirectoryHandler mh : Handling.miscDirHandlers) {
										if (mh.handle(dir, key, val, lastDate, NOW)) {
											break;
										}
									}
								}
							}
						} // next folder

						folderBuffer = 0;
					}
				}
			}
		}

		/**
		 * Uses only the file's modification time, converted to a day in the system zone; a null
		 * result means the folder has never run in keep mode.
		 */
		private static LocalDate getLastExec(File dir) {
			File last = pathToLastExecFile(dir).toFile();
			if (last.exists()) {
				return new Date(last.lastModified()).toInstant().atZone(
						ZoneId.systemDefault()).toLocalDate();
			}
			return null;
		}

		private static Path pathToLastExecFile(File dir) {
			return Paths.get(dir.getAbsolutePath(), ".lastexec.ini");
		}

		private static void setLastExec(File dir) {
			try {
				final Path LASTPATH = pathToLastExecFile(dir);
				File last = LASTPATH.toFile();
				Path lastPath;
				if (!last.exists()) {
					last.createNewFile();
				} else {
					// On Windows the existing file's hidden attribute is cleared before rewriting
					// it and set again afterwards.
					if (System.getProperty("os.name").contains("Windows")) {
						if (!(lastPath = Files.setAttribute(last.toPath(), "dos:hidden", false, LinkOption.NOFOLLOW_LINKS)).equals(LASTPATH)) {
							last = lastPath.toFile();
						}
					}
				}
				final LocalDate TODAY = LocalDate.now();
				// The text is informative only; getLastExec reads nothing but the modification
				// time.
				try (final PrintWriter pw = new PrintWriter(last)) {
					pw.println("Last execution date: "+TODAY+" ("+TODAY.getDayOfWeek()+')');
					pw.println("Last execution time: "+LocalTime.now());
					pw.println();
					pw.println("Do not modify this file!");
					pw.flush();
				} catch (FileNotFoundException exc) {
					Bukkit.getConsoleSender().sendMessage("[§cRemoteCMD§r] §cCannot store execution date!");
					Bukkit.getConsoleSender().sendMessage("[§cRemoteCMD§r] Directory: "+dir.getName());
					Bukkit.getConsoleSender().sendMessage("[§cRemoteCMD§r] §eSolution§r: §edeactivating folder");
					// The folder gets a "#" prefix so handleDates skips it from then on, instead
					// of rerunning it on every pass with no record.
					dir.renameTo(new File(dir.getParentFile(), "#"+dir.getName()));
				}
				if (System.getProperty("os.name").contains("Windows")) {
					Files.setAttribute(last.toPath(), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
				}
			} catch (IOException exc) {
			}
		}

		// EXECUTION // ----------------------------------------------

		@Deprecated
		public void execute(File file) {
			execute(file, true);
		}

		@Deprecated
		public void execute(File file, boolean delete) {}

		private static void executeFile(File file, boolean delete) {
			// Callers pass only regular files; anything else raises IllegalArgumentException.
			if (!file.isFile() ) {
				throw new IllegalArgumentException();
			}
			if (file.length() == 0 || file.getName().equals(".lastexec.ini")) {
				return;
			}
			String extension = file.getName();
			// The extension is the text after the last dot, or the whole name when there is none:
			// "run.txt" gives "txt" and "README" gives "README".
			extension = extension.substring(Math.max(0, extension.lastIndexOf(".") + 1));
			if (extension.toUpperCase().equals("YML") || extension.toUpperCase().equals("LOG")) {
				return;
			}
			try (BufferedReader br = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(file))
						)) {
				String line;
				ArrayList<String> lines = new ArrayList<>();
				while ((line = br.readLine()) != null) {
					// Blank lines and "#" lines are comments, and one leading "/" is dropped, so
					// "/say hi" and "say hi" both dispatch "say hi".
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					} else {
						if (line.startsWith("/")) {
							line = line.substring(1);
						}
						lines.add(line);
					}
				}
				br.close();

				// remove
				if (delete) {
					file.delete();
				}

				executeLines(lines);
			} catch (IOException nofail) {
			}
		}

		/**
		 * Recurses with the same delete mode, so the subfolders of a kept folder each get their
		 * own .lastexec.ini.
		 */
		private static void executeDir(File dir, boolean delete) {
			if (!dir.isDirectory()) {
				throw new IllegalArgumentException();
			}
			for (File f : dir.listFiles()) {
				if (f.isFile()) {
					executeFile(f, delete);
				} else if (f.isDirectory()) {
					executeDir(f, delete);
				}
			}
			// In delete mode the folder is removed once emptied, since File.delete only removes
			// empty directories.
			if (delete) {
				dir.delete();
			} else {
				setLastExec(dir);
			}
		}

		/**
		 * WEB: lines only produce a console notice.
		 */
		private static void executeOnlineFile(String path) {
			Bukkit.getConsoleSender().sendMessage("[RCS] §eNo web scripts supported yet§r.");
		}

		private static void executeLines(ArrayList<String> lines) {
			Function<String, String> formatter;
			if (interpreter != null) {
				// An interpreter error turns the line into null, which is reported as a void
				// command or void log message rather than dispatched.
				formatter = (s) -> {
					try {
						return interpreter.interpret(s);
					} catch (Interpreter.IntelliTagError e) {
							return null;
					}
				};
			} else {
				formatter = (s) -> s;
			}
			Runnable task = () -> {
				String cmd;
				for (String line : lines) {
					// Prefixes match case-insensitively; a LOG: line is interpreted and printed
					// instead of dispatched.
					if (line.toUpperCase().startsWith("WEB:")) {
						executeOnlineFile(line.substring(4).trim());
						continue;
					}
					if (line.toUpperCase().startsWith("LOG:")) {
						cmd = formatter.apply(line.substring(4).trim());
						Bukkit.getConsoleSender().sendMessage((cmd == null) ? "[RC] Void log message" : cmd);
					} else {
						cmd = formatter.apply(line);
						if (cmd == null || cmd.length() == 0) {
							Bukkit.getConsoleSender().sendMessage("[RCS] Void command.");
							continue;
						}

						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
					}
				}
			};
			// Off the main thread, as with timed AT runs, the whole batch is handed to the main
			// thread when RemoteCMD.SYNC is set; otherwise it runs on the calling thread. Either
			// way, lines keep their order.
			if (!Bukkit.isPrimaryThread() && RemoteCMD.SYNC) {
				Bukkit.getScheduler().runTask(RemoteCMD.getInstance(), task);
			} else {
				task.run();
			}
		}
	}

	/**
	 * Registers and unregisters the running tasks to check for scripts.
	 */
	public static final class Scheduling {
		/**
		 * A value of -1 means no repeating task is registered.
		 */
		private static int taskID = -1;
		/**
		 * A single thread, so timed runs execute one after another.
		 */
		private static ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
		/**
		 * Keys look like "AT <value>", as built by AT_HANDLER, and are kept in insertion order.
		 */
		private static LinkedHashMap<String, ScheduledFuture<?>> timings = new LinkedHashMap<>();

		/**
		 * Period in server ticks; 0 or less registers no task.
		 */
		private static long interval = 100;

		public static long getInterval() {
			return interval;
		}

		/**
		 * A new value while running re-registers the task so the new period applies; the same
		 * value does nothing.
		 */
		public static synchronized void setInterval(long ticks) {
			if (interval != ticks) {
				interval = ticks;
				if (running) {
					registerTask();
				}
			}
		}

		public static int getTaskID() {
			return taskID;
		}

		/**
		 * Starts the periodic task over the target path.
		 */
		public static void registerTask() {
			synchronized (Mechanics.class) {
				// Unregistering first keeps at most one repeating task alive.
				unregisterTask();
				if (target != null && interval > 0) {
					taskID = Bukkit.getScheduler().scheduleSyncRepeatingTask(
						base,
						Execution.process,
						60L,	// Initial waiting
						interval
					);
				}
				base.debug("Task registered (id:"+taskID+")");
				// Set even when no task was scheduled because of a null target or a non-positive
				// interval.
				running = true;
			}
		}

	
		/**
		 * Cancels the periodic task. You can resume later.
		 */
		public static void unregisterTask() {
			synchronized (Mechanics.class) {
				if (taskID != -1) {
					Bukkit.getScheduler().cancelTask(taskID);
					base.debug("Task unregistered (id:"+taskID+")");
					taskID = -1;
				}
				running = false;
			}
		}
	}

	/**
	 * Shared by start, stop and restart, which all key off it.
	 */
	private static boolean running = false;

	public static boolean isRunning() {
		return running;
	}

	private Mechanics() {}

	/**
	 * Taken once, when Mechanics is first loaded.
	 */
	private static RemoteCMD base = RemoteCMD.getInstance();

	/**
	 * Week number in the default locale's week-based year; callers compare only this number, not
	 * the year.
	 */
	private static int weekOf(final LocalDate date) {
		WeekFields weekFields = WeekFields.of(Locale.getDefault());
		return date.get(weekFields.weekOfWeekBasedYear());
	}

	/**
	 * Includes timed runs that have already fired, since entries stay until stop clears them.
	 */
	public static String[] getMomentousToday() {
		return Scheduling.timings.keySet().stream().toArray(String[]::new);
	}

	/**
	 * Schedules AT folders at start instead of waiting for the first folder pass, which comes
	 * after a 60-tick delay and folderRate calls. Only names starting "AT " match,
	 * case-insensitively; "$ AT" names are left to handleDates.
	 */
	private static void scheduleExacts() {
		synchronized (Mechanics.class) {
			if (target == null) {
				return;
			}
			if (!target.exists()) {
				return;
			}
			if (!target.isDirectory()) {
				return;
			}

			LocalDate now = LocalDate.now();
			for (File dir : target.listFiles((f, n) -> {
				return f.isDirectory() && n.toUpperCase().startsWith("AT ");
			})) {
				Handling.AT_HANDLER.handle(
						dir,
						"AT",
						dir.getName().substring(3).trim(),	// strip "AT "
						null,
						now
				);
			}
		}
	}

	/**
	 * Starts the periodic task and schedules today's momentous (AT) folders.
	 */
	public static void start() {
		synchronized (Mechanics.class) {
			// Does nothing while running, so restart is needed to re-read the folders.
			if (!running) {
				Scheduling.registerTask();
				scheduleExacts();
			}
		}
	}

	/**
	 * Cancels momentous tasks and stops the periodic task.
	 */
	public static void stop() {
		synchronized (Mechanics.class) {
			if (running) {
				Scheduling.unregisterTask();
				for (ScheduledFuture<?> sf : Scheduling.timings.values()) {
					// cancel(false) lets a run already in progress finish.
					sf.cancel(false);
				}
				Scheduling.timings.clear();
			}
		}
	}

	/**
	 * Stops, and after it starting scheduling.
	 */
	public static void restart() {
		synchronized (Mechanics.class) {
			if (running) {
				stop();
			}
			start();
		}
	}

	private static File target = null;

	public static File getTarget() {
		return target;
	}

	/**
	 * Broadcasts whether the path exists, then restarts so both the repeating task and the AT
	 * schedules follow the new target.
	 */
	public static void setTarget(File f, boolean restart) {
		target = f;
		if (f.exists()) {
			base.officerBroadcast(((f.isDirectory()) ? "Folder":"File")+ " found and selected: " + f.getName());
			base.officerBroadcast("§7Path: " + f.getAbsolutePath());
		} else {
			base.officerBroadcast("§7Path changed to:");
			base.officerBroadcast("§7  " + f.getAbsolutePath());
			base.officerBroadcast("§7[§eWARN§7] No folder or file found on the path right now.");
		}
		base.officerBroadcast("Restarting to apply settings.");
		restart();
	}

	public static void setPathInPluginsFolder(String path) {
		// The path is relative to the parent of the plugin's data folder.
		setTarget(new File(base.getDataFolder().getParentFile().getAbsolutePath(), path));
	}

	public static void setPathInPluginFolder(String path) {
		// The path is relative to the plugin's own data folder.
		setTarget(new File(base.getDataFolder().getAbsolutePath(), path));
	}

	public static void setTarget(File dir) {
		// Compares references. It re-registers only the periodic task and, unlike the two-argument
		// form, leaves pending AT timings untouched.
		if (target != dir) {
			target = dir;
			if (running) {
				Scheduling.registerTask();
			}
		}
	}

	protected static void report(String...msg) {
		// Printed only when RemoteCMD.REPORT is set; debug output likewise depends on
		// RemoteCMD.DEBUG.
		if (RemoteCMD.REPORT) {
			for (String line : msg) {
				Bukkit.getConsoleSender().sendMessage("[RemoteCMD] " + line);
			}
		}
	}

	protected static void debug(String... msg) {
		if (RemoteCMD.DEBUG) {
			for (String line : msg) {
				Bukkit.getConsoleSender().sendMessage("§3[RemoteCMD] §r" + line);
			}
		}
	}
}
