/*
 * Turns the keyboard's Next action into a wizard page advance: IME_ACTION_NEXT calls the
 * listener's onPageForward and reports the event handled. Any other action returns false, so the
 * default handling still applies.
 */
package csir.cmore.saw.wizard;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class NextKeyboardAction implements TextView.OnEditorActionListener{

    private OnFragmentInteractionListener mListener;

    public NextKeyboardAction(OnFragmentInteractionListener listener){
        mListener = listener;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        boolean handled = false;
        if(id == EditorInfo.IME_ACTION_NEXT){
            mListener.onPageForward();
            handled=true;
        }
        return handled;
    }
}
