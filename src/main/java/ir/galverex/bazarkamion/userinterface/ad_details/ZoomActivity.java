/*
 * Shows one image full screen in a TouchImageView, with no title, action bar or options menu. The
 * path comes from the "imagePath" extra. When a "folderType" ordinal is given, the path is
 * resolved inside that folder; otherwise it is loaded as given.
 */
package ir.galverex.bazarkamion.userinterface.ad_details;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.FileManager;
import ir.galverex.bazarkamion.tools.TouchImageView;

public class ZoomActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The window feature and fullscreen flag are set before super.onCreate and setContentView,
		// since features must be requested before content is added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom);
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();
		
		String imagePath = getIntent().getStringExtra("imagePath");
		TouchImageView imageView = (TouchImageView) findViewById(R.id.activity_zoom_imageview);
		
		int folderType = getIntent().getIntExtra("folderType", -1);
		// -1 is the default, used when the caller sent no folder type.
		if (folderType == -1)
		{
			Bitmap bitmap = FileManager.loadBitmap(this, imagePath);
			imageView.setImageBitmap(bitmap);
		}
		else
		{
			// The ordinal maps back through values(), so this relies on the same enum order the
			// sender used.
			String fullPath = FileManager.getFilePath(this, imagePath, FileManager.EFolderType.values()[folderType], false);
			Bitmap bitmap = FileManager.loadBitmap(this, fullPath);
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false shows no options menu.
		return false;
	}
}
