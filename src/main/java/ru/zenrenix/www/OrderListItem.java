package ru.zenrenix.www;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An order of a list (free, prior, queue, parking, history) with its terms and, for finished
 * orders, how it was paid.
 */
public class OrderListItem extends Order {
    /**
     * The order's state in the dispatch system; 3 means it was discontinued.
     */
    public int systemState;
    public String orderParamName = "";
    public String customer = "";
    /**
     * The counterparty (client) name and its tariff.
     */
    public String counterName = "";
    public String counterTariff = "";
    public String comments = "";
    public String clientPhone = "";
    /**
     * Unix time (seconds) the order was finished; 0 when not finished.
     */
    public int finishTime;
    public int orderBundleTypeId;
    public int clientGroupId;
    /**
     * True when the client is a legal person (company).
     */
    public boolean jurPerson;
    public boolean cashless;
    public boolean useBalanceChange;
    public boolean isCountry;
    public boolean isHourly;

    public float amount;
    public float cashSum;
    public float cashlessSum;
    public float bonusSum;
    public float bankCardSum;
    public float balanceChangeSum;

    public boolean isJurPerson() {
        return jurPerson;
    }

    public String getFinishTimeStr() {
        if (finishTime <= 0)
            return "";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(finishTime * 1000L));
    }
}
