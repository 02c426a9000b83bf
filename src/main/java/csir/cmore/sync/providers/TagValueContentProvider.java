/*
 * Exposes tag value rows through BaseProvider using a TagValueContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.TagValueContract;

public class TagValueContentProvider extends BaseProvider<TagValueContract>{

    public TagValueContentProvider(){
        super(new TagValueContract());
    }

}
