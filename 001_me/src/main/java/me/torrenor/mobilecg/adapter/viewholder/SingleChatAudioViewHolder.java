/*
 * Keeps the contact passed through IContactSetter and gives its display name as the long-press
 * menu title whenever the parent voice row asks for one.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.view.View;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;

/**
 * Voice message row of a one-to-one chat; the long-press menu is titled with the contact's name.
 */
public class SingleChatAudioViewHolder extends AudioViewHolder implements IContactSetter {

    /**
     * Stays null until setContact is called.
     */
    private DuduContact contact;

    public SingleChatAudioViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setContact(DuduContact contact) {
        this.contact = contact;
    }

    @Override
    protected String getPopMenuTitle(DuduMessage message) {
        // Uses getShowName, the contact's display name; a null contact gives a null title instead
        // of throwing.
        return contact == null ? null : contact.getShowName();
    }
}
