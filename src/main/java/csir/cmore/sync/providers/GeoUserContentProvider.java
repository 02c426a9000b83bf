/*
 * Serves geo user rows through BaseProvider with a GeoUserContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.GeoUserContract;

public class GeoUserContentProvider extends BaseProvider<GeoUserContract>{

    public GeoUserContentProvider(){
        super(new GeoUserContract());
    }

}
