/*
 * Removes the user's id from the unread lists of the chosen messages in one chat channel, applied
 * to the locally held channel map. It reports whether any list actually changed, and a channel
 * missing from the map is left alone with false.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.ChatMessage;

/**
 * Marks the given messages of a channel as read by the user.
 */
public class MarkChatMessagesReadMutation extends Mutation implements Mutation.ChatChannelMapApplicable {

    public String channelUuid;
    public List<String> messageUuids;
    public int userId;

    public MarkChatMessagesReadMutation(String channelUuid, List<String> messageUuids, int userId) {
        this.channelUuid = channelUuid;
        this.messageUuids = messageUuids;
        this.userId = userId;
    }

    @Override
    public boolean applyToChatChannelMap(Map<String, ChatChannel> chatChannelMap) {
        ChatChannel chatChannel = chatChannelMap.get(channelUuid);
        if (chatChannel == null) {
            return false;
        }
        boolean changed = false;
        for (ChatMessage chatMessage : chatChannel.messages) {
            // Messages whose unread list is null are skipped, and a message uuid that is not in
            // the channel has no effect.
            if (messageUuids.contains(chatMessage.uuid) && chatMessage.unread_by_user_ids != null) {
                // Removes the id as an object, not as an index.
                changed |= chatMessage.unread_by_user_ids.remove(Integer.valueOf(userId));
            }
        }
        return changed;
    }
}
