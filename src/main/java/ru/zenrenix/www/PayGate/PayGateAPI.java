package ru.zenrenix.www.PayGate;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.utils.Logger;

/**
 * Работа с банковскими картами водителя через PayGate.
 * PayGate is an HTTP service at the address of the settings (Preferences.getPayGateUrl). Its
 * settings and the crew's id in it are loaded after each sign-in (load); until they are, PayGate
 * can't be used. Each request runs on a background thread and its answer is handled on the main
 * thread.
 */
public class PayGateAPI {

    /**
     * Результат запроса или операции с картой
     */
    public interface IBankCardListener {
        void onResult(boolean success, BankCard bankCard);
    }

    /** The body of PayGate's answer, null when the request failed */
    public interface IAnswerListener {
        void onAnswer(String body);
    }

    /**
     * Answers to getBankCards: success and the list of BankCard
     */
    public static final PublishSubject<SubjectWrapper> bankCardsSubject = PublishSubject.create();

    /** Настройки PayGate, null пока не получены */
    private static PayGateSettings settings = null;

    /** Код экипажа в PayGate */
    private static int marketCrewId = 0;

    private static final Gson gson = new Gson();
    private static final OkHttpClient client = new OkHttpClient();
    private static final ExecutorService http = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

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
     * Loads the settings and the crew's id for the driver signed in, then the purse
     */
    public static void load() {
        request("GET", "settings?login=" + Preferences.getLogin(), body -> {
            JsonObject answer = gson.fromJson(body, JsonObject.class);
            settings = gson.fromJson(answer, PayGateSettings.class);
            marketCrewId = answer != null ? answer.get("crewId").getAsInt() : 0;
            if (settings != null)
                PurseManager.getInstance().load();
        });
    }

    /**
     * Запрос списка карт, ответ приходит в bankCardsSubject
     */
    public static void getBankCards(Activity activity) {
        request("GET", cards(""), body -> {
            BankCard[] cards = gson.fromJson(body, BankCard[].class);
            bankCardsSubject.onNext(new SubjectWrapper(cards != null, cards != null ? new ArrayList<>(Arrays.asList(cards)) : null));
        });
    }

    /**
     * Регистрация новой карты, результат приходит в listener
     */
    public static void authorization(Activity activity, BankCard bankCard, IBankCardListener listener) {
        request("POST", cards(""), body -> listener.onResult(body != null, body != null ? gson.fromJson(body, BankCard.class) : bankCard));
    }

    /**
     * Подтверждение карты суммой списания, результат приходит в listener
     */
    public static void authorizationFinishCode(Activity activity, BankCard bankCard, String code, IBankCardListener listener) {
        request("POST", cards("/" + bankCard.id + "/confirm?amount=" + Uri.encode(code)),
                body -> listener.onResult(body != null, body != null ? gson.fromJson(body, BankCard.class) : bankCard));
    }

    /**
     * Удаление карты, результат приходит в listener
     */
    public static void deleteBankCard(Activity activity, String bankCardId, IBankCardListener listener) {
        request("DELETE", cards("/" + bankCardId), body -> {
            BankCard bankCard = body != null ? gson.fromJson(body, BankCard.class) : new BankCard();
            bankCard.id = bankCardId;
            listener.onResult(body != null, bankCard);
        });
    }

    private static String cards(String path) {
        return "crews/" + marketCrewId + "/cards" + path;
    }

    /**
     * One request to PayGate; path is relative to its address. POST and DELETE send an empty form.
     */
    public static void request(final String method, final String path, final IAnswerListener listener) {
        final String address = Preferences.getPayGateUrl();
        http.execute(() -> {
            String body = null;
            try {
                Request request = new Request.Builder().url(HttpUrl.get(address).resolve(path))
                        .method(method, method.equals("GET") ? null : new FormBody.Builder().build()).build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful())
                        body = response.body().string();
                    else
                        Logger.info("PayGate " + method + " " + path + ": " + response.code());
                }
            } catch (Exception e) {
                Logger.info("PayGate " + method + " " + path + ": " + e);
            }
            final String answer = body;
            mainHandler.post(() -> listener.onAnswer(answer));
        });
    }
}
