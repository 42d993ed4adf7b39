package ru.zenrenix.www.misc;

import ru.zenrenix.www.R;

public class Enums {

    /** Stage of the driver's current order. */
    public enum OrderState {
        /** no order */
        None,
        /** offered to the driver, not yet accepted */
        Offered,
        /** accepted, driving to the client */
        Accepted,
        /** at the pick-up point, waiting for the client */
        Waiting,
        /** client on board, taximeter running */
        Inside,
        /** order taken at the border (out-of-town) */
        Border;

        public boolean isNone() {
            return this == None;
        }

        public boolean isInside() {
            return this == Inside;
        }

        public boolean isBorder() {
            return this == Border;
        }

        public boolean isBeforeAccepted() {
            return this == None || this == Offered;
        }
    }

    /** What an order screen shows. */
    public enum OrderViewActEnum {
        /** the driver's current order */
        CurrentOrder,
        /** an order picked from an order list */
        ListOrder
    }

    /** State of the automatic (in-app) payment of the current order. */
    public enum AutoPayStatusEnum {
        None(R.string.auto_pay_status_none),
        Wait(R.string.auto_pay_status_wait),
        Success(R.string.auto_pay_status_success),
        Error(R.string.auto_pay_status_error);

        private final int resStringId;

        AutoPayStatusEnum(int resStringId) {
            this.resStringId = resStringId;
        }

        public boolean isNone() {
            return this == None;
        }

        public boolean isSuccess() {
            return this == Success;
        }

        public boolean isVisibleStatus() {
            return this != None;
        }

        public int getResStringId() {
            return resStringId;
        }

        /** The pay row is animated while the payment is awaited. */
        public boolean isAnimStateForPayRow() {
            return this == Wait;
        }
    }
}
