/*
 * Builds a profile menu inside this LinearLayout, one row per CommonMenuItem subclass, each row
 * inflated from a layout and holding its item in the view tag so click listeners can dispatch back
 * to it. The first update(Activity) builds the fixed list of items and adds their rows in list
 * order; every call then runs each item's onStart. By default onStart refreshes the row's text,
 * description, visibility and button through update(). Some items instead register as a listener
 * with a storage or with Core and refresh when called back. onStop undoes those registrations and
 * disposes the shared purse subscription held by the panel.
 */
package ru.zenrenix.www.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Cars.ReservationCarStorage;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.AboutApplicationAct;
import ru.zenrenix.www.ui.DriverBalanceAct;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewPhotoListAct;
import ru.zenrenix.www.ui.OnBoardAct;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.ui.PriorityAct;
import ru.zenrenix.www.ui.ReservationCarAct;
import ru.zenrenix.www.utils.Utils;

public class MenuProfilePanel extends LinearLayout {

    /**
     * Subscription to purse events owned by the panel, not by PurseItem. It stays null until
     * PurseItem.onStart creates it, and it is disposed and cleared in onStop.
     */
    private Disposable purseObserver;

    /**
     * Base row: subclasses override only the hooks (title text, description, visibility, enabled
     * state, button, layout, clicks), and update() applies them all to the row views.
     */
    class CommonMenuItem {
        protected Activity activity;
        private View row;
        protected View button;
        private final int icon;
        private final int title;

        /**
         * The row is inflated here, inside the base constructor, so a subclass's getLayout runs
         * before that subclass's own fields are assigned and must not depend on them; every shown
         * override returns a constant.
         */
        CommonMenuItem(Activity activity, int title, int icon) {
            this.activity = activity;
            this.icon = icon;
            this.title = title;

            createViewItem();
        }

        public View getRow() {
            return row;
        }

        /**
         * Sizes are read as dimension resources and applied in pixels, so the chosen preference
         * dimension is not scaled a second time; either view may be absent in a layout, hence the
         * null checks.
         */
        private void updateItemFont(TextView tvTitle, TextView tvDescription) {
            if (tvTitle != null) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(Preferences.getMenuItemTextSize()));
            }
            if(tvDescription != null) {
                tvDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(Preferences.getMenuItemTextDescriptionSize()));
            }
        }

        void createViewItem() {
            // Inflated without a parent; the panel attaches the row itself in create().
            row = activity.getLayoutInflater().inflate(getLayout(), null);
            // The listener reads the item back from the tag rather than capturing it, so the same
            // listener shape serves every row and calls the overridable onClick.
            row.setTag(this);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonMenuItem item = (CommonMenuItem) view.getTag();
                    item.onClick();
                }
            });

            updateItemFont((TextView) row.findViewById(R.id.text), (TextView) row.findViewById(R.id.text_description));
            //Строка уведомления с внимание о работе приложения в фоновом режиме
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // Both permissions must be granted to hide the badge; if either is missing, the
                // about-app row shows it. On versions below Q the badge visibility is left as the
                // layout sets it.
                boolean backViewAvailivity = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean storageAvailivity = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (title == R.string.menu_about_app) {
                    View view = row.findViewById(R.id.badge_text);
                    view.setVisibility(backViewAvailivity && storageAvailivity ? View.GONE : View.VISIBLE);
                }
            }

            // Only some layouts contain a button, so a null here means the row has no secondary
            // action, and update() skips all button handling.
            button = row.findViewById(R.id.button);
            if (button != null) {
                button.setTag(this);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonMenuItem item = (CommonMenuItem) view.getTag();
                        item.onClickButton();
                    }
                });
            }

            ImageView ivIcon = row.findViewById(R.id.icon);
            if (ivIcon != null) {
                ivIcon.setImageResource(icon);
                // SRC_ATOP tints the icon with the preference colour while keeping the drawable's
                // transparency.
                ivIcon.setColorFilter(getResources().getColor(Preferences.getMenuItemIconColor()), PorterDuff.Mode.SRC_ATOP);
            }
        }

        /**
         * Reapplies every hook to the row; it is called from onStart and from listener callbacks,
         * so all hooks must be cheap and safe to call repeatedly. The title comes from toString(),
         * which is why some subclasses override toString to change the label.
         */
        public void update() {
            ((TextView) row.findViewById(R.id.text)).setText(toString());
            String textDescription = getDescription();
            // A null or empty description hides the description line, so rows without a value
            // collapse to the title alone.
            row.findViewById(R.id.text_description).setVisibility(!Utils.isEmpty(textDescription) ? VISIBLE : GONE);
            ((TextView) row.findViewById(R.id.text_description)).setText(textDescription);
            row.findViewById(R.id.text).setEnabled(isEnable());
            updateItemFont((TextView) row.findViewById(R.id.text), (TextView) row.findViewById(R.id.text_description));
            row.setEnabled(isEnable());
            row.setVisibility(isVisible() ? VISIBLE : GONE);

            if (button != null) {
                // INVISIBLE rather than GONE keeps the button's space, so row alignment does not
                // shift when the button is hidden.
                button.setVisibility(isVisibleButton() ? VISIBLE : INVISIBLE);
                button.setEnabled(isEnableButton());

                // Only a real Button gets text; rows whose button is an ImageView set its icon and
                // tint in their own update().
                if (button instanceof Button)
                    ((Button) button).setText(getButtonText());
            }
        }

        /**
         * Default click actions do nothing; subclasses override only the ones they use.
         */
        public void onClick() {
        }

        protected void onClickButton() {

        }

        @Override
        public String toString() {
            // The title is resolved from the string resource on each call, so update() shows the
            // current locale's text.
            return activity.getString(title);
        }

        protected boolean isEnableButton() {
            return true;
        }

        protected boolean isVisibleButton() {
            return false;
        }

        protected String getButtonText() {
            return "";
        }

        public boolean isVisible() {
            return true;
        }

        protected int getLayout() {
            return R.layout.row_menu_profile;
        }

        public boolean isEnable() {
            return true;
        }

        /**
         * The default start is just a refresh. Overrides that register a listener and do not call
         * super leave the row unrefreshed until their first callback.
         */
        void onStart() {
            update();
        }

        void onStop() {
        }

        protected String getDescription() {
            return null;
        }
    }

    /**
     * Opens the about screen; this is also the row whose badge createViewItem sets from the
     * permission state.
     */
    private class AboutAppItem extends CommonMenuItem {
        AboutAppItem(Activity activity) {
            super(activity, R.string.menu_about_app, R.drawable.ic_about);
        }

        @Override
        public void onClick() {
            AboutApplicationAct.show(activity);
        }
    }

    private class ExitItem extends CommonMenuItem {

        ExitItem(Activity activity) {
            super(activity, R.string.menu_exit, R.drawable.ic_exit);
        }

        @Override
        public void onClick() {
            Core.exit(activity);
        }
    }

    private class InstructionItem extends CommonMenuItem {
        private String instructionUrl;

        InstructionItem(Activity activity, String instructionUrl) {
            super(activity, R.string.menu_instruction, R.drawable.ic_instruction);
            this.instructionUrl = instructionUrl;
        }

        @Override
        public void onClick() {
            Core.openUri(activity, instructionUrl);
        }
    }

    private class SettingsItem extends CommonMenuItem {
        SettingsItem(Activity activity) {
            super(activity, R.string.menu_setting, R.drawable.ic_setting);
        }

        @Override
        public void onClick() {
            PreferencesAct.show(activity);
        }
    }

    private class OnBoardItem extends CommonMenuItem {
        OnBoardItem(Activity activity) {
            super(activity, R.string.on_board_computer, R.drawable.ic_on_board);
        }

        /**
         * Shown only when the on-board diagnostics preference is on; update() reads it again on
         * each start.
         */
        @Override
        public boolean isVisible() {
            return Preferences.isUseOBD();
        }

        @Override
        public void onClick() {
            OnBoardAct.show(activity);
        }
    }

    private class OrderHistItem extends CommonMenuItem {
        OrderHistItem(Activity activity) {
            super(activity, R.string.menu_orders_hist, R.drawable.ic_order_history);
        }

        @Override
        public boolean isVisible() {
            return ServerSettings.isUseOrdersHistory();
        }

        /**
         * Enabled only for an authorised, unblocked driver; DispCallItem and ShiftItem use the
         * same rule.
         */
        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            Orders.sendOrdersHistoryReqToday(activity);
        }
    }

    private class DispCallItem extends CommonMenuItem {
        DispCallItem(Activity activity) {
            super(activity, R.string.menu_disp_call, R.drawable.ic_candidate_phone);
        }

        @Override
        public boolean isVisible() {
            // Shown when either a dispatcher phone is configured or the taximeter data allows
            // calling the creator's phone.
            return Core.isNotEmptyDispPhone() || Core.getTaximeterData().isCanCallCreatorTaxiPhone();
        }

        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            Core.makeDispCall();
        }
    }

    /**
     * Row with an "improve" button that opens the dialog for buying priorities; its value comes
     * from PriorityStorage callbacks.
     */
    private class PriorityItem extends CommonMenuItem implements UpdateValueListener {
        /**
         * Last value delivered by PriorityStorage; 0 yields no description, so the line stays
         * hidden until a non-zero value arrives.
         */
        int priority = 0;

        PriorityItem(Activity activity) {
            super(activity, R.string.priority, R.drawable.ic_priority);
        }

        @Override
        public void onClick() {
            PriorityAct.Companion.show(activity);
        }

        @Override
        protected boolean isVisibleButton() {
            // The button shows only after authorisation and when priorities for sale exist; the
            // row itself depends just on isUsePriority.
            return Core.getSuccessAuth() && PriorityStorage.INSTANCE.isExistSellPriorities();
        }

        @Override
        public boolean isVisible() {
            return PriorityStorage.INSTANCE.isUsePriority();
        }

        @Override
        protected String getButtonText() {
            return activity.getString(R.string.improve);
        }

        @Override
        public String getDescription() {
            return priority != 0 ? String.valueOf(priority) : null;
        }

        @Override
        protected void onClickButton() {
            PriorityStorage.INSTANCE.showSellPrioritiesDialog(activity);
        }

        @Override
        void onStart() {
            // Registers for priority updates without calling super, so the row is refreshed when
            // PriorityStorage calls update(Object), not at once.
            PriorityStorage.INSTANCE.setUpdateCommonPriorityListener(this);
        }

        @Override
        void onStop() {
            super.onStop();
            // Clears the registration so the storage no longer calls into this item after the
            // panel stops.
            PriorityStorage.INSTANCE.setUpdateCommonPriorityListener(null);
        }

        @Override
        public void update(Object commonPriority) {
            // The value is unboxed from Integer; any other type throws ClassCastException. For
            // example, 5 gives the description "5" after the refresh.
            this.priority = (Integer) commonPriority;
            update();
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_button;
        }

        @Override
        protected boolean isEnableButton() {
            return true;
        }
    }

    private class ShiftItem extends CommonMenuItem {
        ShiftItem(Activity activity) {
            super(activity, R.string.menu_shift, R.drawable.ic_shift);
        }

        @Override
        public boolean isEnable() {
            return Core.getSuccessAuth() && !Core.getDriverBlock();
        }

        @Override
        public void onClick() {
            MainActivity.myShift();
        }

        @Override
        public String getDescription() {
            // The description is the plain-text form of the current shift info, with its spans
            // dropped; null when there is no info, which hides the line.
            Spannable info = ShiftManager.getCurShiftInfo(activity);
            return info != null ? info.toString() : null;
        }

        @Override
        public boolean isVisible() {
            return ServerSettings.isVisibleShift();
        }
    }

    private class CarReservationItem extends CommonMenuItem {
        CarReservationItem(Activity activity) {
            super(activity, R.string.menu_car_reservation, R.drawable.ic_car_reservation_item);
        }

        /**
         * The same storage flag drives both enabled state and visibility, so a visible row is
         * always enabled.
         */
        @Override
        public boolean isEnable() {
            return ReservationCarStorage.INSTANCE.getMenuCarReservationVisible();
        }

        @Override
        public void onClick() {
            // посылаем запрос на получение новых данных
            Network.getInstance().sendGetCarToReserve();
            // The screen opens straight after the request is sent, without waiting for its reply.
            ReservationCarAct.show(activity);
        }

        @Override
        public boolean isVisible() {
            return ReservationCarStorage.INSTANCE.getMenuCarReservationVisible();
        }

        @Override
        protected void onClickButton() {
            super.onClickButton();
        }
    }


    private class PhotoInspectionItem extends CommonMenuItem {
        PhotoInspectionItem(Activity activity) {
            super(activity, R.string.menu_photo_inspection, R.drawable.ic_photo_camera_24dp);
        }

        @Override
        public boolean isVisible() {
            return PhotoStorage.getInstance().isUsePlan();
        }

        @Override
        public void onClick() {
            NewPhotoListAct.show(activity);
        }

        @Override
        public String toString() {
            // Adds a second line below the title with the photo-plan text, so this row's title
            // always spans two lines.
            return super.toString() + "\n" + PhotoStorage.getInstance().getTextForMenu(activity);
        }

    }

    private class CardItem extends CommonMenuItem implements UpdateListener {
        CardItem(Activity activity) {
            super(activity, R.string.s_my_bank_cards, R.drawable.ic_card);
        }

        @Override
        public boolean isVisible() {
            // Visible only when authorised, online balance top-up is allowed and the payment
            // gateway is usable.
            return Core.getSuccessAuth() && ServerSettings.isCanReplenishBalanceOnline() && PayGateAPI.isCanUse();
        }

        @Override
        public void update() {
            super.update();
            // Requires the card layout's button to be an ImageView; it is set to an add icon
            // tinted with the item button colour.
            ImageView ivButton = (ImageView) button;
            ivButton.setImageResource(R.drawable.ic_add);
            ivButton.setColorFilter(getResources().getColor(Preferences.getItemButtonBackgroundColor()));
        }

        @Override
        protected void onClickButton() {
            ((MainActivity) activity).addCard();
        }

        @Override
        public void onClick() {
            BankCardAct.show(activity);
        }

        @Override
        void onStart() {
            BankCardStorage.getInstance().setUpdateListener(this);
            // The flag is reset before acting, so a pending add-card request runs once, on the
            // first start after it was set.
            if (BankCardStorage.needAddCard) {
                BankCardStorage.needAddCard = false;
                onClickButton();
            }
        }

        @Override
        void onStop() {
            super.onStop();
            BankCardStorage.getInstance().setUpdateListener(null);
        }

        @Override
        public String toString() {
            String title = super.toString();
            // getDescription always returns "", so any colon in the title is removed, e.g. "My
            // cards:" becomes "My cards".
            if (getDescription().isEmpty()) {
                title = title.replace(":", "");
            }
            return title;
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_card;
        }


        @Override
        protected boolean isVisibleButton() {
            return false;
        }
    }

    private class PurseItem extends CommonMenuItem implements UpdateListener {
        /**
         * This field hides the base-class activity and is assigned after the super constructor;
         * row creation does not use it, so only code run later reads it.
         */
        private Activity activity;

        PurseItem(Activity activity) {
            super(activity, R.string.purse, R.drawable.ic_balance);
            this.activity = activity;
        }

        /**
         * Events are observed on the main thread because update() changes views. The subscription
         * is made on each update(Activity) that finds none, so it is renewed after onStop()
         * disposes it.
         */
        @Override
        void onStart() {
            if (purseObserver == null)
                purseObserver = PurseManager.purseSubject
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<SubjectWrapper>() {
                            @Override
                            public void accept(SubjectWrapper wrapper) {
                                // The wrapper's contents are not read: any emission triggers a
                                // full refresh of this row.
                                PurseItem.this.update();
                            }
                        });
            // Refreshes immediately as well, so the row is current before the first purse event
            // arrives.
            super.onStart();
        }

        @Override
        public boolean isVisible() {
            return Core.getSuccessAuth() && ServerSettings.isCanRecvOrderBankCardOnlinePayment() && PayGateAPI.isCanUse();
        }

        @Override
        public String getDescription() {
            // With no purse the description is null and hidden; otherwise it shows the formatted
            // balance.
            return PurseManager.getInstance().isExistPurse() ? Utils.amnt2Str(PurseManager.getInstance().getBalance()) : null;
        }

        @Override
        public void update() {
            super.update();
            ImageView ivButton = (ImageView) button;
            // The button's icon and tint follow purse existence: a red delete icon when a purse
            // exists, otherwise the add icon in the item button colour.
            ivButton.setImageResource(PurseManager.getInstance().isExistPurse() ? R.drawable.ic_delete_24dp : R.drawable.ic_add);
            ivButton.setColorFilter(PurseManager.getInstance().isExistPurse() ? getResources().getColor(R.color.red) : getResources().getColor(Preferences.getItemButtonBackgroundColor()));
        }

        @Override
        protected void onClickButton() {
            // The same button deletes an existing purse through a dialog or starts purse creation
            // in MainActivity; that branch requires the host to be a MainActivity.
            if (PurseManager.getInstance().isExistPurse()) {
                PurseManager.getInstance().showPurseDeleteDialog(activity);
            } else {
                ((MainActivity) activity).purse();
            }
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_card;
        }


        @Override
        protected boolean isVisibleButton() {
            return true;
        }
    }


    /**
     * Balance row with a top-up button; Core calls it back when the balance changes.
     */
    private class BalanceItem extends CommonMenuItem implements UpdateListener {
        BalanceItem(Activity activity) {
            super(activity, R.string.s_message_balance, R.drawable.ic_balance);
        }

        @Override
        public boolean isVisible() {
            return Core.getSuccessAuth();
        }

        @Override
        protected boolean isVisibleButton() {
            // The button is shown only when Core allows topping up the balance; the row is visible
            // whenever authorised.
            return Core.isCanPutBalance();
        }

        @Override
        protected String getButtonText() {
            // Keeps only the first word of the button label when a space appears after its first
            // character; e.g. "Put money" becomes "Put". With no space, or only a leading one, the
            // full label is used.
            if (activity.getString(R.string.btn_put_balance).indexOf(" ") > 0)
                return activity.getString(R.string.btn_put_balance).substring(0, activity.getString(R.string.btn_put_balance).indexOf(" "));
            return activity.getString(R.string.btn_put_balance);
        }

        @Override
        public String getDescription() {
            // Shows the balance as an amount string, then a space, then the server's currency
            // name.
            return Utils.amnt2Str((float) Core.getDriverBalanceSum())
                    + " "
                    + ServerSettings.getCurrencyName();
        }

        @Override
        protected void onClickButton() {
            Core.showPaymentList(activity);
        }

        @Override
        public void onClick() {
            DriverBalanceAct.show(activity);
        }

        @Override
        void onStart() {
            // Registers with Core without calling super, so the row refreshes on Core's balance
            // callback rather than at once.
            Core.setUpdateBalanceListener(this);
        }

        @Override
        void onStop() {
            super.onStop();
            // Clears the registration so Core stops calling this item once the panel stops.
            Core.setUpdateBalanceListener(null);
        }

        @Override
        protected int getLayout() {
            return R.layout.row_menu_profile_button;
        }


        @Override
        protected boolean isEnableButton() {
            return true;
        }
    }

    private class NavigatorItem extends CommonMenuItem {
        NavigatorItem(Activity activity) {
            super(activity, R.string.menu_navigation, R.drawable.ic_navigation);
        }

        @Override
        public boolean isVisible() {
            return Preferences.isUseNavigator();
        }

        @Override
        public void onClick() {
            NavigatorManager.startNavigator(activity, null, false, Enums.OrderState.None);
        }
    }

    private class MyFilterItem extends CommonMenuItem {
        MyFilterItem(Activity activity) {
            super(activity, R.string.my_filters, R.drawable.ic_my_filter);
        }

        @Override
        public boolean isVisible() {
            return OrderFilterStorage.getInstance().isVisibleCollection();
        }

        @Override
        public void onClick() {
            OrderFilterStorage.getInstance().showCollections();
        }
    }

    private class MyDistribItem extends CommonMenuItem {
        MyDistribItem(Activity activity) {
            super(activity, R.string.my_distribs, R.drawable.ic_my_distrib);
        }

        @Override
        public boolean isVisible() {
            // Both conditions must hold: distributions can be set and their collection is visible.
            return DistribOrdersParamsStorage.getInstance().isCanSetDistrib() && DistribOrdersParamsStorage.getInstance().isVisibleCollection();
        }

        @Override
        public void onClick() {
            DistribOrdersParamsStorage.getInstance().showCollections();
        }
    }

    private class SetRatingLastOrder extends CommonMenuItem {
        SetRatingLastOrder(Activity activity) {
            super(activity, R.string.set_rating, R.drawable.ic_star_black_24dp);
        }

        @Override
        public boolean isVisible() {
            // Shown only while Orders reports that the last order can still be rated.
            return Orders.isCanSetRatingForLastOrder();
        }

        @Override
        public void onClick() {
            Orders.showSetRatingActivity(activity);
        }
    }

    /**
     * Null until the first update(Activity); create() then fills it once, and onStop checks for
     * null so it is safe to call before any update.
     */
    private List<CommonMenuItem> menuItems;

    public MenuProfilePanel(Context context) {
        super(context);
    }

    public MenuProfilePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuProfilePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Row order on screen is exactly the order items are added here.
     */
    private void create(Activity activity) {
        menuItems = new ArrayList<>();

        Collections.addAll(menuItems,
                new CarReservationItem(activity),
                new PhotoInspectionItem(activity),
                new SetRatingLastOrder(activity),
                new MyDistribItem(activity),
                new MyFilterItem(activity),
                new NavigatorItem(activity),
                new PriorityItem(activity),
                new DispCallItem(activity),
                new BalanceItem(activity),
                new PurseItem(activity),
                new CardItem(activity),
                new ShiftItem(activity),
                new OrderHistItem(activity),
                new OnBoardItem(activity),
                new SettingsItem(activity)
        );
        // The instruction row, if any, sits between Settings and About so its position stays
        // fixed.
        addInstructionItem(activity);
        Collections.addAll(menuItems,
                new AboutAppItem(activity),
                new ExitItem(activity)
        );

        // Each row is added once; visibility changes later only hide rows, they never remove them.
        for (CommonMenuItem item : menuItems)
            addView(item.row);
    }

    private void addInstructionItem(Activity activity) {
        // An empty URL resource leaves the instruction row out entirely rather than hiding it.
        String instructionUrl = getContext().getString(R.string.insctruction_url);
        if (!instructionUrl.isEmpty())
            Collections.addAll(menuItems,
                    new InstructionItem(activity, instructionUrl)
            );
    }

    /**
     * The activity is used only on the first call, to build the items; later calls ignore it and
     * restart the existing items.
     */
    public void update(Activity activity) {
        if (menuItems == null)
            create(activity);
        for (CommonMenuItem item : menuItems)
            item.onStart();
    }

    /**
     * Items unregister their listeners first; then the purse subscription is disposed and its
     * reference cleared in the same step.
     */
    public void onStop() {
        if (menuItems != null)
            for (CommonMenuItem item : menuItems)
                item.onStop();

        if ((purseObserver != null) && !purseObserver.isDisposed()) {
            purseObserver.dispose();
            purseObserver = null;
        }
    }
}
