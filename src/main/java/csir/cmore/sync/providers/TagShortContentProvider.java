/*
 * Serves TagShort rows through BaseProvider, set up by a TagShortContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.TagShortContract;

public class TagShortContentProvider extends BaseProvider<TagShortContract>{

    public TagShortContentProvider(){
        super(new TagShortContract());
    }

}
