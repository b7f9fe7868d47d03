package hu.welrera.remotecmd.itag;

import hu.welrera.intellitag.Interpreter;
import hu.welrera.remotecmd.RemoteCMD;

import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;

/** TagExecutor which executes commands and collects the sender's chat output into a buffer */
public class Dispatcher implements Interpreter.TagExecutor {

    private Dummy sender = new Dummy();

    @Override
    public String handle(String key, String params) throws Interpreter.IntelliTagError {
        if ( params==null )
            throw new Interpreter.IntelliTagError("No command given to execute.");
        // An empty command returns without dispatching anything.
        if ( params.length()==0 )
            return "";

        // Commands run on the main thread: from any other thread the call is handed over and its
        // output awaited.
        if (!Bukkit.isPrimaryThread())
            try {
                return Bukkit.getScheduler().callSyncMethod(RemoteCMD.getInstance(), ()->handle(key, params)).get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new Interpreter.IntelliTagError(ex);
            }
        StringBuilder sb = new StringBuilder();
        // Lock on the shared sender so that concurrent calls don't mix their output in its buffer.
        synchronized ( sender ) {
            sender.clearChatBuffer();
            Bukkit.dispatchCommand(sender, params);

            // Lines are joined with '|': ["a","b"] gives "a|b", and no output gives "".
            String[] lines = sender.getChatBuffer().toArray(size->new String[size]);
            if ( lines.length!=0 ) {
                sb.append( lines[0] );
                for ( int i=1;i<lines.length;i++ )
                    sb.append('|').append( lines[i] );
            }
            sender.clearChatBuffer();
        }
        return sb.toString();
    }

}
