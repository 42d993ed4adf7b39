package ru.zenrenix.www.ui.fragments;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.ui.AgreementTextAct;

/**
 * Adding a bank card: the driver reads and accepts the card agreement, then asks the payment
 * system to register a new card. The card data itself is entered in the payment system's form or
 * confirmed by the amount charged (BankCardStorage carries on from there).
 */
public class AddNewCardFragment extends AgreementFragment {

    public AddNewCardFragment() {
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_add_new_card;
    }

    @Override
    protected int getButtonId() {
        return R.id.btn_add_card;
    }

    @Override
    protected void showAgreementText() {
        AgreementTextAct.showCardAgreementText(getActivity());
    }

    @Override
    protected void doAction() {
        BankCardStorage.getInstance().addBankCards(new BankCard());
        // The result comes as a toast or as the confirmation form; the menu shows the cards.
    }
}
