/*
 * Demonstrates the interpreter: adds a call tag that dispatches its parameter as a server command
 * through a Dummy sender and returns the collected chat lines, each followed by '|', then prints
 * sample tag expansions.
 */
import hu.welrera.intellitag.Interpreter;
import hu.welrera.remotecmd.itag.Dummy;

import org.bukkit.Bukkit;

public class Main {

	public static void main(String[] args) {
		Interpreter i=new Interpreter();
		Dummy sender=new Dummy();
		i.registerTagHandler((k,p)->{
			StringBuilder sb=new StringBuilder();
			// Locking the shared sender keeps one call's buffered output from mixing with
			// another's.
			synchronized(sender) {
				sender.clearChatBuffer();
				if (Bukkit.isPrimaryThread()) Bukkit.dispatchCommand(sender, p);
					else Bukkit.getScheduler().runTask(null, ()->Bukkit.dispatchCommand(sender, p));
				sender.getChatBuffer().forEach(s->sb.append(s).append('|'));
				sender.clearChatBuffer();
			}
			return sb.toString();
		},"call");
		try {
			System.out.println(i.interpret("{sub:'c'..+2 abcdefghi}"));
			String s="|A:0|B:1|C:2|D:3|E:4|F:5|";
			System.out.println(i.interpret("E is: {sub:'E:'..+'|' "+s+"}"));
			System.out.println("E is: "+StringUtil.substring(s, "E:", "|", true));
			System.out.println(i.interpret("{wash: §5asd§2asd}"));
			System.out.println(i.interpret("{number:1 asd123b92n}"));
			System.out.println(i.interpret("{sub:#1..'d' abcde}"));
			System.out.println(i.interpret("{index:c abcde}"));
			System.out.println(i.interpret("{calc:1+2}"));
			// Inner tags expand first: the index of c in abcde is 2, so calc receives 2+1.
			System.out.println(i.interpret("The index of 'c' in 'abcde' is: {calc:{index:c abcde}+1}"));
		}catch (Interpreter.IntelliTagError e) {
			e.printStackTrace();
		}
	}

}
