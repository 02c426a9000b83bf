/*
 * Exposes resource rows through BaseProvider, set up by a ResourceContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.ResourceContract;

public class ResourceContentProvider extends BaseProvider<ResourceContract>{

    public ResourceContentProvider(){
        super(new ResourceContract());
    }

}
