package ru.zenrenix.www.Storage.Purse;

import android.app.Activity;

import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.www.R;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.utils.DialogMsg;

/**
 * Кошелек водителя в PayGate.
 * The HTTP exchange with PayGate is not written yet, so no purse is known until it is.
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
     * Создание кошелька на сервере (NewPurseFragment), ответ приходит в purseSubject
     */
    public void createPurse() {
    }

    /**
     * Удаление кошелька на сервере, ответ приходит в purseSubject
     */
    private void deletePurse() {
    }
}
