/*
 * Base event whose source is always the Conversation passed to the constructor.
 */
package com.pelrenex.dde;

import java.util.EventObject;

public class DDEEvent extends EventObject {


    public DDEEvent(Conversation source) {
        super(source);
    }

    public Conversation getConversation() {
        return (Conversation)getSource();
    }

}
