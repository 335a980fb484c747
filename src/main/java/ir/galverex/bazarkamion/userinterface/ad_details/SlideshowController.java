/*
 * Connects a ViewPager, a row of page-indicator dots and a SlideshowAdapter found in a given root
 * view. The constructor builds one dot per slide and sizes the pager to 66% of the screen width.
 * It then slides the root in from above and attaches the adapter after a 50 ms delay. Page changes
 * from the pager, and the first built slide from the adapter, select the matching dot. A tap opens
 * ZoomActivity for the current slide's image.
 */
package ir.galverex.bazarkamion.userinterface.ad_details;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.tools.DisplayTools;

public class SlideshowController implements ViewPager.OnPageChangeListener, SlideshowAdapter.OnSlideshowListener
{
	/** Context */
	Context context;
	
	/** Layout views */
	ViewGroup root;
	ViewPager pager;
	ViewGroup indicatorLayout;
	
	/** Shared objects */
	SlideshowAdapter adapter;

	// Methods

	/***
	 * Creates a new slideshow controller
	 * 
	 * @param root
	 *            Main Layout viewgroup. Should contain layout views
	 * @param adapter
	 *            Adapter used in the view pager
	 * @param initalPosition
	 *            Position this slide show starts from
	 */
	public SlideshowController(ViewGroup root, final SlideshowAdapter adapter, final int initalPosition)
	{
		// Get views
		this.root = root;
		this.adapter = adapter;
		// Set before the adapter is attached, so the first instantiateItem call can report to this
		// controller.
		this.adapter.setListener(this);
		
		pager = (ViewPager) this.root.findViewById(R.id.view_slideshow_pager);
		indicatorLayout = (ViewGroup) this.root.findViewById(R.id.view_slideshow_page_indicator);
		context = pager.getContext();
		
		// Page indicator
		if (adapter.getCount() <= 1)
			indicatorLayout.setVisibility(View.GONE);
		else
		{
			indicatorLayout.setVisibility(View.VISIBLE);
			indicatorLayout.removeAllViews();
			
			int width = (int) context.getResources().getDimension(R.dimen.view_page_indicator_width);
			int height = (int) context.getResources().getDimension(R.dimen.view_page_indicator_height);
			for (int i = 0; i < adapter.getCount(); i++)
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
				// The first dot has no left margin; each later dot is 4 dp from the previous one.
				if (i > 0)
					lp.setMargins(DisplayTools.dpToPx(context, 4), 0, 0, 0);
				else
					lp.setMargins(0, 0, 0, 0);
				View dot = new View(context);
				// A selector drawable of normal and selected colours with a border of 1, so
				// setSelected switches a dot's look.
				DisplayTools.setBackground
				(
					dot,
					DisplayTools.createSelectorDrawable
					(
						context.getResources().getColor(R.color.slideshow_indicator_background_color_normal),
						context.getResources().getColor(R.color.slideshow_indicator_background_color_selected),
						context.getResources().getColor(R.color.slideshow_indicator_border_color),
						1
					)
				);
				
				indicatorLayout.addView(dot, lp);
			}
		}

		// Rearrange layout parameters
		
		int newHeight = (int) (DisplayTools.getScreenSize(context).x * 0.66);
		
		// Pager
		setPagerHeight(newHeight);
		
		// Set zoom
		adapter.setZoom(0.6f);
		
		// Root
		root.setVisibility(View.VISIBLE);
		// Example: a screen 1080 px wide gives newHeight 712, and the root moves from -712 to 0
		// over 500 ms; fillAfter keeps it at the end position.
		TranslateAnimation anim = new TranslateAnimation(0, 0, -newHeight, 0);
		anim.setFillAfter(true);
		anim.setDuration(500);
		root.setAnimation(anim);
		
		// Assign adapter and handlers after 50 milliseconds
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the looper of the thread that built the controller; the page listener is
				// added only after setCurrentItem.
				pager.setAdapter(SlideshowController.this.adapter);
				pager.setCurrentItem(initalPosition);
				pager.addOnPageChangeListener(SlideshowController.this);
			}
		}, 50);
	}
	
	/** Sets pager height */
	private void setPagerHeight(int height)
	{
		ViewGroup.LayoutParams lp = pager.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = height;
		pager.setLayoutParams(lp);
	}
	
	/** Returns true if all slideshow images are downloaded */
	public boolean isAllLoaded()
	{
		return adapter.allImagesDownloaded();
	}

	/** Handle page selection */
	@Override
	public void onPageSelected(int position)
	{
		// Dots exist only when there is more than one slide.
		if (adapter.getCount() > 1)
			selectIndicator(position);
	}

	/** Loop over indicators. If an indicator's position == index, set to selected */
	private void selectIndicator(int index)
	{
		for (int i=0; i < indicatorLayout.getChildCount(); i++)
			indicatorLayout.getChildAt(i).setSelected(false);
		// index must be below the dot count, which is the slide count at construction time.
		indicatorLayout.getChildAt(index).setSelected(true);
	}
	
	@Override
	public void onItemClick(int index)
	{
		try
		{
			// Uses the pager's current page, not the index argument; a null item ends the tap
			// quietly.
			SimpleItem simpleItem = adapter.getItem(pager.getCurrentItem());
			
			if (simpleItem == null)
				return;
			
			String imagePath = simpleItem.getImageAddress();
			if (!DisplayTools.isEmpty(imagePath))
			{
				Intent zoomIntent = new Intent(context, ZoomActivity.class);
				zoomIntent.putExtra("imagePath", imagePath);
				// The folder type is sent as its ordinal, and ZoomActivity maps it back through
				// values(); any exception here is swallowed, so the tap just does nothing.
				zoomIntent.putExtra("folderType", adapter.getFolderType().ordinal());
				context.startActivity(zoomIntent);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onFirstPageShown(int position)
	{
		// The page listener is added after setCurrentItem, so this call is what first highlights a
		// dot.
		onPageSelected(position);
	}
}
