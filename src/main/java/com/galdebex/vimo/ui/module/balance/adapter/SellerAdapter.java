/*
 * Feeds an expandable list in which group 0 is a single cached header view and each later group is
 * an offline seller location of a SellerDetail, expanding to its own list of SellerInfo rows.
 * Group position g above zero maps to location index g - 1 and to child list listSellerInfo[g].
 * The outer list therefore needs one entry for the header plus one per location: the constructor
 * adds the first and setSellerDetail adds the rest, before addSellerInfo fills them. The header
 * lays out the online sellers as icon-and-name pairs in wrapping rows, but only once its container
 * has a width to measure against.
 */
package com.galdebex.vimo.ui.module.balance.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.ImageDownloader;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.seller.OnlineSellers;
import com.galdebex.vimo.model.seller.SellerDetail;
import com.galdebex.vimo.model.seller.SellerInfo;
import com.galdebex.vimo.model.seller.SellerLocation;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.TreeObserverListener;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class SellerAdapter extends BaseExpandableListAdapter {

	public Context context;
	public LayoutInflater inflater;
	/**
	 * Cached header for group 0. It is inflated once and returned for every group-0 request. Its
	 * tag stays null until icon layout is scheduled and then becomes a String, which both row
	 * branches use to refuse it as a recycled view.
	 */
	public View sellerInfoHeader;

	/**
	 * One child list per group, indexed by group position; index 0 belongs to the header.
	 */
	public ArrayList<ArrayList<SellerInfo>> listSellerInfo = new ArrayList<ArrayList<SellerInfo>>();

	public SellerDetail sellerDetail;

	public SellerAdapter(Context context, SellerDetail sellerDetail) {
		this.context = context;
		this.sellerDetail = sellerDetail;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reserves the header's slot, so group 0 has a child list before any locations are known.
		initSellerInfoList(1);
	}

	/**
	 * Appends rather than replaces: each call adds size empty lists after those already present.
	 */
	private void initSellerInfoList(int size) {
		for (int i = 0; i < size; i++) {
			listSellerInfo.add(new ArrayList<SellerInfo>());
		}
	}

	/**
	 * Appends the rows to that group's list. A position with no list yet is logged and its rows
	 * are dropped, so location lists must exist through setSellerDetail first.
	 */
	public void addSellerInfo(ArrayList<SellerInfo> listInfo, int position) {
		if (listSellerInfo.size() > position) {
			listSellerInfo.get(position).addAll(listInfo);
		}
		else {
			Logger.error("Received seller info for invalid index");
		}

	}

	/**
	 * Returns null rather than throwing when either index is out of range.
	 */
	public SellerInfo getSellerInfo(int groupPosition, int childPosition) {
		if (listSellerInfo.size() > groupPosition) {
			if (listSellerInfo.get(groupPosition).size() > childPosition) {
				return listSellerInfo.get(groupPosition).get(childPosition);
			}
		}
		return null;
	}

	/**
	 * True only when the group has a list holding at least one row; an unknown group counts as
	 * empty.
	 */
	public boolean isSellerInfoAvailable(int groupPosition) {
		if (listSellerInfo.size() > groupPosition) {
			if (listSellerInfo.get(groupPosition).size() > 0) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (listSellerInfo != null && listSellerInfo.size() > groupPosition) {
			if (listSellerInfo.get(groupPosition).size() > childPosition) {
				return listSellerInfo.get(groupPosition).get(childPosition);
			}
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child shares id 0, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		VoucherItemHolder holder;

		// A String tag marks the header view, which can come back here as a recycled view, so a
		// fresh row is inflated instead of casting it to VoucherItemHolder.
		if (convertView == null || convertView.getTag() == null || convertView.getTag() instanceof String) {
			convertView = inflater.inflate(R.layout.list_buy_voucher_item, parent, false);
			holder = new VoucherItemHolder();

			holder.sellerLogoView = (ImageView) convertView.findViewById(R.id.sellerLogo);
			holder.sellerNameView = (TextView) convertView.findViewById(R.id.sellerName);
			holder.sellerInfoView = (TextView) convertView.findViewById(R.id.sellerInfo);

			ThemeManager.getManager().setBoldFont(holder.sellerNameView);
			ThemeManager.getManager().setRegularFont(holder.sellerInfoView);

			convertView.setTag(holder);
		}
		else {
			holder = (VoucherItemHolder) convertView.getTag();
		}

		SellerInfo sellerInfo = (SellerInfo) getChild(groupPosition, childPosition);
		if (sellerInfo != null) {
			// A seller without a logo URL hides its logo; the explicit VISIBLE in the other branch
			// undoes that on a recycled row.
			if (sellerInfo.getUrl() == null) {
				holder.sellerLogoView.setVisibility(View.GONE);
			}
			else {
				holder.sellerLogoView.setVisibility(View.VISIBLE);
				ImageDownloader.getInstance().getImage(holder.sellerLogoView, sellerInfo.getUrl());
			}

			holder.sellerNameView.setText(sellerInfo.getName());
			holder.sellerInfoView.setText(sellerInfo.getInfo());
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (listSellerInfo != null && listSellerInfo.size() > groupPosition) {
			return listSellerInfo.get(groupPosition).size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (sellerDetail != null) {
			// Group 0 is the header and has no location; positions from 1 map to location index
			// position - 1, so group 3 returns the third location.
			if (groupPosition == 0) { return null; }
			if (sellerDetail.getOfflineSellerLocations() != null) {
				if (sellerDetail.getOfflineSellerLocations().size() > groupPosition - 1) {
					return sellerDetail.getOfflineSellerLocations().get(groupPosition - 1);
				}
			}
			return null;
		}
		else {
			return null;
		}
	}

	@Override
	public int getGroupCount() {
		// The header group is counted even with no child lists, so the list shows at least one
		// group.
		return (listSellerInfo.size() > 0) ? listSellerInfo.size() : 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LocationItemHolder holder;

		// Group 0 ignores convertView and returns the same cached header instance every time.
		if (groupPosition == 0) {
			if (sellerInfoHeader == null) {
				sellerInfoHeader = inflater.inflate(R.layout.list_buy_voucher_header_item, parent, false);

				TextView lblBuyCredit = (TextView) sellerInfoHeader.findViewById(R.id.lblBuyCredit);
				ThemeManager.getManager().setBoldFont(lblBuyCredit);

				TextView buyCreditDirectly = (TextView) sellerInfoHeader.findViewById(R.id.buyCreditDirectly);
				ThemeManager.getManager().setRegularFont(buyCreditDirectly);

				TextView lblTopupViaVoucher = (TextView) sellerInfoHeader.findViewById(R.id.lblTopupViaVoucher);
				ThemeManager.getManager().setBoldFont(lblTopupViaVoucher);

				TextView topupViaVoucher = (TextView) sellerInfoHeader.findViewById(R.id.topupViaVoucher);
				ThemeManager.getManager().setRegularFont(topupViaVoucher);

				TextView vimoVouchers = (TextView) sellerInfoHeader.findViewById(R.id.vimoVouchers);
				ThemeManager.getManager().setRegularFont(vimoVouchers);
			}

			//HEADER
			if (sellerDetail != null) {
				((TextView) sellerInfoHeader.findViewById(R.id.topupViaVoucher)).setText(sellerDetail.getHeader1());
				((TextView) sellerInfoHeader.findViewById(R.id.vimoVouchers)).setText(sellerDetail.getHeader2());
			}

			// The "done" tag is set only after the icons are added, so later rebinds don't add
			// them again. A "pending" tag is set when the observer is registered, so it is
			// registered only once.
			if (sellerInfoHeader.getTag() == null && sellerDetail != null && sellerDetail.getOnlineSellers() != null) {

				// getWidth is zero until the container has been laid out, so the width-based
				// placement runs in the observer callback rather than here.
				RelativeLayout onlinePaymentOptionsLayout = (RelativeLayout) sellerInfoHeader.findViewById(R.id.onlinePaymentOptions);
				sellerInfoHeader.setTag("pending");

				VimoAppHelper.viewTreeObserver(onlinePaymentOptionsLayout, new TreeObserverListener() {
					@Override
					public void onTreeObserved() {

						RelativeLayout onlinePaymentOptionsLayout = (RelativeLayout) sellerInfoHeader.findViewById(R.id.onlinePaymentOptions);
						ArrayList<OnlineSellers> onlineSellers = sellerDetail.getOnlineSellers();
						int viewWidth = onlinePaymentOptionsLayout.getWidth();
						int padding = (int) context.getResources().getDimension(R.dimen.padding);
						// Every icon is iconSize square and every label is iconSize tall, so all
						// rows share one height.
						int iconSize = (int) context.getResources().getDimension(R.dimen.temp_size);

						boolean isRightToLeft = VimoDataManager.isRightToLeft();

						// View ids come from textId starting at 1, so icons get odd ids and labels
						// even ones (1 and 2 for the first seller, 3 and 4 for the second). A 0 in
						// lastIconId or lastShowAbleIconId therefore means no anchor.
						// totalViewWidth is the width already used in the current row.
						int lastIconId = 0;
						int textId = 0;
						int iconId = 0;
						int totalViewWidth = 0;
						int lastShowAbleIconId = 0;

						for (OnlineSellers sellers : onlineSellers) {

							//For Icon
							ImageView iconImage = new ImageView(context);

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);

							//FOR text
							RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, iconSize);
							TextView lblName = new TextView(context);
							lblName.setLayoutParams(paramsText);
							lblName.setGravity(Gravity.CENTER_VERTICAL);
							ThemeManager.getManager().setRegularFont(lblName);
							lblName.setText(sellers.getName());

							// The name is measured before anything is placed, so the wrap test can
							// check whether icon, padding and text still fit in the row.
							Rect bounds = new Rect();
							Paint textPaint = lblName.getPaint();
							textPaint.getTextBounds(sellers.getName(), 0, sellers.getName().length(), bounds);

							// Start a new row below the most recently added icon
							if (viewWidth < iconSize + padding + bounds.width() + totalViewWidth) {
								lastShowAbleIconId = iconId;
								totalViewWidth = 0;
								lastIconId = 0;
							}

							// Every item of a wrapped row is anchored below the same icon, and
							// since all items are iconSize tall the new row lines up under the
							// previous one.
							if (lastShowAbleIconId > 0) {
								params.addRule(RelativeLayout.BELOW, lastShowAbleIconId);
								params.topMargin = padding;
							}

							// lastIconId is the previous label's id, so each icon follows the
							// preceding name. In right-to-left mode the first icon of a row is
							// pinned to the parent's right edge and the row grows leftwards.
							if (lastIconId > 0) {
								if (isRightToLeft) {
									params.addRule(RelativeLayout.LEFT_OF, lastIconId);
									params.rightMargin = padding;
								}
								else {
									params.addRule(RelativeLayout.RIGHT_OF, lastIconId);
									params.leftMargin = padding;
								}
							}
							else {
								if (isRightToLeft) {
									params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								}
							}

							iconImage.setLayoutParams(params);
							// The icon takes the next odd id, and iconId keeps it as the anchor
							// for a later row break.
							iconImage.setId(++textId);
							iconId = textId;
							ImageDownloader.getInstance().getImage(iconImage, sellers.getUrl());
							onlinePaymentOptionsLayout.addView(iconImage);

							// For name
							RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, iconSize);

							if (isRightToLeft) {
								params1.addRule(RelativeLayout.LEFT_OF, textId);
								params1.rightMargin = padding;
							}
							else {
								params1.addRule(RelativeLayout.RIGHT_OF, textId);
								params1.leftMargin = padding;
							}

							if (lastShowAbleIconId > 0) {
								params1.addRule(RelativeLayout.BELOW, lastShowAbleIconId);
								params1.topMargin = padding;
							}

							lblName.setLayoutParams(params1);
							lblName.setGravity(Gravity.CENTER_VERTICAL);
							lblName.setText(sellers.getName());
							// The label takes the following even id and becomes lastIconId for the
							// next icon.
							lblName.setId(++textId);

							ThemeManager.getManager().setRegularFont(lblName);
							onlinePaymentOptionsLayout.addView(lblName);

							Rect bounds1 = new Rect();
							Paint textPaint1 = lblName.getPaint();
							textPaint1.getTextBounds(sellers.getName(), 0, sellers.getName().length(), bounds1);

							lastIconId = textId;
							// Adds icon, gap, text and a trailing gap, which is one padding more
							// than the wrap test charges for the new item.
							totalViewWidth += iconSize + padding + bounds1.width() + padding;
						}

						sellerInfoHeader.setTag("done");
					}
				});

			}

			return sellerInfoHeader;
		}

		// The same String-tag check keeps the cached header from being cast to LocationItemHolder.
		if (convertView == null || convertView.getTag() == null || convertView.getTag() instanceof String) {
			convertView = inflater.inflate(R.layout.list_seller_location_item, parent, false);
			holder = new LocationItemHolder();

			holder.locationNameView = (TextView) convertView.findViewById(R.id.locationName);
			ThemeManager.getManager().setBoldFont(holder.locationNameView);

			convertView.setTag(holder);
		}
		else {
			holder = (LocationItemHolder) convertView.getTag();
		}

		// The location index is groupPosition - 1 because group 0 is the header. When the index is
		// past the last location, the row keeps whatever text it already had.
		if (sellerDetail.getOfflineSellerLocations().size() > groupPosition - 1) {
			SellerLocation location = sellerDetail.getOfflineSellerLocations().get(groupPosition - 1);
			if (location != null) {
				holder.locationNameView.setText(location.getLocation());
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Adds one child list per offline location after the header's list, so group g >= 1 lines up
	 * with location g - 1 and listSellerInfo[g]. A second call appends further lists instead of
	 * resetting the existing ones.
	 */
	public void setSellerDetail(SellerDetail sellerDetail) {
		this.sellerDetail = sellerDetail;
		if (this.sellerDetail != null) {
			if (sellerDetail.getOfflineSellerLocations() != null) {
				initSellerInfoList(sellerDetail.getOfflineSellerLocations().size());
			}
		}
	}

	public class LocationItemHolder {
		public TextView locationNameView;
	}

	public class VoucherItemHolder {
		public ImageView sellerLogoView;
		public TextView sellerNameView;
		public TextView sellerInfoView;
	}

}
