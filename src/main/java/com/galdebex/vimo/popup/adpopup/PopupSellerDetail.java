/*
 * Shows a popup of preferred sellers, built from the PreferredSeller passed in the arguments under
 * "fetchVimoSellers": two header texts, a wrapping flow of online seller icons and names, and a
 * list of up to three offline sellers. The view is inflated once and cached in contentView. Both
 * seller sections are filled only after their container has been laid out, so real widths can be
 * measured. The close and more-seller buttons both dismiss the popup and clear the same preference
 * key; the more-seller button then opens the buy voucher screen. uninitializeScreen clears that
 * key again and releases the image views held by ImageDownloader.
 */
package com.galdebex.vimo.popup.adpopup;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.ImageDownloader;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.seller.OnlineSellers;
import com.galdebex.vimo.model.seller.PreferredSeller;
import com.galdebex.vimo.model.seller.SellerInfo;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.TreeObserverListener;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class PopupSellerDetail extends VimoBaseScreen implements View.OnClickListener {

    public PopupSellerDetail() {
        screenName = "PopupSellerDetail";
    }

    /**
     * On click perform to process as per id of view.
     *
     * @param view View to be clicked
     */
    @Override
    public void onClick(View view) {
        // Both btnClose and btnMoreSeller are wired to this listener, so every click first clears
        // the stored seller preference and leaves the popup; only the more-seller button then goes
        // on.
        Logger.message("Trying to close seller info popup");
        PreferenceManager.getPreference().removePreference("fetchVimoSellers");
        getVimoActivity().goBack();
        // The buy voucher screen is requested after goBack has already been called, so it opens
        // from the screen beneath this popup rather than on top of it.
        if (view.getId() == R.id.btnMoreSeller) {
            Logger.message("Clicked at MoreSeller :: Trying to open seller list screen");
            if (VimoAppHelper.getHelper().getActivity() != null) {
                VimoDataManager.getManager().showBuyVoucherScreen();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create view and set data to on views after view creation.
     *
     * @param inflater           Object of Layout Inflater
     * @param container          ViewGroup to inflate view
     * @param savedInstanceState Bundle to restore value
     * @return returns View
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Repeated onCreateView calls return the cached view, so children are added only on the
        // first creation.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.popup_seller_detail, container, false);
            final PreferredSeller preferredSeller;
            if (getArguments() != null) {
                // The arguments key matches the preference key that onClick and uninitializeScreen
                // remove. Missing arguments leave preferredSeller null, which skips every seller
                // section below.
                preferredSeller = getArguments().getParcelable("fetchVimoSellers");
            } else {
                preferredSeller = null;
            }

            TextView lblBuyCredit = contentView.findViewById(R.id.lblBuyCredit);
            ThemeManager.getManager().setBoldFont(lblBuyCredit);

            TextView buyCreditDirectly = contentView.findViewById(R.id.buyCreditDirectly);
            ThemeManager.getManager().setRegularFont(buyCreditDirectly);


            TextView lblTopupViaVoucher = contentView.findViewById(R.id.lblTopupViaVoucher);
            ThemeManager.getManager().setBoldFont(lblTopupViaVoucher);

            final TextView topupViaVoucher = contentView.findViewById(R.id.topupViaVoucher);
            ThemeManager.getManager().setRegularFont(topupViaVoucher);

            final TextView vimoVouchers = contentView.findViewById(R.id.vimoVouchers);
            ThemeManager.getManager().setRegularFont(vimoVouchers);

            Button btnMoreSeller = contentView.findViewById(R.id.btnMoreSeller);
            btnMoreSeller.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnMoreSeller);

            Button btnClose = contentView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnClose);

            // The headers keep their layout defaults when no seller data was passed.
            if (preferredSeller != null) {
                topupViaVoucher.setText(preferredSeller.getHeader1());
                vimoVouchers.setText(preferredSeller.getHeader2());
            }

            if (preferredSeller != null) {

                if (preferredSeller.getOnlineSellers() != null) {
                    final RelativeLayout onlinePaymentOptions = contentView.findViewById(R.id.onlinePaymentOptions);

                    // The flow layout below needs the container's real width, which is 0 until
                    // layout has run, so the work is deferred to the tree observer callback.
                    VimoAppHelper.viewTreeObserver(onlinePaymentOptions, new TreeObserverListener() {
                        @Override
                        public void onTreeObserved() {

                            final RelativeLayout onlinePaymentOptions = contentView.findViewById(R.id.onlinePaymentOptions);

                            // The callback can run after the fragment has been detached; without a
                            // context no views can be created, so the user is asked to retry.
                            if (getContext() == null) {
                                Logger.error("Context is null. Can not show seller detail popup");
                                AlertViewManager.showAlert(R.string.please_try_again_later);
                                return;
                            }

                            ArrayList<OnlineSellers> onlineSellers = preferredSeller.getOnlineSellers();
                            int width = onlinePaymentOptions.getWidth();
                            int padding = (int) getContext().getResources().getDimension(R.dimen.padding);
                            int tempSize = (int) getContext().getResources().getDimension(R.dimen.temp_size);

                            // Each image gets the id after the previous label, each label the id after its image
                            int panelIndex = 0;
                            // textIndex is the view id that the current row sits BELOW (0 on the
                            // first row), lastIndex is the id of the previous label in the row (0
                            // at a row start), and totalWidth is the horizontal space already used
                            // in the row.
                            int textIndex = 0;
                            int lastIndex = 0;
                            int lastTextId = 0;
                            boolean newLine = false;
                            int totalWidth = 0;

                            // In right-to-left mode each row starts at the parent's right edge and
                            // grows leftwards.
                            boolean flagRTL = VimoDataManager.isRightToLeft();
                            for (OnlineSellers sellers : onlineSellers) {

                                // This TextView is never added to the layout; it only supplies a
                                // themed Paint so that the name's width can be measured before
                                // deciding where to place the item.
                                TextView tempTextView = new TextView(getContext());
                                RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tempSize);
                                tempTextView.setLayoutParams(layoutParms);
                                tempTextView.setGravity(Gravity.CENTER_VERTICAL);
                                ThemeManager.getManager().setRegularFont(tempTextView);
                                tempTextView.setText(sellers.getName());
                                Rect bounds = new Rect();
                                TextPaint textPaint = tempTextView.getPaint();
                                textPaint.getTextBounds(sellers.getName(), 0, sellers.getName().length(), bounds);

                                // An item needs padding + icon + text width. Example with width
                                // 300, padding 10, tempSize 40: after items with text widths 60
                                // and 100, totalWidth is 280, and a third name 50 wide needs 280 +
                                // 100 = 380 > 300, so it wraps.
                                if (width < totalWidth + padding + tempSize + bounds.width()) {
                                    newLine = true;
                                }
                                if (newLine) {
                                    newLine = false;
                                    // At this point panelIndex still holds the previous item's
                                    // image id, so the new row is placed below that image. In the
                                    // example above the third item goes BELOW id 3. If the very
                                    // first item is too wide, panelIndex is 0, no BELOW rule is
                                    // added and it stays on the first row.
                                    textIndex = panelIndex;
                                    lastIndex = 0;
                                    totalWidth = 0;
                                }

                                // Seller Image
                                ImageView sellerImage = new ImageView(getContext());
                                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(tempSize, tempSize);
                                if (textIndex > 0) {
                                    imgParams.addRule(RelativeLayout.BELOW, textIndex);
                                    imgParams.topMargin = padding;
                                }
                                // Later items in a row sit beside the previous label. The first
                                // item of a row gets no horizontal rule in left-to-right mode, so
                                // it starts at the parent's left edge.
                                if (lastIndex > 0) {
                                    if (flagRTL) {
                                        imgParams.addRule(RelativeLayout.LEFT_OF, lastIndex);
                                        imgParams.rightMargin = padding;
                                    } else {
                                        imgParams.addRule(RelativeLayout.RIGHT_OF, lastIndex);
                                        imgParams.leftMargin = padding;
                                    }
                                } else {
                                    if (flagRTL) {
                                        imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    }
                                }
                                sellerImage.setLayoutParams(imgParams);
                                // Ids run 1, 2 for the first seller, 3, 4 for the second, and so
                                // on. They must be positive because the rules above treat 0 as no
                                // anchor.
                                panelIndex = lastTextId + 1;
                                sellerImage.setId(panelIndex);

                                ImageDownloader.getInstance().getImage(sellerImage,sellers.getUrl());
                                onlinePaymentOptions.addView(sellerImage);

                                // Each icon takes its square size plus one padding of the row's
                                // width.
                                totalWidth += (tempSize + padding);

                                // Label
                                TextView textView = new TextView(getContext());
                                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tempSize);
                                // The label is always placed beside its own image; in
                                // right-to-left mode it sits to the image's left.
                                if (flagRTL) {
                                    textParams.addRule(RelativeLayout.LEFT_OF, panelIndex);
                                    textParams.rightMargin = padding;
                                } else {
                                    textParams.addRule(RelativeLayout.RIGHT_OF, panelIndex);
                                    textParams.leftMargin = padding;
                                }
                                if (textIndex > 0) {
                                    textParams.addRule(RelativeLayout.BELOW, textIndex);
                                    textParams.topMargin = padding;
                                }
                                textView.setLayoutParams(textParams);
                                textView.setGravity(Gravity.CENTER_VERTICAL);
                                textView.setText(sellers.getName());
                                lastTextId = panelIndex + 1;
                                textView.setId(lastTextId);

                                ThemeManager.getManager().setRegularFont(textView);
                                onlinePaymentOptions.addView(textView);

                                // The name is measured again with the Paint of the label that is
                                // actually shown, because it is this width that is added to the
                                // row.
                                bounds = new Rect();
                                textPaint = textView.getPaint();
                                textPaint.getTextBounds(sellers.getName(), 0, sellers.getName().length(), bounds);

                                // The label's width plus one padding completes the item. For
                                // example, a 60-wide name after a 40 icon with padding 10 brings
                                // totalWidth from 0 to 120.
                                totalWidth += (bounds.width() + padding);
                                lastIndex = lastTextId;
                            }
                        }
                    });
                }

                if (preferredSeller.getOfflineSellers() != null) {
                    final LinearLayout layout = contentView.findViewById(R.id.offlineSellers);

                    VimoAppHelper.viewTreeObserver(layout, new TreeObserverListener() {
                        @Override
                        public void onTreeObserved() {
                            LinearLayout cardViewPromotion = contentView.findViewById(R.id.offlineSellers);
                            // Only the first three offline sellers are shown. A list of 1 or 2
                            // shows all of them, and an empty list adds nothing.
                            int sellerCount = preferredSeller.getOfflineSellers().size();
                            if (sellerCount < 3) {
                                sellerCount = preferredSeller.getOfflineSellers().size();
                            } else {
                                sellerCount = 3;
                            }
                            for (int i = 0; i < sellerCount; i++) {
                                // Each row is inflated from the outer inflater and container
                                // captured by the callback, with attachToRoot false, and is then
                                // added to the offline sellers layout by hand.
                                View sellerView = inflater.inflate(R.layout.list_buy_voucher_item, container, false);

                                ImageView imgSeller = sellerView.findViewById(R.id.sellerLogo);
                                TextView lblSellerName = sellerView.findViewById(R.id.sellerName);
                                TextView lblSellerInfo = sellerView.findViewById(R.id.sellerInfo);

                                ThemeManager.getManager().setRegularFont(lblSellerName);
                                ThemeManager.getManager().setRegularFont(lblSellerInfo);

                                SellerInfo sellerInfo = preferredSeller.getOfflineSellers().get(i);
                                ImageDownloader.getInstance().getImage(imgSeller, sellerInfo.getUrl());
                                lblSellerName.setText(sellerInfo.getName());
                                lblSellerInfo.setText(sellerInfo.getInfo());
                                cardViewPromotion.addView(sellerView);
                            }
                        }
                    });
                }
            }
        }
        return contentView;
    }

    /**
     * Removes preference, clears downloaded image views and invokes super method.
     */
    @Override
    public void uninitializeScreen() {
        // The preference is removed here as well, so it is cleared even when the screen is torn
        // down without a button click.
        PreferenceManager.getPreference().removePreference("fetchVimoSellers");
        ImageDownloader.getInstance().clearImageViews();
        super.uninitializeScreen();
    }
}
