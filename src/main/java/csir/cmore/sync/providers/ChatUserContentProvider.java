/*
 * Serves chat user rows through BaseProvider using a ChatUserContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.ChatUserContract;

public class ChatUserContentProvider extends BaseProvider<ChatUserContract>{

    public ChatUserContentProvider(){
        super(new ChatUserContract());
    }

}
