/*
 * Dialog fragment defining only its "lookups" argument key.
 */
package csir.cmore.saw.dialog;

import android.app.DialogFragment;

public class TagLookupDialog extends DialogFragment
{
    public static final String ARG_TAG_FIELD = "lookups";


}
