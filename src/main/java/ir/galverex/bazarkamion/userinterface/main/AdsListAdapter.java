/*
 * Feeds a RecyclerView with one list that mixes listing rows from the details array with ad slots
 * placed by an AdPlacer. For each position the adapter asks adsData.findSlot. A slot position
 * shows either an image ad or a Tapsell native banner, as chosen in getItemViewType. Any other
 * position maps back into details by subtracting the slot count that the pair carries. Details are
 * filled by addDetails or prependNewDetails, and the detailed flag switches the text lines between
 * an owner's view (status, updates left, dates, level) and a public view (year, usage, location,
 * description).
 */
package ir.galverex.bazarkamion.userinterface.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.AdDetail;
import ir.galverex.bazarkamion.sharedstructures.AdverInfo;
import ir.galverex.bazarkamion.tools.AdPlacer;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.IntentUtils;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAd;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoadListener;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoader;

import java.util.ArrayList;
import java.util.Locale;

// منبع داده: دسترسی از لیست
// امکانات نمایش روی صفحه: نمایش لیست آگهی ها و حاشیه نویسی آگهی دهنده
public class AdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Static so the static AdDetailViewHolder can read it. The constructor sets it, so it must run
	 * before any holder is built, because each holder applies the font in its own constructor.
	 */
	static String fontName;

	Context context;
	private boolean detailed;
	/**
	 * Starts as a fresh AdPlacer so findSlot and getSlotCount have a target before setAdsData is
	 * called.
	 */
	private AdPlacer adsData = new AdPlacer();

	AdDetailClickListener listener; // getting callback when user clicked on an ad row

	// Keep all ad details in array
	private ArrayList<AdDetail> details;
	/**
	 * Zone id handed to the Tapsell loader when a native banner slot has no cached banner yet.
	 */
	private final String adZoneId = "YOUR_TAPSELL_ZONE_ID";
	/**
	 * Main-looper handler: the Tapsell fill callback posts through it, so attaching the banner and
	 * setting its fonts run on the UI thread whatever thread the callback arrives on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Result of prependNewDetails. NO_NEW means the first incoming item is already the anchor.
	 * SOME_NEW means the anchor turned up later in the incoming list. ALL_NEW means the anchor
	 * never turned up or nothing was held.
	 */
	public enum EAddToTopState {
		NO_NEW, SOME_NEW, ALL_NEW
	}

    /**
     * Holder for a listing row: it finds the six text views and two image views once and applies
     * the app font (bold for the title), so binding only sets content.
     */
    public static class AdDetailViewHolder extends RecyclerView.ViewHolder {
		ViewGroup root;
		TextView titleText, infoText, locationText, descriptionText, priceText, dateText;
		ImageView photoView, medalView;

		public AdDetailViewHolder(View view) {
			super(view);
			Context context = view.getContext();
			root = (ViewGroup) view.findViewById(R.id.row_ads_list_root);
			titleText = (TextView) view.findViewById(R.id.row_ads_list_header1);
			DisplayTools.setFont(context, titleText, fontName, Typeface.BOLD);
			infoText = (TextView) view.findViewById(R.id.row_ads_list_header2);
			DisplayTools.setFont(context, infoText, fontName, Typeface.NORMAL);
			locationText = (TextView) view.findViewById(R.id.row_ads_list_header3);
			DisplayTools.setFont(context, locationText, fontName, Typeface.NORMAL);
			descriptionText = (TextView) view.findViewById(R.id.row_ads_list_header4);
			DisplayTools.setFont(context, descriptionText, fontName, Typeface.NORMAL);
			priceText = (TextView) view.findViewById(R.id.row_ads_list_price);
			DisplayTools.setFont(context, priceText, fontName, Typeface.NORMAL);
			dateText = (TextView) view.findViewById(R.id.row_ads_list_extra);
			DisplayTools.setFont(context, dateText, fontName, Typeface.NORMAL);
			photoView = (ImageView) view.findViewById(R.id.row_ads_list_photo);
			medalView = (ImageView) view.findViewById(R.id.row_ads_list_medal);
		}
	}

	public static class AdverViewHolder extends RecyclerView.ViewHolder {
		ViewGroup root;
		ImageView photo;

		public AdverViewHolder(View view) {
			super(view);
			root = (ViewGroup) view.findViewById(R.id.row_advers_list_root);
			photo = (ImageView) view.findViewById(R.id.row_advers_list_photo);
		}
	}

	/**
	 * Holder for a native banner slot; root is the container the banner view is added to and
	 * removed from in onBindViewHolder.
	 */
	public static class TapsellViewHolder extends RecyclerView.ViewHolder {
		ViewGroup root;

		public TapsellViewHolder(View view) {
			super(view);
			root = (ViewGroup) view.findViewById(R.id.row_adad_list_root);
		}
	}


	public interface AdDetailClickListener {
		void onDetailClick(AdsListAdapter adapter, AdDetail adDetail);
	}

	public AdsListAdapter(Context context, AdDetailClickListener listener) {
		this.context = context;
		this.listener = listener;
		fontName = context.getString(R.string.app_font_name);
		this.detailed = false;
		this.details = new ArrayList<>();
	}

	/**
	 * Replacing the placer changes where slots fall, so the whole list is redrawn.
	 */
	public void setAdsData(AdPlacer adsData) {
		this.adsData = adsData;
		notifyDataSetChanged();
	}

	public AdPlacer getAdsData() {
		return adsData;
	}

	/**
	 * Does not notify, so the new mode shows only on rows bound after the call.
	 */
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	/**
	 * Inserts incoming items in front of an anchor item that is already held, stopping at the
	 * first incoming item whose id equals the anchor's. Example: held [A,B,C], offset 1, incoming
	 * [X,Y,B]: the anchor is B, X goes to 1 and Y to 2, giving [A,X,Y,B,C] and SOME_NEW.
	 */
	public EAddToTopState prependNewDetails(ArrayList<AdDetail> details, int offset) {
		// A negative offset is treated as 0.
		offset = Math.max(0, offset);
		int firstDetailOffset = 0;
		AdDetail firstDetail = null;
		if (this.details.size() > 0) {
			firstDetail = this.details.get(0);
			if (this.details.size() > offset) {
				firstDetailOffset = offset;
				firstDetail = this.details.get(offset);
			} else if (this.details.size() == offset) {
				firstDetailOffset = offset;
				firstDetail = this.details.get(offset - 1);
			}
		}
		// Nothing held: everything is appended and reported as new.
		if (firstDetail == null) {
			addDetails(details);
			return EAddToTopState.ALL_NEW;
		}
		for (int index = 0; index < details.size(); index++) {
			if (details.get(index).getId().equals(firstDetail.getId())) {
				return index == 0 ? EAddToTopState.NO_NEW : EAddToTopState.SOME_NEW;
			}
			// firstDetailOffset + index keeps the incoming order, each item landing right after
			// the one inserted before it.
			this.details.add(firstDetailOffset + index, details.get(index));
		}
		// The anchor never appeared, so every incoming item was inserted; ids are compared only
		// with the anchor, not with other held items.
		return EAddToTopState.ALL_NEW;
	}

	/**
	 * Appends with no id check and no notify.
	 */
	public void addDetails(ArrayList<AdDetail> details) {
		this.details.addAll(details);
	}

	public void clearDetails() {
		details.clear();
	}

	/**
	 * View types come from getItemViewType: 1 is an image ad, 2 is a native banner, and anything
	 * else is a listing row.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		switch (viewType) {
			case 1:
				view = LayoutInflater.from(context).inflate(R.layout.row_advers_list, parent, false);
				return new AdverViewHolder(view);
			case 2:
				view = LayoutInflater.from(context).inflate(R.layout.row_adad_list, parent, false);
				return new TapsellViewHolder(view);
		}
		view = LayoutInflater.from(context).inflate(R.layout.row_ads_list, parent, false);
		return new AdDetailViewHolder(view);
	}

	// بایند کردن داده با نما برای لیست آگهی ها
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final int detailOffset;
		// first tells whether this position is an ad slot. If so, second is the ad index;
		// otherwise it is the number of slots before the position.
		Pair<Boolean, Integer> slotData = adsData.findSlot(position);
		if (slotData.first) {
			// Type 1 holders are image ads; type 2 holders fall through to the native banner
			// branch below.
			if (holder instanceof AdverViewHolder) {
				final AdverInfo adverInfo;
				final AdverViewHolder adverHolder = (AdverViewHolder) holder;
				DisplayTools.setBackground(adverHolder.root, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.ads_list_background_color_selected)));
				// Holders are recycled, so the old image, its load and click listener are cleared
				// first. A missing ad or image then leaves a blank row.
				Glide.clear(adverHolder.photo);
				adverHolder.photo.setImageDrawable(null);
				adverHolder.photo.setOnClickListener(null);
				adverInfo = adsData.getAd(slotData.second);
				if (adverInfo == null) {
					return;
				}
				if (!DisplayTools.isEmpty(adverInfo.getImageAddress())) {
					String from = String.format(Locale.ENGLISH, "%s%s",
							context.getResources().getString(R.string.links_images_other_base),
							adverInfo.getImageAddress());
					Glide.with(context).load(from).into(adverHolder.photo);
					adverHolder.photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The link is trimmed before both the empty check and the open, so a
							// link of blanks does nothing.
							if (!adverInfo.getLink().trim().isEmpty()) {
								IntentUtils.openUrl(context, adverInfo.getLink().trim());
							}
						}
					});
				}
				return;
			}
			final AdverInfo adverInfo;
			final TapsellViewHolder tapsellHolder = (TapsellViewHolder) holder;
			tapsellHolder.root.setBackgroundColor(Color.TRANSPARENT);

			// A recycled holder may still carry a banner from an earlier bind. With more than one
			// child, one is removed first: index 0 if it is a RelativeLayout, otherwise index 1.
			if (tapsellHolder.root.getChildCount() > 1) {

				if (tapsellHolder.root.getChildAt(0) instanceof RelativeLayout)
					tapsellHolder.root.removeViewAt(0);
				else
					tapsellHolder.root.removeViewAt(1);
			}

			adverInfo= adsData.getAd(slotData.second);
			// As in the image ad branch, a missing ad leaves the slot empty.
			if (adverInfo == null)
				return;
			// A banner cached on the AdverInfo is attached at once; otherwise a load starts and
			// its result is cached there on fill.
			if (adverInfo.getTapsellNativeBannerAd() != null)
				adverInfo.getTapsellNativeBannerAd().addToParentView(tapsellHolder.root);
			else {
				new TapsellNativeBannerAdLoader.Builder()
						.setContentViewTemplate(R.layout.row_tapsell_template)
						.loadAd(context, adZoneId,
								new TapsellNativeBannerAdLoadListener() {
					@Override
					public void onRequestFilled(TapsellNativeBannerAd tapsellNativeBannerAd) {
						adverInfo.setTapsellNativeBannerAd(tapsellNativeBannerAd);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								adverInfo.getTapsellNativeBannerAd().addToParentView(tapsellHolder.root);
								// Fonts are set only after addToParentView, on the title,
								// description and call-to-action views of the template.
								DisplayTools.setFont(context, (TextView)
										adverInfo.getTapsellNativeBannerAd().findViewById(R.id.tapsell_nativead_title),
										fontName, Typeface.BOLD);
								DisplayTools.setFont(context, (TextView)
										adverInfo.getTapsellNativeBannerAd().findViewById(R.id.tapsell_nativead_description),
										fontName, Typeface.NORMAL);
								DisplayTools.setFont(context, (TextView)
										adverInfo.getTapsellNativeBannerAd().findViewById(R.id.tapsell_nativead_cta),
										fontName, Typeface.NORMAL);
							}
						});
					}

					// Error, no network and no fill leave the slot empty and cache nothing, so the
					// next bind of this slot asks again.
					@Override
					public void onError(String error) {
					}

					@Override
					public void onNoNetwork() {
					}

					@Override
					public void onNoAdAvailable() {
					}
				});
			}
			return;
		} else {
			// Example: if findSlot reports 2 slots before position 7, the row shows details[5].
			detailOffset = position - slotData.second;
		}
		final AdDetail detail = details.get(detailOffset);
		AdDetailViewHolder holder_ =(AdDetailViewHolder) holder;
		DisplayTools.setBackground(holder_.root, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.ads_list_background_color_selected)));
		holder_.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDetailClick(AdsListAdapter.this, detail);
				}
			}
		});
		holder_.titleText.setText(detail.getBrandName() + " " + detail.getModelName());
		// Detailed rows reuse the same four lines for status with updates left, publish date,
		// expiry date and ad level; the price line is shared by both modes.
		if (detailed) {
			holder_.infoText.setText(detail.getFormattedStatus() + " - " +
					"بروزرسانی مجاز: " + DisplayTools.localizeDigits(String.valueOf(detail.getRemainedUpdates())));
			holder_.locationText.setText("تاریخ درج: " + detail.getPubDate());
			holder_.descriptionText.setText("تاریخ انقضا: " + detail.getExpireDate());
			holder_.dateText.setText(detail.getAdLevelName());
		} else {
			holder_.infoText.setText(detail.getFormattedYearName() + "، " + detail.getFormattedUsage());
			// The sub-city, body color and color condition are added only when non-empty, each
			// with its own separator, so missing parts leave no empty parentheses or stray commas.
			holder_.locationText.setText(detail.getCityName() +
					(TextUtils.isEmpty(detail.getSubCityName()) ? "" : " (" + detail.getSubCityName() + ")") +
					(TextUtils.isEmpty(detail.getBodyColorName()) ? "" : "، " + detail.getBodyColorName()) +
					(TextUtils.isEmpty(detail.getColorConditionName()) ? "" : "، " + detail.getColorConditionName())
			);
			holder_.descriptionText.setText(detail.getDescription());
			holder_.dateText.setText(detail.getPubDate());
		}
		holder_.priceText.setText(detail.getFormattedPrice());
		// The placeholder shows until Glide finishes, and it stays when there is no image address:
		// the load of the row this holder showed before is cleared.
		Glide.clear(holder_.photoView);
		holder_.photoView.setImageResource(R.drawable.ic_no_image);
		if (!DisplayTools.isEmpty(detail.getImageAddress())) {
			String from = String.format(Locale.ENGLISH, "%s%s",
					context.getResources().getString(R.string.links_thumbnails_base),
					detail.getImageAddress());
			Glide.with(context).load(from).into(holder_.photoView);
		}
		// The medal and its load are cleared so rows without a level icon show none.
		Glide.clear(holder_.medalView);
		holder_.medalView.setImageDrawable(null);
		if (!DisplayTools.isEmpty(detail.getLevelIcon())) {
			String from = String.format(Locale.ENGLISH, "%s%s",
					context.getResources().getString(R.string.links_images_other_base),
					detail.getLevelIcon());
			Glide.with(context).load(from).into(holder_.medalView);
		}
	}

	/**
	 * A slot whose AdverInfo is missing still gets type 2, so the banner branch of
	 * onBindViewHolder handles it and returns on null.
	 */
	@Override
	public int getItemViewType(int position) {
		Pair<Boolean, Integer> slotData = adsData.findSlot(position);
		if (slotData.first) {
			AdverInfo info = adsData.getAd(slotData.second);

			if (info == null)
				return 2;
			else if (info.getLevel() == AdverInfo.ELevelType.TAPSELL)
				return 2;
			else
				return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int getItemCount() {
		// Only ad slots up to the last detail are counted: those before the list position that
		// shows it. findSlot takes a list position, and each slot before the last detail moves it
		// one on, so positions from details.size()-1 on are tried until one shows that detail.
		// With no slots, the count is just details.size().
		int slotCount = adsData.getSlotCount();
		if (slotCount > 0) {
			int position = details.size() - 1;
			Pair<Boolean, Integer> slotData = adsData.findSlot(position);
			while (slotData.first || position - slotData.second < details.size() - 1) {
				slotData = adsData.findSlot(++position);
			}
			// Example: 10 details, with findSlot marking positions 3 and 8 as slots. Positions 9
			// and 10 show details 7 and 8, and 11 shows detail 9 with second 2. The loop stops
			// there, and the count is 12.
			slotCount = slotData.second;
		}
		return details.size() + slotCount;
	}

}
