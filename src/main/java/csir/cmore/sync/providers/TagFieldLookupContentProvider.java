/*
 * Exposes tag field lookup rows through BaseProvider, driven entirely by a TagFieldLookupContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.TagFieldLookupContract;

public class TagFieldLookupContentProvider extends BaseProvider<TagFieldLookupContract>{

    public TagFieldLookupContentProvider(){
        super(new TagFieldLookupContract());
    }

}
