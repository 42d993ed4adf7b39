package ru.zenrenix.www.Network;

import java.util.ArrayList;
import java.util.Date;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.www.Storage.Accounts.AccountOperation;
import ru.zenrenix.www.Storage.Accounts.Balance;
import ru.zenrenix.www.Storage.Accounts.DriverAccount;
import ru.zenrenix.www.Storage.Accounts.OperationsAllows;
import ru.zenrenix.www.Storage.Cars.AvailableCar;
import ru.zenrenix.www.Storage.Cars.ReservationCarResult;
import ru.zenrenix.www.Storage.OrderBundle.OrderBundleTypes;
import ru.zenrenix.www.Storage.Priority.DriverPriority;
import ru.zenrenix.www.Storage.Priority.HistoryDynPriorities;
import ru.zenrenix.www.Storage.Priority.SellPriorities;

/**
 * Связь с сервером диспетчерской.
 * Requests go out through the send* members; answers and pushes come back through the subjects
 * below (or through the storages named on each request). The subjects are fed from the network
 * thread, so every subscriber observes on the main thread.
 * State subjects replay their last value to a late subscriber; the event subjects
 * (reservedCarResultSubject, networkStateSubject) do not.
 * The exchange with the server itself is not written yet: the send* members only mark where each
 * request leaves the app.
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

    private Network() {
    }

    // ----- Счета ----- //

    /** Answer: driverAccountsSubject (and driverBalancesSubject) */
    public void sendGetAccounts() {
    }

    /**
     * Answer: accountOperationsSubject and accountOperationsDateSubject.
     * @param unixTime day to list; 0 = today
     */
    public void sendGetOperations(int accountId, int unixTime) {
    }

    // ----- Резервирование автомобилей ----- //

    /** Answer: carToReserveSubject */
    public void sendGetCarToReserve() {
    }

    /** Answer: reservedCarResultSubject (ReservationCarType.ACCEPT) */
    public void sendAcceptReservedCar(int reservationId, String comment) {
    }

    /** Answer: reservedCarResultSubject (ReservationCarType.RELEASE) */
    public void sendReleaseReservedCar(int reservationId) {
    }

    // ----- Смены ----- //

    /**
     * First step of starting a shift. In the available-cars mode the answer is availCarsSubject
     * (then Core.processStartShift); otherwise it is the same as for startOrSelectShift.
     */
    public void prepareBeforeStartShift() {
    }

    /**
     * Asks for the shifts the driver can start, with the car chosen in AvailableCarStorage.
     * Answer: ShiftManager.selectShift(ShiftList).
     */
    public void startOrSelectShift() {
    }

    /** Answer: ShiftManager.setOnShift(true) and setCurrentShift(Shift) */
    public void sendStartShift(int shiftID) {
    }

    /** Answer: ShiftManager.setOnShift(false) */
    public void sendOffLine() {
    }

    /** Answer: ShiftManager.showBuyResult(result, shiftID) */
    public void sendBuyShift(int shiftID) {
    }

    /** Answer: ShiftManager.showSellResult(result) */
    public void sendSellShift(int shiftID) {
    }

    /** Answer: ShiftManager.setHistList(ShiftList) */
    public void sendShiftHistReq(int date) {
    }

    /** Answer: ShiftManager.setPlanShifts(ShiftList) */
    public void sendShiftPlanReq(int date) {
    }

    /** Answer: ShiftManager.setCurrentShift(Shift) */
    public void sendCurrentCrewShiftReq() {
    }

    /** Answer: ShiftManager.setPlanShifts(ShiftList) */
    public void sendFixedShifts(Date startDate, Date endDate) {
    }

    // ----- Сообщения ----- //

    /** Delivery: DrvMessages.messageDelivered() */
    public void sendMessage(String ID, String text) {
    }

    // ----- Типы связок заказов ----- //

    /** Answer: orderBundleTypeSubject */
    public void sendOrderBundleType() {
    }

    // ----- Приоритеты ----- //

    /** Answer: PriorityStorage.showBuyResult(result) */
    public void sendBuyPriority(int priorityId) {
    }

    /** Answer: dynPrioritySubject */
    public void sendReqHistDynPriorities(int unixTime) {
    }

    // ----- Стоянки ----- //

    /**
     * Answer: regParkingSubject.
     * @param parkingId -1 = leave the current parking
     */
    public void sendParkingRegister(int parkingId) {
    }

    /** Asks for the orders and crews of a parking */
    public void sendParkInfoReq(int parkId) {
    }
}
