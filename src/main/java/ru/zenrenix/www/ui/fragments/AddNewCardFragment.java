package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.MainActivity;

/**
 * Adding a bank card: the driver reads and accepts the card agreement, then asks the payment
 * system to register a new card. The card data itself is entered in the payment system's form or
 * confirmed by the amount charged (BankCardStorage carries on from there).
 */
public class AddNewCardFragment extends CommonFragment {

    public AddNewCardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_new_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View addButton = view.findViewById(R.id.btn_add_card);
        CheckBox agree = view.findViewById(R.id.cb_agreement);
        addButton.setEnabled(agree.isChecked());
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addButton.setEnabled(isChecked);
            }
        });

        view.findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementTextAct.showCardAgreementText(getActivity());
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                BankCardStorage.getInstance().addBankCards(new BankCard());
                // The result comes as a toast or as the confirmation form; the menu shows the
                // cards.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).more();
            }
        });
    }

    @Override
    public void update() {
    }
}
