/*
 * Exposes step rows through BaseProvider, set up by a StepContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.StepContract;

public class StepContentProvider extends BaseProvider<StepContract>{

    public StepContentProvider(){
        super(new StepContract());
    }

}
