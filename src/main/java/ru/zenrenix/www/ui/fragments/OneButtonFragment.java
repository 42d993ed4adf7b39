package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.www.R;

/**
 * Shows either one message or one big button in place of the order lists (blocked, no
 * connection, photo inspection, start shift, street order...). The setters may be called before
 * the view exists; the view is filled when it is created.
 */
public class OneButtonFragment extends CommonFragment {
    /**
     * The message shown when no button is set.
     */
    private String text = "";
    /**
     * null means message mode.
     */
    private String buttonText = null;
    private int buttonBackground = 0;
    private View.OnClickListener buttonListener = null;

    public OneButtonFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one_button, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        update();
    }

    public void setText(String text) {
        this.text = text;
        buttonText = null;
        buttonListener = null;
        update();
    }

    /**
     * @param background drawable resource of the button's background
     */
    public void setButton(String text, int background, View.OnClickListener listener) {
        buttonText = text;
        buttonBackground = background;
        buttonListener = listener;
        update();
    }

    @Override
    public void update() {
        if (getView() == null)
            return;

        TextView textView = getView().findViewById(R.id.tv_text);
        TextView button = getView().findViewById(R.id.btn_one);
        boolean isButton = buttonText != null;

        setViewVisibility(textView, !isButton);
        setViewVisibility(button, isButton);
        if (isButton) {
            button.setText(buttonText);
            if (buttonBackground != 0)
                button.setBackgroundResource(buttonBackground);
            button.setOnClickListener(buttonListener);
        } else {
            textView.setText(text);
        }
    }
}
