/*
 * Exposes the chat table through BaseProvider, set up by a ChatContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.ChatContract;

public class ChatContentProvider extends BaseProvider<ChatContract>{

    public ChatContentProvider(){
        super(new ChatContract());
    }

}
