package ru.zenrenix.www.ui.fragments;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.ui.AgreementTextAct;

/**
 * Opening the driver's wallet for orders paid by card online: the driver reads and accepts the
 * wallet agreement, then asks for the wallet to be created.
 */
public class NewPurseFragment extends AgreementFragment {

    public NewPurseFragment() {
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_new_purse;
    }

    @Override
    protected int getButtonId() {
        return R.id.btn_create_purse;
    }

    @Override
    protected void showAgreementText() {
        AgreementTextAct.showPurseAgreementText(getActivity());
    }

    @Override
    protected void doAction() {
        PurseManager.getInstance().createPurse();
        // The menu's wallet row shows the wallet once the answer comes.
    }
}
