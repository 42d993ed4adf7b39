/*
 * Keeps an in-memory list of the user's bank cards in step with the payment gateway. After init
 * subscribes to PayGateAPI.bankCardsSubject, every server answer goes through setBankCardList:
 * cards the server no longer returns are dropped, the rest are merged, lastError is set, and
 * listeners are notified. While a list screen listener is set and any card is unauthorized, a
 * 15-second timer keeps re-requesting the list. Adding a card runs through bankCardListener, which
 * either stores an authorized card or continues authorization with a web form or a
 * confirmation-amount dialog. Every read first checks the login, so one user's cards are never
 * served to another.
 */
package ru.zenrenix.www.Storage.BankCard;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.PayGate.PayGateSettings;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.view.BankCardWebAct;

/**
 * Хранилище данных по банковским картам
 */
public class BankCardStorage {

    // ----- Константы ----- //

    private static final int UPDATE_TIME_IN_MSEC = 15000;

    // ----- Поля ----- //

    /**
     * Экземпляр класса
     */
    private volatile static BankCardStorage instance = null;

    /**
     * Событие, срабатывающие при удалении банковских карт с сервера
     */
    public static PublishSubject<Boolean> deletedBankCardsSubject = PublishSubject.create();

    /**
     * Нужно ли добавить карту
     */
    public static boolean needAddCard = false;

    /**
     * The list screen listener; whether it is set is also one of the two conditions in
     * isNeedUpdateTimer, so clearing it stops polling.
     */
    private UpdateListener updateListener = null;
    /**
     * The registration listener; it is called only when updateBankCardListAct gets true, so
     * deletions do not reach it.
     */
    private UpdateListener updateBankCardListener = null;

    /**
     * Subscription made by init that feeds server card lists into setBankCardList on the main
     * thread.
     */
    private Disposable bankCardsObserver;

    /**
     * Login the current list was requested for; it starts empty, so the first read clears and
     * re-requests unless Preferences also returns an empty login.
     */
    private String login = "";

    /**
     * Static guard that lets only one confirmation-amount dialog be open; it is cleared in the
     * dialog's result callback.
     */
    private static boolean isShowingConfirmDialog = false;

    /**
     * -1 means no answer since the last reset, 0 means the last server answer failed, and 1 means
     * the last answer carried a list; a successful answer with a null list leaves it unchanged.
     */
    private int lastError = -1;

    /** Список всех карт, оставшихся после фильтрации */
    private final ArrayList<BankCard> bankCardList = new ArrayList<>();

    /**
     * Таймер на обновление списка неподтвержденных банковских карт
     */
    private final EverySecTimer updateTimer = new EverySecTimer(UPDATE_TIME_IN_MSEC) {
        // Runs every UPDATE_TIME_IN_MSEC (15000 ms) while started.
        @Override
        public void onTick() {
            // The timer stops itself once no card is unauthorized or the screen listener is gone,
            // so polling never outlives the need.
            if (isNeedUpdateTimer()) {
                requestBankCards();
                // Listeners redraw right away with the current data, before the requested list
                // arrives.
                updateBankCardListAct(true);
            } else {
                stop();
            }
        }
    };

    /**
     * Shared callback for the first authorization step and for finishing with a confirmation code,
     * so a card that is still unauthorized loops back through authBankCard.
     */
    private PayGateAPI.IBankCardListener bankCardListener = new PayGateAPI.IBankCardListener() {
        @Override
        public void onResult(boolean success, BankCard bankCard) {
            if (success) {
                // An authorized card is merged into the list; an unauthorized one moves on to the
                // next authorization step.
                if (bankCard.authorized) {
                    Core.showToast(R.string.s_bank_card_success_create);
                    addOrUpdateBankCard(bankCard);
                } else
                    authBankCard(bankCard);
            } else {
                Core.showToast(R.string.s_bank_card_error_create);
            }

            // Listeners are notified on every result, including failure.
            updateBankCardListAct(true);
        }
    };

    // ----- Методы ----- //

    /**
     * Получение экземпляра класса с помощью Singleton
     */
    public static BankCardStorage getInstance() {
        // Double-checked locking: the volatile field is read once into a local, then read again
        // under the lock, so only one instance is created even when threads race.
        BankCardStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (BankCardStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BankCardStorage();
                }
            }
        }
        return localInstance;
    }

    /**
     * Инициализация списка карт и подписка на событие, срабатывающие при полчении с сервера
     * данных о картах
     */
    public void init() {
        // PublishSubject does not replay, so lists emitted before init are lost; observeOn puts
        // setBankCardList and all its list changes on the main thread.
        bankCardsObserver = PayGateAPI.bankCardsSubject
                                      .subscribeOn(Schedulers.io())
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(new Consumer<SubjectWrapper>() {
                                          @Override
                                          public void accept(SubjectWrapper subjectWrapper) throws Exception {
                                              setBankCardList(subjectWrapper);
                                          }
                                      });
    }

    /**
     * Получает список всех карт пользователя, не удаленных с сервера
     */
    private ArrayList<BankCard> getNotDeleteBankCardList() {
        // The login check comes first, so a different user's cards are never returned; after a
        // mismatch this returns an empty list while the new request is pending.
        checkAndClearBankCard();

        ArrayList<BankCard> notDeleteBankCardList = new ArrayList<>();

        // Cards flagged isDelete while their server deletion is in progress are left out.
        for (BankCard bankCard : bankCardList)
            if (!bankCard.isDelete)
                notDeleteBankCardList.add(bankCard);

        return notDeleteBankCardList;
    }

    /**
     * Получает список только авторизованных карт
     */
    public ArrayList<BankCard> getAuthBankCardList() {
        // Same login check as above, then keeps cards that are neither pending deletion nor
        // unauthorized.
        checkAndClearBankCard();

        ArrayList<BankCard> authBankCardList = new ArrayList<>();

        for (BankCard bankCard : bankCardList)
            if (!bankCard.isDelete && bankCard.authorized)
                authBankCardList.add(bankCard);

        return authBankCardList;
    }

    /**
     * Добавляет полученные карты в список всех полученных
     */
    private void setBankCardList(SubjectWrapper subjectWrapper) {
        // A failed answer sets lastError to 0; a successful answer with no list changes nothing,
        // but the timer check and notification below still run.
        if (!subjectWrapper.getSuccess() || subjectWrapper.getList() == null) {
            if (!subjectWrapper.getSuccess()) lastError = 0;
        } else {
            // Matching uses equals; e.g. local [A, B] and server [B, C] give [B, C]: A is removed,
            // B is updated in place, C is appended, and i only advances when nothing was removed.
            lastError = 1;

            // Удаляем все карты, которых нет с сервера
            for (int i = 0; i < bankCardList.size(); )
                if (!subjectWrapper.getList().contains(bankCardList.get(i)))
                    bankCardList.remove(bankCardList.get(i));
                else i++;

            // Добавляем все, что есть с сервера
            for (Object obj : subjectWrapper.getList())
                if (obj instanceof BankCard)
                    addOrUpdateBankCard((BankCard) obj);
        }

        // Authorization states may have changed, so whether polling is needed is re-evaluated.
        startOrStopUpdateTimer();
        updateBankCardListAct(true);
    }

    /**
     * Устанавливает слушатель интерфейса с обновлением списка карт
     *
     * @param listener Слушатель
     */
    public void setUpdateListener(UpdateListener listener) {
        // Setting null stops polling through startOrStopUpdateTimer; a non-null listener is called
        // at once to draw the current list.
        this.updateListener = listener;

        startOrStopUpdateTimer();

        if (listener != null)
            listener.update();
    }

    /**
     * Устанавливает слушатель для регистрации карт
     */
    public void setBankCardListener(UpdateListener listener) {
        this.updateBankCardListener = listener;
    }

    /**
     * The isLaunched check keeps a running timer from being started again on every call.
     */
    private void startOrStopUpdateTimer() {
        if (isNeedUpdateTimer()) {
            if (!updateTimer.isLaunched()) {
                updateTimer.startNow();
            }
        } else
            updateTimer.stop();
    }

    /**
     * Добавляет переданную карту в список или обновляет, если она уже существует
     */
    private void addOrUpdateBankCard(BankCard bankCard) {
        // An existing entry keeps its object and receives the new fields via copyData, so
        // references held elsewhere see the update.
        int index = bankCardList.indexOf(bankCard);

        if (index >= 0)
            bankCardList.get(index).copyData(bankCard);
        else
            bankCardList.add(bankCard);
    }

    /**
     * Вызов обновляющих слушателей
     */
    private void updateBankCardListAct(boolean updateBankCardListener) {
        // The flag gates only the registration listener; the screen listener is always called when
        // set.
        if (updateListener != null)
            updateListener.update();

        if (updateBankCardListener && this.updateBankCardListener != null)
            this.updateBankCardListener.update();
    }

    /**
     * Добавляет новую карту
     *
     * @param bankCard Параметры карты, которые ввел пользователь
     */
    public void addBankCards(BankCard bankCard) {
        // The result arrives in bankCardListener.
        PayGateAPI.authorization(Core.getMainActivity(), bankCard, bankCardListener);
    }

    /**
     * Удаляет заданную карты
     */
    public void deleteBankCards(BankCard bankCard) {
        // Only cards in the list are deleted; isDelete is set before the request so the card
        // vanishes from the filtered lists while it is pending, and it is reset on failure.
        if (bankCardList.contains(bankCard)) {
            bankCard.isDelete = true;
            PayGateAPI.deleteBankCard(Core.getMainActivity(),
                    bankCard.id,
                    new PayGateAPI.IBankCardListener() {
                        @Override
                        public void onResult(boolean success, BankCard bankCard) {
                            if (success) {
                                Core.showToast(R.string.s_bank_card_success_delete);
                                // Emits whether the card passed to the callback was found and
                                // removed; false is passed so the registration listener is not
                                // notified.
                                deletedBankCardsSubject.onNext(bankCardList.remove(bankCard));
                                updateBankCardListAct(false);
                            } else {
                                // Shows the card number that failed, and subscribers of
                                // deletedBankCardsSubject get false.
                                Core.showMessage(String.format(Core.getString(R.string.warn_failed_delete_bank_card), bankCard.cardNumber));
                                deletedBankCardsSubject.onNext(false);
                                bankCard.isDelete = false;
                            }
                        }
                    });
        }
    }

    /**
     * Returns -1, 0 or 1 as described at lastError.
     */
    public int getLastError() {
        return lastError;
    }

    /**
     * Back to -1, so a caller can tell when a new server answer arrives.
     */
    public void resetLastError() {
        this.lastError = -1;
    }

    /**
     * Продолжает авторизацию переданной карты
     *
     * @param bankCard Сохраненные данные карты
     */
    private void authBankCard(BankCard bankCard) {
        // Web-form cards open the in-app page at authUrl; other cards ask the user for the
        // confirmation amount.
        if (!bankCard.authorized) {
            if (bankCard.isWebForm()) {
                BankCardWebAct.show(Core.getMainActivity(), bankCard.authUrl);
            } else {
                showDialogConfirmPayment(bankCard); // Для форм, на которые производится списание токена
            }
        }
    }

    /**
     * Открывает адрес для авторизации переданной карты
     *
     * @param bankCard Данные добавленной клиентом карты
     */
    private void openAuthBankCardUri(BankCard bankCard) {
        // Opens authUrl and starts polling so the list refreshes once authorization completes.
        Core.openUri(Core.getMainActivity(), bankCard.authUrl);

        if (!updateTimer.isLaunched()) {
            updateTimer.start();
        }
    }

    /**
     * Проверка списка на совпадение с текущим пользователем и отчистка, если нужно
     */
    private void checkAndClearBankCard() {
        // On a mismatch the list is cleared and re-requested; requestBankCards stores the new
        // login, so the next call does not repeat this.
        if (!login.equals(Preferences.getLogin())) {
            bankCardList.clear();
            requestBankCards();
        }
    }

    /**
     * Отправляет запрос для получение актуального списка карт и записывает текущий логин
     */
    public void requestBankCards() {
        // The login is recorded when the request is sent, not when the answer arrives.
        login = Preferences.getLogin();
        PayGateAPI.getBankCards(Core.getMainActivity());
    }

    /**
     * Проверка того, нужен ли таймер на обновление не подтвержденных карт
     */
    private boolean isNeedUpdateTimer() {
        // True only when a screen listener is set and at least one card is unauthorized, including
        // cards pending deletion.
        if (updateListener != null)
            for (BankCard bankCard : bankCardList)
                if (!bankCard.authorized)
                    return true;
        return false;
    }

    /**
     * Проверяет, можно ли добавить карту
     */
    public boolean isCanAddCard() {
        // No settings means false; a limit of 0 or less means no limit. With a limit of 3, two
        // non-deleted cards give true and three give false.
        if (PayGateAPI.getSettings() != null) {
            int cardLimit = PayGateAPI.getSettings().getCardLimit();
            return cardLimit <= 0 || cardLimit > getNotDeleteBankCardList().size();
        } else
            return false;
    }

    /**
     * Формирует содержимое для строки с описанием номеров банковских карт
     */
    public String getCardStringList(Context context) {
        // E.g. cards (brand "Visa", title T1) and (no brand, title T2) give "Visa T1\nT2";
        // newlines go between entries only, with none at the end.
        StringBuilder result = new StringBuilder();

        ArrayList<BankCard> bankCardList = getNotDeleteBankCardList();

        int number = 0;
        for (BankCard bankCard : bankCardList) {
            String brand = bankCard.getBrand(context);
            if (!TextUtils.isEmpty(brand)) {
                result.append(brand);
                result.append(" ");
            }
            result.append(bankCard.getTitle(context));

            if (number != bankCardList.size() - 1)
                result.append("\n");
            number ++;
        }
        result.trimToSize();

        return result.toString();
    }

    /**
     * Показ диалога для ввода суммы подтверждения карты
     */
    private void showDialogConfirmPayment(BankCard bankCard) {
        // Uses the foreground activity if any, otherwise the main one, and builds the dialog on
        // its UI thread.
        if (!isShowingConfirmDialog) {
            Activity activity;

            if (Core.getActivityOnFirstPlane() != null)
                activity = Core.getActivityOnFirstPlane();
            else
                activity = Core.getMainActivity();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = activity.getString(R.string.addCard_ConfirmAmount);
                    DialogMsg dialog = new DialogMsg(activity);

                    dialog.showEditText(title,
                            "",
                            "",
                            new DialogMsg.IDialogEditListener() {
                                @Override
                                public void onResult(boolean result, String code) {
                                    // The guard is cleared on either outcome; only a confirmed
                                    // entry sends the code, and the answer goes back through
                                    // bankCardListener.
                                    isShowingConfirmDialog = false;
                                    if (result)
                                        PayGateAPI.authorizationFinishCode(activity, bankCard, code, bankCardListener);
                                }
                            });
                    isShowingConfirmDialog = true;
                }
            });
        }
    }
}
