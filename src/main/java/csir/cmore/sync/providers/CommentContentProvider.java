/*
 * Exposes comment rows through BaseProvider, set up by a CommentContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.CommentContract;

public class CommentContentProvider extends BaseProvider<CommentContract>{

    public CommentContentProvider(){
        super(new CommentContract());
    }

}
