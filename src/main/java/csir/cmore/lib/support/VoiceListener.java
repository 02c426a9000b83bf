/*
 * Connects Android speech recognition callbacks to an EditText and an ImageButton. When the
 * recognizer is ready, the button is tinted. When speech begins, the field's current text is
 * saved. Partial and final results are written back after that saved text, with the first letter
 * capitalised. An error puts the saved text back and shows a toast. mIsListening stays true from
 * onReadyForSpeech until onResults or onError, and mBeginString is cleared at both of those ends
 * so each session takes its own snapshot.
 */
package csir.cmore.lib.support;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

public class VoiceListener implements RecognitionListener {


    private static final String TAG = "VoiceListener";
    private EditText mText;
    private String mBeginString;
    private ImageButton mButton;
    /**
     * Flipped on every onReadyForSpeech, so the tint mode alternates between sessions: LIGHTEN on
     * the first, DARKEN on the second, LIGHTEN on the third, and so on.
     */
    private boolean activityDirection = true;
    private float lastRmsDb = 0;
    /**
     * onEndOfSpeech does not reset this, so it reads true until results or an error end the
     * session.
     */
    private boolean mIsListening = false;

    public VoiceListener(EditText mView, ImageButton btn) {
        this.mText = mView;
        this.mButton = btn;
    }

    public boolean isIsListening() {
        return mIsListening;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        Log.d(TAG, "onReadyForSpeech");
        mIsListening = true;
        if (activityDirection) {
            activityDirection = false;
            mButton.setColorFilter(Color.parseColor("#eeaaaa"), PorterDuff.Mode.LIGHTEN);
        } else {
            activityDirection = true;
            mButton.setColorFilter(Color.parseColor("#eeaaaa"), PorterDuff.Mode.DARKEN);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, "onBeginningOfSpeech");
        // Snapshot of what was typed before speaking; both result callbacks prefix it to the
        // recognised text, and onError restores it.
        mBeginString = mText.getText().toString();
    }

    @Override
    public void onRmsChanged(float buffer) {
        Log.d(TAG, "onRmsChanged");
    }


    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, "onEndOfSpeech");

        // Only the tint is removed here; the session still counts as listening until onResults or
        // onError.
        mButton.clearColorFilter();
    }

    @Override
    public void onError(int error) {
        Log.d(TAG, "error " + error);
        String errorMessage;
        // Server, network and network-timeout codes all share one message; any code not listed
        // gets the generic default.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMessage = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMessage = "Network related error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMessage = "Insufficient permissions error";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMessage = "Network related error";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMessage = "No recognition";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMessage = "speech recognizer busy";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMessage = "No speech heard";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMessage = "Network related error";
                break;
            default:
                errorMessage = "Failed speech recognizer";
        }

        mButton.clearColorFilter();
        mIsListening = false;
        // An error can arrive before onBeginningOfSpeech, when no snapshot exists. In that case
        // the field is left as it is.
        if (mBeginString != null) {
            mText.setText(mBeginString);
            mText.setSelection(mBeginString.length());
        }
        // Cleared so a later error or result without a new onBeginningOfSpeech cannot reuse this
        // session's text.
        mBeginString = null;
        Toast.makeText(mButton.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onPartialResults(Bundle results) {
        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data != null && !data.isEmpty()) {
            String resultString = data.get(0);
            // Results of zero or one character are ignored, so the field keeps the previous
            // partial. Example: snapshot "note" and partial "hello" give "note Hello".
            if (resultString.length() > 1) {
                resultString = Character.toUpperCase(resultString.charAt(0)) + resultString.substring(1);

                if (mBeginString != null && !mBeginString.equals(""))
                    resultString = mBeginString + " " + resultString;
                mText.setText(resultString);
                mText.setSelection(resultString.length());
            }
        }
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Unlike partials, the snapshot is joined before the length check and capitalisation. So
        // snapshot "note" and result "hello" give "Note hello", and an empty result with that
        // snapshot gives "Note ".
        String resultString = (data == null || data.isEmpty()) ? "" : data.get(0);
        if (mBeginString != null && !mBeginString.equals(""))
            resultString = mBeginString + " " + resultString;

        if (resultString.length() > 1) {
            resultString = Character.toUpperCase(resultString.charAt(0)) + resultString.substring(1);
            mText.setText(resultString);
            mText.setSelection(resultString.length());
        }

        // Final results always end the session, even when the field was left unchanged.
        mButton.clearColorFilter();
        mIsListening = false;
        mBeginString = null;

    }

    @Override
    public void onEvent(int eventType, Bundle bundle) {
       Log.d(TAG, "onEvent " + eventType);
    }

}
