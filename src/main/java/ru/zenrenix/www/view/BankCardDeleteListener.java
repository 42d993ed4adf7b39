package ru.zenrenix.www.view;

import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * Answer of the "delete this card?" dialog: OK deletes the card on the payment server.
 */
public class BankCardDeleteListener implements DialogMsg.IDialogQuestionListener {
	private final BankCard bankCard;

	public BankCardDeleteListener(BankCard bankCard) {
		this.bankCard = bankCard;
	}

	@Override
	public void onResult(boolean ok) {
		if (ok)
			BankCardStorage.getInstance().deleteBankCards(bankCard);
	}
}
