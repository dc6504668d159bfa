/*
 * Shows the messages of one chat channel and lets the user post to it. When the activity resumes,
 * a subscription to the sync manager's channel map picks the first channel, marks the user's
 * unread messages in it as read, sorts its messages newest first and hands them to the adapter. A
 * second subscription turns send-button clicks into an add-message mutation. The two share
 * selectedChatChannel, so sending does nothing until the map has emitted at least one channel.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;
import no.melmeren.apps.jtr.oppdrag.sync.AddChatMessageMutation;
import no.melmeren.apps.jtr.oppdrag.sync.MarkChatMessagesReadMutation;
import no.melmeren.apps.jtr.oppdrag.util.ChatMessagesAdapter;

public class ChatMessagesActivity extends BaseActivity {

    private JtrApplication application = null;

    private View actionBar;
    /**
     * Set by the channel-map subscription and read by the send handler; null while no channel
     * exists.
     */
    private ChatChannel selectedChatChannel = null;
    private String selectedChannelUuid = null;

    private RecyclerView chatChannelsView = null;

    private ChatMessagesAdapter chatMessagesAdapter = null;
    private RecyclerView chatMessagesView = null;

    private TextView chatChannelName = null;
    private View messageEditorContainer = null;
    private EditText messageEditText = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        application = (JtrApplication) getApplication();

        setContentView(getLayoutInflater().inflate(R.layout.activity_messages, null));

        actionBar = showCustomActionBar(R.layout.actionbar_messages, true);
        setupModelSyncIndicators(actionBar.findViewById(R.id.last_sync_error_icon),
                actionBar.findViewById(R.id.last_sync_error_backend_icon), actionBar.findViewById(R.id.synchronizing_indicator));

        chatChannelName = findViewById(R.id.chat_channel_name);
        messageEditorContainer = findViewById(R.id.message_editor_container);
        messageEditText = findViewById(R.id.message_edittext);

        // The adapter gets the current user's id, so it can tell the user's own messages apart
        // from others'.
        chatMessagesAdapter = new ChatMessagesAdapter(application.getJtrUserId());
        chatMessagesView = findViewById(R.id.chat_messages);
        chatMessagesView.setAdapter(chatMessagesAdapter);
        chatMessagesView.setHasFixedSize(true);
        // Reverse layout puts adapter position 0 at the bottom; since the list is sorted newest
        // first, the newest message sits at the bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        chatMessagesView.setLayoutManager(layoutManager);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onResume() {
        super.onResume();

        application.getModelSyncManager().getChatChannelMapSubject()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatChannels -> {
                    // The first key in the map's iteration order picks the channel, so which
                    // channel is shown depends on the map's ordering.
                    Object[] uuids = chatChannels.keySet().toArray(new String[0]);

                    // An empty map yields no channel, and the else branch then shows "-" and an
                    // empty list.
                    selectedChatChannel = chatChannels.size() > 0 ? chatChannels.get(uuids[0]) : null;

                    List<ChatMessage> messages;

                    if (selectedChatChannel != null) {
                        chatChannelName.setText(selectedChatChannel.name);
                        selectedChannelUuid = selectedChatChannel.uuid;
                        // Sorting works on this copy, so the channel's own message list keeps its
                        // order.
                        messages = new ArrayList<>(selectedChatChannel.messages);

                        List<String> unreadUuids = new ArrayList<>();
                        for (ChatMessage message : messages) {
                            if (message.unread_by_user_ids.contains(application.getJtrUserId())) {
                                unreadUuids.add(message.uuid);
                            }
                        }
                        // The mutation is skipped when nothing is unread, so an emission with
                        // every message already read applies no mutation.
                        if (unreadUuids.size() > 0) {
                            application.getModelSyncManager().applyMutation(
                                    new MarkChatMessagesReadMutation(selectedChannelUuid, unreadUuids, application.getJtrUserId()));
                        }

                    } else {
                        chatChannelName.setText("-");
                        selectedChannelUuid = null;
                        messages = new ArrayList<>();
                    }

                    // Sorts by created_at descending: messages created at 100 and 200 end up as
                    // [200, 100]. Long.compare avoids the overflow that subtracting the two values
                    // could cause.
                    Collections.sort(messages, (o1, o2) -> Long.compare(o2.created_at, o1.created_at));
                    chatMessagesAdapter.updateChatMessages(messages);
                });

        RxView.clicks(findViewById(R.id.message_send_button)).compose(bindToLifecycle()).subscribe(x -> {
            String message = messageEditText.getText().toString();
            // Empty text, or no channel yet, ignores the click and leaves the typed text in place.
            if (message.length() > 0 && selectedChatChannel != null) {
                String chatMessageUuid = UUID.randomUUID().toString();
                application.getModelSyncManager().applyMutation(new AddChatMessageMutation(
                        selectedChatChannel.uuid, chatMessageUuid, application.getJtrUserId(),
                        application.getUserName(), message, getUnreadBy(selectedChatChannel)));

                // The input is cleared only after the mutation has been handed to the sync
                // manager.
                messageEditText.setText("");
            }
        });

    }

    /**
     * Lists every participant except the current user, as those who have not yet read a new
     * message; for participants [3, 7, 9] and user 7 it returns [3, 9].
     */
    private List<Integer> getUnreadBy(ChatChannel chatChannel) {
        List<Integer> unreadBy = new ArrayList<>();
        for (int participant : chatChannel.user_participants) {
            if (participant != application.getJtrUserId()) {
                unreadBy.add(participant);
            }
        }
        return unreadBy;
    }

}
