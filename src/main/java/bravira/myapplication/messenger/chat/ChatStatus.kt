/*
 * The three states a chat can be in: loading, blocked, ready.
 */
package bravira.myapplication.messenger.chat

enum class ChatStatus {
    LOADING, BLOCKED, READY
}
