/*
 * Lets the user pick one provider from the ThirdPartyOption passed in the arguments, for a
 * transfer to the number also passed in. Each time onCreateView runs, it rereads the arguments and
 * rebuilds one row per provider, with a separator after each, inside a LinearLayout. Each row is
 * tagged with its position. Clicking a row stores that position in selectedIndex, and
 * updateSelection swaps the radio images to match. Next forwards the number, the option and the
 * chosen position to V2OTransferConfirmScreen. While the screen is started, the balance label
 * follows SyncServiceManager callbacks, and request failures dismiss the loader and show the
 * message in an alert.
 */
package com.galdebex.vimo.ui.module.sendcredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.ImageDownloader;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.sendcredit.Provider;
import com.galdebex.vimo.model.sendcredit.ThirdPartyOption;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

import java.util.ArrayList;

public class V2OChooseOperatorScreen extends VimoBaseScreen implements BalanceListener, ConnectionListener
{
    //region Variables
    /**
     * V2OChooseOperatorScreen's layout inflator
     */
    public LayoutInflater inflater = null;
    /**
     * V2OChooseOperatorScreen's container for view
     */
    public ViewGroup container = null;
    /**
     * V2OChooseOperatorScreen's Current balance label
     */
    public TextView lblCurrentBalance = null;
    /**
     * V2OChooseOperatorScreen's List
     */
    public LinearLayout operatorListView = null;
    /**
     * V2OChooseOperatorScreen's List's Adapter
     */
    public ArrayList<LinearLayout> operatorRows = new ArrayList<>();
    /**
     * V2OChooseOperatorScreen's Operator list
     */
    public ArrayList<Provider> operatorList = new ArrayList<>();
    /**
     * V2OChooseOperatorScreen's ThirdPartyOption
     */
    public ThirdPartyOption thirdPartyOption;
    /**
     * V2OChooseOperatorScreen's Selected index
     */
    public int selectedIndex = -1;
    //endregion

    //region Constructors
    public V2OChooseOperatorScreen()
    {
        screenName = "V2OChooseOperatorScreen";
    }
    //endregion

    //region System Methods
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        // Stored because showPriceList inflates the rows with this inflater and container outside
        // this call; both are refreshed on every call.
        this.inflater = inflater;
        this.container = container;
        if (contentView == null)
        {
            // Only the inflation is cached; everything below runs again each time, so the
            // arguments are reread and the rows rebuilt.
            contentView = inflater.inflate(R.layout.screen_v2o_choose_operator, container, false);

        }
        initVimoActionBar();
        // Current Balance
        lblCurrentBalance = contentView.findViewById(R.id.lblCurrentBalance);
        didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
        ThemeManager.getManager().setRegularFont(lblCurrentBalance);

        TextView mobileNumber = contentView.findViewById(R.id.mobileNumber);
        ThemeManager.getManager().setRegularFont(mobileNumber);
        // Assumes arguments are present. The number is stored without "+", which is added here for
        // display and stripped again in onClick (btnNext).
        mobileNumber.setText("+" + getArguments().getString("number"));

        // If the option is missing, operatorList keeps its earlier contents (empty at first), and
        // no rows appear on the first pass.
        this.thirdPartyOption = getArguments().getParcelable("option");
        if (this.thirdPartyOption != null)
        {
            // A straight copy of getProviders, so row positions and the provider index sent onward
            // follow the option's own provider order.
            this.operatorList = new ArrayList<>(thirdPartyOption.getProviders());
        }

        TextView edit = contentView.findViewById(R.id.btnEdit);
        ThemeManager.getManager().setRegularFont(edit);
        edit.setOnClickListener(this);

        this.operatorListView = contentView.findViewById(R.id.operatorListView);

        Button next = contentView.findViewById(R.id.btnNext);
        ThemeManager.getManager().setRegularFont(next);
        next.setOnClickListener(this);

        // selectedIndex is not reset here, so a previous choice is shown again after a rebuild if
        // it is still in range.
        this.showPriceList();

        return contentView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while started, so balance updates stop after onStop removes the
        // listener.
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
    public void onSuccess(Object responseObject, int requestId)
    {

    }

    @Override
    public void onFailure(String message, int responseCode, int requestId)
    {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestId + " ==> " + message);
        // The loader is dismissed before the alert so the failure message is not left behind a
        // running loader.
        LoaderManager.dismiss();
        AlertViewManager.showAlert(message);
    }

    @Override
    public void didBalanceUpdated(String balance)
    {
        // Before the view is built the label is null and updates are dropped; onCreateView reads
        // the stored balance instead.
        if (lblCurrentBalance != null)
        {
            lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
        }
    }

    @Override
    public void onClick(View v)
    {
        if (super.isActionButtonEvent(v))
        {
            return;
        }

        // Operator rows reach the default branch, which reads their position from the tag.
        switch (v.getId())
        {
            case R.id.btnEdit:
            {
                getVimoActivity().goBack();
                break;
            }

            case R.id.btnNext:
            {
                // Next only logs and returns until a row is chosen; selectedIndex starts at -1 and
                // must fall inside both lists, e.g. with 3 providers only 0 to 2 pass.
                if (selectedIndex < 0
                        || operatorRows.size() <= selectedIndex
                        || operatorList.size() <= selectedIndex)
                {
                    Logger.error("User not selected operator");
                    return;
                }

                TextView mobileNumber = contentView.findViewById(R.id.mobileNumber);

                Bundle bundle = new Bundle();
                // The "+" added for display is removed again, so the next screen gets the digits
                // without it.
                bundle.putString("number",
                        mobileNumber.getText().toString().replace("+", ""));
                bundle.putParcelable("option", this.thirdPartyOption);
                // Only the position is sent, next to the whole option; it lines up with the
                // option's providers because operatorList is a direct copy of them.
                bundle.putInt("provider", this.selectedIndex);

                V2OTransferConfirmScreen transferConfirmScreen = new V2OTransferConfirmScreen();
                transferConfirmScreen.setArguments(bundle);
                addScreen(transferConfirmScreen);

                break;
            }
            default:
            {
                // Tags are set in showPriceList as strings such as "2", which parses back to
                // position 2.
                this.selectedIndex = Integer.parseInt(v.getTag() + "");
                this.updateSelection();
                break;
            }
        }
    }
    //endregion

    //region Functions

    /**
     * This function used to show the list in this screen
     */
    private void showPriceList()
    {
        Logger.method(this, "showPriceList");
        if (operatorListView != null)
        {
            if (operatorListView.getChildCount() > 0)
            {
                // Old rows and separators are removed and operatorRows is cleared, so positions in
                // operatorRows match operatorList.
                operatorListView.removeAllViews();
            }

            operatorRows.clear();
            // Counts rows, so tag i, operatorRows.get(i) and operatorList.get(i) all refer to the
            // same provider.
            int index = 0;
            for (Provider operator : operatorList)
            {
                LinearLayout item = (LinearLayout) inflater
                        .inflate(R.layout.list_transfer_operator_item, container, false);

                ImageView radioButton = item.findViewById(R.id.radioButton);
                // Every row starts unchecked; updateSelection at the end turns on the chosen one.
                radioButton.setImageResource(R.drawable.radio_off);

                ImageView operatorLogo = item.findViewById(R.id.operatorLogo);
                ImageDownloader.getInstance().getImage(operatorLogo, operator.getLogo());

                TextView operatorName = item.findViewById(R.id.operatorName);
                ThemeManager.getManager().setRegularFont(operatorName);
                operatorName.setText(operator.getName());

                // Post-increment gives the first row the tag "0".
                item.setTag("" + index++);
                item.setOnClickListener(this);
                operatorListView.addView(item);
                operatorRows.add(item);

                // Separators are not added to operatorRows, so the layout's children alternate row
                // and separator (row 1 is child 2); selection always goes through operatorRows,
                // not child positions.
                View v = new View(getContext());
                v.setBackgroundResource(R.color.seperator_color);
                // Full width and 3 pixels tall.
                v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
                operatorListView.addView(v);
            }
            // Reapplies any earlier selection to the freshly built rows.
            this.updateSelection();
        }
    }

    /**
     * This function used to change the selected item
     */
    private void updateSelection()
    {
        Logger.method(this, "updateSelection");
        // Only the upper bound is checked; with -1 nothing matches in the loop, so every radio is
        // set off.
        if (operatorRows.size() <= selectedIndex || operatorList.size() <= selectedIndex)
        {
            Logger.error("Tried to update invalid selection");
            return;
        }

        // Every row is visited so the previously chosen row goes back to off.
        for (int i = 0; i < operatorRows.size(); i++)
        {
            ImageView radioButton = operatorRows.get(i).findViewById(R.id.radioButton);
            if (i == this.selectedIndex)
            {
                radioButton.setImageResource(R.drawable.radio_on);
            }
            else
            {
                radioButton.setImageResource(R.drawable.radio_off);
            }
        }
    }
    //endregion

}
