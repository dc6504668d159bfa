package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;

/**
 * Posts a message in a chat channel. unreadBy holds the other participants, who have not read it.
 */
public class AddChatMessageMutation extends Mutation implements Mutation.ChatChannelMapApplicable {

    public String channelUuid;
    public String messageUuid;
    public int userId;
    public String userName;
    public String message;
    public List<Integer> unreadBy;

    public AddChatMessageMutation(String channelUuid, String messageUuid, int userId, String userName, String message, List<Integer> unreadBy) {
        this.channelUuid = channelUuid;
        this.messageUuid = messageUuid;
        this.userId = userId;
        this.userName = userName;
        this.message = message;
        this.unreadBy = unreadBy;
    }

    @Override
    public boolean applyToChatChannelMap(Map<String, ChatChannel> chatChannelMap) {
        ChatChannel chatChannel = chatChannelMap.get(channelUuid);
        if (chatChannel == null) {
            return false;
        }
        for (ChatMessage existing : chatChannel.messages) {
            if (existing.uuid.equals(messageUuid)) {
                return false;
            }
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.uuid = messageUuid;
        chatMessage.user_id = userId;
        chatMessage.user_name = userName;
        chatMessage.message = message;
        // Seconds, like the backend's timestamps. The backend's copy replaces this one later.
        chatMessage.created_at = System.currentTimeMillis() / 1000;
        chatMessage.unread_by_user_ids = unreadBy != null ? new ArrayList<>(unreadBy) : new ArrayList<>();
        // The channel's list holds the newest first
        chatChannel.messages.add(0, chatMessage);
        return true;
    }
}
