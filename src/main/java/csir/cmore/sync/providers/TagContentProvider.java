/*
 * Serves tag rows through BaseProvider, driven by a TagContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.TagContract;

public class TagContentProvider extends BaseProvider<TagContract>{

    public TagContentProvider(){
        super(new TagContract());
    }

}
