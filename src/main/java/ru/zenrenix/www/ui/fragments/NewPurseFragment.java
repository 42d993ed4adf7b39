package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.ui.AgreementTextAct;
import ru.zenrenix.www.ui.MainActivity;

/**
 * Opening the driver's wallet for orders paid by card online: the driver reads and accepts the
 * wallet agreement, then asks for the wallet to be created.
 */
public class NewPurseFragment extends CommonFragment {

    public NewPurseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_purse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View createButton = view.findViewById(R.id.btn_create_purse);
        CheckBox agree = view.findViewById(R.id.cb_agreement);
        createButton.setEnabled(agree.isChecked());
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                createButton.setEnabled(isChecked);
            }
        });

        view.findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementTextAct.showPurseAgreementText(getActivity());
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                PurseManager.getInstance().createPurse();
                // The menu's wallet row shows the wallet once the answer comes.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).more();
            }
        });
    }

    @Override
    public void update() {
    }
}
