/*
 * Exposes tag domain rows through BaseProvider, driven entirely by a TagDomainContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.TagDomainContract;

public class TagDomainContentProvider extends BaseProvider<TagDomainContract>{

    public TagDomainContentProvider(){
        super(new TagDomainContract());
    }

}
