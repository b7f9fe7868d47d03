package hu.welrera.remotecmd.itag;

import hu.welrera.intellitag.Interpreter;

import org.bukkit.Bukkit;

/** TagExecutor which executes commands and collects the sender's chat output into a buffer */
public class Dispatcher implements Interpreter.TagExecutor {

    private Dummy e = new Dummy();

    @Override
    public String handle(String key, String params) throws Interpreter.IntelliTagError {
        if ( params==null )
            throw new Interpreter.IntelliTagError("No command given to execute.");
        // An empty command returns without dispatching anything.
        if ( params.length()==0 )
            return "";

        StringBuilder sb = new StringBuilder();
        // Lock on the shared sender so that concurrent calls don't mix their output in its buffer.
        synchronized ( e ) {
            e.clearChatBuffer();
            if (Bukkit.isPrimaryThread())
                Bukkit.dispatchCommand(e, params);
            else
                Bukkit.getScheduler().runTask(null, ()->Bukkit.dispatchCommand(e, params));

            // Lines are joined with '|': ["a","b"] gives "a|b", and no output gives "".
            String[] lines = e.getChatBuffer().toArray(size->new String[size]);
            if ( lines.length!=0 ) {
                sb.append( lines[0] );
                for ( int i=1;i<lines.length;i++ )
                    sb.append('|').append( lines[i] );
            }
            e.clearChatBuffer();
        }
        return sb.toString();
    }

}
