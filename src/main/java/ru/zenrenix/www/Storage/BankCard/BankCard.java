package ru.zenrenix.www.Storage.BankCard;

import android.content.Context;
import android.text.TextUtils;

/**
 * Банковская карта водителя
 */
public class BankCard {

    /** Код карты в платежной системе */
    public String id;
    /** Номер карты (маскированный) */
    public String cardNumber;
    /** Карта подтверждена */
    public boolean authorized;
    /** Адрес формы подтверждения карты */
    public String authUrl;
    /** Карта удаляется (ждем ответ сервера) */
    public boolean isDelete;

    /**
     * A card that has an authorization page is confirmed in a web form; the others are confirmed
     * by the amount charged.
     */
    public boolean isWebForm() {
        return !TextUtils.isEmpty(authUrl);
    }

    /**
     * Copies the server data of the card. isDelete stays, as it marks a deletion still waiting
     * for the answer.
     */
    public void copyData(BankCard bankCard) {
        id = bankCard.id;
        cardNumber = bankCard.cardNumber;
        authorized = bankCard.authorized;
        authUrl = bankCard.authUrl;
    }

    /**
     * Brand by the first digits of the number, "" when unknown.
     */
    public String getBrand(Context context) {
        if (TextUtils.isEmpty(cardNumber))
            return "";
        if (cardNumber.startsWith("4"))
            return "Visa";
        if (cardNumber.startsWith("220"))
            return "Mir";
        if (cardNumber.startsWith("5") || cardNumber.startsWith("2"))
            return "Mastercard";
        if (cardNumber.startsWith("34") || cardNumber.startsWith("37"))
            return "American Express";
        return "";
    }

    public String getTitle(Context context) {
        return cardNumber != null ? cardNumber : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BankCard)) return false;
        BankCard bankCard = (BankCard) o;
        return id != null ? id.equals(bankCard.id) : bankCard.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
