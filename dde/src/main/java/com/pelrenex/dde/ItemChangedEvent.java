/*
 * Event carrying an item's name and its raw byte value; getItemValue returns the same array
 * reference the constructor received, not a copy.
 */
package com.pelrenex.dde;

public class ItemChangedEvent extends DDEEvent {

    private String itemName;

    private byte[] itemValue;


    public ItemChangedEvent(Conversation source, String itemName, byte[] itemValue) {
        super(source);
        this.itemName = itemName;
        this.itemValue = itemValue;
    }

    public String getItemName() {
        return  itemName;
    }

    public byte[] getItemValue() {
       return itemValue;
    }

}
