/*
 * Confirmation screen shown after a credit transfer, with a success message built from the
 * "number" and "amount" arguments. While the screen is started, the current balance is kept up to
 * date through balance callbacks from SyncServiceManager. Back navigation is disabled every time
 * the view is handed out, and only the close button re-enables it before returning to the root
 * screen.
 */
package com.galdebex.vimo.ui.module.sendcredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.BalanceListener;

public class SendCreditStatusScreen extends VimoBaseScreen implements BalanceListener
{
    //region Constructors
    public SendCreditStatusScreen()
    {
        screenName = "SendCreditStatusScreen";
    }
    //endregion

    //region View
    /**
     * SendCreditStatusScreen's Current balance label
     */
    public TextView lblCurrentBalance;
    //endregion

    //region System Methods
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.screen_send_credit_status, container, false);
            initVimoActionBar();
            lblCurrentBalance = contentView.findViewById(R.id.lblCurrentBalance);
            // Fills the label right away from the stored balance so it is not blank before the
            // first callback; the label must be assigned first, because didBalanceUpdated ignores
            // a null label.
            didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
            ThemeManager.getManager().setRegularFont(lblCurrentBalance);

            ImageView moreOption = contentView.findViewById(R.id.btnMoreOption);
            moreOption.setVisibility(View.GONE);

            TextView title = contentView.findViewById(R.id.title);
            ThemeManager.getManager().setBoldFont(title);

            TextView label = contentView.findViewById(R.id.label);
            ThemeManager.getManager().setRegularFont(label);

            String message = "";
            if (this.getArguments() != null)
            {
                String number = this.getArguments().getString("number", "");
                // A number without an international prefix gets "00" in front, e.g. "4471234"
                // becomes "004471234", while "+4471234" and "0044..." are left as they are.
                if (!number.startsWith("+") && !number.startsWith("00"))
                {
                    number = "00" + number;
                }

                // The "****" placeholder in the string resource becomes the amount (default "0.0")
                // and "++++" becomes the number; without arguments the message stays empty.
                message = VimoAppHelper.getString(R.string.ftss_transaction_done_successfully)
                        .replace("****", this.getArguments().getString("amount", "0.0"))
                        .replace("++++", number);
            }
            label.setText(message);

            Button btnClose = contentView.findViewById(R.id.btnClose);
            ThemeManager.getManager().setRegularFont(btnClose);
            btnClose.setOnClickListener(this);
        }

        // Sits outside the null check, so back stays disabled even when the cached view is
        // returned again.
        getVimoActivity().disableBack();

        return contentView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only between onStart and onStop, so balance callbacks stop while the screen
        // is stopped.
        SyncServiceManager.getManager().addListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        SyncServiceManager.getManager().removeListener(this);
    }
    //endregion

    //region Override Methods
    @Override
    public void didBalanceUpdated(String balance)
    {
        if (lblCurrentBalance != null)
        {
            lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
        }
    }

    @Override
    public void onClick(View view)
    {
        // The base class handles action bar buttons. The close button is the only view this class
        // wires to onClick, and it re-enables back before goToRoot, which undoes the disableBack
        // call from onCreateView.
        if (super.isActionButtonEvent(view))
        {
            return;
        }
        getVimoActivity().enableBack();
        getVimoActivity().goToRoot();
    }
    //endregion
}
