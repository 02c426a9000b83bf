/*
 * Builds the shot report form and hands its values to the activity through getters. onCreateView
 * finds the views and wires speech recognition into the description box, the shot-count radio
 * group, the compass image's toggle between automatic and manual bearing, and the distance seek
 * bar. A Compass object, created on the first resume and started or stopped with resume and pause,
 * writes location and bearing into the shown text views. Getters read the screen back, turning
 * text into numbers or null, while the shot count alone is held in a field.
 */
package csir.cmore.shot;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.support.VoiceListener;
import csir.cmore.sync.R;

public class CShotMainFragment extends Fragment {
	public static final String TAG = "CShotMainFragment";
	private Context mContext;
	private ImageView mImageView = null;
	private TextView mLatView = null;
	private TextView mLngView = null;
	private TextView mAltView = null;
	private TextView mAccView = null;
	private TextView mBearingView = null;
	private TextView mBearingInputView = null;
	private SeekBar mSeekDistance = null;
	private TextView mDistanceKm = null;
	private RadioGroup mRadioShots = null;
	/**
	 * Starts at 1 and is set to 1 again when radioButton1 is checked in onCreateView.
	 */
	private Integer mNumberOfShots = 1;
	private RadioButton mRadio1 = null;
	private ImageButton mSpeakButton = null;
	private EditText mDescriptionEdit = null;
	/**
	 * Created in onCreateView and destroyed in onDestroy.
	 */
	private SpeechRecognizer mRecognizer;
	private RelativeLayout mManualBearing = null;
	private RelativeLayout mAutoBearing = null;
	private ImageView mNorthView = null;
	/**
	 * Created lazily in onResume and kept across pauses, so start and stop always act on the same
	 * instance.
	 */
	private Compass mCompass = null;

	public CShotMainFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cshot_main,
				container, false);

		mImageView = (ImageView) rootView.findViewById(R.id.imageCompass);
		mLatView = (TextView) rootView.findViewById(R.id.textLatitude);
		mLngView = (TextView) rootView.findViewById(R.id.textLongitude);
		mAltView = (TextView) rootView.findViewById(R.id.textAltitude);
		mAccView = (TextView) rootView.findViewById(R.id.textAccuracy);
		mBearingView = (TextView) rootView.findViewById(R.id.textBearing);
		mBearingInputView = (TextView) rootView.findViewById(R.id.textBearingInput);
		mSeekDistance = (SeekBar) rootView.findViewById(R.id.seekDistance);
		mDistanceKm = (TextView) rootView.findViewById(R.id.textKm);
		mRadioShots = (RadioGroup) rootView.findViewById(R.id.radioShots);
		mRadio1 = (RadioButton) rootView.findViewById(R.id.radioButton1);
		mSpeakButton = (ImageButton) rootView.findViewById(R.id.imageSpeak);
		mDescriptionEdit = (EditText) rootView.findViewById(R.id.editDescription);
		mManualBearing = (RelativeLayout) rootView.findViewById(R.id.manual_compass);
		mAutoBearing = (RelativeLayout) rootView.findViewById(R.id.auto_compass);
		// Same view as mImageView, so the compass image doubles as the bearing-mode toggle.
		mNorthView = (ImageView) rootView.findViewById(R.id.imageCompass);

		//Speech to text
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
		mRecognizer.setRecognitionListener(new VoiceListener(
				mDescriptionEdit, mSpeakButton));

		//Radio shots
		mRadioShots.clearCheck();
		mRadioShots.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is the RadioButton selected
				switch(checkedId) {
					// Any other id, such as -1 after clearCheck, leaves the count unchanged.
					case R.id.radioButton1:
						mNumberOfShots = 1;
						break;
					case R.id.radioButton2:
						mNumberOfShots = 2;
						break;
					case R.id.radioButton3:
						mNumberOfShots = 3;
						break;
					case R.id.radioButton4:
						mNumberOfShots = 4;
						break;
					case R.id.radioButton5:
						mNumberOfShots = 5;
						break;
				}
			}
		});
		mRadio1.setChecked(true);

		// North view toggles between automatic and manual bearing

		mNorthView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one of the two bearing layouts is visible at a time; getBearing uses
				// mManualBearing's visibility to choose its source.
				if (mAutoBearing.getVisibility() == View.GONE) {
					mAutoBearing.setVisibility(View.VISIBLE);
					mManualBearing.setVisibility(View.GONE);
				}else{
					mAutoBearing.setVisibility(View.GONE);
					mManualBearing.setVisibility(View.VISIBLE);
				}
			}
		});

		//Distance seek bar
		mSeekDistance.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar,
					final int progress, boolean fromUser) {
				// Progress is in tenths of a kilometre: 25 shows "2.5", and getDistance returns
				// this text.
				mDistanceKm.setText(new Float((double)progress / 10).toString());
			}
		});

		RelativeLayout fragmentRelative=(RelativeLayout)
				rootView.findViewById(R.id.fragmentRelative);
		fragmentRelative.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() != R.id.editDescription)
					hideSoftKeyboard();
				// Returning false leaves the touch unconsumed so other handling still happens.
				return false;
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here, before onResume passes it to Compass and getBearing uses it for its toast.
		mContext = getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen stays on while resumed; the flag is cleared in onPause and again in
		// onDestroy.
		getActivity().getWindow().addFlags(

				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (mCompass == null) {
			mCompass = new Compass(mContext, mImageView,
				mLatView, mLngView, mAltView, mAccView,
				mBearingView, mManualBearing, mAutoBearing);
		}
		// Started on every resume, matching the stop in onPause.
		mCompass.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mCompass.stop();
	}

	@Override
	public void onDestroy() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mRecognizer != null) {
			try {
				// A failure to destroy is only logged, so the fragment still finishes tearing
				// down.
				mRecognizer.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	public void onSpeak(View view) {
		Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Requests British English free-form recognition with partial results and at most two
		// results, delivered to the VoiceListener set in onCreateView.
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
		speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
		speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this
				.getClass().getPackage().getName());
		try {
			// Any failure to start only shows a toast.
			mRecognizer.startListening(speechIntent);
		} catch (Exception ex) {
			Toast.makeText(getActivity(),
					"Error initializing speech to text engine.",
					Toast.LENGTH_LONG).show();
		}
	}

	public void hideSoftKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 0);
		}
	}

	public String getDescription() {
		String s = mDescriptionEdit.getText().toString();
		// Empty input becomes "Heard a shot", so the incident always has a description.
		if (TextUtils.isEmpty(s))
			s = "Heard a shot";
		return s;
	}

	public Integer getNumberOfShots() {
		return mNumberOfShots;
	}

	public String getDistance() {
		return mDistanceKm.getText().toString();
	}

	public Integer getBearing() {
		try {
			// Manual layout GONE means the compass reading is used; otherwise the typed value is
			// used. Empty input shows a toast and returns null, and text like "45.5" fails
			// parseInt and also returns null.
			if (mManualBearing.getVisibility() == View.GONE) {
				return Integer.parseInt(mBearingView.getText().toString());
			} else {
				if (!TextUtils.isEmpty(mBearingInputView.getText()))
					return Integer.parseInt(mBearingInputView.getText().toString());
				Toast.makeText(mContext, "Enter Bearing", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	public String getLatitude() {
		// Commas become dots so "12,5" parses as 12.5; non-numeric text yields null.
		String s = mLatView.getText().toString().replace(",", ".");
		if (!isNumeric(s)) {
			s = null;
		}
		return s;
	}

	public String getLongitude() {
		String s =  mLngView.getText().toString().replace(",", ".");
		if (!isNumeric(s)) {
			s = null;
		}
		return s;
	}

	public String getAltitude() {
		// Strips the metre suffix, so "1200m" becomes "1200".
		String s = mAltView.getText().toString().replace("m", "");
		if (!isNumeric(s)) {
			s = null;
		}
		return s;
	}

	public String getAccuracy() {
		String s = mAccView.getText().toString().replace("m", "");
		if (!isNumeric(s)) {
			s = null;
		}
		return s;
	}


	/**
	 * True when Double.parseDouble accepts the whole string; callers keep and pass on the text,
	 * not the parsed number.
	 */
	private static boolean isNumeric(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
