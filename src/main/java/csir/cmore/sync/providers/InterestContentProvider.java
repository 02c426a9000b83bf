/*
 * Exposes interest rows through BaseProvider, set up by an InterestContract.
 */
package csir.cmore.sync.providers;

import csir.cmore.lib.providers.InterestContract;

public class InterestContentProvider extends BaseProvider<InterestContract>{

    public InterestContentProvider(){
        super(new InterestContract());
    }

}
