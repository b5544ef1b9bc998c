/*
 * Holds a single message ID; no behavior is defined here.
 */
package tickets;

public class Message {
    int MsgID;
}
