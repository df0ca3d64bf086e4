/*
 * Shows one media item in its own screen. It reads the media provider, permalink and fullname from
 * the launching intent, sets up a toolbar whose up arrow acts as back, shows the provider's title
 * and places a WebViewFragment in the content container. Back presses go first to the fragment at
 * index 0.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.cylerix.dk.redfeed.data.mediaprovider.MediaProvider;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.FrameLayoutController;

public class ContentActivity extends BaseActivity
{
	/**
	 * Intent extra keys that callers use to pass the media provider and the two Reddit
	 * identifiers.
	 */
	public static final String EXTRA_MEDIA_PROVIDER = "mediaProvider";
	public static final String EXTRA_PERMALINK = "permalink";
	public static final String EXTRA_FULLNAME = "fullname";

	private MediaProvider mediaProvider;
	/**
	 * Copied from mediaProvider.type during onCreate.
	 */
	private int mediaType; //from MediaProvider
	private String permalink;
	private String fullname;
	private Toolbar contentToolbar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);


		// The provider extra is needed: its type and title are read from it below.
		mediaProvider = (MediaProvider)getIntent().getSerializableExtra(EXTRA_MEDIA_PROVIDER);
		// Missing permalink or fullname extras become null and are passed on to the fragment as
		// such.
		permalink = getIntent().getExtras().getString(EXTRA_PERMALINK, null);
		fullname = getIntent().getExtras().getString(EXTRA_FULLNAME, null);
		mediaType = mediaProvider.type;

		contentToolbar = (Toolbar) findViewById(R.id.toolbar);
		// The up arrow is tinted with the theme's toolbar foreground colour; the null check covers
		// a drawable that failed to load.
		contentToolbar.setNavigationIcon(R.drawable.ic_up);
		if (contentToolbar.getNavigationIcon()!=null)
		{
			contentToolbar.getNavigationIcon().setColorFilter (Defaults.getThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
		}

		setSupportActionBar(contentToolbar);
		contentToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		// Posted to the main looper so the title is set after onCreate returns rather than during
		// the action bar setup above.
		Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				contentToolbar.setTitle(mediaProvider.title);
			}
		});


		//show the content fragment
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		WebViewFragment f = WebViewFragment.newInstance(mediaProvider,permalink, fullname);
		// The fragment receives the same toolbar, so both the activity and the fragment work on
		// one bar.
		f.setToolbar(contentToolbar);
		transaction.replace(R.id.activity_content_container, f);
		transaction.commit();

	}

	@Override
	public void onBackPressed()
	{
		// Treats the first fragment as a FrameLayoutController; a true isShown result counts as
		// the fragment having handled back, so the activity stays open.
		FrameLayoutController frag = (FrameLayoutController) getSupportFragmentManager().getFragments().get(0);
		if (frag.isShown())
		{
			//the fragment consumed the back press
		}
		else
		{
			super.onBackPressed();
		}
	}
}
