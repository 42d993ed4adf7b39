package ru.zenrenix.www.PayGate;

import android.app.Activity;

import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.SubjectWrapper;

/**
 * Работа с банковскими картами водителя через PayGate.
 * The HTTP exchange with PayGate is not written yet: until its settings are loaded PayGate can't
 * be used, and the requests below send nothing.
 */
public class PayGateAPI {

    /**
     * Результат запроса или операции с картой
     */
    public interface IBankCardListener {
        void onResult(boolean success, BankCard bankCard);
    }

    /**
     * Answers to getBankCards: success and the list of BankCard
     */
    public static final PublishSubject<SubjectWrapper> bankCardsSubject = PublishSubject.create();

    /** Настройки PayGate, null пока не получены */
    private static PayGateSettings settings = null;

    /** Код экипажа в PayGate */
    private static int marketCrewId = 0;

    /**
     * @return settings, or null while they are not loaded
     */
    public static PayGateSettings getSettings() {
        return settings;
    }

    public static boolean isCanUse() {
        return settings != null;
    }

    public static int getMarketCrewId() {
        return marketCrewId;
    }

    /**
     * Запрос списка карт, ответ приходит в bankCardsSubject
     */
    public static void getBankCards(Activity activity) {
    }

    /**
     * Регистрация новой карты, результат приходит в listener
     */
    public static void authorization(Activity activity, BankCard bankCard, IBankCardListener listener) {
    }

    /**
     * Подтверждение карты суммой списания, результат приходит в listener
     */
    public static void authorizationFinishCode(Activity activity, BankCard bankCard, String code, IBankCardListener listener) {
    }

    /**
     * Удаление карты, результат приходит в listener
     */
    public static void deleteBankCard(Activity activity, String bankCardId, IBankCardListener listener) {
    }
}
