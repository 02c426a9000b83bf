/*
 * Shows the message history of one chat and lets the user send new text, typed or spoken, into it.
 * init resolves the chat record from intent extras (or saved state) and must run first, because
 * the local chat id it sets is both the loader id and the filter for every message query. A
 * synchronous query seeds the adapter, and a CursorLoader on the same query then swaps in fresh
 * cursors; each finished load marks the chat read and triggers a sync. Sending stores a new
 * message through ChatProcessor, updates the chat row's last-message fields and restarts the
 * loader so the list re-queries. A long press opens the last link in a message, and resume/pause
 * publish or clear this chat's server id as the active chat.
 */
package csir.cmore.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.VoiceListener;
import csir.cmore.sync.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MessageListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * These static fields are shared by every instance of the fragment; onCreateView overwrites
     * mLastGroupMessage, preferences and editor, and init sets mUnreadMessages and mLastRead.
     */
    public static final Boolean NOTIFICATION = false;
    private static final String TAG = "MessageListFragment";
    private static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();
    private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();
    private static final ChatContract CHAT_CONTRACT = new ChatContract();
    private static final UserContract USER_CONTRACT = new UserContract();

    private static final int CHAT_REQUEST_CODE = 1;
    private static final int ADD_MESSAGE_REQUEST_CODE = 2;
    private static final int BROWSER_REQUEST_CODE = 3;

    private static SharedPreferences.Editor editor;
    private static SharedPreferences preferences;
    private static String mLastGroupMessage;
    private static Long mLastRead;
    private static Boolean mUnreadMessages;

    /**
     * mChatType is compared only against TYPE_USER_CHAT: a match gets the user icon and the user
     * profile screen, and any other type gets the group icon and the group info screen.
     */
    public static final String TYPE_USER_GROUP = "UserGroup";
    public static final String TYPE_USER_CHAT = "Chat";
    public static final String TYPE_CROUP_CHAT = "GroupChat";

    /*
    * item detail part
    * */
    private Long mNewMessageId = null;
    /**
     * The chat fields below are copied by init from the Chat record, and onSaveInstanceState and
     * viewInfo pass them on under the same keys.
     */
    private String mCreated;
    private String mIconUrl;
    /**
     * Zero means no server id was supplied; init then finds the chat by its local id instead.
     */
    private Long mServerId;
    private String mChatName;
    private Long mGroupAdminId;
    private Long mLocalId;
    private String mChatType;
    private String mLastActivity;
    /*
    * end
    * */

    /*
    * UI variables
    * */
    private MessageListAdapter mAdapter;
    private EditText textMessage;
    private TextView loadMoreHeader;
    private ListView messageListView;
    private ImageButton recordButton;
    private ImageButton sendButton;

    /**
     * Fade time in milliseconds used by both button-swap animations.
     */
    private final int mShortAnimationDuration = 200;

    private SpeechRecognizer mRecognizer;
    /**
     * The listener receives both the text box and the record button, and its isIsListening flag
     * decides whether a record tap stops or starts recognition.
     */
    private VoiceListener mVoiceListener;
    /*
    * End UI variables
    * */


    /*
    * member variables
    * */
    private ChatProcessor mChatProcessor;
    private Helper helper;
    private AccountHelper ah;
    private ContentResolver mResolver;
    private Context mContext;
    /*
    * end member variables
    * */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_messages, container, false);
        mContext = getActivity();
        mResolver = mContext.getContentResolver();
        ah = new AccountHelper(mContext);
        helper = new Helper(mContext);
        mChatProcessor = new ChatProcessor(mContext);

        // Must run before any use of mLocalId, mChatName, mIconUrl or mChatType below, because
        // those are unset until init fills them.
        init(savedInstanceState);

        mNewMessageId = -1L;
        mLastGroupMessage = null;
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        editor = preferences.edit();

        Intent intent = getActivity().getIntent();
        // Falls back to the literal title "Messages" when the chat has no title.
        String groupTitle = mChatName == null?"Messages":helper.toTitleCase(mChatName);

        // For custom title view
        final ActionBar ab = getActivity().getActionBar();
        // The custom title view is built only when the host activity has an action bar.
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowCustomEnabled(true);

            LayoutInflater mInflater = getActivity().getLayoutInflater();
            View customView = mInflater.inflate(R.layout.actionbar_messages, null);

            TextView customTitle = (TextView) customView.findViewById(R.id.chat_title);

            ImageView display = (ImageView) customView.findViewById(R.id.chat_icon);
            // Tapping the chat icon behaves like the back button (see chatIcon_onClick).
            display.setOnClickListener(chatIcon_onClick);
            display.setVisibility(View.VISIBLE);
            // A stored icon URL wins; otherwise the icon depends on the chat type, and with
            // neither present the image view is left empty.
            if (mIconUrl != null) {
                display.setImageBitmap(BitmapHelper.readBitmap(Uri.parse(mIconUrl), 44));
            } else if (mChatType != null) {
                if (mChatType.equals(TYPE_USER_CHAT))
                    display.setImageResource(R.drawable.user_icon);
                else
                    display.setImageResource(R.drawable.group_icon);
            }

            customTitle.setText(groupTitle);
            customTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewInfo();
                }
            });
            ab.setCustomView(customView);
        }
        // The adapter is seeded with a synchronous query so that its row count can be checked
        // below before the loader's first cursor arrives.
        mAdapter = new MessageListAdapter(mContext, getMessageData());
        // The local chat id doubles as the loader id, so each chat gets its own loader; this
        // fragment handles the callbacks.
        getActivity().getSupportLoaderManager().initLoader(mLocalId.intValue(), null, this);

        messageListView = (ListView) v.findViewById(android.R.id.list);
        messageListView.setDivider(null);
        // The "Load more chats" header is added only when there are rows and the adapter reports
        // older history to show.
        if (mAdapter.getCount() > 0 && mAdapter.isHistoryLoadingRequired()) {
            loadMoreHeader = (TextView) inflater.inflate(
                    android.R.layout.simple_list_item_1, null);
            loadMoreHeader.setText("Load more chats");
            loadMoreHeader.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            loadMoreHeader.setBackgroundColor(Color.LTGRAY);
            loadMoreHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning off transcript mode stops the list from jumping to the bottom while
                    // older rows are inserted above.
                    messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    // A positive displacement is used as the row to select; for example, 20 places
                    // row 20 at the top. Zero or less means nothing more to load, so the header is
                    // removed and the list goes to the top.
                    int displacement = mAdapter.extendCountCapacity();
                    if (displacement > 0)
                        messageListView.setSelection(displacement);
                    else {
                        messageListView.removeHeaderView(loadMoreHeader);
                        messageListView.setSelection(0);
                    }
                }
            });
            messageListView.addHeaderView(loadMoreHeader);
        }
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);

        // Unread messages are acknowledged to the server, which needs the server id; getLong
        // yields 0 when the extra is absent, so it is then read from the chat table by local id.
        if (mUnreadMessages) {
            if (mServerId == null || mServerId == 0)
                mServerId = Long.parseLong(helper.getFromDb("chat", new String[]{"serverId"}, "_id", new String[]{mLocalId.toString()}, mContext));
            new ChatProcessor(mContext).ProcessAckAsync(mServerId);
        }

        textMessage = (EditText) v.findViewById(R.id.Message);
        // Swaps the buttons as the text changes: an empty box shows the record button, and any
        // text shows the send button.
        textMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0)
                    showSpeakHideSend();
                else
                    showSendHideSpeak();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recordButton = (ImageButton) v.findViewById(R.id.MessageSpeak);
        sendButton = (ImageButton) v.findViewById(R.id.send_message);
        sendButton.setOnClickListener(sendOnclick);

        // One recognizer is created for each view and released in onDestroy.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
        mVoiceListener = new VoiceListener(textMessage, recordButton);
        mRecognizer.setRecognitionListener(mVoiceListener);

        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A tap while listening stops recognition, and a tap while idle starts it.
                if (mVoiceListener.isIsListening()) {
                    mRecognizer.stopListening();
                } else {
                    // Requests free-form British English recognition with partial results and at
                    // most two candidate results.
                    Intent intent = new Intent(
                            RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                            "en-GB");
                    intent.putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(
                            RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    intent.putExtra(
                            RecognizerIntent.EXTRA_MAX_RESULTS, 2);
                    intent.putExtra("calling_package", getClass()
                            .getPackage().getName());
                    // If the engine fails to start, a toast is shown and the exception is not
                    // rethrown.
                    try {
                        mRecognizer.startListening(intent);
                    } catch (Exception e) {
                        Toast.makeText(
                                getActivity(),
                                "Error initializing speech to text engine.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        String action = intent.getAction();
        String type = intent.getType();

        // if invoked to share text
        if (Intent.ACTION_SEND.equals(action) && type != null
                && "text/plain".equals(type)) {
            handleSendText(intent);
        }
        // Scrolls after the list has laid out its rows (see scrollToBottom).
        scrollToBottom();
        return v;
    }

    /**
     * Empty text is ignored. Otherwise the message is stored with the chat's server and local ids
     * and the current user id, and the chat row records it as the last chat with message id 0 and
     * state "Created". Clearing the box fires the text watcher, which brings the record button
     * back, and restarting the loader makes the list re-query and show the new row.
     */
    private void sendChatMessage(String text) {
        if (!text.isEmpty()) {
            AccountHelper ahelper = new AccountHelper(getContext());
            mChatProcessor.NewUserChatMessage(new ChatMessage(text, mServerId, mLocalId, ahelper.getUserId()));

            ContentValues values = new ContentValues();
            values.put("lastChat", text);
            values.put("lastMessageId", 0);
            values.put("lastMessageState", "Created");
            mChatProcessor.update(mLocalId, values);

            textMessage.setText("");
            scrollToBottom();
            getActivity().getSupportLoaderManager().restartLoader(mLocalId.intValue(), null, this);
        }
    }

    /**
     * Selects every message whose Id column equals the local chat id, oldest first; onCreateLoader
     * runs the same query, so changes to one must be made in the other too.
     */
    private Cursor getMessageData(){
        String selection = "Id = ?";
        String[] selectionArgs = new String[]{mLocalId.toString()};
        return mResolver.query(CHAT_MESSAGE_CONTRACT.CONTENT_URI, CHAT_MESSAGE_CONTRACT.PROJECTION, selection, selectionArgs, "timestamp ASC");
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Long click on a message opens the last URL found in its text
        AdapterView.OnItemLongClickListener list = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                // Positions below the header count belong to the "load more" header; returning
                // false leaves the long press unconsumed.
                if (position < getListView().getHeaderViewsCount())
                    return false; // the "load more" header has no message
                Cursor item = mAdapter.getCursor();
                // Rows start below the "load more" header and show the cursor's last getCount()
                // rows, as in MessageListAdapter.bindView.
                item.moveToPosition(position - getListView().getHeaderViewsCount()
                        + Math.max(item.getCount() - mAdapter.getCount(), 0));
                // Column 7 of the message projection is read as the text to search for a link.
                String msg = item.getString(7);

                String regex = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                        + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                        + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";

                final Matcher matcher = Pattern.compile(regex,
                        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE
                                | Pattern.DOTALL).matcher(msg);
                // The loop keeps only the last match. With no match, start and end stay 0, the
                // substring is empty, and nothing is opened because URLUtil rejects it.
                int start = 0, end = 0;
                while (matcher.find()) {
                    start = matcher.start(1);
                    end = matcher.end();
                }
                final String url = msg.substring(start, end);
                // Only strings that URLUtil accepts are handed to a browser; the long press is
                // consumed either way.
                if (URLUtil.isValidUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    startActivityForResult(intent, BROWSER_REQUEST_CODE);
                }
                return true;
            }

        };

        getListView().setOnItemLongClickListener(list);
    }

    /**
     * A send tap with text sends it and refreshes the list; with an empty box it only moves focus
     * to the box.
     */
    private View.OnClickListener sendOnclick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (textMessage.getText().length() > 0) {
                sendChatMessage(textMessage.getText().toString());
                mAdapter.notifyDataSetChanged();
            } else {
                textMessage.requestFocus();
            }
        }
    };

    /**
     * Tapping the chat icon goes back, exactly like the system back button.
     */
    private View.OnClickListener chatIcon_onClick = (new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            getActivity().onBackPressed();
        }
    });

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = "Id = ?";
        String[] selectionArgs = new String[]{mLocalId.toString()};
        return new CursorLoader(getActivity(), CHAT_MESSAGE_CONTRACT.CONTENT_URI,
                                CHAT_MESSAGE_CONTRACT.PROJECTION, selection, selectionArgs, "timestamp ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the previous cursor without closing it, so it is closed here,
        // unless it is already closed.
        Cursor old = mAdapter.swapCursor(data);
        if (old != null && !old.isClosed())
            old.close();
        // Runs after every load, including the reload that follows a send, so the chat is reset to
        // zero unread each time.
        markAsRead();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    /**
     * Does nothing when no view has focus, because the hide call needs a window token from the
     * focused view.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(getActivity().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity()
                    .getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // init reads back only "serverId" and "_id" from this bundle, and only when the activity
        // intent carries no extras; the other keys are stored alongside.
        outState.putLong("serverId", mServerId);
        outState.putString("title", mChatName);
        outState.putString("groupType", mChatType);
        outState.putString("thumbFilePath", mIconUrl);
        outState.putString("timestamp", mLastActivity);
        outState.putLong("_id", mLocalId);

        outState.putString("created", mCreated);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_list_messages, menu);
    }

    /**
     * Puts shared text in the compose box; a missing EXTRA_TEXT leaves the box as it is.
     */
    public void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            textMessage.setText(sharedText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // A voice call starts only when a network connection is detected; otherwise a toast is
            // shown. The item is consumed in both cases.
            case R.id.action_voicecall:
                if (!helper.isConnected(mContext))
                    Toast.makeText(mContext, "No internet connection detected", Toast.LENGTH_SHORT).show();
                else
                    initiateCall();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results matter, and of those only ADD_MESSAGE_REQUEST_CODE refreshes the
        // list.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ADD_MESSAGE_REQUEST_CODE:
                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }

    }

    private void scrollToBottom() {
        messageListView.post(new Runnable() {
            @Override
            public void run() {
                // The index is the adapter's last row plus the header rows; for example, 20
                // messages and one header select position 20. Posting the call lets the list
                // finish layout first.
                messageListView.setSelection(mAdapter.getCount() - 1 + messageListView.getHeaderViewsCount());
            }
        });
    }

    /**
     * Builds a "Ring" payload keyed by the chat's server id, sends it as a "Join" signal and then
     * as a "Notify" signal, and then opens the outgoing-call screen. FLAG_ACTIVITY_NO_HISTORY
     * keeps that screen off the back stack once the user leaves it.
     */
    public void initiateCall() {
        JSONObject data = new JSONObject();
        try {
            data.put("action", "Ring");
            data.put("sessionId", mServerId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ChatData.sendSignal("Join", data, mContext);
        ChatData.sendSignal("Notify", data, mContext);

        Intent intent = new Intent(mContext, OutgoingActivity.class);
        intent.putExtra("sessionId", mServerId);
        intent.putExtra("senderClientId", new AccountHelper(mContext).getClientId());
        intent.putExtra("iconUrl", mIconUrl);
        intent.putExtra("title", mChatName);
        intent.addFlags(intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Passes the chat's fields under the same keys that onSaveInstanceState uses. A one-to-one
     * chat opens the user profile and keeps this screen; any other type opens group info and
     * finishes this activity.
     */
    public void viewInfo() {
        Intent intent = new Intent();
        intent.putExtra("serverId", mServerId);
        intent.putExtra("title", mChatName);
        intent.putExtra("groupType", mChatType);
        intent.putExtra("thumbFilePath", mIconUrl);

        intent.putExtra("created", mCreated);
        intent.putExtra("groupAdminUserId", mGroupAdminId);
        intent.putExtra("_id", mLocalId);

        if (mChatType.equals(TYPE_USER_CHAT))
            viewUserProfile(intent);
        else {
            intent.setClass(mContext, GroupInfoActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    public void viewUserProfile(Intent intent) {
        intent.setClass(mContext, UserInfoActivity.class);
        // FLAG_ACTIVITY_PREVIOUS_IS_TOP makes the profile activity treat this activity as the top
        // of the stack while it is being started.
        intent.addFlags(intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
    }

    public void init(Bundle savedInstanceState) {
        // Intent extras take priority over the saved instance state; the saved bundle is used only
        // when the intent has no extras.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras == null) {
            extras = savedInstanceState;
        }

        mServerId = extras.getLong("serverId");
        mLocalId = extras.getLong("_id");

        ChatProcessor chatProcessor = new ChatProcessor(mContext);
        Chat mchat;
        // A nonzero server id is the lookup key, and the local id is then replaced by the one
        // found; otherwise the chat is found by the local id from the extras.
        if (mServerId != null && !mServerId.equals(0L)) {
            mchat = chatProcessor.findByServerId(mServerId);
            mLocalId = mchat.getId();
        }else{
            mchat = chatProcessor.findById(mLocalId);
        }

        mGroupAdminId = mchat.getAdminServerId();
        mChatName = mchat.getTitle();
        mCreated = mchat.getCreated();
        mIconUrl = mchat.getIconUrl();
        mChatType = mchat.getChatType();
        mLastActivity = mchat.getLastActivity();
        // Any positive unread count sets the flag that makes onCreateView send an acknowledgement.
        mUnreadMessages = (mchat.getUnread() > 0);
        mLastRead = mchat.getLastMessageId();

        // Members just added (AddUserActivity) or removed (GroupInfoActivity) go to the server with
        // the sync, recorded on the chat row as GroupInfoActivity.exitGroup records a leave.
        ArrayList<String> added = extras.getStringArrayList("newUsers"), removed = extras.getStringArrayList("removedUsers");
        // When both lists are present, only the added users are recorded, with the add action; the
        // removed list is then not written.
        if (added != null || removed != null) {
            ContentValues values = new ContentValues();
            // The user entries are joined with commas into a single column, and the chat row is
            // then marked "change" so that the immediate sync sends it.
            values.put("chatUsers", TextUtils.join(",", added != null ? added : removed));
            values.put("action", added != null ? ChatContract.ACTION_ADD_USER : ChatContract.ACTION_REMOVE_USER);
            values.put("syncStatus", "change");
            ChatData.update(mResolver, mLocalId, values);
            ChatData.syncNow(mContext);
        }
    }

    @Override
    public void onResume() {

        AccountHelper ah = new AccountHelper(mContext);
        // Records this chat's server id as the active chat while the fragment is visible; onPause
        // and onDestroy set it back to 0.
        ah.setActiveChatServerId(mServerId);
        super.onResume();

    }

    @Override
    public void onPause() {
        AccountHelper ah = new AccountHelper(mContext);
        ah.setActiveChatServerId(0L);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AccountHelper ah = new AccountHelper(mContext);
        ah.setActiveChatServerId(0L);

        // Releases the speech recognizer created in onCreateView; any exception from destroy is
        // printed and not rethrown.
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        super.onDestroy();
    }

    /**
     * Called by the text watcher whenever the box holds text. Clearing the listener matters:
     * otherwise a GONE listener left by showSpeakHideSend would hide the send button again when
     * its fade ends.
     */
    private void showSendHideSpeak() {
        // Make the send button visible but fully transparent
        // for the duration of the animation.
        sendButton.setAlpha(0f);
        sendButton.setVisibility(View.VISIBLE);

        // Fade the send button in, and clear any animation
        // listener set on it.
        sendButton.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        // Fade the record button out and set it to GONE
        // once the animation ends.
        recordButton.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recordButton.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Mirror of showSendHideSpeak, called whenever the box becomes empty.
     */
    private void showSpeakHideSend() {
        // Make the record button visible but fully transparent
        // for the duration of the animation.
        recordButton.setAlpha(0f);
        recordButton.setVisibility(View.VISIBLE);

        // Fade the record button in, and clear any animation
        // listener set on it.
        recordButton.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        // Fade the send button out and set it to GONE
        // once the animation ends.
        sendButton.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        sendButton.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Sets the chat row's unread count to 0, marks the row "change" so the sync sends it, and
     * starts a sync at once.
     */
    public void markAsRead() {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        values.put("syncStatus", "change");

        ChatData.update(getActivity().getContentResolver(), mLocalId, values);
        ChatData.syncNow(getContext());
    }

}
