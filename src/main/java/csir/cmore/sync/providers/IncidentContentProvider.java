package csir.cmore.sync.providers;

import csir.cmore.lib.providers.IncidentContract;

/**
 * Content provider for incidents; every operation is inherited from BaseProvider.
 */
public class IncidentContentProvider extends BaseProvider<IncidentContract>{

    public IncidentContentProvider(){
        super(new IncidentContract());
    }

}
