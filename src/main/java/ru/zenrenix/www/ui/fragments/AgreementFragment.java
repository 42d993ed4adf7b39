package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MainActivity;

/**
 * One action behind an agreement: the action's button is enabled while the agreement box
 * (R.id.cb_agreement) is checked, R.id.tv_agreement opens the agreement's text, and a press runs
 * the action once and goes back to the menu. Subclasses give the layout, the button, the text and
 * the action.
 */
public abstract class AgreementFragment extends CommonFragment {

    protected abstract int getLayout();

    protected abstract int getButtonId();

    protected abstract void showAgreementText();

    protected abstract void doAction();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View button = view.findViewById(getButtonId());
        CheckBox agree = view.findViewById(R.id.cb_agreement);
        button.setEnabled(agree.isChecked());
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                button.setEnabled(isChecked);
            }
        });

        view.findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementText();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                doAction();
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).more();
            }
        });
    }

    @Override
    public void update() {
    }
}
