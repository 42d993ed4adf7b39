package ru.zenrenix.www.Storage.Purse;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * Кошелек водителя в PayGate.
 * Every answer of PayGate about the purse gives whether it exists and its balance.
 */
public class PurseManager {

    private volatile static PurseManager instance = null;

    /**
     * Fires when the purse data changes (created, deleted, new balance)
     */
    public static final PublishSubject<SubjectWrapper> purseSubject = PublishSubject.create();

    /** Кошелек создан */
    private boolean existPurse = false;

    /** Баланс кошелька */
    private float balance = 0;

    public static PurseManager getInstance() {
        PurseManager localInstance = instance;
        if (localInstance == null) {
            synchronized (PurseManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PurseManager();
                }
            }
        }
        return localInstance;
    }

    public boolean isExistPurse() {
        return existPurse;
    }

    public float getBalance() {
        return balance;
    }

    /**
     * Asks the driver to confirm, then deletes the purse
     */
    public void showPurseDeleteDialog(Activity activity) {
        new DialogMsg(activity).showMessageWithOkAndCancel(R.string.s_delete_purse, "",
                new DialogMsg.IDialogQuestionListener() {
                    @Override
                    public void onResult(boolean okPushed) {
                        if (okPushed)
                            deletePurse();
                    }
                });
    }

    /**
     * Запрос кошелька (after PayGate's settings are loaded), ответ приходит в purseSubject
     */
    public void load() {
        request("GET");
    }

    /**
     * Создание кошелька на сервере (NewPurseFragment), ответ приходит в purseSubject
     */
    public void createPurse() {
        request("POST");
    }

    /**
     * Удаление кошелька на сервере, ответ приходит в purseSubject
     */
    private void deletePurse() {
        request("DELETE");
    }

    private void request(String method) {
        PayGateAPI.request(method, "crews/" + PayGateAPI.getMarketCrewId() + "/purse", body -> {
            if (body != null) {
                JsonObject purse = JsonParser.parseString(body).getAsJsonObject();
                existPurse = purse.get("exists").getAsBoolean();
                balance = purse.get("balance").getAsFloat();
            }
            purseSubject.onNext(new SubjectWrapper(body != null, null));
        });
    }
}
