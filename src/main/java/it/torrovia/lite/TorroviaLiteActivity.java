/*
 * Main screen: a four-page ViewPager of result, diary, chart and statistics fragments, with a
 * title indicator above it. The indicator gets the page-change events and takes its page titles
 * from the adapter's getTitle. Each time the activity is created it also starts
 * SenderToWebService.
 */
package it.torrovia.lite;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import it.torrovia.SenderToWebService;
import it.torrovia.lite.viewpagerindicator.TitlePageIndicator;
import it.torrovia.lite.viewpagerindicator.TitleProvider;

public class TorroviaLiteActivity extends FragmentActivity
                                  implements TitlePageIndicator.OnCenterItemClickListener
{
	/**
	 * Supplies both the fragments and their titles; getTitle reads res, so res must be set before
	 * the indicator asks for titles.
	 */
	PagerAdapter mPagerAdapter;
	ViewPager	mViewPager;
	
	TitlePageIndicator mIndicator;
	
	Resources res;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);
      
      res=getResources();
      
  	  mPagerAdapter=new PagerAdapter(getSupportFragmentManager());

	  mViewPager=(ViewPager)findViewById(R.id.pager);
	  mViewPager.setAdapter(mPagerAdapter);
      mViewPager.setCurrentItem(0);
      
      mIndicator=(TitlePageIndicator)findViewById(R.id.indicator);
      // Page swipes go to the indicator so the highlighted title follows the current page.
      mViewPager.setOnPageChangeListener(mIndicator);
      mIndicator.setViewPager(mViewPager);
      
      
      // The same indicator view is configured again with an underline footer style and this
      // activity as its centre-title click listener.
      TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.indicator);
      indicator.setViewPager(mViewPager);
      indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
      indicator.setOnCenterItemClickListener(this);
      mIndicator=indicator;


      Intent serviceIntent=new Intent(TorroviaLiteActivity.this, SenderToWebService.class);
      // startService runs on every onCreate, including re-creation after a rotation.
      startService(serviceIntent);
    }

    @Override
    protected void onResume() {
    	// Lets the main screen rotate freely; the detail screen locks itself to portrait.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR); 
    	super.onResume();
    	
    }
  
    /**
     * Tapping the centred title has no effect.
     */
    @Override
	public void onCenterItemClick(int position) 
	{
	}
	
	class PagerAdapter extends FragmentPagerAdapter 
	                   implements TitleProvider
	{
		public PagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public int getCount() 
		{
			// Must match the cases in getItem and getTitle; a position beyond 3 would give a null
			// fragment and an empty title.
			return 4;
		}
		
		@Override
		public Fragment getItem(int position) 
		{
			// FragmentPagerAdapter calls this only when the fragment for a position does not exist
			// yet, so each page is created once per fragment manager.
			Fragment mFrag;
			switch(position)
			{
				case 0:
					mFrag=new RisultatiFragment();
				break;
				case 1:
					mFrag=new DiarioFragment();
				break;
				case 2:
					mFrag=new GraficiMP();
				break;
				case 3:
					mFrag=new StatisticheFragment();
				break;
				default:
					mFrag=null;
			}
			return mFrag;
		}
		
		@Override
		public String getTitle(int position) 
		{
			String titolo="";
			switch(position)
			{
			case 0:
				titolo=res.getString(R.string.page_risultati);
				break;
			case 1:
				titolo=res.getString(R.string.page_diario);
				break;
			case 2:
				titolo=res.getString(R.string.page_grafici);
				break;
			case 3:
				titolo=res.getString(R.string.page_statistiche);
				break;
			}
			return titolo;
		}
    }
}
