/*
 * Data payload of the request-list call, holding the chat requests under the key result.
 */
package bravira.myapplication.model;

import java.util.List;

public class ChatRequestResponse {
    public List<ChatRequest> result;
}
