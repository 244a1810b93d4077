// Stands in for the ConnectyCube SDK (com.connectycube): an error of the chat connection.
package com.connectycube.chat.exception;

public class ChatException extends Exception {
    private static final long serialVersionUID = 1L;
}
