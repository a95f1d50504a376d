/*
 * One saved card, stored as a Room row of the card table and also serialized by Gson for the
 * server. The private fields go through getters and setters. The public ones are written through
 * setters and read by Room as fields. The card number itself appears only as its first and last
 * four digits and inside encriptedCard.
 */
package com.galnodor.data.db.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A saved credit card. The same fields, under the same names, are what Gson writes into and
 * reads from the client's card array on the server; there the id stands under the blank name that
 * CardViewActivity reads it by.
 */
@Entity(tableName = "card")
public class Card implements Serializable {

    @PrimaryKey(autoGenerate = true)
    @SerializedName("")
    private int id;
    private String ownerName;
    private String fourFirstDigits;
    private String fourLastDigits;
    private String dueDate;
    // Public: the app only sets these; Room reads them as fields.
    /** 1 for the default card, else 0. */
    public int isDefault;
    /** The card data encrypted for the payment gateway. */
    public String encriptedCard;
    public String cpf;
    /** 1 when the card belongs to the client, 0 when it is another person's. */
    public int isClientOwner;

    public Card() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getFourFirstDigits() {
        return fourFirstDigits;
    }

    public void setFourFirstDigits(String fourFirstDigits) {
        this.fourFirstDigits = fourFirstDigits;
    }

    public String getFourLastDigits() {
        return fourLastDigits;
    }

    public void setFourLastDigits(String fourLastDigits) {
        this.fourLastDigits = fourLastDigits;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public boolean isDefault() {
        // Any value other than 1 counts as not default.
        return isDefault == 1;
    }

    /**
     * Takes the raw 0 or 1 rather than a boolean, matching the stored column.
     */
    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public void setEncriptedCard(String encriptedCard) {
        this.encriptedCard = encriptedCard;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public void setIsClientOwner(int isClientOwner) {
        this.isClientOwner = isClientOwner;
    }
}
