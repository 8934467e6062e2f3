/*
 * Builds the start screen as two action bar tabs, each backed by one fragment that its TabListener
 * creates on first selection and then attaches or detaches as the selection moves. The listeners
 * are built in onCreate. Any fragment that the fragment manager restored under the same tag is
 * therefore found and detached before a tab selection attaches it again. As a result, only the
 * selected tab's fragment stays attached. The fragment's class name serves both as its tag and as
 * the name given to Fragment.instantiate.
 */
package de.belmeza.yellowtimemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.belmeza.yellowtimemanager.R;
import de.belmeza.yellowtimemanager.fragments.TimeHistoryFragment;
import de.belmeza.yellowtimemanager.fragments.WorkTimeFragment;

/**
 * Start screen: the tabs "Arbeitszeit" (booking) and "Historie" (booked times), and the menu to
 * the settings, information and support screens.
 */
public class HomeActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.tab_worktime)
				.setTabListener(new TabListener(WorkTimeFragment.class.getName())));
		actionBar.addTab(actionBar.newTab()
				.setText(R.string.tab_history)
				.setTabListener(new TabListener(TimeHistoryFragment.class.getName())));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_home, menu);
		// The menu resource is inflated into the Sherlock menu before the superclass adds its own
		// items.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuHome_Settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
			
		case R.id.menuHome_Information:
			startActivity(new Intent(this, InformationActivity.class));
			return true;
			
		case R.id.menuHome_Support:
			startActivity(new Intent(this, SupportActivitiy.class));
			return true;
		}
		
		// Item ids not handled above, such as the home item, fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds the tab's fragment on first selection and attaches or detaches it afterwards, tagged
	 * with its class name. A fragment restored attached after a re-creation is detached until its
	 * tab is selected.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final String mClassName;
		private Fragment mFragment;

		public TabListener(String className) {
			mClassName = className;
			// On a fresh start this lookup gives null. After a re-creation it finds the fragment
			// that was saved under this tag, so the instance is reused and a duplicate is not
			// added.
			mFragment = getSupportFragmentManager().findFragmentByTag(mClassName);
			if (mFragment != null && !mFragment.isDetached()) {
				getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// mFragment is null only until the first selection. Later selections attach the same
			// instance, which keeps its view state between tab switches.
			if (mFragment == null) {
				mFragment = Fragment.instantiate(HomeActivity.this, mClassName);
				ft.add(android.R.id.content, mFragment, mClassName);
			}
			else ft.attach(mFragment);
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The guard covers an unselect before this tab ever created its fragment.
			if (mFragment != null) ft.detach(mFragment);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
	}
}
