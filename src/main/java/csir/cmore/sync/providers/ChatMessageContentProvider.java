/*
 * Serves chat message rows through BaseProvider, driven entirely by a ChatMessageContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.ChatMessageContract;

public class ChatMessageContentProvider extends BaseProvider<ChatMessageContract>{

    public ChatMessageContentProvider(){
        super(new ChatMessageContract());
    }

}
