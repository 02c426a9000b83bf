/*
 * Serves tag field rows through BaseProvider using a TagFieldContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.TagFieldContract;

public class TagFieldContentProvider extends BaseProvider<TagFieldContract>{

    public TagFieldContentProvider(){
        super(new TagFieldContract());
    }

}
