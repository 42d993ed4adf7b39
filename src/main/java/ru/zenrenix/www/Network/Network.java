package ru.zenrenix.www.Network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Accounts.AccountOperation;
import ru.zenrenix.www.Storage.Accounts.Balance;
import ru.zenrenix.www.Storage.Accounts.DriverAccount;
import ru.zenrenix.www.Storage.Accounts.OperationsAllows;
import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Cars.AvailableCar;
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage;
import ru.zenrenix.www.Storage.Cars.ReservationCarResult;
import ru.zenrenix.www.Storage.DriverMessage.DrvMessages;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.Cars.ReservationCarType;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.OrderBundle.OrderBundleTypes;
import ru.zenrenix.www.Storage.Photo.PhotoExams;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Priority.DriverPriority;
import ru.zenrenix.www.Storage.Priority.HistoryDynPriorities;
import ru.zenrenix.www.Storage.Priority.HistoryDynPriority;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Priority.SellPriorities;
import ru.zenrenix.www.Storage.RoadEvent.RoadEvent;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventManager;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventType;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.Storage.Priority.SellPriority;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.misc.BannedAppList;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Связь с сервером диспетчерской.
 * Requests go out through the send* members; answers and pushes come back through the subjects
 * below (or through the storages named on each request). The subjects are fed from the network
 * thread, so every subscriber observes on the main thread.
 * State subjects replay their last value to a late subscriber; the event subjects
 * (reservedCarResultSubject, networkStateSubject) do not.
 * The exchange: TCP, one JSON object per line, its "type" naming the message (README lists them).
 * Messages are written and the connection kept on one background thread, read on another, and
 * handled on the main thread by the handler registered for their type; an unknown type is logged.
 */
public class Network {

    // ----- Поля ----- //

    private volatile static Network instance = null;

    // Счета водителя
    public final BehaviorSubject<Integer> accountsVersionSubject = BehaviorSubject.create();
    public final BehaviorSubject<ArrayList<DriverAccount>> driverAccountsSubject = BehaviorSubject.create();
    public final BehaviorSubject<ArrayList<Balance>> driverBalancesSubject = BehaviorSubject.create();
    public final BehaviorSubject<DriverAccount> mainAccountSubject = BehaviorSubject.create();
    public final BehaviorSubject<OperationsAllows> driverOperAllowsSubject = BehaviorSubject.create();
    public final BehaviorSubject<ArrayList<AccountOperation>> accountOperationsSubject = BehaviorSubject.create();
    /** Unix time of the day the last operations list belongs to */
    public final BehaviorSubject<Integer> accountOperationsDateSubject = BehaviorSubject.create();

    // Автомобили
    public final BehaviorSubject<ArrayList<AvailableCar>> availCarsSubject = BehaviorSubject.create();
    public final BehaviorSubject<AvailableCar> carToReserveSubject = BehaviorSubject.create();
    /** Seconds (local time scale) by which the driver must arrive for the reserved car; 0 = none */
    public final BehaviorSubject<Integer> carToReserveTimeSubject = BehaviorSubject.create();
    public final BehaviorSubject<Boolean> driverOnReservedCar = BehaviorSubject.create();
    public final PublishSubject<ReservationCarResult> reservedCarResultSubject = PublishSubject.create();

    // Приоритеты
    public final BehaviorSubject<DriverPriority> driverPrioritySubject = BehaviorSubject.create();
    public final BehaviorSubject<HistoryDynPriorities> dynPrioritySubject = BehaviorSubject.create();
    public final BehaviorSubject<SellPriorities> sellPrioritiesSubject = BehaviorSubject.create();

    // Типы связок заказов
    public final BehaviorSubject<Integer> orderBundleVersionSubject = BehaviorSubject.create();
    public final BehaviorSubject<OrderBundleTypes> orderBundleTypeSubject = BehaviorSubject.create();

    /** Id of the parking the driver is registered on, -1 = none */
    public final BehaviorSubject<Integer> regParkingSubject = BehaviorSubject.create();
    /** The last parking information asked for: parkId and its crews [{crewCode, carMark, carColor, carNumber}] */
    public final BehaviorSubject<JsonObject> parkInfoSubject = BehaviorSubject.create();

    /** true on connecting to the server, false on losing the connection */
    public final PublishSubject<Boolean> networkStateSubject = PublishSubject.create();

    // ----- Методы ----- //

    public static Network getInstance() {
        Network localInstance = instance;
        if (localInstance == null) {
            synchronized (Network.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Network();
                }
            }
        }
        return localInstance;
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int RECONNECT_DELAY_SEC = 5;

    private interface MessageHandler {
        void handle(JsonObject message);
    }

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, MessageHandler> handlers = new HashMap<>();

    // Fields below are used on the io thread only.
    private NetworkConnectSettings settings;
    private Socket socket;
    private Writer out;
    private boolean useFirst = true;
    private boolean running = false;
    private ScheduledFuture<?> pending;
    /** Chat messages written while not connected: sent after the next sign-in, in their order. */
    private final ArrayList<JsonObject> unsent = new ArrayList<>();

    private Network() {
        handlers.put("authResult", m -> {
            final boolean ok = m.get("ok").getAsBoolean();
            Core.onAuthResult(ok, m.has("reason") ? m.get("reason").getAsString() : "");
            if (ok) networkStateSubject.onNext(true);
        });
        handlers.put("serverTime", m -> Core.setServerCurrentTimeMillis(m.get("time").getAsLong()));
        handlers.put("serverSettings", m -> ServerSettings.update(m.getAsJsonObject("settings")));
        handlers.put("driverState", m -> Core.setDriverState(m.get("block").getAsBoolean(),
                m.get("blockSeconds").getAsInt(), m.get("available").getAsBoolean()));
        handlers.put("bannedApps", m -> BannedAppList.check(
                gson.<ArrayList<String>>fromJson(m.get("apps"), new TypeToken<ArrayList<String>>() {}.getType())));
        // Road events
        handlers.put("roadEventTypes", m -> {
            final ArrayList<RoadEventType> types = new ArrayList<>();
            for (JsonElement e : m.getAsJsonArray("types")) {
                final JsonObject t = e.getAsJsonObject();
                types.add(new RoadEventType(t.get("id").getAsInt(), t.get("text").getAsString(),
                        t.get("duration").getAsInt(), t.get("icon").getAsInt()));
            }
            RoadEventManager.getInstance().setRoadEventTypes(types);
        });
        handlers.put("roadEvents", m -> RoadEventManager.getInstance().setRoadEvents(
                gson.<ArrayList<RoadEvent>>fromJson(m.get("events"), new TypeToken<ArrayList<RoadEvent>>() {}.getType())));
        // Shifts
        handlers.put("startShifts", m -> ShiftManager.selectShift(gson.fromJson(m.get("shifts"), ShiftList.class)));
        handlers.put("onShift", m -> ShiftManager.setOnShift(m.get("onShift").getAsBoolean()));
        handlers.put("currentShift", m -> ShiftManager.setCurrentShift(gson.fromJson(m.get("shift"), Shift.class)));
        handlers.put("buyShiftResult", m -> ShiftManager.showBuyResult(m.get("result").getAsInt(), m.get("shiftID").getAsInt()));
        handlers.put("balance", m -> Core.setDriverBalanceSum(m.get("sum").getAsDouble()));
        handlers.put("sellShiftResult", m -> ShiftManager.showSellResult(m.get("result").getAsInt()));
        handlers.put("shiftHist", m -> ShiftManager.setHistList(gson.fromJson(m.get("shifts"), ShiftList.class)));
        handlers.put("shiftPlan", m -> ShiftManager.setPlanShifts(gson.fromJson(m.get("shifts"), ShiftList.class)));
        // Balance and priority
        handlers.put("mainAccount", m -> mainAccountSubject.onNext(gson.fromJson(m, DriverAccount.class)));
        handlers.put("operationsAllowed", m -> driverOperAllowsSubject.onNext(gson.fromJson(m, OperationsAllows.class)));
        handlers.put("accountsVersion", m -> accountsVersionSubject.onNext(m.get("version").getAsInt()));
        handlers.put("accounts", m -> {
            driverAccountsSubject.onNext(gson.fromJson(m.get("accounts"), new TypeToken<ArrayList<DriverAccount>>() {}.getType()));
            driverBalancesSubject.onNext(gson.fromJson(m.get("balances"), new TypeToken<ArrayList<Balance>>() {}.getType()));
        });
        handlers.put("operations", m -> {
            accountOperationsDateSubject.onNext(m.get("date").getAsInt());
            accountOperationsSubject.onNext(gson.fromJson(m.get("operations"), new TypeToken<ArrayList<AccountOperation>>() {}.getType()));
        });
        handlers.put("sellPriorities", m -> {
            final SellPriorities list = new SellPriorities(0, m.get("version").getAsInt());
            list.addAll(gson.<ArrayList<SellPriority>>fromJson(m.get("items"), new TypeToken<ArrayList<SellPriority>>() {}.getType()));
            sellPrioritiesSubject.onNext(list);
        });
        handlers.put("driverPriority", m -> driverPrioritySubject.onNext(gson.fromJson(m, DriverPriority.class)));
        handlers.put("rating", m -> PriorityStorage.INSTANCE.setRating(m.get("rating").getAsFloat()));
        handlers.put("prioritySettings", m -> PriorityStorage.INSTANCE.setCanShowHistDynPriority(m.get("canShowHistDynPriority").getAsBoolean()));
        handlers.put("dynPriorities", m -> dynPrioritySubject.onNext(new HistoryDynPriorities(m.get("date").getAsInt(),
                gson.<ArrayList<HistoryDynPriority>>fromJson(m.get("items"), new TypeToken<ArrayList<HistoryDynPriority>>() {}.getType()))));
        handlers.put("buyPriorityResult", m -> PriorityStorage.INSTANCE.showBuyResult(m.get("result").getAsByte()));
        // Messages and news
        handlers.put("message", m -> DrvMessages.addIncomingMessage(Core.getApplication(),
                m.get("from").getAsString(), m.get("text").getAsString()));
        handlers.put("messageDelivered", m -> DrvMessages.messageDelivered());
        handlers.put("news", m -> News.add(m.get("text").getAsString(), m.get("time").getAsLong()));
        // Crew states and the driver's data
        handlers.put("crewStates", m -> CrewStates.setCrewStateList(
                gson.<ArrayList<CrewState>>fromJson(m.get("states"), new TypeToken<ArrayList<CrewState>>() {}.getType())));
        handlers.put("driverInfo", m -> {
            DriverInfo.update(m.get("name").getAsString(), m.get("carNumber").getAsString(), m.get("carMark").getAsString(),
                    m.get("carColor").getAsString(), m.get("crewCode").getAsString(), m.get("refCode").getAsString());
            Core.setDispPhone(m.get("dispPhone").getAsString());
            AvailableCarStorage.INSTANCE.setUseAvailableCars(m.get("useAvailableCars").getAsBoolean());
        });
        // Cars and their reservation
        handlers.put("availableCars", m -> availCarsSubject.onNext(
                gson.<ArrayList<AvailableCar>>fromJson(m.get("cars"), new TypeToken<ArrayList<AvailableCar>>() {}.getType())));
        handlers.put("carToReserve", m -> {
            ReservationCarStorage.INSTANCE.setCanAccept(m.get("canAccept").getAsBoolean());
            ReservationCarStorage.INSTANCE.setCanRelease(m.get("canRelease").getAsBoolean());
            // RxJava carries no null: "no car" is cleared in the storage itself.
            if (m.has("car")) carToReserveSubject.onNext(gson.fromJson(m.get("car"), AvailableCar.class));
            else ReservationCarStorage.INSTANCE.setCarToReserve(null);
        });
        handlers.put("carToReserveTime", m -> {
            final int time = m.get("time").getAsInt();
            carToReserveTimeSubject.onNext(time == 0 ? 0 : time + (int) (Utils.getTimeZoneOffset() / 1000));
        });
        handlers.put("driverOnReservedCar", m -> driverOnReservedCar.onNext(m.get("onCar").getAsBoolean()));
        handlers.put("reservedCarResult", m -> reservedCarResultSubject.onNext(new ReservationCarResult(
                ReservationCarType.valueOf(m.get("kind").getAsString()), m.get("result").getAsInt())));
        // Photo inspection: the order screen, if shown, steps aside (OrderHomeFragment.update)
        handlers.put("photoExams", m -> {
            PhotoStorage.getInstance().setData(gson.fromJson(m.get("exams"), PhotoExams.class), false);
            Core.updateMainActivity();
            if (!Core.mainActivityIsNull() && MainActivity.isShowFragment(MainActivity.TAG_ORDER_HOME))
                MainActivity.order();
        });
        handlers.put("photoPartAck", m -> PhotoStorage.getInstance().partReceived(m.get("id").getAsInt()));
        handlers.put("photoVerdict", m -> PhotoStorage.getInstance().setVerdict(m.get("id").getAsInt(),
                m.get("confirmed").getAsBoolean()));
        // Parkings, order lists, distributions and filters, order bundle types, attributes
        handlers.put("parkings", m -> {
            final ArrayList<ParkingItem> parkings = new ArrayList<>();
            for (JsonElement e : m.getAsJsonArray("parkings"))
                parkings.add(new ParkingItem(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("name").getAsString()));
            Core.setParkingList(parkings);
        });
        handlers.put("parkingRegistration", m -> Core.setCurrentParkingId(m.get("parkingId").getAsInt()));
        handlers.put("parkInfo", m -> {
            Orders.setOrderList(m.get("parkId").getAsInt(), orders(m));
            parkInfoSubject.onNext(m);
        });
        handlers.put("orderList", m -> Orders.setOrderList(m.get("parkId").getAsInt(), orders(m)));
        handlers.put("distribs", m -> DistribOrdersParamsStorage.getInstance().setDistribs(m.get("canSet").getAsBoolean(),
                m.get("use").getAsBoolean(), m.getAsJsonArray("items")));
        handlers.put("filters", m -> OrderFilterStorage.getInstance().setFilters(m.getAsJsonArray("items")));
        handlers.put("orderBundleVersion", m -> orderBundleVersionSubject.onNext(m.get("version").getAsInt()));
        handlers.put("orderBundleTypes", m -> orderBundleTypeSubject.onNext(gson.fromJson(m, OrderBundleTypes.class)));
        handlers.put("attributesVersion", m -> {
            if (m.get("version").getAsInt() != AttributesStorage.getInstance().getVersion()) send("attributesReq");
        });
        handlers.put("attributes", m -> {
            final Attributes attributes = new Attributes(m.get("version").getAsInt());
            attributes.addAll(gson.<ArrayList<Attribute>>fromJson(m.get("items"), new TypeToken<ArrayList<Attribute>>() {}.getType()));
            AttributesStorage.getInstance().setAttributes(attributes);
        });
        // Order history and rating the last order
        handlers.put("ordersHist", m -> Orders.setOrdersHistory(orders(m)));
        handlers.put("canSetRating", m -> Orders.setLastOrderToRate(m.get("orderId").getAsInt()));
        // The current order and its taximeter, street orders, SOS
        handlers.put("order", m -> Orders.setCurrentOrder(m.get("orderId").getAsInt(), Enums.OrderState.valueOf(m.get("state").getAsString()),
                gson.fromJson(m.get("order"), OrderListItem.class), gson.fromJson(m.get("data"), OrderData.class),
                gson.fromJson(m.get("terms"), TaximeterData.Terms.class)));
        handlers.put("routeSum", m -> Core.getTaximeterData().setRouteSum(m.get("orderId").getAsInt(), m.get("sum").getAsFloat()));
        handlers.put("borderTypes", m -> Core.setBorderTypes(gson.fromJson(m.get("types"), new TypeToken<ArrayList<String>>() {}.getType())));
        handlers.put("alarmAck", m -> Core.showToast(R.string.alarm_sent));
        // The bill: fiscal data, driver release
        handlers.put("fiscal", m -> Core.getTaximeterData().setFiscalInfo(m.get("orderId").getAsInt(), m.get("qrCode").getAsString()));
        handlers.put("driverRelease", m -> Core.getDriverRelease().setSecondsLeft(m.get("seconds").getAsInt()));
    }

    // ----- Соединение ----- //

    /** Connects (again, if connected) with these settings and signs in; reconnects until disconnect(). */
    public void connect(final NetworkConnectSettings connectSettings) {
        io.execute(() -> {
            close();
            settings = connectSettings;
            running = true;
            useFirst = true;
            open();
        });
    }

    /** Ends the connection and the reconnecting. */
    public void disconnect() {
        io.execute(() -> {
            running = false;
            close();
        });
    }

    private void open() {
        final NetworkAddressSettings address = settings.getAddress(useFirst);
        if (address == null || !address.isNotNull()) {
            retry();
            return;
        }
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address.getAddress(), address.getPort()), CONNECT_TIMEOUT_MS);
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.info("connect " + address.getAddress() + ":" + address.getPort() + ": " + e);
            retry();
            return;
        }
        socket = s;
        new Thread(() -> read(s), "network-read").start();
        send("auth", "login", settings.getLogin(), "passwordHash", settings.getPasswordHash(),
                "carId", settings.getCarId());
        io.execute(() -> {
            final ArrayList<JsonObject> kept = new ArrayList<>(unsent);
            unsent.clear();
            for (JsonObject m : kept) send(m);
        });
        // On the second server, the first is tried again after minuteForReconnect minutes.
        if (!useFirst && settings.isNeedStartTimer())
            pending = io.schedule(() -> {
                close();
                useFirst = true;
                open();
            }, settings.getMinuteForReconnect(), TimeUnit.MINUTES);
    }

    private void read(final Socket s) {
        try {
            final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                mainHandler.post(() -> dispatch(message));
            }
        } catch (Exception e) {
            Logger.info("connection lost: " + e);
        }
        io.execute(() -> {
            if (socket != s) return; // closed on purpose
            close();
            retry();
        });
    }

    /** Closes the connection, if any, and says so (io thread). */
    private void close() {
        if (pending != null) pending.cancel(false);
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
        mainHandler.post(() -> {
            Core.onConnectionLost();
            networkStateSubject.onNext(false);
        });
    }

    /** The other server is tried after a pause (io thread). */
    private void retry() {
        if (!running) return;
        useFirst = !useFirst;
        pending = io.schedule(this::open, RECONNECT_DELAY_SEC, TimeUnit.SECONDS);
    }

    private void dispatch(JsonObject message) {
        final String type = message.has("type") ? message.get("type").getAsString() : "";
        final MessageHandler handler = handlers.get(type);
        if (handler == null) Logger.info("unknown message: " + message);
        else handler.handle(message);
    }

    /**
     * Sends one message: its type, then pairs of field name and value. Dropped while not connected,
     * but for a chat message, which waits for the next connection (the server confirms them in order).
     */
    private void send(String type, Object... fields) {
        final JsonObject message = new JsonObject();
        message.addProperty("type", type);
        for (int i = 0; i + 1 < fields.length; i += 2)
            message.add((String) fields[i], gson.toJsonTree(fields[i + 1]));
        io.execute(() -> send(message));
    }

    /** Writes one message (io thread). */
    private void send(JsonObject message) {
        if (out == null) {
            if (message.get("type").getAsString().equals("message")) unsent.add(message);
            return;
        }
        try {
            out.write(message + "\n");
            out.flush();
        } catch (IOException e) {
            Logger.info("send: " + e);
        }
    }

    // ----- Счета ----- //

    /** Answer: driverAccountsSubject (and driverBalancesSubject) */
    public void sendGetAccounts() {
        send("getAccounts");
    }

    /**
     * Answer: accountOperationsSubject and accountOperationsDateSubject.
     * @param unixTime day to list; 0 = today
     */
    public void sendGetOperations(int accountId, int unixTime) {
        send("getOperations", "accountId", accountId, "date", unixTime);
    }

    // ----- Резервирование автомобилей ----- //

    /** Answer: carToReserveSubject */
    public void sendGetCarToReserve() {
        send("getCarToReserve");
    }

    /** Answer: reservedCarResultSubject (ReservationCarType.ACCEPT) */
    public void sendAcceptReservedCar(int reservationId, String comment) {
        send("acceptReservedCar", "reservationId", reservationId, "comment", comment);
    }

    /** Answer: reservedCarResultSubject (ReservationCarType.RELEASE) */
    public void sendReleaseReservedCar(int reservationId) {
        send("releaseReservedCar", "reservationId", reservationId);
    }

    // ----- Смены ----- //

    /**
     * First step of starting a shift. In the available-cars mode the answer is availCarsSubject
     * (then Core.processStartShift); otherwise it is the same as for startOrSelectShift.
     */
    public void prepareBeforeStartShift() {
        send("prepareStartShift");
    }

    /**
     * Asks for the shifts the driver can start, with the car chosen in AvailableCarStorage.
     * Answer: ShiftManager.selectShift(ShiftList).
     */
    public void startOrSelectShift() {
        final AvailableCar car = AvailableCarStorage.INSTANCE.getCurrentCar();
        send("getStartShifts", "carId", car == null ? 0 : car.getId());
    }

    /** Answer: ShiftManager.setOnShift(true) and setCurrentShift(Shift) */
    public void sendStartShift(int shiftID) {
        send("startShift", "shiftID", shiftID);
    }

    /** Answer: ShiftManager.setOnShift(false) */
    public void sendOffLine() {
        send("offLine");
    }

    /** Answer: ShiftManager.showBuyResult(result, shiftID) */
    public void sendBuyShift(int shiftID) {
        send("buyShift", "shiftID", shiftID);
    }

    /** Answer: ShiftManager.showSellResult(result) */
    public void sendSellShift(int shiftID) {
        send("sellShift", "shiftID", shiftID);
    }

    /** Answer: ShiftManager.setHistList(ShiftList) */
    public void sendShiftHistReq(int date) {
        send("shiftHistReq", "date", date);
    }

    /** Answer: ShiftManager.setPlanShifts(ShiftList) */
    public void sendShiftPlanReq(int date) {
        send("shiftPlanReq", "date", date);
    }

    /** Answer: ShiftManager.setCurrentShift(Shift) */
    public void sendCurrentCrewShiftReq() {
        send("currentShiftReq");
    }

    /** Answer: ShiftManager.setPlanShifts(ShiftList) */
    public void sendFixedShifts(Date startDate, Date endDate) {
        send("fixedShifts", "start", Utils.date2UnixTime(startDate), "end", Utils.date2UnixTime(endDate));
    }

    // ----- Состояния экипажа ----- //

    /** Answer: CrewStates.setCrewStateList */
    public void sendCrewState(int id) {
        send("crewState", "id", id);
    }

    // ----- Сообщения ----- //

    /** Delivery: DrvMessages.messageDelivered() */
    public void sendMessage(String ID, String text) {
        send("message", "to", ID, "text", text);
    }

    // ----- Типы связок заказов ----- //

    /** Answer: orderBundleTypeSubject */
    public void sendOrderBundleType() {
        send("orderBundleTypeReq");
    }

    // ----- Приоритеты ----- //

    /** Answer: PriorityStorage.showBuyResult(result) */
    public void sendBuyPriority(int priorityId) {
        send("buyPriority", "id", priorityId);
    }

    /** Answer: dynPrioritySubject */
    public void sendReqHistDynPriorities(int unixTime) {
        send("getDynPriorities", "date", unixTime);
    }

    // ----- Стоянки ----- //

    /**
     * Answer: regParkingSubject.
     * @param parkingId -1 = leave the current parking
     */
    public void sendParkingRegister(int parkingId) {
        send("parkingRegister", "parkingId", parkingId);
    }

    /** Asks for the orders and crews of a parking. Answer: Orders.setOrderList and parkInfoSubject */
    public void sendParkInfoReq(int parkId) {
        send("parkInfoReq", "parkId", parkId);
    }

    // ----- Заказы ----- //

    /** Asks for an order list (a parking id or an Orders list code). Answer: Orders.setOrderList, again on each change */
    public void sendOrderListReq(int parkId) {
        send("orderListReq", "parkId", parkId);
    }

    /** The order list is no longer wanted */
    public void sendOrderListStop(int parkId) {
        send("orderListStop", "parkId", parkId);
    }

    /** Chooses an order distribution. Answer: DistribOrdersParamsStorage.setDistribs */
    public void sendDistrib(int id) {
        send("setDistrib", "id", id);
    }

    /** Turns an order filter on or off. Answer: OrderFilterStorage.setFilters */
    public void sendOrderFilter(int id, boolean checked) {
        send("setFilter", "id", id, "checked", checked);
    }

    /** The orders of an orderList or parkInfo message */
    private ArrayList<OrderListItem> orders(JsonObject message) {
        return gson.fromJson(message.get("orders"), new TypeToken<ArrayList<OrderListItem>>() {}.getType());
    }

    // ----- Текущий заказ ----- //

    /** A tariff script button of the current order. Answer: the order again, with its new terms */
    public void sendTariffButton(int orderId, int index) {
        send("tariffButton", "orderId", orderId, "index", index);
    }

    /** Asks for the sum of the trip's route (km, seconds). Answer: TaximeterData.setRouteSum */
    public void sendCalcRoute(int orderId, float distance, int time, int stopTime) {
        send("calcRoute", "orderId", orderId, "distance", distance, "time", time, "stopTime", stopTime);
    }

    /** A street order of the type chosen. Answer: the order, in Border state */
    public void sendBorderOrder(BorderOrder order) {
        send("borderOrder", "index", order.getIndex(), "guid", order.getGuid());
    }

    /** SOS with the driver's position (0, 0: unknown). Answer: alarmAck */
    public void sendAlarm(double lat, double lon) {
        send("alarm", "lat", lat, "lon", lon);
    }

    /**
     * The order's result: paid or not, closed by the driver or by itself, the sum and its parts, the hand sum (0: none), the
     * trip's time (s) and distance (km). Answer: the fiscal data of a paid order (TaximeterData.setFiscalInfo)
     */
    public void sendCloseOrder(int orderId, boolean paid, boolean byDriver, float sum, OrderData parts, float bankCardSum,
                               float handSum, int tripTime, float distance) {
        send("closeOrder", "orderId", orderId, "paid", paid, "byDriver", byDriver, "sum", sum, "cashSum", parts.cashSum,
                "cashlessSum", parts.cashlessSum, "bonusSum", parts.bonusSum, "bankCardSum", bankCardSum, "handSum", handSum,
                "tripTime", tripTime, "distance", distance);
    }

    /** The client paid the sum of the order by card through the card reader */
    public void sendBankCardPaid(int orderId, float sum) {
        send("bankCardPaid", "orderId", orderId, "sum", sum);
    }

    /** Asks when the driver is free of the order. Answer: Core.DriverRelease.setSecondsLeft */
    public void sendDriverReleaseReq(int orderId) {
        send("driverReleaseReq", "orderId", orderId);
    }

    // ----- Дорожные события ----- //

    /** Reports a road event of the type at the point. Answer: roadEvents, to every driver */
    public void sendRoadEvent(int typeId, double lat, double lon) {
        send("addRoadEvent", "typeId", typeId, "lat", lat, "lon", lon);
    }

    // ----- Фотоконтроль ----- //

    /**
     * One part of a photo of the inspection, base64. Answer: PhotoStorage.partReceived, or a refusal
     * through PhotoStorage.setVerdict.
     */
    public void sendPhotoPart(int id, int part, int partsCount, String data) {
        send("photoPart", "id", id, "part", part, "parts", partsCount, "data", data);
    }

    // ----- История заказов и оценка ----- //

    /** Asks for the orders closed on a day (unix s of any second of it, 0: today). Answer: Orders.setOrdersHistory */
    public void sendOrdersHistReq(int date) {
        send("ordersHistReq", "date", date);
    }

    /** Rates the last order (1 to 5). Answer: Orders.setLastOrderToRate */
    public void sendSetRating(int orderId, int rating) {
        send("setRating", "orderId", orderId, "rating", rating);
    }
}
