/*
 * Shows one page per SimpleItem in a ViewPager, each built from row_slideshow with a spinner, an
 * image read from the ADS folder on disk, and a one-time fade-in when that image first appears.
 * Slide 0 may start its own ImageDownloader. Its callback, or its finding that no download is
 * needed, runs onImageLoaded with tag "0", which queues downloads for every other item still in
 * NONE. A successful download marks the item DOWNLOADED and calls notifyDataSetChanged. Because
 * getItemPosition returns POSITION_NONE, every slide is then rebuilt and rereads its file from
 * disk. Taps and the first built slide are reported to an OnSlideshowListener.
 */
package ir.galverex.bazarkamion.userinterface.ad_details;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem.EAnimStatus;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem.EDownloadStatus;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.InternetManager;
import ir.galverex.bazarkamion.webservice.ImageDownloader;
import ir.galverex.bazarkamion.webservice.ImageDownloader.EImageType;

import java.util.ArrayList;

/**
 * Pager adapter over SimpleItem images. Only the first slide starts a download itself; the others
 * are queued once slide 0 is in, fails or needs no download.
 */
public class SlideshowAdapter extends PagerAdapter implements ImageDownloader.ImageCallback
{
	/**
	 * onItemClick receives the position of the tapped slide; onFirstPageShown is sent once, for
	 * the first slide this adapter builds.
	 */
	public interface OnSlideshowListener
	{
		public void onItemClick(int index);
		public void onFirstPageShown(int index);
	}
	
	protected OnSlideshowListener listener;
	public void setListener(OnSlideshowListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * True until the first instantiateItem call reports to a listener; it is never set back, so
	 * the report happens once per adapter.
	 */
	boolean firstPageNotify = true;
	
	/**
	 * Passed as a string, the second argument to every ImageDownloader execute call;
	 * SlideshowController sets it to 0.6.
	 */
	float zoom = 1.0f;
	
	protected final Context context;
	protected FileManager.EFolderType folderType;
	public FileManager.EFolderType getFolderType()
	{
		return folderType;
	}
	
	protected ArrayList<SimpleItem> items;
	
	/**
	 * A single shared AlphaAnimation, from 0 to 1 over 1000 ms with deceleration, reused by
	 * whichever slide fades in.
	 */
	Animation fadeInAnimation;
	
	public SlideshowAdapter(Context context, FileManager.EFolderType folderType)
	{
		this.context = context;
		this.folderType = folderType;
		items = new ArrayList<SimpleItem>();
		fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		fadeInAnimation.setDuration(1000);
	}
	
	public void setZoom(float zoom)
	{
		this.zoom = zoom;
	}
	
	public void addItem(SimpleItem item)
	{
		items.add(item);
	}
	
	/**
	 * Returns null when index is at or past the end; with an empty list, getCount still gives 1,
	 * so position 0 yields null and shows the ic_no_image placeholder.
	 */
	public SimpleItem getItem(int index)
	{
		if (items.size() > index)
			return items.get(index);
		else
			return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position)
	{
		SimpleItem item = getItem(position);
		
		// Inflated without a parent and added to the container by hand at the end, as PagerAdapter
		// expects.
		ViewGroup slide = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_slideshow, null);
		slide.setBackgroundColor(Color.TRANSPARENT);

		if (item != null)
			slide.setTag(item.getId());
		
		// Loading progress bar
		ProgressBar loadingProgressBar = (ProgressBar) slide.findViewById(R.id.row_slideshow_loading);
		loadingProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.ads_list_separator_color), PorterDuff.Mode.SRC_IN);
		
		// Image view
		ImageView imageView = (ImageView) slide.findViewById(R.id.row_slideshow_image);
		
		if (item != null)
		{
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
						listener.onItemClick(position);
				}
			});
			
			// Load from disk if exists
			String address = item.getImageAddress();
			String fullPath = FileManager.getFilePath(context, address, FileManager.EFolderType.ADS, false);
			Bitmap bitmap = FileManager.loadScaledBitmap(context, fullPath, 100);
			imageView.setImageBitmap(bitmap);
			
			// Set flag if loaded successfully
			if (bitmap != null)
			{
				// A file already on disk counts as downloaded, so onImageLoaded will not queue it
				// and allImagesDownloaded counts it as done.
				item.setDownloadStatus(EDownloadStatus.DOWNLOADED);
				// The status becomes DONE, so the fade plays once per item and not again when
				// notifyDataSetChanged rebuilds the slide.
				if (item.getAnimStatus() == EAnimStatus.NONE &&
					item.getAnimStatus() != EAnimStatus.DONE)
				{
					item.setAnimStatus(EAnimStatus.DONE);
					imageView.startAnimation(fadeInAnimation);
				}
			}

			// Doesn't have image address
			// OR image is already downloaded:
			// Hide loading progress bar or set default
			if (DisplayTools.isEmpty(item.getImageAddress()) ||
					item.getDownloadStatus() == EDownloadStatus.DOWNLOADED)
			{
				loadingProgressBar.setVisibility(View.GONE);
				// Reached with no bitmap when the address is empty, or when the status says
				// DOWNLOADED but the file could not be read.
				if (bitmap == null)
					imageView.setImageResource(R.drawable.ic_no_image_large);
				// The first slide needs no download, so the others are queued now (false: no new
				// file to show).
				if (position == 0)
					onImageLoaded(false, item.getImageAddress(), "0");
			}
			// Has image address
			// AND image not loaded yet:
			// Download if online
			else if (!DisplayTools.isEmpty(item.getImageAddress()))
			{
				if (bitmap == null)
				{
					loadingProgressBar.setVisibility(View.VISIBLE);
					
					// Only slide 0 downloads from here, and only when online and its status is
					// NONE; the position string comes back to onImageLoaded as taskTag.
					if (position == 0 && InternetManager.getDownloadType() == InternetManager.EDownloadType.ONLINE &&
							item.getDownloadStatus() == EDownloadStatus.NONE)
						new ImageDownloader(context, InternetManager.EDownloadType.ONLINE, EImageType.NORMAL, this, FileManager.EFolderType.ADS, String.valueOf(position)).execute(item.getImageAddress(), String.valueOf(zoom));
				}
			}
		}
		else
			imageView.setImageResource(R.drawable.ic_no_image);
		
		if (firstPageNotify && listener != null)
		{
			listener.onFirstPageShown(position);
			firstPageNotify = false;
		}
		
		container.addView(slide);
		return slide;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The slide is cast to RelativeLayout, so the row_slideshow root must be one; any failure
		// here is swallowed.
		try {container.removeView((RelativeLayout) object);} catch (Exception ex) {}
	}

	@Override
	public int getCount()
	{
		// Example: with 0 items this returns 1, so one placeholder page is shown.
		return Math.max(1, items.size());
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == (RelativeLayout) object;
	}
	
	/**
	 * Items with an empty address are skipped; an empty list returns true.
	 */
	public boolean allImagesDownloaded()
	{
		for (int i = 0; i < items.size(); i++)
		{
			SimpleItem item = items.get(i);
			if (!DisplayTools.isEmpty(item.getImageAddress()) &&
					item.getDownloadStatus() != EDownloadStatus.DOWNLOADED)
				return false;
		}
		
		return true;
	}

	@Override
	public void onImageLoaded(boolean success, String imageAddress, String taskTag)
	{
		// taskTag is the position string given to ImageDownloader, e.g. "3" gives item 3.
		int itemPosition = Integer.valueOf(taskTag);
		if (success)
		{
			items.get(itemPosition).setDownloadStatus(EDownloadStatus.DOWNLOADED);
			
			// Rebuilds all live slides, which reread their files and show the new image.
			notifyDataSetChanged();
		}
		
		// Whether slide 0 came in or failed, the others are queued.
		if (itemPosition == 0)
		{
			// Queue other downloads
			for (int i=1; i < items.size(); i++)
			{
				// Only NONE items are queued, and each is set to DOWNLOADING first, so repeat
				// calls for slide 0 after every rebuild start no duplicate downloads.
				if (items.get(i).getDownloadStatus() == EDownloadStatus.NONE)
				{
					items.get(i).setDownloadStatus(EDownloadStatus.DOWNLOADING);
					new ImageDownloader(context, InternetManager.EDownloadType.ONLINE, EImageType.NORMAL, this, FileManager.EFolderType.ADS, String.valueOf(i)).execute(items.get(i).getImageAddress(), String.valueOf(zoom));
				}
			}
		}
	}
	
	@Override
	public int getItemPosition(Object object)
	{
		// Makes notifyDataSetChanged destroy and recreate every slide instead of keeping the old
		// views.
		return POSITION_NONE;
	}
}
