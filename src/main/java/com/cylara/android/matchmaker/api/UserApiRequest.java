/*
 * Every call funnels through send. It opens a connection carrying the stored authorization header
 * and writes a JSON body for non-GET methods. It turns non-2xx statuses and JSON errors into
 * IOExceptions and disconnects in all cases. Two lists act as local caches, each synchronized on
 * itself. Users are merged in from any response that carries "users". Blocks are replaced by
 * getBlocks and patched by blockUser and unblockUser. getUser and isBlocked read only these
 * caches, so they reflect whatever earlier requests returned.
 */
package com.cylara.android.matchmaker.api;

import android.content.Context;

import com.cylara.android.matchmaker.ApiClient;
import com.cylara.android.matchmaker.ChatBlock;
import com.cylara.android.matchmaker.ChatConversation;
import com.cylara.android.matchmaker.ChatRepository;
import com.cylara.android.matchmaker.HttpStatusException;
import com.cylara.android.matchmaker.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChatRepository over the backend's api/v2/my chat, block and friend resources. Users and blocks
 * from earlier responses are cached, so getUser and isBlocked answer without a request.
 */
public class UserApiRequest implements ChatRepository {
    private final User currentUser;
    private final String authHeader;
    private final ArrayList<User> users = new ArrayList<User>();
    private final ArrayList<ChatBlock> blocks = new ArrayList<ChatBlock>();

    public UserApiRequest(Context context, User currentUser, String authHeader) {
        this.currentUser = currentUser;
        this.authHeader = authHeader;
    }

    /**
     * Sends one request and returns the parsed body ({} when empty). A status outside 2xx throws
     * HttpStatusException; any "users" in the body are added to the cache.
     */
    private JSONObject send(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = ApiClient.openConnection(ApiClient.getBaseUrl() + path);
            connection.setRequestProperty("Authorization", authHeader);
            // GET requests write no body, so the body argument is ignored for them.
            if (!method.equals("GET"))
                ApiClient.writeJsonRequest(connection, body, method);
            // The status is read before the body, so an error response's body ends up in the
            // exception message, e.g. "HTTP 422 {...}".
            int status = connection.getResponseCode();
            JSONObject json = ApiClient.readJsonResponse(connection);
            if (status < 200 || status > 299)
                throw new HttpStatusException(status, "HTTP " + status + " " + json);
            ArrayList<User> received = User.fromJsonArray(json.optJSONArray("users"));
            if (received != null) {
                synchronized (users) {
                    for (User user : received) {
                        // Any cached user with the same id is removed before the new copy is
                        // added, so the latest response wins and ids stay unique.
                        users.remove(User.findById(users, user.id));
                        users.add(user);
                    }
                }
            }
            return json;
        } catch (JSONException e) {
            throw new IOException(e.toString());
        } finally {
            // This runs on success, on HttpStatusException and on wrapped JSON errors alike.
            ApiClient.disconnectQuietly(connection);
        }
    }

    private static JSONObject wrap(String key, String field, Object value) throws IOException {
        try {
            // For example, wrap("chat", "state", "accepted") gives {"chat":{"state":"accepted"}}.
            return new JSONObject().put(key, new JSONObject().put(field, value));
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
    }

    private ChatConversation parseChat(JSONObject json) throws IOException {
        ChatConversation chat = ChatConversation.fromJson(json.optJSONObject("chat"));
        // A response without a parsable chat becomes an IOException, so callers never receive
        // null.
        if (chat == null)
            throw new IOException("no chat in response");
        return chat;
    }

    @Override
    public User getCurrentUser() {
        return currentUser;
    }

    @Override
    public ArrayList<ChatConversation> getConversations() throws IOException {
        try {
            ArrayList<ChatConversation> chats = ChatConversation.fromJsonArray(send("GET", "api/v2/my/chats.json", null).optJSONArray("chats"));
            // An absent chats array yields an empty list rather than null.
            return chats != null ? chats : new ArrayList<ChatConversation>();
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
    }

    /** Posts a chat request; the server answers 422 when the other user has blocked this one. */
    @Override
    public ChatConversation findConversationWith(User user) throws IOException {
        return parseChat(send("POST", "api/v2/my/chats.json", wrap("chat", "participant_id", user.id)));
    }

    @Override
    public void acceptConversation(int id) throws IOException {
        send("PUT", "api/v2/my/chats/" + id + ".json", wrap("chat", "state", "accepted"));
    }

    @Override
    public void declineConversation(int id) throws IOException {
        send("PUT", "api/v2/my/chats/" + id + ".json", wrap("chat", "state", "declined"));
    }

    @Override
    public void saveConversation(ChatConversation chat) throws IOException {
        send("PUT", "api/v2/my/chats/" + chat.id + ".json", wrap("chat", "notification_enabled", chat.notificationEnabled));
    }

    /** True when a cached block names this user on either side. */
    @Override
    public boolean isBlocked(User user) {
        synchronized (blocks) {
            // No request is made. An empty cache, or a null user, gives false until getBlocks or
            // blockUser has filled the cache.
            for (ChatBlock block : blocks)
                if (user != null && (block.blockeeId == user.id || block.userId == user.id))
                    return true;
        }
        return false;
    }

    /** Returns the block on this user id from a fresh block list, or null if there is none. */
    @Override
    public ChatBlock getBlock(int userId) throws IOException {
        // Each call fetches the list anew and replaces the cache. Only blocks whose blockeeId
        // matches are returned; a block the other user placed is not.
        for (ChatBlock block : getBlocks())
            if (block.blockeeId == userId)
                return block;
        return null;
    }

    @Override
    public ArrayList<ChatBlock> getBlocks() throws IOException {
        ArrayList<ChatBlock> result;
        try {
            result = ChatBlock.fromJsonArray(send("GET", "api/v2/my/blocks.json", null).optJSONArray("blocks"));
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
        if (result == null)
            result = new ArrayList<ChatBlock>();
        synchronized (blocks) {
            // Clearing and refilling under the lock means isBlocked never sees a half-replaced
            // list.
            blocks.clear();
            blocks.addAll(result);
        }
        return result;
    }

    @Override
    public void blockUser(User withUser) throws IOException {
        ChatBlock block = ChatBlock.fromJson(send("POST", "api/v2/my/blocks.json", wrap("block", "blockee_id", withUser.id)).optJSONObject("block"));
        // A response without a parsable block leaves the cache unchanged.
        if (block != null) {
            synchronized (blocks) {
                blocks.add(block);
            }
        }
    }

    /** The argument is the block id. */
    @Override
    public void unblockUser(int blockId) throws IOException {
        // If the request throws, the cache is left untouched. Removal happens only after the
        // server accepted the delete.
        send("DELETE", "api/v2/my/blocks/" + blockId + ".json", null);
        synchronized (blocks) {
            for (int i = 0; i < blocks.size(); i++)
                if (blocks.get(i).id == blockId)
                    blocks.remove(i--);
        }
    }

    @Override
    public User getUser(int id) {
        // The current user is answered without touching the cache. Other ids come only from users
        // seen in earlier responses, and an unseen id gets whatever findById returns.
        if (currentUser != null && currentUser.id == id)
            return currentUser;
        synchronized (users) {
            return User.findById(users, id);
        }
    }

    @Override
    public void join(User user) throws IOException {
        send("POST", "api/v2/my/friends.json", wrap("friend", "friend_id", user.id));
    }
}
