// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.MessageBody): the base of the message bodies.
package com.easemob.chat;

public abstract class MessageBody {
}
